package com.huawei.kmc.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

/**
 * common util class.
 */
public class CommonUtils {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private CommonUtils() {
    }

    /**
     * check whether is num or not
     *
     * @param str str
     * @return bool
     */
    public static boolean isNumeric(CharSequence str) {
        // Null and empty both count as non-numeric. A sign, decimal point or space also fails, and
        // Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
        if (str == null || str.length() == 0) {
            return false;
        }
        int sz = str.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * check if file is valid.
     *
     * @param path file path
     * @return check result
     */
    public static boolean isValidPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        // The file need not exist. The path fails only if canonicalization throws IOException or
        // the default file system rejects it in Paths.get.
        try {
            File file = new File(path);
            String filePath = file.getCanonicalPath();
            if (filePath == null) {
                return false;
            }
            Paths.get(filePath);
            return true;
        } catch (IOException | InvalidPathException ex) {
            return false;
        }
    }

    /**
     * check auto_update_mk_enabled parm validness
     *
     * @param properties original parameters
     * @return auto_update_mk_enabled
     * @throws AppException if the auto_update_mk_enabled param is wrong, throws this exception
     */
    public static boolean checkAutoUpdateMk(Properties properties) throws AppException {
        Optional.ofNullable(properties).orElseThrow(() -> new AppException("properties cannot be null."));
        // A missing or empty value means enabled. Only the exact lowercase "true" or "false" is
        // accepted, so "TRUE" throws.
        String autoUpdateMk = properties.getProperty("auto_update_mk_enabled", "");
        if (autoUpdateMk.isEmpty()) {
            return true;
        }
        if (autoUpdateMk.equals("true")) {
            return true;
        } else if (autoUpdateMk.equals("false")) {
            return false;
        } else {
            throw new AppException("illegal auto_update_mk_enabled property.");
        }
    }

    @Override
    public String toString() {
        return "**not support toString**";
    }
}
