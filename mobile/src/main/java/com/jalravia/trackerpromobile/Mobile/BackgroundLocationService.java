/*
 * A WorkManager Worker whose doWork logs a message, posts a notification stamped with the current
 * time and asks to be retried, so WorkManager runs it again after a backoff delay.
 * getCurrentLocation requests one location fix when GPS is on and a location permission is held,
 * then sends it as a local broadcast named location_update. Notification ids come from the shared
 * counter Helpers.reqId, so each notification gets a new id and none replaces an earlier one.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalravia.trackerpromobile.R;

import java.time.LocalDateTime;

public class BackgroundLocationService extends Worker {

    private int TRACKING_INTERVAL=60000;
    private Context context;

    public BackgroundLocationService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("periodicWorkRequest","Uploading photos in background");
        sendNotification("Background Task","Successfully done");
                // Result.retry() tells WorkManager to schedule the work again with backoff, rather
                // than treat it as finished or failed.
                return Result.retry();
    }

    public void getCurrentLocation() {

        Criteria criteria=new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);

        LocationManager locationManager=(LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled the method ends without a request or a broadcast.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

        }else {

            // It stops only when both fine and coarse permission are missing; either one alone
            // lets the request go ahead.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // A null Looper delivers the callback on the calling thread's looper, so this must be
            // called from a thread that has one, such as the main thread.
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Intent intent = new Intent("location_update");
                    // Receivers registered with LocalBroadcastManager for "location_update" read
                    // the fix from the "location" extra as a Parcelable Location.
                    intent.putExtra("location", location);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                }
            }, null);
        }
    }

    void sendNotification(String messageTitle, String messageBody) {
        NotificationManager mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it unchanged, so repeating this on
            // every call only makes sure the channel exists.
            NotificationChannel androidChannel = new NotificationChannel("1",
                    "android", NotificationManager.IMPORTANCE_DEFAULT);

            androidChannel.setDescription("WorkManger");
            mNotificationManager.createNotificationChannel(androidChannel);

        }

        // The counter is incremented before notify so that each notification gets its own id;
        // reusing an id would replace the earlier notification.
        Helpers.reqId=Helpers.reqId+1;
        String createdDate="";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // java.time needs API 26, hence the version check; on older devices the text stays
            // empty. LocalDateTime has no zone, so the appended Z is only text added to a
            // device-local time.
            createdDate=LocalDateTime.now().toString()+"Z";
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(),"1")
                        .setSmallIcon(R.drawable.splash)
                        .setContentTitle(messageTitle)
                        .setContentText(createdDate)
                        .setAutoCancel(true);
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // update it, instead of creating a new one.
        PendingIntent  pi= PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        mNotificationManager.notify(Helpers.reqId, mBuilder.build());

    }
    }
