/*
 * Sets up the KMC CryptoAPI component when the class is first loaded. It reads a properties file
 * named by a system property and checks the key-store and library paths. It then has the native
 * plugin preload the OpenSSL and crypto libraries and initializes CryptoAPI with fixed options.
 * generatePropertiesFile fills the static library-path fields, so it must run before the preload.
 * Later callers decrypt through the shared instance, reload by finalizing and reinitializing it,
 * or finalize it at shutdown.
 */
package com.huawei.ock.zookeeper.kmc.util;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.InitStage;
import com.huawei.kmc.crypt.CryptoAPI;
import com.huawei.ock.zookeeper.kmc.NativeZkServerPlugin;
import com.huawei.ock.zookeeper.kmc.exception.KmcException;
import com.huawei.ock.zookeeper.kmc.exception.OckException;
import com.huawei.ock.zookeeper.kmc.exception.ZkServerPluginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * KmcUtil
 */
public class KmcUtil {
    private static final String KMC_CRYPT_SYMMETRIC_ALGORITHM = "AES256_GCM";
    private static final Logger logger = Logger.getLogger(KmcUtil.class.getName());
    /**
     * Set as a side effect of generatePropertiesFile and read only by the static initializer; a
     * reload overwrites them but does not pass them to native code again.
     */
    private static String opensslPath;
    private static String cryptoPath;
    private static final String KMC_CONFIG_PATH = "zookeeper.security.kmc.config";
    static {
        Properties kmcProperties = generatePropertiesFile();
        try {
            NativeZkServerPlugin.zkPreloadDLopenLibPath(opensslPath,cryptoPath);
            kmcComponentInitialize(kmcProperties);
        } catch (AppException e) {
            // An AppException that reports an earlier init counts as success, so an instance that
            // is already initialized does not break class loading. Any other AppException fails
            // class initialization.
            if (!e.toString().contains("already init before")) {
                throw new KmcException("KMC initialization failed!");
            }
        } catch (ZkServerPluginException e) {
            logger.warning(e.getMessage());
            // The original message is only logged, and the rethrown exception carries none.
            throw new ZkServerPluginException();
        }
    }

    /**
     * not allow instance
     */
    private KmcUtil() {
    }

    /**
     * reloadKmcProperties finalizes the shared singleton before calling this, and the static
     * initializer tolerates an instance that is already initialized.
     */
    private static void kmcComponentInitialize(Properties kmcProperties) throws AppException {
        // 获取CryptoApi加密实例
        CryptoAPI api = CryptoAPI.getInstance();
        // 调用初始化方法
        api.initialize(kmcProperties);
    }

