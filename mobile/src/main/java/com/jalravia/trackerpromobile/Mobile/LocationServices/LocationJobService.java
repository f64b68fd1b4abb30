/*
 * Runs as a scheduled job that requests one fine-accuracy location fix and passes it on through a
 * local "location_update" broadcast, with the Location as the "location" extra. onStartJob stores
 * the job parameters and starts the request. getCurrentLocation ends the job at once when GPS is
 * off or no location permission is granted, and otherwise ends it from the listener after the fix
 * arrives. sendNotification posts a notification that opens MainActivity when tapped.
 */
package com.jalravia.trackerpromobile.Mobile.LocationServices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.MainActivity;
import com.jalravia.trackerpromobile.R;

import java.time.LocalDateTime;

public class LocationJobService extends JobService {
    private static final String JOB_TAG = "LOCATION_TAG";

    /**
     * Held so the listener callback can later pass them to jobFinished.
     */
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        this.jobParameters = jobParameters;
        getCurrentLocation();
        Log.d("Job Service", "Started");
        // Returning true keeps the job running after this method returns, until getCurrentLocation
        // calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the scheduler not to reschedule the job when the system stops it
        // early.
        return false;
    }



    void sendNotification(String title, String message){
        NotificationManager mNotificationManager =
                (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "1";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"android" , NotificationManager.IMPORTANCE_DEFAULT );
            notificationChannel.setDescription("WorkManger");
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The incremented shared counter is the notification id, so each call adds a new
        // notification rather than replacing the previous one.
        Helpers.reqId += 1;

        // The content text is the local time plus "Z" on Android 8.0 and later, where java.time
        // exists, and stays empty on older versions.
        String createdDate = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime now = LocalDateTime.now();
            createdDate = now.toString() + "Z";
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.splash)
                .setContentTitle(title)
                .setContentText(createdDate)
                .setAutoCancel(true);


        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pi);
        mNotificationManager.notify(Helpers.reqId, mBuilder.build());
    }

    public void getCurrentLocation() {
        final Context context = getApplicationContext();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The job proceeds if either fine or coarse permission is granted, and each early exit
        // finishes the job without rescheduling.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { jobFinished(jobParameters, false); }
        else if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { jobFinished(jobParameters, false); }
        else {
            // With a null Looper the fix is delivered on the calling thread, which is the main
            // thread for onStartJob.
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Intent intent = new Intent("location_update");
                    intent.putExtra("location", location);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    jobFinished(jobParameters, false);
                }
            }, null);
        }
    }


}
