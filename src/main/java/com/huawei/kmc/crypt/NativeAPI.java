/*
 * Wraps a native key-management library behind Java methods that check their arguments, call a
 * native function and turn its integer result code into either a return value or an AppException.
 * The static initializer loads the library once for the class. An instance then passes a
 * KmcInitConfig, for example one built from Properties by buildConfig, to initCryptoComponent.
 * Only after native init succeeds and setStageStatus runs do the checkInit-guarded operations
 * work. Most native calls receive the context handle as their first argument through a one-line
 * protected wrapper, and outputs come back in JNIRefObj holders; several key-changing operations
 * serialize on the per-instance lock.
 */
package com.huawei.kmc.crypt;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.CommonUtils;
import com.huawei.kmc.common.Constant;
import com.huawei.kmc.common.Errno;
import com.huawei.kmc.common.HmacAlgorithm;
import com.huawei.kmc.common.IHardwareCallback;
import com.huawei.kmc.common.ILogger;
import com.huawei.kmc.common.INotifyCallback;
import com.huawei.kmc.common.InitStage;
import com.huawei.kmc.common.InnerHashAlgorithm;
import com.huawei.kmc.common.InnerHmacAlgorithm;
import com.huawei.kmc.common.InnerKdfAlgorithm;
import com.huawei.kmc.common.InnerSymmAlgorithm;
import com.huawei.kmc.common.JNIRefObj;
import com.huawei.kmc.common.KdfAlgForPwd;
import com.huawei.kmc.common.KmcMkInfo;
import com.huawei.kmc.common.SdpAlgorithm;
import com.huawei.kmc.entity.KmcExportCfg;
import com.huawei.kmc.entity.KmcImportCfg;
import com.huawei.kmc.entity.KmcInitConfig;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

/**
 * 抽象crypto api基类
 */
public abstract class NativeAPI {
    /**
     * Name handed to System.loadLibrary, which maps it to the platform's file naming, for example
     * libkmcjni.so on Linux.
     */
    static final String DEFAULT_APILIB_NAME = "kmcjni";
    /**
     * Static, so shared by every instance: set to JNI_LOADED only when the class initializer loads
     * the library, otherwise left at UNINIT, which makes kmcInitialize refuse to start.
     */
    protected static volatile InitStage nativeStageJni = InitStage.UNINIT;
    /**
     * Per-instance stage: checkInit passes only when it equals INIT_KMC_DONE, and kmcInitialize
     * refuses a second init once it does. It is volatile so a stage written on one thread is seen
     * by API calls on others.
     */
    protected volatile InitStage nativeInitStage = InitStage.UNINIT;
    /**
     * Stored by setHardCallBack under the instance monitor; the code here never reads it.
     */
    protected IHardwareCallback hardCallBack;
    /**
     * Records the first config given to initCryptoComponent; checkEncryptParam only tests that it
     * is non-null.
     */
    protected KmcInitConfig kmcInitConfig = null;
    /**
     * Per-instance monitor that serializes key-changing operations such as registering,
     * activating, importing and removing keys. getLogger takes it before lockLoad, which fixes the
     * lock order.
     */
    protected final Object lock = new Object();
    /**
     * Static because it guards the static logger, which every instance shares.
     */
    private static final Object lockLoad = new Object();
    /**
     * Domain used by the single-argument decrypt and reEncrypt overloads.
     */
    protected int defaultDomainId = 0;
    /**
     * Shared by all instances; getLoggerInner fills it lazily with a DefaultLogger unless
     * setJniLogger installed one first.
     */
    private static ILogger logger = null;
    private static INotifyCallback notifyCallback = null;
    /**
     * Native handle passed as the first argument of most native calls; keFinalize resets it to 0L
     * after finalizing.
     */
    private long context;

    static {
        // Runs once at class initialization. A load failure is printed rather than thrown, so the
        // class still initializes and nativeStageJni stays at UNINIT.
        try {
            if (nativeStageJni != InitStage.UNINIT) {
                throw new AppException("stage error " + nativeStageJni.ordinal());
            }
            loadLibs();
            nativeStageJni = InitStage.JNI_LOADED;
        } catch (AppException e) {
            // Goes to System.out, not to the ILogger.
            System.out.println("JNI library not load check your env status: " + e.getMessage());
        }
    }

    /**
     * Converts both SecurityException and UnsatisfiedLinkError into AppException, so the static
     * initializer needs to catch only one checked type.
     */
    private static void loadLibs() throws AppException {
        try {
            System.loadLibrary(DEFAULT_APILIB_NAME);
        } catch (SecurityException | UnsatisfiedLinkError e) {
            throw new AppException(e.getMessage());
        }
    }

    /**
     * Discards every message; it is used when no logger was installed through setJniLogger before
     * the first log call.
     */
    private static class DefaultLogger extends ILogger {
        @Override
        public void error(String msg) {
        }

        @Override
        public void warn(String msg) {
        }

        @Override
        public void info(String msg) {
        }

        @Override
        public void debug(String msg) {
        }

        @Override
        public void trace(String msg) {
        }
    }

    /**
     * Lazily installs DefaultLogger under lockLoad. Once this has run, setJniLogger sees a
     * non-null logger and returns, so a custom logger must be set before the first getLogger call.
     */
    protected ILogger getLoggerInner() {
        synchronized (lockLoad) {
            if (logger == null) {
                logger = new DefaultLogger();
            }
            return logger;
        }
    }

