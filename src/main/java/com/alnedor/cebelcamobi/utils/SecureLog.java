package com.alnedor.cebelcamobi.utils;

import android.util.Log;

/**
 * Logging utility.
 * 
 * Debug, info and warning output is disabled; errors are always logged.
 * It also provides a method to redact sensitive information.
 */
public class SecureLog {
    
    // Debug, info and warning logging is disabled
    private static final boolean ENABLE_LOGGING = false;
    /**
     * redact returns this marker whatever the input, so no part of the data reaches the log.
     */
    private static final String REDACTED = "[REDACTED]";
    
    /**
     * Log debug message (disabled)
     */
    public static void d(String tag, String message) {
        // ENABLE_LOGGING is a compile-time constant, so debug, info and warning calls do nothing
        // until it is changed and the code rebuilt.
        if (ENABLE_LOGGING) {
            Log.d(tag, message);
        }
    }
    
    /**
     * Log info message (disabled)
     */
    public static void i(String tag, String message) {
        if (ENABLE_LOGGING) {
            Log.i(tag, message);
        }
    }
    
    /**
     * Log warning message (disabled)
     */
    public static void w(String tag, String message) {
        if (ENABLE_LOGGING) {
            Log.w(tag, message);
        }
    }
    
    /**
     * Log error message
     */
    public static void e(String tag, String message) {
        // Errors bypass the switch and always reach the log, so messages passed here must not
        // carry secrets.
        Log.e(tag, message);
    }
    
    /**
     * Log error message with throwable
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
    
    /**
     * Redact sensitive information from string
     * Replaces the whole input with the redaction marker
     */
    public static String redact(String input) {
        return REDACTED;
    }
    
    /**
     * Safe logging for security-related information
     */
    public static void secureOperation(String tag, String operation) {
        if (ENABLE_LOGGING) {
            Log.d(tag, "Performing secure operation: " + operation);
        }
    }
    
    /**
     * Safe logging for sensitive data (always redacted)
     */
    public static void sensitive(String tag, String operation, String data) {
        if (ENABLE_LOGGING) {
            // Even with logging on, only the operation name appears, followed by the marker.
            Log.d(tag, operation + ": " + redact(data));
        }
    }
    
    /**
     * Check if logging is enabled
     */
    public static boolean isLoggingEnabled() {
        return ENABLE_LOGGING;
    }
}
