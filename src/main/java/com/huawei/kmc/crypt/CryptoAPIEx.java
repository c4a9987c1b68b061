package com.huawei.kmc.crypt;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.CommonUtils;
import com.huawei.kmc.common.ConfigUtils;
import com.huawei.kmc.common.Errno;
import com.huawei.kmc.common.InitStage;
import com.huawei.kmc.entity.KmcInitConfig;

import java.util.Optional;
import java.util.Properties;

/**
 * crypto api ex jni class.
 */
public class CryptoAPIEx extends NativeAPI {
    /**
     * KMC version.
     */
    static final String KMC_VERSION = "KMC 23.0.0";

    /**
     * Per instance, unlike the static set in CryptoAPI, so separate CryptoAPIEx objects keep
     * separate settings. It is guarded by lock.
     */
    private volatile Properties globalPropertiesEx = new Properties();

    /**
     * update life days.
     *
     * @param updateLifeDays new life days
     * @throws AppException if update failed,throw this exception.
     */
    public void updateLifetimeDays(int updateLifeDays) throws AppException {
        // Validation runs before locking. The value is stored as an Integer, which encrypt
        // converts through toString before parsing.
        ConfigUtils.checkLifetimeDays(updateLifeDays);
        synchronized (lock) {
            globalPropertiesEx.put("crypt_key_lifetime_days", updateLifeDays);
        }
    }

    /**
     * get initproperties
     *
     * @return global properties
     */
    public Properties getProperties() {
        return globalPropertiesEx;
    }

    /**
     * get the native init stage.
     *
     * @return stage
     */
    public int getInitStage() {
        return nativeInitStage.getValue();
    }

    /**
     * log and init crypto component with files/utf byte.
     *
     * @param configProps config props
     * @throws AppException if initialize failed, throw this exception.
     */
    public void initialize(Properties configProps) throws AppException {
        if (configProps == null || configProps.size() == 0) {
            throw new AppException("config properties cannot be null.");
        }
        // Unknown keys are dropped, and missing required keys throw before the lock is taken or
        // any state changes.
        Properties filterProps = ConfigUtils.checkIntegrityAndFilterProp(configProps);
        synchronized (lock) {
            globalPropertiesEx.clear();
            globalPropertiesEx.putAll(filterProps);
            try {
                ConfigUtils.checkCryptoProps(globalPropertiesEx);
            } catch (AppException e) {
                getLogger().error("check property error details");
                throw e;
            }
            getLogger().info("init component properties size: " + globalPropertiesEx.size());
            KmcInitConfig initConfig = buildConfig(globalPropertiesEx);
            initConfig.setExtendProperties(globalPropertiesEx);
            initCryptoComponent(initConfig, null, null);
        }
    }

    /**
     * log and init crypto component with memory byte.
     *
     * @param configProps config props
     * @param ksfBytes KeyStoreMain
     * @param backKsfBytes KeyStoreStandBy
     * @throws AppException if initialize failed, throw this exception.
     */
    public void initializeWithByte(Properties configProps, byte[] ksfBytes, byte[] backKsfBytes)
        throws AppException {
        if (configProps == null || configProps.size() == 0) {
            throw new AppException("config properties cannot be null.");
        }
        // Both keystore byte arrays are required and are checked before any properties are
        // filtered or stored.
        if (ksfBytes == null || backKsfBytes == null) {
            throw new AppException("KsfByte cannot be null.");
        }
        // Memory mode makes the keystore path keys optional and skips their validation.
        Properties filterProps = ConfigUtils.checkMemoryAndFilterProp(configProps);
        synchronized (lock) {
            globalPropertiesEx.clear();
            globalPropertiesEx.putAll(filterProps);
            try {
                ConfigUtils.checkMemoryCryptoProps(globalPropertiesEx);
            } catch (AppException e) {
                getLogger().error("check property error details");
                throw e;
            }
            getLogger().info("init component properties size: " + globalPropertiesEx.size());
            KmcInitConfig initConfig = buildConfig(globalPropertiesEx);
            initConfig.setExtendProperties(globalPropertiesEx);
            // Passes the keystore bytes to the native side, where initialize passes null for both.
            initCryptoComponent(initConfig, ksfBytes, backKsfBytes);
        }
    }

    @Override
    protected void setStageStatus() {
        // Only nativeInitStage is tracked here, and getInitStage reads it directly.
        nativeInitStage = InitStage.INIT_KMC_DONE;
    }

    /**
     * log and finalize crypt component.
     *
     * @throws AppException if finalize failed, throw this exception.
     */
    public void finalized() throws AppException {
        synchronized (lock) {
            checkInit();
            int result = keFinalize();
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("finalize failed result is : " + result);
            }
            // The reset happens only after the native finalize succeeds.
            nativeInitStage = InitStage.JNI_LOADED;
            kmcInitConfig = null;
            globalPropertiesEx.clear();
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
        // Same root key check as CryptoAPI, against this instance's properties. It applies 180
        // days when no lifetime is set.
        if (CommonUtils.checkAutoUpdateMk(globalPropertiesEx)) {
            if (KmcInitConfig.Role.ROLE_MASTER == kmcInitConfig.getRole()) {
                // the value may be a String from the config or an Integer set by updateLifetimeDays
                Object updateMkProp = globalPropertiesEx.get("crypt_key_lifetime_days");
                Object updateDays = Optional.ofNullable(updateMkProp).orElse(180);
                int lifeDays = Integer.parseInt(updateDays.toString());
                getLogger().debug("lifeDays : " + lifeDays);
                checkAndUpdateMk(domainID, lifeDays);
            }
        }
        return doEncrypt(domainID, plainText);
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
