/*
 * Holds app-wide constants: names, a version string, slash-prefixed path and key strings for each
 * module's requests and responses, and enums for modules, preference keys and an external link.
 * The private constructor keeps the class from being instantiated, so all members are used
 * statically.
 */
package com.jalravia.trackerpromobile.Mobile;

public final class AppConstants {


    public static final String APP_NAME="Trackerpro";

    public static final String SHARED_PREF_NAME="trackerpro";

    public static final String  VERSION_NUMBER="1.9";

    public static final String PATH_JOB_DETAILS_REQUEST="/DETAILS_REQUEST";

    /**
     * Unlike the three constants above, these strings are not final, so any code can reassign them
     * at run time and every later reader sees the new value.
     */
    public static String JOB_MODULE_DATA_REQUEST_PATH="/JOB_MODULE_DATA_REQUEST";

    public static String QUOTE_MODULE_DATA_REQUEST_PATH="/QUOTE_MODULE_DATA_REQUEST";

    public static String CALL_LOG_MODULE_DATA_REQUEST_PATH="/CALL_LOG_MODULE_DATA_REQUEST";

    public static String OTHER_MODULE_DATA_REQUEST_PATH="/OTHER_MODULE_DATA_REQUEST";

    public static String JOB_MODULE_RESPONSE_PATH="/JOB_MODULE_RESPONSE";

    public static String QUOTE_MODULE_RESPONSE_PATH="/QUOTE_MODULE_RESPONSE";

    public static String CALL_MODULE_RESPONSE_PATH="/CALL_MODULE_RESPONSE";

    public static String OTHER_MODULE_RESPONSE_PATH="/OTHER_MODULE_RESPONSE";

    public static String ALL_MODULE_RESPONSE_PATH="/ALL_MODULE_RESPONSE";


    public static String JOB_MODULE_REQUEST_KEY="/JOB_MODULE_REQUEST_KEY";

    public static String QUOTE_MODULE_REQUEST_KEY="/QUOTE_MODULE_REQUEST_KEY";

    public static String CALL_MODULE_REQUEST_KEY="/CALL_MODULE_REQUEST_KEY";

    public static String OTHER_MODULE_REQUEST_KEY="/OTHER_MODULE_REQUEST_KEY";

    public static String ALL_MODULE_REQUEST_KEY="/ALL_MODULE_REQUEST_KEY";



    public static String JOB_MODULE_RESPONSE_KEY="/JOB_MODULE_RESPONSE_KEY";

    public static String QUOTE_MODULE_RESPONSE_KEY="/QUOTE_MODULE_RESPONSE_KEY";

    public static String CALL_MODULE_RESPONSE_KEY="/CALL_MODULE_RESPONSE_KEY";

    public static String OTHER_MODULE_RESPONSE_KEY="/OTHER_MODULE_RESPONSE_KEY";

    public static String ALL_MODULE_RESPONSE_KEY="/ALL_MODULE_RESPONSE_KEY";


    /* Constructor */
    private AppConstants() {

    }

    /**
     * One value for each of the JOB, QUOTE, CALL and OTHER modules, plus ALL, matching the path
     * and key strings above.
     */
    public enum Module {
        JOB, QUOTE, CALL, OTHER, ALL
    }

    /**
     * Package-private, so only classes in this package can use these keys.
     */
    enum SharedPreferenceskey {
        companyName,
        webURL,
        userName,
        dbName,
        lastUpdate,
        engName,
        engId,
        jobListResponseData,
        quoteListResponseData

    }

    public enum URLS {
        PRIVACY_POLICY {
            // PRIVACY_POLICY overrides toString to return the privacy policy page address, so the
            // constant can be used wherever it is turned into a String.
            public String toString() {
                return "https://www.vendor.example/clients/Home/Privacy_Policy";
            }
        }
    }
}
