/*
 * Forwards watch messages on the /my_path path to the app as a local broadcast, with action
 * ACTION_SEND and the payload text in the message extra. Messages on other paths go to the base
 * listener.
 */
package com.jalravia.trackerpromobile;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class MessageService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        if( messageEvent.getPath().equals("/my_path"))
        {
            // The payload bytes are decoded with the platform's default charset.
            final String message = new String(messageEvent.getData());

            Intent messageIntent = new Intent();
            messageIntent.setAction(Intent.ACTION_SEND);
            messageIntent.putExtra("message", message);

            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
        }
        else {
            super.onMessageReceived( messageEvent );
        }
    }
}
