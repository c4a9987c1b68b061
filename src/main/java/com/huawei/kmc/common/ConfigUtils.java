/*
 * Validates and trims a KMC configuration held in Properties. The two filter entry points reject
 * empty input, have checkPropsIntegrity confirm the required keys, and then let filterProperties
 * copy only known keys into a new Properties. The two crypto-check methods then run each remaining
 * key through its validator from buildFuncMap, so callers should filter first and validate second.
 * The isMemory flag moves the primary and standby key store file keys from required to optional.
 * Every call builds its own map and sets, so no state is shared between calls.
 */
package com.huawei.kmc.common;

import com.huawei.kmc.common.propsfunc.AutoUpdateMkFunc;
import com.huawei.kmc.common.propsfunc.DomainCountFunc;
import com.huawei.kmc.common.propsfunc.GeneralPathFunc;
import com.huawei.kmc.common.propsfunc.HmacFunc;
import com.huawei.kmc.common.propsfunc.InnerHashFunc;
import com.huawei.kmc.common.propsfunc.InnerHmacFunc;
import com.huawei.kmc.common.propsfunc.InnerKdfFunc;
import com.huawei.kmc.common.propsfunc.InnerSymmFunc;
import com.huawei.kmc.common.propsfunc.KeyIterFunc;
import com.huawei.kmc.common.propsfunc.KeyProtectFunc;
import com.huawei.kmc.common.propsfunc.LifeTimeFunc;
import com.huawei.kmc.common.propsfunc.RoleFunc;
import com.huawei.kmc.common.propsfunc.SdpAlgorithmFunc;
import com.huawei.kmc.common.propsfunc.SemKeyFunc;
import com.huawei.kmc.common.propsfunc.UnixFileAccessFunc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * config tool class.
 */
public class ConfigUtils {
    /**
     * Only static helpers are offered, so instances are blocked.
     */
    private ConfigUtils() {
    }

