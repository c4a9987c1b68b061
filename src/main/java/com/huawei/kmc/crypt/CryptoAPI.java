package com.huawei.kmc.crypt;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.CommonUtils;
import com.huawei.kmc.common.ConfigUtils;
import com.huawei.kmc.common.Errno;
import com.huawei.kmc.common.ILogger;
import com.huawei.kmc.common.InitStage;
import com.huawei.kmc.entity.KmcInitConfig;

import java.util.Optional;
import java.util.Properties;

/**
 * crypto api jni class.
 */
public class CryptoAPI extends NativeAPI {
    /**
     * KMC version.
     */
    static final String KMC_VERSION = "KMC 23.0.0";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile CryptoAPI instance = null;

    /**
     * Static, so every caller shares one property set. It is replaced on initialize and cleared on
     * finalized.
     */
    private static volatile Properties globalProperties = new Properties();

    /**
     * Guards globalProperties and the native key calls. The lock is reentrant, so getLogger may be
     * called while it is held.
     */
    private static final Object CRYPTOAPI_LOCK = new Object();

    private CryptoAPI() {
    }

    /**
     * getInstance whth singlton pattern
     *
     * @return instance
     */
    public static CryptoAPI getInstance() {
        if (instance == null) {
            synchronized (CryptoAPI.class) {
                if (instance == null) {
                    instance = new CryptoAPI();
                }
            }
        }
        return instance;
    }

    /**
     * get initproperties
     *
     * @return global properties
     */
    public static Properties getProperties() {
        return globalProperties;
    }

    /**
     * update life days.
     *
     * @param updateLifeDays new life days
     * @throws AppException if update failed,throw this exception.
     */
    public static void updateLifetimeDays(int updateLifeDays) throws AppException {
        // Validation runs before the lock is taken. The value is stored as an Integer rather than
        // a String, and encrypt handles both.
        ConfigUtils.checkLifetimeDays(updateLifeDays);
        synchronized (CRYPTOAPI_LOCK) {
            globalProperties.put("crypt_key_lifetime_days", updateLifeDays);
        }
    }

    /**
     * get the native init stage.
     *
     * @return stage
     */
    public static int getInitStage() {
        return nativeStageJni.getValue();
    }

    /**
     * log and init crypto component.
     *
     * @param configProps config props
     * @throws AppException if initialize failed, throw this exception.
     */
    public void initialize(Properties configProps) throws AppException {
        if (configProps == null || configProps.size() == 0) {
            throw new AppException("config properties cannot be null.");
        }
        // Filtering happens outside the lock. Unknown keys are dropped, and missing required keys
        // throw before any state changes.
        Properties filterProps = ConfigUtils.checkIntegrityAndFilterProp(configProps);
        synchronized (CRYPTOAPI_LOCK) {
            // Replaces the previous set entirely rather than merging into it.
            globalProperties.clear();
            globalProperties.putAll(filterProps);
            try {
                ConfigUtils.checkCryptoProps(globalProperties);
            } catch (AppException e) {
                getLogger().error("check property error details");
                throw e;
            }
            getLogger().info("init component properties size: " + globalProperties.size());
            KmcInitConfig initConfig = buildConfig(globalProperties);
            initConfig.setExtendProperties(globalProperties);
            initCryptoComponent(initConfig, null, null);
        }
    }

    @Override
    protected void setStageStatus() {
        // Both stage fields move together, and finalized resets both to JNI_LOADED.
        nativeInitStage = InitStage.INIT_KMC_DONE;
        nativeStageJni = InitStage.INIT_KMC_DONE;
    }

