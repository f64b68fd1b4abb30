/*
 * Shared constants for the wearable side: the name of the preferences file, data-layer request
 * paths, the key that module responses are stored under, and the enums that tell the app's modules
 * apart.
 */
package com.jalravia.trackerpromobile;

public final class AppConstants
{
    private AppConstants() {}

    public static final String SHARED_PREF_NAME="trackerpro";

    public static String JOB_MODULE_REQUEST_PATH="/JOB_MODULE_DATA_REQUEST";
    public static String QUOTE_MODULE_REQUEST_PATH="/QUOTE_MODULE_DATA_REQUEST";
    public static String OTHER_MODULE_REQUEST_PATH="/OTHER_MODULE_DATA_REQUEST";
    public static String CALL_LOG_MODULE_REQUEST_PATH="/CALL_LOG_MODULE_DATA_REQUEST";
    public static String MODULE_DATA_REQUEST_KEY="MODULE_DATA_REQUEST_KEY";

    public static String MODULE_DATA_RESPONSE_KEY="MODULE_DATA_RESPONSE_KEY";

    public enum ModuleRequestkey
    {
        JOB_MODULE_REQUEST_KEY,
        QUOTE_MODULE_REQUEST_KEY,
        CALL_MODULE_REQUEST_KEY,
        OTHER_MODULE_REQUEST_KEY,
        ALL_MODULE_REQUEST_KEY,

    }

    /**
     * Helpers switches on this value to pick a preference key per module; ALL matches none of
     * those cases.
     */
    public enum Module
    {
        JOB,
        QUOTE,
        CALL,
        OTHER,
        ALL
    }

}