    /**
     * 生成kmc安全组件配置
     * KmcUtil 静态代码块和reloadKmcProperties 中使用
     */
    private static Properties generatePropertiesFile()  {
        String kmcConfigPath = System.getProperty(KMC_CONFIG_PATH);
        if (kmcConfigPath == null){
            throw new KmcException("Get kmc config path failed.");
        }
        // Whitespace is trimmed, so a value made only of spaces is rejected as empty.
        kmcConfigPath = kmcConfigPath.trim();
        if (kmcConfigPath.isEmpty()) {
            throw new KmcException("The property of mc config path is empty.");
        }
        final Path path = Paths.get(kmcConfigPath);
        // Redundant segments are removed before the checks, and a path that is missing or is a
        // directory fails with LOAD_CONF_ERROR.
        final Path normalizedPath = path.normalize();
        if (!normalizedPath.toFile().exists() || !normalizedPath.toFile().isFile()) {
            throw new KmcException("LOAD_CONF_ERROR");
        }
        File ockConfFile = new File(normalizedPath.toString());
        if (!(ockConfFile.exists() && ockConfFile.isFile())) {
            throw new KmcException("LOAD_CONF_ERROR");
        }
        Properties properties = new Properties();
        try (FileInputStream ockConfFis = new FileInputStream(ockConfFile)) {
            properties.load(ockConfFis);
        } catch (IOException e) {
            logger.warning(e.getMessage());
            throw new KmcException("LOAD_CONF_ERROR");
        }
        // 获取主备ksf文件路径
        String primaryKeyStoreFile = properties.getProperty("kmc.ksf.primary.path");
        String standbyKeyStoreFile = properties.getProperty("kmc.ksf.standby.path");
        // 获取openssl目录
        opensslPath = properties.getProperty("openssl.lib.path");
        // 获取crypt目录
        cryptoPath = properties.getProperty("crypto.lib.path");
        // 主备KSF均不可为空
        if (primaryKeyStoreFile == null || primaryKeyStoreFile.trim().length() == 0) {
            throw new KmcException("kmc.ksf.primary.path is not configured");
        }
        if (standbyKeyStoreFile == null || standbyKeyStoreFile.trim().length() == 0) {
            throw new KmcException("kmc.ksf.standby.path is not configured");
        }
        // openssl路径不可为空
        if (opensslPath == null || opensslPath.trim().length() == 0) {
            throw new KmcException("openssl.lib.path is not configured");
        }
        // crypto路径不可为空
        if (cryptoPath == null || cryptoPath.trim().length() == 0) {
            throw new KmcException("crypto.lib.path is not configured");
        }
        // 创建加密组件配置参数
        Properties kmcProperties = new Properties();
        // 设置主KSF文件保存路径
        kmcProperties.put("primary_key_store_file", primaryKeyStoreFile);
        // 设置备KSF文件保存路径
        kmcProperties.put("standby_key_store_file", standbyKeyStoreFile);
        // 设置组件角色为主
        kmcProperties.put("crypt_component_role", "1");
        // 设置域个数
        final int domainNum = 4;
        // The count is stored as the text "4", not as an Integer.
        kmcProperties.put("domain_count", ""+domainNum);
        kmcProperties.put("crypt_symmetric_algorithm",KMC_CRYPT_SYMMETRIC_ALGORITHM);
        return kmcProperties;
    }

    /**
     * reload kmc组件配置
     */
    public static boolean reloadKmcProperties() throws OckException {
        // Returns false without touching the component unless the stage is INIT_KMC_DONE, so a
        // reload never performs a first initialization.
        if (!initDone()) {
            return false;
        }
        Properties kmcProperties;
        // The new file is read and validated before the running component is finalized, so a bad
        // file throws KmcException and the current component stays in place.
        try {
            // 生成属性
            kmcProperties = KmcUtil.generatePropertiesFile();
            // 释放当前kmc组件
            CryptoAPI.getInstance().finalized();
            // kmc初始化
            kmcComponentInitialize(kmcProperties);
            return true;
        } catch (AppException e) {
            logger.warning(e.getMessage());
            // The cause is only logged, and callers get a generic message.
            throw new KmcException("INTERNAL_SERVER_ERROR");
        }
    }

    /**
     * kmc finalize
     */
    public static void kmcFinalize() {
        try {
            // 释放密钥及加解密组件资源
            // 调用结束方法
            CryptoAPI.getInstance().finalized();
        } catch (AppException e) {
            // Errors are printed and swallowed, so callers never see them.
            e.printStackTrace();
        }
    }

    /**
     * 使用加密组件对数据进行解密
     *
     * @param cipherText 待解密的数据
     * @param domainId   指定域
     * @return 解密后的数据
     */
    public static String decrypt(String cipherText, int domainId) throws AppException {
        // The cipher text is sent as UTF-8 bytes and the result is decoded as UTF-8.
        byte[] resultBytes = CryptoAPI.getInstance().decrypt(domainId,
                cipherText.getBytes(StandardCharsets.UTF_8));
        return new String(resultBytes, StandardCharsets.UTF_8);
    }

    /**
     * 使用加密组件对数据进行解密
     *
     * @param cipherByte 待解密的数据
     * @param domainId   指定域
     * @return 解密后的数据
     */
    public static byte[] decrypt(int domainId, byte[] cipherByte) throws AppException {
        // Passes bytes straight through with no charset conversion, for plaintext that is not
        // UTF-8 text.
        return CryptoAPI.getInstance().decrypt(domainId, cipherByte);
    }

    /**
     * 查看kmc是否初始化完成
     */
    public static Boolean initDone() {
        // Any stage other than the done value counts as not initialized.
        return CryptoAPI.getInitStage() == InitStage.INIT_KMC_DONE.getValue();
    }

}
