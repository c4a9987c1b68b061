/*
 * Builds the Properties every crypt test initializes from, with both keystore paths in the given
 * folder, four domains and 1000 root-key iterations. open creates a CryptoAPIEx on these settings,
 * which the caller must finalize.
 */
package com.huawei.kmc.crypt;

import java.nio.file.Path;
import java.util.Properties;

/**
 * Test helper: file-mode configuration with both keystore files in a folder.
 */
final class TestConfig {
    private TestConfig() {
    }

    static Properties files(Path dir, String... keyValues) {
        Properties props = new Properties();
        props.setProperty("primary_key_store_file", dir.resolve("primary.ksf").toString());
        props.setProperty("standby_key_store_file", dir.resolve("standby.ksf").toString());
        props.setProperty("domain_count", "4");
        props.setProperty("root_key_iter", "1000");
        // Extra arguments come as key then value; a later setProperty replaces a default, and an
        // odd count fails on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    static CryptoAPIEx open(Path dir, String... keyValues) throws Exception {
        CryptoAPIEx api = new CryptoAPIEx();
        api.initialize(files(dir, keyValues));
        return api;
    }
}