    /**
     * check if each params in props is valid
     *
     * @param filterProps props
     * @throws AppException app exception
     */
    public static void checkCryptoProps(Properties filterProps) throws AppException {
        // A fresh validator map is built on every call.
        Map<String, ICheckedFunction<String, String, Boolean, AppException>> funcMap = buildFuncMap();
        Set<String> keySet = filterProps.stringPropertyNames();
        Iterator<String> iterator = keySet.iterator();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            // A key with no validator fails the whole check instead of being ignored, so
            // unfiltered input with extra keys is rejected here.
            if (!funcMap.containsKey(key)) {
                throw new AppException("funcMap not containsKey funcation, key: " + key);
            }
            ICheckedFunction<String, String, Boolean, AppException> funcRunner = funcMap.get(key);
            // The returned Boolean is discarded, so only a thrown AppException stops the check.
            funcRunner.apply(key, filterProps.getProperty(key));
        }
    }

    /**
     * check if each params in props is valid
     *
     * @param filterProps props
     * @throws AppException app exception
     */
    public static void checkMemoryCryptoProps(Properties filterProps) throws AppException {
        Map<String, ICheckedFunction<String, String, Boolean, AppException>> funcMap = buildFuncMap();
        Set<String> keySet = filterProps.stringPropertyNames();
        Iterator<String> iterator = keySet.iterator();
        String key;
        // Keys in this set are skipped before the map lookup, so the GeneralPathFunc registered
        // for them never runs on this path.
        Set<String> optionalSet = new HashSet<>();
        optionalSet.add("primary_key_store_file");
        optionalSet.add("standby_key_store_file");
        while (iterator.hasNext()) {
            key = iterator.next();
            if (optionalSet.contains(key)) {
                continue;
            }
            if (!funcMap.containsKey(key)) {
                throw new AppException("funcMap not containsKey funcation, key: " + key);
            }
            ICheckedFunction<String, String, Boolean, AppException> funcRunner = funcMap.get(key);
            funcRunner.apply(key, filterProps.getProperty(key));
        }
    }

    /**
     * check if life time param is valid
     *
     * @param lifeTimeDays lifeTimeDays
     * @return check result
     * @throws AppException app exception
     */
    public static boolean checkLifetimeDays(int lifeTimeDays) throws AppException {
        // The same validator that checks the property at initialization is reused, with the int
        // turned into text first, for example 30 becomes "30".
        Map<String, ICheckedFunction<String, String, Boolean, AppException>> funcMap = buildFuncMap();
        if (!funcMap.containsKey("crypt_key_lifetime_days")) {
            throw new AppException("param map not contains crypt_key_lifetime_days function.");
        }
        ICheckedFunction<String, String, Boolean, AppException> funcRunner = funcMap.get("crypt_key_lifetime_days");
        return funcRunner.apply("crypt_key_lifetime_days", String.valueOf(lifeTimeDays));
    }

    /**
     * Maps each accepted key to its validator; both key store file keys share GeneralPathFunc and
     * both iteration keys share KeyIterFunc. A key must be spelled identically here and in the
     * required or optional sets, otherwise filterProperties drops it or the crypto checks reject
     * it.
     */
    private static Map<String, ICheckedFunction<String, String, Boolean, AppException>> buildFuncMap() {
        Map<String, ICheckedFunction<String, String, Boolean, AppException>> funcMap = new HashMap<>();
        funcMap.put("domain_count", new DomainCountFunc());
        funcMap.put("primary_key_store_file", new GeneralPathFunc());
        funcMap.put("standby_key_store_file", new GeneralPathFunc());
        funcMap.put("auto_update_mk_enabled", new AutoUpdateMkFunc());
        funcMap.put("crypt_key_lifetime_days", new LifeTimeFunc());
        funcMap.put("crypt_component_role", new RoleFunc());
        funcMap.put("crypt_symmetric_algorithm", new SdpAlgorithmFunc());
        funcMap.put("crypt_hamc_algorithm", new HmacFunc());
        funcMap.put("crypt_process_perms", new UnixFileAccessFunc());
        funcMap.put("crypt_proc_sem_key", new SemKeyFunc());
        funcMap.put("inner_crypt_symmetric_algorithm", new InnerSymmFunc());
        funcMap.put("inner_crypt_hash_algorithm", new InnerHashFunc());
        funcMap.put("inner_crypt_hmac_algorithm", new InnerHmacFunc());
        funcMap.put("inner_crypt_kdf_algorithm", new InnerKdfFunc());
        funcMap.put("work_key_iter", new KeyIterFunc());
        funcMap.put("root_key_iter", new KeyIterFunc());
        funcMap.put("enableHw", new KeyProtectFunc());
        return funcMap;
    }

    /**
     * domain_count is always required, and the two key store file keys are required only when
     * isMemory is false, giving 3 keys in file mode and 1 in memory mode.
     */
    private static Set<String> getRequiredKmcPropsSet(boolean isMemory) {
        Set<String> requiredSet = new HashSet<>();
        if (!isMemory) {
            requiredSet.add("primary_key_store_file");
            requiredSet.add("standby_key_store_file");
        }
        requiredSet.add("domain_count");
        return requiredSet;
    }

    /**
     * Together with the required set, this set decides which keys filterProperties keeps.
     */
    private static Set<String> getOptionalKmcPropsSet(boolean isMemory) {
        Set<String> optionalSet = new HashSet<>();
        if (isMemory) {
            optionalSet.add("primary_key_store_file");
            optionalSet.add("standby_key_store_file");
        }
        optionalSet.add("crypt_key_lifetime_days");
        optionalSet.add("auto_update_mk_enabled");
        optionalSet.add("crypt_component_role");
        optionalSet.add("crypt_hamc_algorithm");
        optionalSet.add("crypt_symmetric_algorithm");
        optionalSet.add("crypt_process_perms");
        optionalSet.add("crypt_proc_sem_key");
        optionalSet.add("inner_crypt_symmetric_algorithm");
        optionalSet.add("inner_crypt_hmac_algorithm");
        optionalSet.add("inner_crypt_hash_algorithm");
        optionalSet.add("inner_crypt_kdf_algorithm");
        optionalSet.add("work_key_iter");
        optionalSet.add("root_key_iter");
        optionalSet.add("enableHw");
        return optionalSet;
    }

    /**
     * check if each params in props is valid
     *
     * @param props props
     * @return check result
     * @throws AppException app exception
     */
    public static Properties checkIntegrityAndFilterProp(Properties props) throws AppException {
        // An empty Properties is rejected just like null.
        if (props == null || props.size() == 0) {
            throw new AppException("props cannot be null.");
        }
        // A false result means every required key is in the table but at least one of them has a
        // non-String key or value, which stringPropertyNames leaves out; the caller then gets an
        // empty Properties.
        if (checkPropsIntegrity(props, false)) {
            return filterProperties(props, false);
        }
        return new Properties();
    }

    /**
     * check if each params in props is valid
     *
     * @param props props
     * @return check result
     * @throws AppException app exception
     */
    public static Properties checkMemoryAndFilterProp(Properties props) throws AppException {
        if (props == null || props.size() == 0) {
            throw new AppException("props cannot be null.");
        }
        if (checkPropsIntegrity(props, true)) {
            return filterProperties(props, true);
        }
        return new Properties();
    }

    private static boolean checkPropsIntegrity(Properties props, boolean isMemory) throws AppException {
        Set<String> required = getRequiredKmcPropsSet(isMemory);
        Set<String> keySet = props.stringPropertyNames();
        Iterator<String> iterator = keySet.iterator();
        String key;
        int requiredCount = 0;
        while (iterator.hasNext()) {
            key = iterator.next();
            // stringPropertyNames also returns keys that exist only in the defaults, and get does
            // not look at defaults, so such keys fail here.
            if (props.get(key) == null) {
                throw new AppException("properties value invalid. it's key: " + key);
            }
            if (required.contains(key)) {
                requiredCount++;
            }
        }
        // For example, in file mode with only domain_count and primary_key_store_file present, the
        // count is 2 against 3, and the loop throws for standby_key_store_file.
        if (requiredCount != required.size()) {
            for (String requiredKey : required) {
                if (!props.containsKey(requiredKey)) {
                    throw new AppException("Missing required key : " + requiredKey);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * containsKey and get read only the table itself, so unknown keys are dropped silently, and
     * values are copied as the stored objects without conversion.
     */
    private static Properties filterProperties(Properties props, boolean isMemory) throws AppException {
        Set<String> required = getRequiredKmcPropsSet(isMemory);
        Set<String> optional = getOptionalKmcPropsSet(isMemory);
        Properties filterProperties = new Properties();
        for (String requiredProps : required) {
            if (props.containsKey(requiredProps)) {
                filterProperties.put(requiredProps, props.get(requiredProps));
            }
        }
        for (String optionalProps : optional) {
            if (props.containsKey(optionalProps)) {
                filterProperties.put(optionalProps, props.get(optionalProps));
            }
        }
        return filterProperties;
    }
}
