package com.huawei.kmc.common;

/**
 * Master-key information, made by the native side for getMkInfo.
 */
public class KmcMkInfo {
    private final int domainId;

    private final int keyId;

    /**
     * 0 generated, 1 registered.
     */
    private final int keyType;

    /**
     * 1 active, 0 inactive.
     */
    private final int status;

    /**
     * creation time, milliseconds since the epoch.
     */
    private final long createTime;

    /**
     * expiry time, milliseconds since the epoch.
     */
    private final long expireTime;

    public KmcMkInfo(int domainId, int keyId, int keyType, int status, long createTime, long expireTime) {
        this.domainId = domainId;
        this.keyId = keyId;
        this.keyType = keyType;
        this.status = status;
        this.createTime = createTime;
        this.expireTime = expireTime;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getKeyType() {
        return keyType;
    }

    public int getStatus() {
        return status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