    /**
     * Takes the instance lock and then lockLoad. Callers that already hold lock simply re-enter
     * it, because Java monitors are reentrant.
     */
    protected ILogger getLogger() {
        synchronized (lock) {
            return getLoggerInner();
        }
    }

    /**
     * create KmcInitConfig from properties
     *
     * @param globalProperties ce配置文件
     * @return config
     */
    protected static KmcInitConfig buildConfig(Properties globalProperties) {
        // Missing key-store paths default to empty strings and are passed through unchanged.
        String primaryKeyStoreFile = globalProperties.getProperty("primary_key_store_file", "");
        String standbyKeyStoreFile = globalProperties.getProperty("standby_key_store_file", "");

        // role
        String roleParam = globalProperties.getProperty("crypt_component_role", String.valueOf(1));
        // Any role value other than 1 selects ROLE_AGENT, for example "2" or "0". A non-integer
        // value throws NumberFormatException from parseInt.
        KmcInitConfig.Role kmcRole = Integer.parseInt(roleParam) == 1
                ? KmcInitConfig.Role.ROLE_MASTER
                : KmcInitConfig.Role.ROLE_AGENT;

        String semProp = globalProperties.getProperty("crypt_proc_sem_key");
        String semConfig = (semProp == null) ? "1227" : semProp;
        // The base and the configured offset are both parsed as hexadecimal and added;
        // crypt_proc_sem_key "2000" gives 0x20160000 + 0x2000 = 0x20162000. deleteSem computes the
        // same sum, so the same hex string yields the same semKey in both places.
        Integer semBase = Integer.valueOf("20160000", 16);
        Integer semKey = semBase + Integer.valueOf(semConfig, 16);

        String enableHwProp = globalProperties.getProperty("enableHw");
        // An absent or empty enableHw becomes "0"; any other text must parse as an int.
        String enableHwConfig = (enableHwProp != null && !enableHwProp.isEmpty()) ? enableHwProp : "0";
        Integer enableHw = Integer.parseInt(enableHwConfig);

        KmcInitConfig initConfig = new KmcInitConfig();
        initConfig.setPrimaryKeyStoreFile(primaryKeyStoreFile);
        initConfig.setStandbyKeyStoreFile(standbyKeyStoreFile);
        initConfig.setRole(kmcRole);
        // domain_count has an empty default, so the property must be present and numeric,
        // otherwise parseInt throws NumberFormatException.
        initConfig.setDomainCount(Integer.parseInt(globalProperties.getProperty(
                "domain_count", "")));
        // Parsed in base 8, so the default "0600" yields 384.
        initConfig.setProcLockPerm(Integer.valueOf(globalProperties.getProperty(
                "crypt_process_perms", "0600"), 8));
        // Each algorithm name is resolved through its enum's searchByName and stored as the
        // numeric getValue().
        initConfig.setSdpAlgId(SdpAlgorithm.searchByName(globalProperties.getProperty(
                "crypt_symmetric_algorithm", "AES256_GCM")).getValue());
        initConfig.setHmacAlgId(HmacAlgorithm.searchByName(globalProperties.getProperty(
                "crypt_hamc_algorithm", "HMAC_SHA256")).getValue());
        initConfig.setInnerSymmAlgId(InnerSymmAlgorithm.searchByName(globalProperties.getProperty(
                "inner_crypt_symmetric_algorithm", "AES256_GCM")).getValue());
        initConfig.setInnerHashAlgId(InnerHashAlgorithm.searchByName(globalProperties.getProperty(
                "inner_crypt_hash_algorithm", "HASH_SHA256")).getValue());
        initConfig.setInnerHmacAlgId(InnerHmacAlgorithm.searchByName(globalProperties.getProperty(
                "inner_crypt_hmac_algorithm", "HMAC_SHA256")).getValue());
        initConfig.setInnerKdfAlgId(InnerKdfAlgorithm.searchByName(globalProperties.getProperty(
                "inner_crypt_kdf_algorithm", "PBKDF2_HMAC_SHA256")).getValue());
        // Iteration counts default to 1 for work keys and 10000 for the root key; each must parse
        // as an int.
        initConfig.setWorkKeyIter(Integer.parseInt(globalProperties.getProperty(
                "work_key_iter", String.valueOf(1))));
        initConfig.setRootKeyIter(Integer.parseInt(globalProperties.getProperty(
                "root_key_iter", String.valueOf(10000))));
        initConfig.setEnableHw(enableHw);
        initConfig.setSemKey(semKey);
        // The full Properties object is attached as well, so keys not mapped above still reach the
        // config.
        initConfig.setExtendProperties(globalProperties);
        return initConfig;
    }

    protected static int getInitStageNative() {
        // Returns the numeric value of the static library-load stage, not the per-instance init
        // stage.
        return nativeStageJni.getValue();
    }

    /**
     * JNI check init status
     *
     * @throws AppException exception
     */
    protected void checkInit() throws AppException {
        // Most operations call this guard first. It passes only after a successful init has let
        // setStageStatus move nativeInitStage to INIT_KMC_DONE.
        if (nativeInitStage != InitStage.INIT_KMC_DONE) {
            throw new AppException("Not initialized, the stage is: " + nativeInitStage);
        }
    }

