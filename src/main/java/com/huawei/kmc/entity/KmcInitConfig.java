/*
 * Carries the initialization settings, filled one field at a time through setters. Apart from the
 * nested Role enum, only getRole reads a value back. Int fields stay zero and object fields stay
 * null until their setter runs.
 */
package com.huawei.kmc.entity;

import java.util.Properties;

/**
 * 功能描述：KMC初始化配置项，由buildConfig填写，native侧读取
 */
public class KmcInitConfig {
    /**
     * 组件角色
     */
    public enum Role {
        /**
         * Codes 0 and 1 are the same range that RoleFunc accepts.
         */
        ROLE_AGENT(0),
        ROLE_MASTER(1);

        private final int value;

        Role(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String primaryKeyStoreFile;

    private String standbyKeyStoreFile;

    private Role role;

    /**
     * DomainCountFunc allows 1 to 1024 domains, which gives domain ids 0 to 1023.
     */
    private int domainCount;

    /**
     * Stored as an int, while UnixFileAccessFunc checks the octal text form such as 0640.
     */
    private int procLockPerm;

    /**
     * Algorithm ids are plain ints; the algorithm enums' getValue codes are 128 or 256 for the
     * symmetric ciphers and 256 or 512 for the others.
     */
    private int sdpAlgId;

    private int hmacAlgId;

    private int innerSymmAlgId;

    private int innerHashAlgId;

    private int innerHmacAlgId;

    private int innerKdfAlgId;

    /**
     * KeyIterFunc accepts iteration counts from 1 up to Integer.MAX_VALUE.
     */
    private int workKeyIter;

    private int rootKeyIter;

    private int enableHw;

    private int semKey;

    private Properties extendProperties;

    public Role getRole() {
        return role;
    }

    public void setPrimaryKeyStoreFile(String primaryKeyStoreFile) {
        this.primaryKeyStoreFile = primaryKeyStoreFile;
    }

    public void setStandbyKeyStoreFile(String standbyKeyStoreFile) {
        this.standbyKeyStoreFile = standbyKeyStoreFile;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setDomainCount(int domainCount) {
        this.domainCount = domainCount;
    }

    public void setProcLockPerm(int procLockPerm) {
        this.procLockPerm = procLockPerm;
    }

    public void setSdpAlgId(int sdpAlgId) {
        this.sdpAlgId = sdpAlgId;
    }

    public void setHmacAlgId(int hmacAlgId) {
        this.hmacAlgId = hmacAlgId;
    }

    public void setInnerSymmAlgId(int innerSymmAlgId) {
        this.innerSymmAlgId = innerSymmAlgId;
    }

    public void setInnerHashAlgId(int innerHashAlgId) {
        this.innerHashAlgId = innerHashAlgId;
    }

    public void setInnerHmacAlgId(int innerHmacAlgId) {
        this.innerHmacAlgId = innerHmacAlgId;
    }

    public void setInnerKdfAlgId(int innerKdfAlgId) {
        this.innerKdfAlgId = innerKdfAlgId;
    }

    public void setWorkKeyIter(int workKeyIter) {
        this.workKeyIter = workKeyIter;
    }

    public void setRootKeyIter(int rootKeyIter) {
        this.rootKeyIter = rootKeyIter;
    }

    public void setEnableHw(int enableHw) {
        this.enableHw = enableHw;
    }

    public void setSemKey(int semKey) {
        this.semKey = semKey;
    }

    /**
     * Keeps the caller's Properties object itself, so later changes to that object stay visible
     * here.
     */
    public void setExtendProperties(Properties extendProperties) {
        this.extendProperties = extendProperties;
    }
}
