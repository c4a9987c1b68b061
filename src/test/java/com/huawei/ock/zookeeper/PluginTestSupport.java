package com.huawei.ock.zookeeper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Test helper: this machine's OpenSSL library files, and a kmc config file naming them.
 */
public final class PluginTestSupport {
    private PluginTestSupport() {
    }

    /**
     * find a shared library file under /usr/lib or /lib, whatever the architecture folder.
     */
    public static String findLib(String fileName) {
        for (String root : new String[] {"/usr/lib", "/lib"}) {
            try (Stream<Path> files = Files.walk(Paths.get(root), 2)) {
                Path found = files.filter(p -> p.getFileName().toString().equals(fileName)).findFirst().orElse(null);
                if (found != null) {
                    return found.toString();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        throw new IllegalStateException(fileName + " not found");
    }

    /**
     * write a kmc config with keystore files in dir and point -Dzookeeper.security.kmc.config at it.
     */
    public static Path writeKmcConfig(Path dir) throws IOException {
        Path config = dir.resolve("kmc.properties");
        Files.write(config, ("kmc.ksf.primary.path=" + dir.resolve("primary.ksf") + "\n"
            + "kmc.ksf.standby.path=" + dir.resolve("standby.ksf") + "\n"
            + "openssl.lib.path=" + findLib("libssl.so.3") + "\n"
            + "crypto.lib.path=" + findLib("libcrypto.so.3") + "\n").getBytes("UTF-8"));
        System.setProperty("zookeeper.security.kmc.config", config.toString());
        return config;
    }
}