    /**
     * set init status
     */
    protected abstract void setStageStatus();

    /**
     * 用于正常初始化和备基线初始化加密组件
     * 初始化接口，首先调用方法
     *
     * @param config        初始化配置
     * @param ksfBytes      正式根密钥文件字节数据
     * @param backKsfBytes  备份根密钥文件字节数据
     * @throws AppException 异常
     */
    private int kmcInitialize(KmcInitConfig config, byte[] ksfBytes, byte[] backKsfBytes) throws AppException {
        // The already-initialized check and the library check both run before any native call, so
        // a repeated or premature init leaves native state untouched.
        Optional.ofNullable(config).orElseThrow(() -> new AppException("config cannot be null."));
        if (nativeInitStage == InitStage.INIT_KMC_DONE) {
            this.getLogger().error("api kmc initialize failed, already init before");
            throw new AppException("already init before " + nativeInitStage);
        }
        if (nativeStageJni == InitStage.UNINIT) {
            throw new AppException("JNI not loaded check your env");
        }

        this.getLogger().info("before kmc initdone.");
        // A non-success code is returned rather than thrown, and initCryptoComponent turns it into
        // an AppException. setStageStatus runs only on success, so after a failed init the stage
        // is unchanged and checkInit keeps failing.
        int result = keInitialize(config, ksfBytes, backKsfBytes);
        if (result == Errno.KE_RET_SUCCESS.getCode()) {
            this.setStageStatus();
        }
        this.getLogger().info("Kmc init done.");
        return result;
    }

