/*
 * Handles push messages from Firebase Cloud Messaging and shows each one as a notification that
 * opens JobDetailsActivity. onMessageReceived takes title and text from the data payload, then
 * from the notification body parsed as JSON, so values from the notification override values from
 * the data. The data fields id and module are passed on as intent extras. onNewToken only logs the
 * new registration token.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalravia.trackerpromobile.R;

import org.json.JSONObject;

public class FirebaseService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String notificationTitle="";
        String notificationText="";
        // Casting the millisecond time to int keeps only its low 32 bits, so the value may be
        // negative. It serves as both the PendingIntent request code and the notification id, so
        // messages that arrive in different milliseconds get separate notifications instead of
        // replacing each other.
        int reqCode = (int) System.currentTimeMillis();

        if (remoteMessage.getData().size() > 0) {


            try {

                // getData() is a map of strings, so the JSONObject holds the same pairs; any
                // failure is swallowed, and the title and text keep their current values.
                JSONObject json = new JSONObject(remoteMessage.getData());
                if(json.has("title")){
                    notificationTitle=json.getString("title");
                }
                if(json.has("text")){
                    notificationText=json.getString("text");
                }
            }
            catch (Exception e){}
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody() );

            try {

                // The body must itself be a JSON object with title and/or text fields; plain text
                // throws, which is ignored, and any values taken from the data payload remain.
                JSONObject json = new JSONObject(remoteMessage.getNotification().getBody());
                if(json.has("title")){
                    notificationTitle=json.getString("title");
                }
                if(json.has("text")){
                    notificationText=json.getString("text");
                }
            }
            catch (Exception e){}






        }

        try {


            Intent notificationIntent = new Intent(this, JobDetailsActivity.class);
            notificationIntent.putExtra("title",notificationTitle);
            notificationIntent.putExtra("text",notificationText);
            // get returns null for a missing key, so these extras may be null when the data
            // payload lacks id or module.
            notificationIntent.putExtra("Id",remoteMessage.getData().get("id"));
            notificationIntent.putExtra("module",remoteMessage.getData().get("module"));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, reqCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);


            String CHANNEL_ID = "trackerpro_channel";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.splash)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // On API 26 and later a notification posted to a channel that does not exist is not
            // shown, so the channel is created (or left as it is, if it exists) before notify.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelName = "trackerpro";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationManager.notify(reqCode /* ID of notification */, notificationBuilder.build());
            Log.d("showNotification", "showNotification: " + reqCode);

        } catch (Exception e) {
        }
        return;

    }


    /**
     * Posts a notification that opens MainActivity with reqId as an extra, using the app package
     * root URI as its sound and red lights.
     */
    private void sendNotification(String messageBody, String title, Integer reqId, String notificationType, Integer notificationTypeId, Boolean isCostApproval, Integer workStepId) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("reqId",reqId);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + getPackageName() + "/");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.splash)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)

                .setSound(alarmSound)
                .setContentIntent(pendingIntent)
                .setLights(Color.RED, 3000, 3000);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 3 means each call replaces the notification posted by the previous call.
        notificationManager.notify(3, notificationBuilder.build());
    }
}
