package com.huawei.kmc.common;

/**
 * Callback that the library's caller hands in through setJniNotifyCallback.
 */
public interface INotifyCallback {
    /**
     * Called by the native side on each master-key change and root-key update.
     *
     * @param event MK_CREATED (a new active key), MK_REMOVED, MK_REGISTERED, MK_IMPORTED or ROOT_KEY_UPDATED
     * @param domainId domain of the key, -1 for a root-key update
     * @param keyId id of the key, -1 for a root-key update
     */
    void onNotify(String event, int domainId, int keyId);
}
