package com.huawei.kmc.common;

/**
 * Logger that the library's caller hands in through setJniLogger; the native side logs through it.
 */
public abstract class ILogger {
    /**
     * Levels in the order of the methods below; setLogLevel passes the ordinal to the native side,
     * which logs a message when its level is at or below the one set.
     */
    public enum LogLevel {
        ERROR, WARN, INFO, DEBUG, TRACE
    }

    public abstract void error(String msg);

    public abstract void warn(String msg);

    public abstract void info(String msg);

    public abstract void debug(String msg);

    public abstract void trace(String msg);
}
