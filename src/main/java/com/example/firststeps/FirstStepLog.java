package com.example.firststeps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's logger; debug output is on when the system property firststeps.debug is true.
 */
public final class FirstStepLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("firststeps");

    private FirstStepLog() {
    }

    public static boolean isDebugEnabled() {
        return Boolean.getBoolean("firststeps.debug");
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
