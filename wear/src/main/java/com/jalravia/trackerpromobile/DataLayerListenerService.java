/*
 * Receives data-item changes and messages from the wearable data layer and routes each one by the
 * path of its URI. Module list responses are turned into in-process broadcasts: each one carries a
 * distinct action and puts the response string under AppConstants.MODULE_DATA_RESPONSE_KEY, so
 * screens registered with LocalBroadcastManager get the data. A /count item is acknowledged by
 * sending a message back to the node that wrote it. Incoming messages can launch MainActivity, or
 * they are broadcast with their raw byte payload.
 */
package com.jalravia.trackerpromobile;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.jalravia.trackerpromobile.activity.JobDetailsActivity;
import com.jalravia.trackerpromobile.activity.MainActivity;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Listens to DataItems and Messages from the local node.
 */
public class DataLayerListenerService extends WearableListenerService {

    private static final String TAG = "DataLayerService";

    /**
     * Path of the reply message sent back for each /count data item.
     */
    private static final String DATA_ITEM_RECEIVED_PATH = "/data-item-received";
    private static final String START_ACTIVITY_PATH = "/start-activity";

    /**
     * Each response path maps to one broadcast action in onDataChanged: job to JOB_LIST_ACTION,
     * quote to QUOTE_LIST_ACTION, call log to CALL_LOG_LIST_ACTION and other to OTHER_LIST_ACTION.
     */
    private static final String JOB_MODULE_RESPONSE_PATH = "/JOB_MODULE_RESPONSE";
    private static final String QUOTE_MODULE_RESPONSE_PATH = "/QUOTE_MODULE_RESPONSE";
    private static final String CALL_LOG_MODULE_RESPONSE_PATH = "/CALL_LOG_MODULE_RESPONSE";
    private static final String OTHER_MODULE_RESPONSE_PATH = "/OTHER_MODULE_RESPONSE";

    /**
     * Details payloads are read under the "DETAILS_RESPONSE_KEY" data-map key and broadcast with
     * the DETAILS_ACTION action.
     */
    private static final String PATH_JOB_DETAILS_RESPONSE="/DETAILS_RESPONSE";

