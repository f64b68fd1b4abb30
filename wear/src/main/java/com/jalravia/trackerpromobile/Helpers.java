/*
 * Persists per-module state in the private "trackerpro" SharedPreferences file: the raw list
 * response string, the open and closed counts, and the last sync time. Each getter and setter maps
 * an AppConstants.Module value to a fixed key; for example, JOB reads and writes
 * jobListResponseData, jobOpenCount, jobClosedCount and jobLastUpdate. isSyncedLessthanOneHour
 * reads the timestamp that saveLastUpdatedTime wrote, so both must keep the same pattern and
 * locale. ALL matches no case, so setters store nothing for it and getters return "" or 0.
 */
package com.jalravia.trackerpromobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Helpers {

    /**
     * Static holders that live in process memory only; they are lost when the process ends, and
     * the Integer counts start as null.
     */
    public static String jobModuleDataString="";
    public static String quoteModuleDataString="";
    public static Integer jobOpenCount;
    public static Integer quoteOpenCount;
    public static Integer jobClosedCount;
    public static Integer quoteClosedCount;


    /**
     * commit() writes to disk synchronously and blocks the caller until the write finishes; its
     * boolean result is ignored.
     */
    public static void saveDataInPreference(Context context, String data, AppConstants.Module module)
    {
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        switch (module)
        {
            case JOB:

                editor.putString("jobListResponseData", data);
                break;

            case QUOTE:

                editor.putString("quoteListResponseData", data);
                break;

            case CALL:

                editor.putString("callLogListResponseData", data);
                break;

            case OTHER:

                editor.putString("otherListResponseData", data);

        }
        editor.commit(); // commit changes
    }

    /**
     * Returns "" when nothing is stored or the module is ALL, so callers should test isEmpty()
     * rather than null.
     */
    public static  String loadDataFromLocalStorage(Context context, AppConstants.Module module)
    {
        String data = "";
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        switch (module)
        {
            case JOB:

                data = pref.getString("jobListResponseData", "");
                break;

            case QUOTE:

                data = pref.getString("quoteListResponseData", "");
                break;

            case CALL:

                data = pref.getString("callLogListResponseData", "");
                break;

            case OTHER:

                data = pref.getString("otherListResponseData", "");
                break;

        }
        return  data;
    }

    /**
     * Open counts are stored under the keys jobOpenCount, quoteOpenCount, callOpenCount and
     * otherOpenCount.
     */
    public static void saveOpenCount(Context context, int count, AppConstants.Module module)
    {
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        switch (module)
        {
            case JOB:

                editor.putInt("jobOpenCount", count);
                break;

            case QUOTE:

                editor.putInt("quoteOpenCount", count);
                break;

            case CALL:

                editor.putInt("callOpenCount", count);
                break;

            case OTHER:

                editor.putInt("otherOpenCount", count);

        }
        editor.commit(); // commit changes
    }

    /**
     * A missing key returns 0 straight away. When the key exists, its value is read and the break
     * inside the if leaves the switch.
     */
    public static int getOpenCount(Context context, AppConstants.Module module)
    {
        int count = 0;
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        switch (module)
        {
            case JOB:

                if(pref.contains("jobOpenCount")) {
                    count = pref.getInt("jobOpenCount", 0);
                    break;
                }
                else
                    return 0;
            case QUOTE:

                if(pref.contains("quoteOpenCount")) {
                    count = pref.getInt("quoteOpenCount", 0);
                    break;
                }
                else
                    return 0;

            case CALL:

                if(pref.contains("callOpenCount")) {
                    count = pref.getInt("callOpenCount", 0);
                    break;
                }
                else
                    return 0;

            case OTHER:

                if(pref.contains("otherOpenCount")) {
                    count = pref.getInt("otherOpenCount", 0);
                    break;
                }
                else
                    return 0;


        }
        return  count;
    }

    /**
     * Mirrors saveOpenCount, using the *ClosedCount keys.
     */
    public static void saveClosedCount(Context context, int count, AppConstants.Module module)
    {
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        switch (module)
        {
            case JOB:

                editor.putInt("jobClosedCount", count);
                break;

            case QUOTE:

                editor.putInt("quoteClosedCount", count);
                break;

            case CALL:

                editor.putInt("callClosedCount", count);
                break;

            case OTHER:

                editor.putInt("otherClosedCount", count);

        }
        editor.commit(); // commit changes
    }

    /**
     * Returns 0 both for a missing key and for ALL, so a count of zero cannot be told apart from a
     * count that was never saved.
     */
    public static int getClosedCount(Context context, AppConstants.Module module)
    {
        int count = 0;
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        switch (module)
        {
            case JOB:

                if(pref.contains("jobClosedCount")) {
                    count = pref.getInt("jobClosedCount", 0);
                    break;
                }
                else
                    return 0;
            case QUOTE:

                if(pref.contains("quoteClosedCount")) {
                    count = pref.getInt("quoteClosedCount", 0);
                    break;
                }
                else
                    return 0;

            case CALL:

                if(pref.contains("callClosedCount")) {
                    count = pref.getInt("callClosedCount", 0);
                    break;
                }
                else
                    return 0;

            case OTHER:

                if(pref.contains("otherClosedCount")) {
                    count = pref.getInt("otherClosedCount", 0);
                    break;
                }
                else
                    return 0;


        }
        return  count;
    }

    /**
     * The stored time keeps minute precision only; seconds are dropped when it is formatted.
     */
    public static void saveLastUpdatedTime(Context context, AppConstants.Module module)
    {
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Date currentTime = new Date(System.currentTimeMillis());
        // The 12-hour pattern needs the AM/PM marker to rebuild the hour, and Locale.US fixes that
        // marker to English so later parses here and in DateComparator match.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
        switch (module)
        {
            case JOB:

                editor.putString("jobLastUpdate", formatter.format(currentTime)).apply();
                break;

            case QUOTE:

                editor.putString("quoteLastUpdate", formatter.format(currentTime)).apply();
                break;

            case CALL:

                editor.putString("callLastUpdate", formatter.format(currentTime)).apply();
                break;

            case OTHER:

                editor.putString("otherLastUpdate", formatter.format(currentTime)).apply();

        }
        editor.commit(); // commit changes
    }

    /**
     * Returns "" when no sync time was ever saved for the module.
     */
    public static String getLastUpdatedTime(Context context, AppConstants.Module module)
    {
        String lastUpdatedTimestamp = "";
        SharedPreferences pref = context.getSharedPreferences(AppConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        switch (module)
        {
            case JOB:

                if(pref.contains("jobLastUpdate")) {
                    lastUpdatedTimestamp = pref.getString("jobLastUpdate", "");
                    break;
                }
                else
                    return "";
            case QUOTE:

                if(pref.contains("quoteLastUpdate")) {
                    lastUpdatedTimestamp = pref.getString("quoteLastUpdate", "");
                    break;
                }
                else
                    return "";
            case CALL:

                if(pref.contains("callLastUpdate")) {
                    lastUpdatedTimestamp = pref.getString("callLastUpdate", "");
                    break;
                }
                else
                    return "";

            case OTHER:

                if(pref.contains("otherLastUpdate")) {
                    lastUpdatedTimestamp = pref.getString("otherLastUpdate", "");
                    break;
                }
                else
                    return "";


        }
        return  lastUpdatedTimestamp;
    }

    /**
     * Throws ParseException to the caller when the stored string does not match the saved pattern.
     */
    public static Boolean isSyncedLessthanOneHour(Context context, AppConstants.Module module) throws ParseException {
        String lastUpdatedTimeString = "";
        Boolean isLessThanOneHour = false;

        lastUpdatedTimeString = getLastUpdatedTime(context,module);

        // A module that was never synced counts as stale, so the method returns false.
        if(lastUpdatedTimeString.isEmpty())
            return isLessThanOneHour;

        Date currentTime = new Date(System.currentTimeMillis());
        // Same locale as used when the timestamp was saved
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);

        Date lastUpdated = formatter.parse(lastUpdatedTimeString);

        long mills = currentTime.getTime() - lastUpdated.getTime();
        // toHours truncates the elapsed time. For example, 59 minutes is 3,540,000 ms, giving 0
        // hours and a result of true; 60 minutes gives 1 hour and a result of false. Because
        // seconds were dropped on save, the elapsed time can read up to just under a minute longer
        // than it really was. A negative gap also gives fewer than 1 hour, so it returns true.
        long hours = TimeUnit.MILLISECONDS.toHours(mills);
        if (hours < 1)
        {
            isLessThanOneHour = true;
        }

        return isLessThanOneHour;

    }







}
