/*
 * Keeps app-wide state and small utilities. Public static fields act as shared mutable globals
 * that screens read and write. The getters read strings, flags and ints from the private
 * "trackerpro" preferences file, and return an empty string, false or 0 when the key is absent.
 * The tracking setters write with commit, so the value is on disk before they return. Two
 * navigateTo overloads build explicit intents and start the target activity. The address helpers
 * reverse-geocode a location and trim off the last comma-separated part.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.jalravia.trackerpromobile.Model.JobDataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class Helpers {
    /**
     * The tracking setters assign this as a side effect, while the getters open the file into a
     * local variable instead.
     */
    static SharedPreferences sharedPreferences;
    private static String sharedPrefName = "trackerpro";

    public static Location location;
    public static int prevJobCount = 0;

    /**
     * The static fields from here on are held in memory only and are not persisted, so they return
     * to these initial values whenever the process restarts.
     */
    public static Boolean isAppointmentLive = false;
    public static String liveAppointmentTitle = "";
    public static int liveAppointmentId = 0;
    public static String liveJobId = "";
    public static Boolean isServiceRunning = false;
    public static String dbName = "";

    public static String engName = "";
    public static Integer engId = 0;
    public static Integer reqId = 1;

    /**
     * JobListAdapter reads this while binding rows: while it is false, the start button stays
     * hidden on every row.
     */
    public static Boolean isTrackingEnabled = false;
    public static Integer trackingInterval = 0;
    public static String lastTrackedTime = "";
    public static Integer trackingIntervalMillis = 600000;

    public enum comparison {
        ascending,
        descending
    }

    public static String getCompanyName(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString(AppConstants.SharedPreferenceskey.companyName.toString(), "");
    }

    public static String getBaseURL(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        String companyName = sharedPref.getString(AppConstants.SharedPreferenceskey.companyName.toString(), "");
        String appendUrl = "https://" + companyName + ".jobportal.example/";
        // The "api.baseUrl" system property (a URL with %s for the company) points the app at another server.
        String baseUrlSetting = System.getProperty("api.baseUrl");
        if (baseUrlSetting != null) {
            // The company name fills the property's %s. A pattern without %s is used unchanged,
            // since String.format ignores surplus arguments.
            appendUrl = String.format(baseUrlSetting, companyName);
        }
        return appendUrl;
    }

    public static String getWebViewURL(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("webURL", "");
    }

    public static String getUserName(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("userName", "");
    }

    public static String getDBName(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("dbName", "");
    }

    public static String getLastSyncedDtTime(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("lastUpdate", "");
    }

    public static String getEngineerName(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("engName", "");
    }

    public static String getEngineerID(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("engId", "");
    }

    public static String getJobDetailsFromLocal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("jobListResponseData", "");
    }

    public static String getQuoteDetailsFromLocal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("quoteListResponseData", "");
    }

    public static String getCallLogDetailsFromLocal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("callLogListResponseData", "");
    }

    public static String getOtherDetailsFromLocal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("otherListResponseData", "");
    }

    public static String getAllDetailsFromLocal(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getString("allListResponseData", "");
    }

    /**
     * Picks a greeting from the device's local hour: 0–11 morning, 12–15 afternoon, 16–20 evening
     * and 21–23 night. For example, 15:59 gives Good Afternoon and 16:00 gives Good Evening.
     */
    public static String getGreetings() {
        Calendar mCalendar = Calendar.getInstance();
        int timeOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
        if (timeOfDay >= 0 && timeOfDay < 12) {
            return "Good Morning";
        } else if (timeOfDay >= 12 && timeOfDay < 16) {
            return "Good Afternoon";
        } else if (timeOfDay >= 16 && timeOfDay < 21) {
            return "Good Evening";
        } else if (timeOfDay >= 21 && timeOfDay < 24) {
            return "Good Night";
        }
        return "Hi";
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, but that result is
     * dropped here. The literal file name is the same as sharedPrefName.
     */
    public static void setTrackingEnabled(Context context, Boolean isTrackingEnabled) {
        sharedPreferences = context.getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("isTrackingEnabled", isTrackingEnabled);
        editor.commit();
    }

    public static Boolean getTrackingEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("isTrackingEnabled", false);
    }

    /**
     * Stored under "intervalTime", the key getTrackingInterval reads, which falls back to 0 when
     * nothing was saved.
     */
    public static void setTrackingInterval(Context context, Integer trackingInterval) {
        sharedPreferences = context.getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("intervalTime", trackingInterval);
        editor.commit();
    }

    public static Integer getTrackingInterval(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        return sharedPref.getInt("intervalTime", 0);
    }

    /**
     * Opens a list screen. The job list goes into a bundle as a Serializable under "jobList",
     * alongside the module, jobType and refresh extras. The extra key/value pair is added only
     * when key is non-empty, and key must not be null because isEmpty is called on it.
     */
    public static void navigateTo(Class classToNavigate, Context context, ArrayList<JobDataModel.ModuleDataModel> list, String module, String type, String key, String value, Boolean isRefresh) {
        Intent openJobScreen = new Intent(context, classToNavigate);
        Bundle bundle = new Bundle();
        bundle.putSerializable("jobList", list);
        openJobScreen.putExtras(bundle);
        openJobScreen.putExtra("module", module);
        openJobScreen.putExtra("jobType", type);
        openJobScreen.putExtra("refresh", isRefresh);
        if (!key.isEmpty()) {
            openJobScreen.putExtra(key, value);
        }
        context.startActivity(openJobScreen);
    }

    /**
     * Opens a detail screen with the job id as an Integer extra under "Id".
     */
    public static void navigateTo(Class classToNavigate, Context context, Integer jobId) {
        Intent jobDetailsScreen = new Intent(context, classToNavigate);
        jobDetailsScreen.putExtra("Id", jobId);
        context.startActivity(jobDetailsScreen);
    }


    /**
     * Reverse-geocodes to at most one address and returns null for a null location. An IOException
     * from the Geocoder propagates to the caller.
     */
    public static List<Address> getAddressFromLatLng(Context context, Location currentLocation) throws IOException {
        Geocoder geocoder = new Geocoder(context);
        if (currentLocation != null) {
            return geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
        } else return null;
    }


    /**
     * Drops the last comma-separated part. "1 High St, Leeds, UK" splits into three pieces, the
     * copy keeps two, and the join gives "1 High St,  Leeds" because each piece keeps its leading
     * space. Input with no comma, or empty input, yields an empty string.
     */
    public static String removeCountryFromAddress(String fullAddress) {
        String[] strArray = fullAddress.split(",");
        strArray = Arrays.copyOf(strArray, strArray.length - 1);
        String result = "";
        // String.join needs API 26, so below that level the address is returned whole, last part
        // included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = String.join(", ", strArray);
        } else {
            result = fullAddress;
        }
        return result;
    }
}