    public static final String COUNT_PATH = "/count";
    public static final String IMAGE_PATH = "/image";
    public static final String IMAGE_KEY = "photo";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "onDataChanged: " + dataEvents);

        Iterator<DataEvent> eventIterator = dataEvents.iterator();
        while (eventIterator.hasNext())
        {
            DataEvent event = eventIterator.next();
            Uri uri = event.getDataItem().getUri();
            // Only the path of the data-item URI picks the branch; the host part is the id of the
            // node that wrote the item.
            String path = uri.getPath();
            if (COUNT_PATH.equals(path))
            {

                // The acknowledgement goes back to the node that created the item, not to every
                // connected node.
                final String nodeId = uri.getHost();

                // The payload is the whole item URI, encoded with the platform default charset.
                byte[] payload = uri.toString().getBytes();

                // The send runs asynchronously; its result is only logged, and a failed send is
                // not retried.
                Task<Integer> sendMessageTask = Wearable.getMessageClient(this).sendMessage(nodeId, DATA_ITEM_RECEIVED_PATH, payload)
                        .addOnCompleteListener(new OnCompleteListener<Integer>()
                        {
                            @Override
                            public void onComplete(Task<Integer> task)
                            {
                                if (task.isSuccessful())
                                {
                                    Log.d(TAG, "Message sent successfully");

                                }
                                else
                                {
                                    Log.d(TAG, "Message failed.");

                                }
                            }
                        });

            }

            else if ("/api".equals(path))
            {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                // The "/api" item keeps its payload under the plain "message" key, not the shared
                // module response key.
                String message = dataMapItem.getDataMap().getString("message");

                // JSON parsing only checks and logs the payload. The raw string is broadcast
                // afterwards whether or not parsing succeeds, even when it is null or malformed.
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    Log.d("My App", jsonObject.toString());

                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: \"" + message + "\"");
                }
                Log.d("[DEBUG] DeviceService - onDataChanged", "Sending timeline to the listener");


                // ACTION_SEND is sent through LocalBroadcastManager, so only receivers registered
                // in this process with that action get it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra("message", message);
                LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);


            }
            else if(JOB_MODULE_RESPONSE_PATH.equals(path))
            {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                // getString gives null when the key is missing, and that null is passed on as the
                // extra unchanged.
                String message = dataMapItem.getDataMap().getString(AppConstants.MODULE_DATA_RESPONSE_KEY);

                Intent sendIntent = new Intent();
                // Receivers must filter on exactly this action string to get job list data.
                sendIntent.setAction("JOB_LIST_ACTION");
                sendIntent.putExtra(AppConstants.MODULE_DATA_RESPONSE_KEY, message);
                LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);
            }
            else if(QUOTE_MODULE_RESPONSE_PATH.equals(path))
            {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                String message = dataMapItem.getDataMap().getString(AppConstants.MODULE_DATA_RESPONSE_KEY);

                Intent sendIntent = new Intent();
                sendIntent.setAction("QUOTE_LIST_ACTION");
                sendIntent.putExtra(AppConstants.MODULE_DATA_RESPONSE_KEY, message);
                LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);
            }
            else if(CALL_LOG_MODULE_RESPONSE_PATH.equals(path))
            {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                String message = dataMapItem.getDataMap().getString(AppConstants.MODULE_DATA_RESPONSE_KEY);

                Intent sendIntent = new Intent();
                sendIntent.setAction("CALL_LOG_LIST_ACTION");
                sendIntent.putExtra(AppConstants.MODULE_DATA_RESPONSE_KEY, message);
                LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);
            }
            else if(OTHER_MODULE_RESPONSE_PATH.equals(path))
            {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                String message = dataMapItem.getDataMap().getString(AppConstants.MODULE_DATA_RESPONSE_KEY);

                Intent sendIntent = new Intent();
                sendIntent.setAction("OTHER_LIST_ACTION");
                sendIntent.putExtra(AppConstants.MODULE_DATA_RESPONSE_KEY, message);
                LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);
            }
            else if(PATH_JOB_DETAILS_RESPONSE.equals(path))
            {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

                // The details branch uses its own key, so the sender must write
                // "DETAILS_RESPONSE_KEY" rather than the module response key.
                String message = dataMapItem.getDataMap().getString("DETAILS_RESPONSE_KEY");

                try {
                    JSONObject jsonObject = new JSONObject(message);
                    Log.d("My App", jsonObject.toString());

                } catch (Throwable t) {
                    Log.e("My App", "Could not parse malformed JSON: \"" + message + "\"");
                }

                // The intent is only broadcast locally, so delivery goes to receivers registered
                // for DETAILS_ACTION.
                Intent sendIntent = new Intent(this,JobDetailsActivity.class);
                sendIntent.setAction("DETAILS_ACTION");
                sendIntent.putExtra("DETAILS_RESPONSE_KEY", message);
                LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);
            }

        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived: " + messageEvent);

        // Check to see if the message is to start an activity.
        if (messageEvent.getPath().equals(START_ACTIVITY_PATH))
        {
            // Start the activity and broadcast this intent.
            Intent sendIntent = new Intent(this, MainActivity.class);
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK, because
            // there is no calling task.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setAction(Intent.ACTION_SEND);
            // The extra holds the message's raw byte array, not a decoded string.
            sendIntent.putExtra("message",messageEvent.getData() );
            startActivity(sendIntent);
            // The same intent is also broadcast locally, so a screen that is already running and
            // registered for ACTION_SEND gets the payload too.
            LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);
        }
        else if (messageEvent.getPath().equals("/my_path"))
        {
            // Broadcast this intent.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra("message",messageEvent.getData() );

            // This branch only broadcasts; it never launches an activity.
            LocalBroadcastManager.getInstance(DataLayerListenerService.this).sendBroadcast(sendIntent);
        }
    }
}