    /**
     * log and finalize crypt component.
     *
     * @throws AppException if finalize failed, throw this exception.
     */
    public void finalized() throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            checkInit();
            // The stage fields, config and properties are reset only when the native finalize
            // succeeds. On failure they stay as they were.
            int result = keFinalize();
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("finalize failed result is : " + result);
            }
            nativeInitStage = InitStage.JNI_LOADED;
            kmcInitConfig = null;
            nativeStageJni = InitStage.JNI_LOADED;
            globalProperties.clear();
        }
    }

    @Override
    protected ILogger getLogger() {
        synchronized (CRYPTOAPI_LOCK) {
            return getLoggerInner();
        }
    }

    /**
     * encrypt plaintext with default domainId.
     *
     * @param plainText plain_text
     * @return cipher_text
     * @throws AppException if encrypt failed, throw this exception.
     */
    public byte[] encrypt(byte[] plainText) throws AppException {
        return encrypt(defaultDomainId, plainText);
    }

    /**
     * encrypt plaintext with specified domainId.
     *
     * @param domainID  domainId
     * @param plainText plain_text
     * @return cipher_text
     * @throws AppException if encrypt failed, throw this exception.
     */
    public byte[] encrypt(int domainID, byte[] plainText) throws AppException {
        checkInit();
        checkEncryptParam(plainText);
        // The root key check runs before every encryption, but only for the master role and only
        // when auto update is enabled or unset.
        if (CommonUtils.checkAutoUpdateMk(globalProperties)) {
            if (KmcInitConfig.Role.ROLE_MASTER == kmcInitConfig.getRole()) {
                // the value may be a String from the config or an Integer set by updateLifetimeDays
                Object updateMkProp = globalProperties.get("crypt_key_lifetime_days");
                // Defaults to 180 days when the key is absent. For example, the String "90" and
                // the Integer 90 both parse to 90.
                Object updateDays = Optional.ofNullable(updateMkProp).orElse(180);
                int lifeDays = Integer.parseInt(updateDays.toString());
                getLogger().debug("lifeDays : " + lifeDays);
                checkAndUpdateMk(domainID, lifeDays);
            }
        }
        return doEncrypt(domainID, plainText);
    }

    /**
     * active new key.
     *
     * @param domainID domainId
     * @throws AppException if active failed, throw this exception.
     */
    @Override
    public void activeNewKey(int domainID) throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            checkInit();
            int result = keActiveNewKey(domainID);
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("ActiveNewKey for domain " + domainID + " failed,result=" 
                    + result);
            }
        }
    }

    /**
     * register work key to keystore.
     *
     * @param domainID domainId
     * @param keyID    keyId
     * @param key      key
     * @throws AppException if register failed, throw this exception.
     */
    @Override
    public void registerKey(int domainID, int keyID, byte[] key) throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            registerKeyInner(domainID, keyID, key);
        }
    }

    /**
     * register work key bytes to keystore.
     *
     * @param domainID domainId
     * @param keyID    keyId
     * @param key      key
     * @throws AppException if register failed, throw this exception.
     */
    @Override
    public void registerByteKey(int domainID, int keyID, byte[] key) throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            registerByteKeyInner(domainID, keyID, key);
        }
    }

    /**
     * check root key status, if root key expiry date < function call time, update root key.
     *
     * @param domainID    domainId
     * @param lifeTimeDays lifeTimeDays
     * @throws AppException if check failed, throw this exception.
     */
    @Override
    public void checkAndUpdateMk(int domainID, int lifeTimeDays) throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            checkAndUpdateMkInner(domainID, lifeTimeDays);
        }
    }

    /**
     * it's active func for import root key file.
     *
     * @param fileName ksfs abs directory file
     * @param pwdText  pwdtext
     * @return result
     * @throws AppException if import failed, throw this exception.
     */
    @Override
    public int importMkFile(String fileName, byte[] pwdText) throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            return importMkFileInner(fileName, pwdText);
        }
    }

    @Override
    public void removeKeyByKeyID(int domainID, int keyID) throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            checkInit();
            getLogger().info("stage: " + nativeInitStage + "domainID: " + domainID);
            int ret = keRemoveKeyByID(domainID, keyID);
            if (ret != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("failed to remove key, error code: " + ret);
            }
        }
    }

    /**
     * Takes the instance monitor and then CRYPTOAPI_LOCK. Any other code holding both must take
     * them in this order to avoid deadlock.
     */
    @Override
    public synchronized void updateRootKey() throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            checkInit();
            int result = keUpdateRootKey();
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("updateRootKey failed result=" + result);
            }
        }
    }

    /**
     * Takes the instance monitor and then CRYPTOAPI_LOCK, the same order as updateRootKey.
     */
    @Override
    public synchronized void secureEraseKeystore() throws AppException {
        synchronized (CRYPTOAPI_LOCK) {
            checkInit();
            int result = keSecEraseKeystore();
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("secEraseKeystore failed result=" + result);
            }
        }
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