    /**
     * 用于初始化加密组件，应用可根据其实际需求选择初始化模式
     *
     * @param config 初始化配置
     * @param ksfBytes 正式根密钥文件明文字节数据
     * @param backKsfBytes 备份根密钥文件明文字节数据
     * @throws AppException 异常
     */
    protected void initCryptoComponent(KmcInitConfig config, byte[] ksfBytes, byte[] backKsfBytes) throws AppException {
        this.getLogger().info("kmc initialize stage: " + nativeStageJni);
        Optional.ofNullable(config).orElseThrow(() -> new AppException("config cannot be null."));
        // Only the first config is kept; a later call hands its own config to native init but
        // leaves this field as it was. The field is set before native init, so it stays set even
        // when init fails.
        if (kmcInitConfig == null) {
            kmcInitConfig = config;
        }
        int result = kmcInitialize(config, ksfBytes, backKsfBytes);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("kmcInitialize failed result is : " + result);
        }
    }

    /**
     * Does not call checkInit. It rejects only a null plaintext, letting an empty array through,
     * and a config that was never recorded.
     */
    protected void checkEncryptParam(byte[] plainText) throws AppException {
        if (plainText == null) {
            throw new AppException("plainText cannot be null.");
        }
        if (kmcInitConfig == null) {
            throw new AppException("kmcInitConfig should be init.");
        }
    }

    protected byte[] doEncrypt(int domainID, byte[] plainText) throws AppException {
        // Takes no lock and does no stage check; the ciphertext is read from the JNIRefObj only
        // when native code returns KE_RET_SUCCESS.
        byte[] cipherText = null;
        JNIRefObj refCipherText = new JNIRefObj();
        int result = keEncryptByDomain(domainID, plainText, refCipherText);
        if (result == Errno.KE_RET_SUCCESS.getCode()) {
            cipherText = refCipherText.getByteArray();
        } else {
            throw new AppException("Encrypt in domain "  + domainID + " failed,result=" + result);
        }
        return cipherText;
    }

    public byte[] decrypt(byte[] cipherText) throws AppException {
        return decrypt(defaultDomainId, cipherText);
    }

    public byte[] decrypt(int domainID, byte[] cipherText) throws AppException {
        checkInit();
        // Unlike hmac, this rejects an empty array as well as null.
        if (cipherText == null || cipherText.length == 0) {
            throw new AppException("The cipherText cannot be null.");
        }
        JNIRefObj refPlainText = new JNIRefObj();
        int result = keDecryptByDomain(domainID, cipherText, refPlainText);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("Decrypt in " + domainID + " failed,result=" + result);
        }
        return refPlainText.byteArr;
    }

    /**
     * Uses the instance monitor, not lock.
     */
    public synchronized void setHardCallBack(IHardwareCallback hardCallBack) {
        this.hardCallBack = hardCallBack;
    }

    public byte[] reEncrypt(byte[] cipherText) throws AppException {
        return reEncrypt(defaultDomainId, cipherText);
    }

    public byte[] reEncrypt(int domainID, byte[] cipherText) throws AppException {
        checkInit();
        if (cipherText == null || cipherText.length == 0) {
            throw new AppException("cipherText cannot be null.");
        }
        JNIRefObj refNewCipherText = new JNIRefObj();
        int result = keReEncryptByDomain(domainID, cipherText, refNewCipherText);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("ReEncrypt in domain "  + domainID + " failed,result=" + result);
        }
        return refNewCipherText.getByteArray();
    }

    public void activeNewKey() throws AppException {
        // This overload targets domain 0 directly rather than reading defaultDomainId.
        activeNewKey(0);
    }

    public void activeNewKey(int domainID) throws AppException {
        // The stage check and activation both run inside lock, so activation cannot interleave
        // with the other lock-holding key operations on this instance.
        synchronized (lock) {
            checkInit();
            int result = keActiveNewKey(domainID);
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("ActiveNewKey for domain "  + domainID + " failed,result=" + result);
            }
        }
    }

    /**
     * keyLen is not checked in Java; its range is left to the native code.
     */
    public byte[] genSecBase64Key(int keyLen) throws AppException {
        checkInit();
        JNIRefObj refKey = new JNIRefObj();
        int result = keGenSecKey(keyLen, refKey);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("genSecKey failed,result=" + result);
        }
        return refKey.byteArr;
    }

    public byte[] genSecByteKey() throws AppException {
        // Default key length of 32.
        return genSecByteKey(32);
    }

    public byte[] genSecByteKey(int keyLen) throws AppException {
        checkInit();
        byte[] key = null;
        JNIRefObj refKey = new JNIRefObj();
        int result = keGenSecByteKey(keyLen, refKey);
        if (result == Errno.KE_RET_SUCCESS.getCode()) {
            key = refKey.getByteArray();
        } else {
            throw new AppException("GenSecByteKey failed,result=" + result);
        }
        return key;
    }

    protected void registerKeyInner(int domainID, int keyID, byte[] key) throws AppException {
        checkInit();
        // Domain 0 is refused for registration; other domain and key IDs are passed through
        // unchecked.
        if (domainID == 0) {
            throw new AppException("Can't register key in default domain0");
        }
        if (key == null || key.length == 0) {
            throw new AppException("The key cannot be null.");
        }
        int result = keRegisterKey(domainID, keyID, key);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("RegisterKey failed,result=" + result);
        }
    }

    public void registerKey(int domainID, int keyID, byte[] key) throws AppException {
        synchronized (lock) {
            registerKeyInner(domainID, keyID, key);
        }
    }

    public void registerByteKey(int domainID, byte[] key) throws AppException {
        // Registers under key ID 0.
        registerByteKey(domainID, 0, key);
    }

    /**
     * Same checks as registerKeyInner, but calls the byte-key native registration. Both Inner
     * variants skip lock, which their public wrappers take.
     */
    protected void registerByteKeyInner(int domainID, int keyID, byte[] key) throws AppException {
        checkInit();
        if (domainID == 0) {
            throw new AppException("Can't register key in default domain0");
        }
        if (key == null || key.length == 0) {
            throw new AppException("The key cannot be null.");
        }
        int result = keRegisterByteKey(domainID, keyID, key);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("RegisterByteKey failed,result=" + result);
        }
    }

    public void registerByteKey(int domainID, int keyID, byte[] key) throws AppException {
        synchronized (lock) {
            registerByteKeyInner(domainID, keyID, key);
        }
    }

    public String getActiveEncodeKey(int domainID) throws AppException {
        // The active-key getters reuse the by-ID lookup with keyID 0.
        return getKeyByIDImp(domainID, 0);
    }

    public byte[] getActiveKey(int domainID) throws AppException {
        return getKeyByteByID(domainID, 0, false);
    }

    public String getEncodeKeyByID(int domainID, int keyID) throws AppException {
        return getKeyByIDImp(domainID, keyID);
    }

    public byte[] getKeyByID(int domID, int keyID) throws AppException {
        return getKeyByteByID(domID, keyID, false);
    }

    private String getKeyByIDImp(int domainID, int keyID) throws AppException {
        // Asks native code for encoded output, builds a String with Constant.DEFAULT_CHARSET, then
        // zero-fills the byte array in finally so the key bytes are wiped even if decoding throws.
        // The String holds its own copy, which is not wiped.
        byte[] key = getKeyByteByID(domainID, keyID, true);
        String keyStr = null;
        try {
            if (key != null) {
                keyStr = new String(key, Constant.DEFAULT_CHARSET);
            }
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
        return keyStr;
    }

    private byte[] getKeyByteByID(int domainID, int keyID, boolean encodeInd) throws AppException {
        checkInit();
        byte[] key = null;
        JNIRefObj refKey = new JNIRefObj();
        // encodeInd becomes the native flag: true gives 1, false gives 0.
        int base64Ind = 0;
        if (encodeInd) {
            base64Ind = 1;
        }
        int result = keGetKeyByID(domainID, keyID, refKey, base64Ind);
        if (result == Errno.KE_RET_SUCCESS.getCode()) {
            key = refKey.getByteArray();
        } else {
            throw new AppException("getKeyByID failed,result=" + result);
        }
        return key;
    }

    public byte[] hmac(int domainID, byte[] plainText) throws AppException {
        checkInit();
        // null is rejected, but an empty plaintext goes through to the native HMAC.
        if (plainText == null) {
            throw new AppException("plainText cannot be null.");
        }
        JNIRefObj refHmacData = new JNIRefObj();
        int result = keHmacByDomain(domainID, plainText, refHmacData);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("Hmac in domain " + domainID + " failed, result=" + result);
        }
        return refHmacData.getByteArray();
    }

    public byte[] protectPwdEx(KdfAlgForPwd algForPwd, int iter, byte[] pwd) throws AppException {
        checkInit();
        // The algorithm is rejected when its string name does not resolve back to a known
        // constant. iter is passed to native code unchecked.
        if (algForPwd == null || pwd == null || pwd.length == 0 ||
            KdfAlgForPwd.searchByName(algForPwd.getStringValue()) == KdfAlgForPwd.PWD_UNKNOWN_ALGORITHM) {
            throw new AppException("algForPwd is unknown or plainText cannot be null.");
        }
        JNIRefObj refPwdProtect = new JNIRefObj();
        int result = keProtectPwdEx(algForPwd.getValue(), iter, pwd, refPwdProtect);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("ProtectPwdEx failed result = " + result);
        }

        return refPwdProtect.getByteArray();
    }

    public boolean verifyPwdEx(byte[] pwd, byte[] protectPwd) throws AppException {
        checkInit();
        if (pwd == null || pwd.length == 0 || protectPwd == null || protectPwd.length == 0) {
            throw new AppException("pwd or protectPwd is error");
        }
        // The authentication-failure code means the password did not match and yields false; any
        // other non-success code throws.
        int result = keVerifyPwdEx(pwd, protectPwd);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            if (result == Errno.KE_ERR_PWD_AUTH_FAIL.getCode()) {
                return false;
            } else {
                throw new AppException("keVerifyPwdEx failed result = " + result);
            }
        }

        return true;
    }

    public byte[] hmacV2(int domainID, byte[] plainText) throws AppException {
        // Same checks as hmac, but calls the V2 native routine.
        checkInit();
        if (plainText == null) {
            throw new AppException("plainText cannot be null.");
        }
        JNIRefObj refHmacData = new JNIRefObj();
        int result = keHmacByDomainV2(domainID, plainText, refHmacData);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("HmacV2 in domain " + domainID + " failed, result=" + result);
        }
        return refHmacData.getByteArray();
    }

    public boolean hmacVerify(int domainID, byte[] plainText, byte[] hmacData) throws AppException {
        checkInit();
        boolean isVerifySuccess = false;
        if (plainText == null) {
            throw new AppException("The plainText cannot be null.");
        }
        if (hmacData == null || hmacData.length == 0) {
            throw new AppException("The hmacData cannot be null.");
        }
        JNIRefObj refResult = new JNIRefObj();
        int result = keHmacVerifyByDomain(domainID, plainText, hmacData, refResult);
        // The verdict is the int in refResult: only 1 counts as verified. Any other value with a
        // success code gives false, while a failure code throws.
        if (result == Errno.KE_RET_SUCCESS.getCode()) {
            if (refResult.getIntVal() == 1) {
                isVerifySuccess = true;
            }
        } else {
            throw new AppException("HmacVerify in " + domainID + " failed,result=" + result);
        }
        return isVerifySuccess;
    }

    public void printAllInfoToLog() {
        // Runs without a stage check and forwards context as it stands.
        kePrintAllInfoToLog();
    }

    protected void checkAndUpdateMkInner(int domainID, int lifeTimeDays) throws AppException {
        checkInit();
        // lifeTimeDays is bounded to 0..180 and passed as an advance-day count of 180 -
        // lifeTimeDays; 30 gives 150, 0 gives 180 and 180 gives 0.
        if (lifeTimeDays < 0 || lifeTimeDays > 180) {
            throw new AppException("lifeTimeDays should be [0 180]");
        }

        int ret = keCheckAndUpdateMk(domainID, 180 - lifeTimeDays);
        if (ret != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("faild to active domain error code " + ret);
        }
    }

    public void checkAndUpdateMk(int domainID, int lifeTimeDays) throws AppException {
        synchronized (lock) {
            checkAndUpdateMkInner(domainID, lifeTimeDays);
        }
    }

    public int getMaxMkID(int domainID) throws AppException {
        checkInit();
        int maxKeyID = 0;
        JNIRefObj refMaxKeyID = new JNIRefObj();
        int result = keGetMaxMkID(domainID, refMaxKeyID);
        if (result == Errno.KE_RET_SUCCESS.getCode()) {
            // The ID is read from the holder's int value only on success.
            maxKeyID = refMaxKeyID.getIntVal();
        } else {
            throw new AppException("getMaxMkID failed,result=" + result);
        }
        return maxKeyID;
    }

    public boolean isExistMkID(int domainID, int keyID) throws AppException {
        checkInit();
        boolean isExist = false;
        JNIRefObj refResult = new JNIRefObj();
        int result = keIsExistMkID(domainID, keyID, refResult);
        if (result == Errno.KE_RET_SUCCESS.getCode()) {
            if (refResult.getIntVal() == 1) {
                isExist = true;
            }
        } else {
            throw new AppException("IsExistMkID failed,result=" + result);
        }
        return isExist;
    }

    public int getMkCount() throws AppException {
        checkInit();
        // The native return value is handed back as the count, with no result-code check.
        return keGetMkCount();
    }

    public KmcMkInfo getMkInfo(int idx) throws AppException {
        checkInit();
        // idx is passed unchecked, and the KmcMkInfo object comes straight from native code.
        return keGetMkInfo(idx);
    }

    /**
     * Static synchronized, so it locks the class. The first non-null callback stays and later
     * calls return without changing it; passing null while none is set leaves the slot empty.
     */
    public synchronized static void setJniNotifyCallback(INotifyCallback notifyCallback) {
        if (NativeAPI.notifyCallback != null) {
            return;
        }

        NativeAPI.notifyCallback = notifyCallback;
    }

    public static void setJniLogger(ILogger logger) {
        // lockLoad, as in getLoggerInner, so the two never interleave
        synchronized (lockLoad) {
            // Only a logger set before getLoggerInner first runs takes effect. Passing null leaves
            // the slot empty, so getLoggerInner later installs DefaultLogger.
            if (NativeAPI.logger != null) {
                return;
            }

            NativeAPI.logger = logger;
        }
    }

    public synchronized static void setLogLevel(ILogger.LogLevel level) {
        if (level == null) {
            return;
        }

        // Sends the enum ordinal, so the order of the LogLevel constants defines the numbers
        // native code receives, and reordering them changes the level set.
        keSetLogLevel(level.ordinal());
    }

    protected int importMkFileInner(String fileName, byte[] pwdText) throws AppException {
        checkInit();
        ILogger iLogger = this.getLogger();
        iLogger.info("CryptoAPI importMkFile");
        if (fileName == null || fileName.isEmpty()) {
            throw new AppException("fileName cannot be null");
        }

        if (pwdText == null || pwdText.length == 0) {
            throw new AppException("pwdText cannot be null");
        }

        // The length comes from the encoded bytes, not the char count; with an ASCII-compatible
        // charset, "mk.dat" is 6 bytes and the padded array is 7.
        byte[] fileNameBytes = fileName.getBytes(Constant.DEFAULT_CHARSET);
        int fileNameLen = fileNameBytes.length;
        // 后面需要对字节数组添加一个结束符0x00，因此这里需要扩容一个字节
        byte[] concatFileName = new byte[fileNameLen + 1];
        Arrays.fill(concatFileName, (byte) 0);
        System.arraycopy(fileNameBytes, 0, concatFileName, 0, fileNameLen);
        // On failure the code is both logged and thrown, so a returned value always equals
        // KE_RET_SUCCESS's code.
        int result = keImportMkFile(concatFileName, pwdText);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            iLogger.error("failed to importMkFile,result = " + result);
            throw new AppException("failed to importMkFile,result = " + result);
        }
        return result;
    }

    public int importMkFile(String fileName, byte[] pwdText) throws AppException {
        synchronized (lock) {
            return importMkFileInner(fileName, pwdText);
        }
    }

    public int exportMkFile(String fileName, byte[] pwdText) throws AppException {
        // Same validation and terminator handling as importMkFileInner, but without taking lock.
        checkInit();
        ILogger iLogger = this.getLogger();
        iLogger.info("CryptoAPI exportMkFile");
        if (fileName == null || fileName.isEmpty()) {
            throw new AppException("fileName cannot be null.");
        }
        if (pwdText == null || pwdText.length == 0) {
            throw new AppException("pwdText cannot be null.");
        }

        byte[] fileNameBytes = fileName.getBytes(Constant.DEFAULT_CHARSET);
        int fileNameLen = fileNameBytes.length;
        // 后面需要对字节数组添加一个结束符0x00，因此这里需要扩容一个字节
        byte[] concatFileName = new byte[fileNameLen + 1];
        Arrays.fill(concatFileName, (byte) 0);
        System.arraycopy(fileNameBytes, 0, concatFileName, 0, fileNameLen);
        int result = keExportMkFile(concatFileName, pwdText);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            iLogger.error("failed to exportMkFile,result = " + result);
            throw new AppException("failed to exportMkFile,result = " + result);
        }

        return result;
    }

    public int importKsf(KmcImportCfg importCfg) throws AppException {
        checkInit();
        ILogger iLogger = this.getLogger();
        iLogger.info("CryptoAPI import keystore file");
        if (importCfg == null) {
            throw new AppException("importCfg cannot be null.");
        }

        if (!importCfg.isValidConfig()) {
            throw new AppException("import config is invalid.");
        }
        // Passes null for ksfBytes; importKsfWithByte calls the same native routine with in-memory
        // bytes.
        int result = this.keImportKsf(importCfg, null);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            iLogger.error("failed to import keystore file,result = " + result);
            throw new AppException("failed to import keystore file,result = " + result);
        }

        return result;
    }

    public int importKsfWithByte (KmcImportCfg importCfg, byte[] ksfBytes) throws AppException {
        checkInit();
        ILogger iLogger = this.getLogger();
        iLogger.info("CryptoAPI import keystore memory");
        if (importCfg == null) {
            throw new AppException("importCfg cannot be null.");
        }

        // The in-memory variant validates everything except the key-store file name. It requires
        // non-null bytes but accepts an empty array.
        if (!importCfg.isValidConfigExceptKsfName()) {
            throw new AppException("import config is invalid.");
        }

        if (ksfBytes == null) {
            throw new AppException("import ksf byte is null.");
        }

        int result = this.keImportKsf(importCfg, ksfBytes);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            iLogger.error("failed to import keystore memory,result = " + result);
            throw new AppException("failed to import memory file,result = " + result);
        }

        return result;
    }
    public int exportKsf(KmcExportCfg exportCfg) throws AppException {
        checkInit();
        ILogger iLogger = this.getLogger();
        iLogger.info("CryptoAPI export keystore file");
        if (exportCfg == null) {
            throw new AppException("exportCfg cannot be null.");
        }

        if (!exportCfg.isValidConfig()) {
            throw new AppException("export config is invalid.");
        }

        // A non-success result is logged and thrown, so only KE_RET_SUCCESS's code is ever
        // returned.
        int result = this.keExportKsf(exportCfg);
        iLogger.error("export keystore file,result = " + result);
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            iLogger.error("failed to export keystore file,result = " + result);
            throw new AppException("failed to export keystore file,result = " + result);
        }

        return result;
    }

    public void removeKeyByKeyID(int domainID, int keyID) throws AppException {
        // Removal runs under lock, so through the public wrappers it cannot interleave with
        // registration or activation on the same instance.
        synchronized (lock) {
            checkInit();
            int ret = keRemoveKeyByID(domainID, keyID);
            if (ret != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("failed to remove key, error code: " + ret);
            }
        }
    }

    public synchronized void refreshMkMask() throws AppException {
        // This method holds only the instance monitor, not lock.
        checkInit();
        int result = keRefreshMkMask();
        if (result != Errno.KE_RET_SUCCESS.getCode()) {
            throw new AppException("refreshMkMask failed result=" + result);
        }
    }

    public synchronized void updateRootKey() throws AppException {
        // Takes the instance monitor and then lock; other methods take lock alone, and getLogger
        // takes lock before lockLoad.
        synchronized (lock) {
            checkInit();
            int result = keUpdateRootKey();
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("updateRootKey failed result=" + result);
            }
        }
    }

    public synchronized void secureEraseKeystore() throws AppException {
        synchronized (lock) {
            // Same double locking as updateRootKey, so erasure cannot overlap other lock-holding
            // operations on this instance.
            checkInit();
            int result = keSecEraseKeystore();
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("secEraseKeystore failed result=" + result);
            }
        }
    }

    protected int keInitialize(KmcInitConfig kmcInitConfig, byte[] ksfBytes, byte[] backKsfBytes) {
        // Native init takes no context; it receives the config and the raw key-store bytes.
        return keInitializeNative(kmcInitConfig, ksfBytes, backKsfBytes);
    }

    protected int keFinalize() {
        // context is reset to 0L whatever the result, so later wrappers pass 0 to native code.
        int result = keFinalize(context);
        this.context = 0L;
        return result;
    }

    protected int keEncryptByDomain(int domainID, byte[] plainText, JNIRefObj refCipherText) {
        // This and the wrappers below add this instance's context and forward their arguments
        // unchanged. Because they are protected, a subclass can override them.
        return keEncryptByDomain(context, domainID, plainText, refCipherText);
    }
    protected int keDecryptByDomain(int domainID, byte[] cipherText, JNIRefObj refPlainText) {
        return keDecryptByDomain(context, domainID, cipherText, refPlainText);
    }
    protected int keReEncryptByDomain(int domainID, byte[] cipherText, JNIRefObj refNewCipherText) {
        return keReEncryptByDomain(context, domainID, cipherText, refNewCipherText);
    }
    protected int keActiveNewKey(int domainID) {
        return keActiveNewKey(context, domainID);
    }
    protected int keGenSecKey(int keyLen, JNIRefObj refKey) {
        return keGenSecKey(context, keyLen, refKey);
    }
    protected int keGenSecByteKey(int keyLen, JNIRefObj refKey) {
        return keGenSecByteKey(context, keyLen, refKey);
    }

    protected int keRegisterKey(int domainID, int keyID, byte[] key) {
        return keRegisterKey(context, domainID, keyID, key);
    }
    protected int keRegisterByteKey(int domainID, int keyID, byte[] key) {
        return keRegisterByteKey(context, domainID, keyID, key);
    }
    protected int keGetKeyByID(int domainID, int keyID, JNIRefObj refKey, int base64Ind) {
        return keGetKeyByID(context, domainID, keyID, refKey, base64Ind);
    }
    protected int keGetMaxMkID(int domainID, JNIRefObj refMaxKeyID) {
        return keGetMaxMkID(context, domainID, refMaxKeyID);
    }
    protected int keIsExistMkID(int domainID, int keyID, JNIRefObj refResult) {
        return keIsExistMkID(context, domainID, keyID, refResult);
    }
    protected int keHmacByDomain(int domainID, byte[] plainText, JNIRefObj refHmacData) {
        return keHmacByDomain(context, domainID, plainText, refHmacData);
    }

    protected int keProtectPwdEx(int alg, int iter, byte[] pwd, JNIRefObj refProtectPwd) {
        return keProtectPwdEx(context, alg, iter, pwd, refProtectPwd);
    }

    protected int keVerifyPwdEx(byte[] pwd, byte[] protectPwd) {
        return keVerifyPwdEx(context, pwd, protectPwd);
    }

    protected int keHmacByDomainV2(int domainID, byte[] plainText, JNIRefObj refHmacData) {
        return keHmacByDomainV2(context, domainID, plainText, refHmacData);
    }
    protected int keHmacVerifyByDomain(int domainID, byte[] plainText, byte[] hmacData, JNIRefObj refResult) {
        return keHmacVerifyByDomain(context, domainID, plainText, hmacData, refResult);
    }

    protected int keImportMkFile(byte[] file, byte[] pwdText) {
        return keImportMkFile(context, file, pwdText);
    }

    protected int keExportMkFile(byte[] file, byte[] pwdText) {
        return keExportMkFile(context, file, pwdText);
    }

    protected void kePrintAllInfoToLog() {
        kePrintAllInfoToLog(context);
    }

    protected int keCheckAndUpdateMk(int domainID, int advanceDay) {
        return keCheckAndUpdateMk(context, domainID, advanceDay);
    }

    protected int keRemoveKeyByID(int domainID, int keyID) {
        return keRemoveKeyByID(context, domainID, keyID);
    }

    protected int keGetMkCount() {
        return keGetMkCount(context);
    }

    protected KmcMkInfo keGetMkInfo(int idx) {
        return keGetMkInfo(context, idx);
    }

    protected int keRefreshMkMask() {
        return keRefreshMkMask(context);
    }
    
    protected int keUpdateRootKey() {
        return keUpdateRootKey(context);
    }

    protected int keSecEraseKeystore() {
        return keSecEraseKeystore(context);
    }

    protected int keImportKsf(KmcImportCfg importCfg, byte[] ksfBytes) {
        return keImportKsf(context, importCfg, ksfBytes);
    }

    protected int keExportKsf(KmcExportCfg exportCfg) {
        return keExportKsf(context, exportCfg);
    }

    private void semKeyIsValid(String key) throws AppException {
        // semKey必须是数字
        if (!CommonUtils.isNumeric(key)) {
            throw new AppException("semKeyIsValid must be number.");
        }

        // The bounds and the key are all parsed in base 16, giving the range 4369..39321; "5000"
        // parses to 20480 and passes. The key must first pass CommonUtils.isNumeric.
        Integer min = Integer.valueOf("1111", 16);
        Integer max = Integer.valueOf("9999", 16);
        Integer semConfig = Integer.valueOf(key, 16);
        if (semConfig.compareTo(min) < 0 || semConfig.compareTo(max) > 0) {
            throw new AppException("semKeyIsValid checked result failed.");
        }
    }

    public void deleteSem(String key) throws AppException {
        synchronized (lock) {
            // 16进制[1111, 9999]
            semKeyIsValid(key);
            // Same base plus hex offset as buildConfig, with permission 0600 octal, which is 384.
            // There is no checkInit, so this can run before init.
            Integer semBase = Integer.valueOf("20160000", 16);
            Integer semKey = semBase + Integer.valueOf(key, 16);
            Integer semPerm = Integer.valueOf("0600", 8);
            int result = keDeleteSem(semKey, semPerm);
            if (result != Errno.KE_RET_SUCCESS.getCode()) {
                throw new AppException("deleteSem failed result = " + result);
            }
        }
    }

    /**
     * Static and free of context, so setLogLevel works without an instance.
     */
    protected static native void keSetLogLevel(int logLevel);

    private native int keInitializeNative(KmcInitConfig cfg, byte[] key, byte[] backKey);

    private native int keFinalize(long context);

    private native int keEncryptByDomain(long context, int domainID, byte[] plainText, JNIRefObj refCipherText);

    private native int keDecryptByDomain(long context, int domainID, byte[] cipherText, JNIRefObj refPlainText);

    private native int keReEncryptByDomain(long context, int domainID, byte[] cipherText, JNIRefObj refNewCipherText);

    private native int keActiveNewKey(long context, int domainID);

    private native int keGenSecKey(long context, int keyLen, JNIRefObj refKey);

    private native int keGenSecByteKey(long context, int keyLen, JNIRefObj refKey);

    private native int keRegisterKey(long context, int domainID, int keyID, byte[] key);

    private native int keRegisterByteKey(long context, int domainID, int keyID, byte[] key);

    private native int keGetKeyByID(long context, int domainID, int keyID, JNIRefObj refKey, int base64Ind);

    private native int keGetMaxMkID(long context, int domainID, JNIRefObj refMaxKeyID);

    private native int keIsExistMkID(long context, int domainID, int keyID, JNIRefObj refResult);

    private native int keHmacByDomain(long context, int domainID, byte[] plainText, JNIRefObj refHmacData);

    private native int keProtectPwdEx(long context, int alg, int iter, byte[] pwd, JNIRefObj refProtectPwd);

    private native int keVerifyPwdEx(long context, byte[] pwd, byte[] protectPwd);

    private native int keHmacByDomainV2(long context, int domainID, byte[] plainText, JNIRefObj refHmacData);

    private native int keHmacVerifyByDomain(long context, int domainID, byte[] plainText, byte[] hmacData,
        JNIRefObj refResult);

    private native int keImportMkFile(long context, byte[] file, byte[] pwdText);

    private native int keExportMkFile(long context, byte[] file, byte[] pwdText);

    private native void kePrintAllInfoToLog(long context);

    private native int keCheckAndUpdateMk(long context, int domainID, int advanceDay);

    private native int keRemoveKeyByID(long context, int domainID, int keyID);

    private native int keGetMkCount(long context);

    private native KmcMkInfo keGetMkInfo(long context, int idx);

    private native int keRefreshMkMask(long context);

    private native int keUpdateRootKey(long context);

    private native int keSecEraseKeystore(long context);

    private native int keImportKsf(long context, KmcImportCfg importCfg, byte[] ksfBytes);

    private native int keExportKsf(long context, KmcExportCfg exportCfg);

    /**
     * Takes no context; deleteSem calls it with the computed key and permission.
     */
    private native int keDeleteSem(int semKey, int semPerm);
}
