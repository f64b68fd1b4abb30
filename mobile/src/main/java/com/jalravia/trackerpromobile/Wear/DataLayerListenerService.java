/*
 * Serves a paired wearable from the phone: data-layer requests name a module list or a single job,
 * and the answer is built from module JSON stored locally, never from a network call. A list
 * request runs GetModuleDataList, which reshapes the Open and Closed entries, sorts them by start
 * time, keeps ten of each and sends the result. A detail request runs GetJobDetails, which looks
 * up one AppointmentId in the same stored JSON. Both replies, and the not-logged-in error, go out
 * through a SendResponseToWear thread. That thread writes a data item on a response path, and the
 * watch reads that item.
 */
package com.jalravia.trackerpromobile.Wear;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Mobile.ApiManager;
import com.jalravia.trackerpromobile.Mobile.AppConstants;
import com.jalravia.trackerpromobile.Mobile.Helpers;
import com.jalravia.trackerpromobile.Mobile.IResult;
import com.jalravia.trackerpromobile.Mobile.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android calls onDataChanged and onMessageReceived; the work they trigger runs in AsyncTasks and
 * threads, off the callback.
 */
public class DataLayerListenerService extends WearableListenerService {
    private static final String TAG = "DataLayerService";
    private ApiManager apiManager;
    private IResult mResultCallback = null;
    /**
     * Written by onDataChanged and handed to the GetJobDetails it starts, so each task answers
     * for its own request.
     */
    int jobID = 0;
    /**
     * Each event in the buffer is routed on its path. The checks use contains rather than equals,
     * so a path matches whenever it includes one of the request constants, and the first match in
     * the order below wins.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        Log.d(TAG, "onDataChanged: " + dataEvents);

        for (DataEvent event : dataEvents) {

            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            if (path.contains(AppConstants.JOB_MODULE_DATA_REQUEST_PATH)) {

                String companyName = Helpers.getCompanyName(DataLayerListenerService.this);
                // An empty stored company name is treated as logged out: instead of the list, an
                // error JSON goes out on the same response path and key as a real answer, so the
                // watch reads one place either way.
                if (!companyName.equals("")) {

                    new GetModuleDataList(AppConstants.Module.JOB).execute();

                } else {
                    // The timestamp makes each payload differ from the last, since the data layer
                    // only reports an item when its content changes. The cast to int drops the
                    // high bits of the millisecond value.
                    int timeStamp = (int) (System.currentTimeMillis());
                    String errorResponse = "{\"errorMessage\":\"Please login your mobile app to fetch details...\",\"timeStamp\":\"" + timeStamp + "\"}";

                    // The last argument, module, is empty here; in the run method shown it is not
                    // part of the sent item.
                    new SendResponseToWear("/JOB_MODULE_RESPONSE", "MODULE_DATA_RESPONSE_KEY",errorResponse,"").start();
                }
            }else if (path.contains(AppConstants.QUOTE_MODULE_DATA_REQUEST_PATH)) {
                String companyName = Helpers.getCompanyName(DataLayerListenerService.this);
                if (!companyName.equals("")) {

                    new GetModuleDataList(AppConstants.Module.QUOTE).execute();

                } else {
                    int timeStamp = (int) (System.currentTimeMillis());
                    String errorResponse = "{\"errorMessage\":\"Please login your mobile app to fetch details...\",\"timeStamp\":\"" + timeStamp + "\"}";

                    new SendResponseToWear("/QUOTE_MODULE_RESPONSE", "MODULE_DATA_RESPONSE_KEY",errorResponse,"").start();
                }
            }else if (path.contains(AppConstants.CALL_LOG_MODULE_DATA_REQUEST_PATH)) {
                String companyName = Helpers.getCompanyName(DataLayerListenerService.this);
                if (!companyName.equals("")) {

                    new GetModuleDataList(AppConstants.Module.CALL).execute();

                } else {
                    int timeStamp = (int) (System.currentTimeMillis());
                    String errorResponse = "{\"errorMessage\":\"Please login your mobile app to fetch details...\",\"timeStamp\":\"" + timeStamp + "\"}";

                    new SendResponseToWear("/CALL_LOG_MODULE_RESPONSE", "MODULE_DATA_RESPONSE_KEY",errorResponse,"").start();
                }
            }else if (path.contains(AppConstants.OTHER_MODULE_DATA_REQUEST_PATH)) {
                String companyName = Helpers.getCompanyName(DataLayerListenerService.this);
                if (!companyName.equals("")) {

                    new GetModuleDataList(AppConstants.Module.OTHER).execute();

                } else {
                    int timeStamp = (int) (System.currentTimeMillis());
                    String errorResponse = "{\"errorMessage\":\"Please login your mobile app to fetch details...\",\"timeStamp\":\"" + timeStamp + "\"}";

                    new SendResponseToWear("/OTHER_MODULE_RESPONSE", "MODULE_DATA_RESPONSE_KEY",errorResponse,"").start();
                }
            }else if (path.contains("/DETAILS_REQUEST")) {
                // The request string is split on '/'; for example "/42/Job" gives ["", "42",
                // "Job"], so index 1 is the AppointmentId and index 2 the module name.
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                String moduleAndJobIdFromDevice = dataMap.getString("DETAILS_REQUEST_KEY");
                String[] splitted = moduleAndJobIdFromDevice.split("/");
                if (splitted.length >= 1) {
                    // parseInt throws NumberFormatException on a non-numeric segment, and that
                    // ends this callback before any later events in the buffer.
                    jobID = Integer.parseInt(splitted[1]);
                }
                // The current jobID value is copied into the task, so a later event that
                // overwrites the field does not change this request.
                new GetJobDetails(splitted[2], jobID).execute();

            }


        }

    }

    /**
     * Unlike onDataChanged, these paths are matched exactly with equals.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        Log.d(TAG, "onMessageReceived: " + messageEvent);
        if (messageEvent.getPath().equals(AppConstants.JOB_MODULE_DATA_REQUEST_PATH)) {
            // Start the main activity with the message
            Intent messageIntent = new Intent(this, MainActivity.class);
            // The NEW_TASK flag is needed to start an activity from a service context, which has
            // no task of its own.
            messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Sending and broadcasting the Intent
            messageIntent.setAction(Intent.ACTION_SEND);
            messageIntent.putExtra("message", messageEvent.getData());
           startActivity(messageIntent);
            // The same intent, with the raw message bytes as its extra, is used both to launch
            // MainActivity and as an in-process broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
        } else if (messageEvent.getPath().equals("/my_path")) {
           Intent messageIntent = new Intent();
            messageIntent.setAction(Intent.ACTION_SEND);
            messageIntent.putExtra("message", messageEvent.getData());
            // This path only broadcasts locally and starts no activity.
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
        }

    }

    /**
     * Runs FetchModuleDataList off the main thread. The task returns null and onPostExecute does
     * nothing, because the reply is sent from the background by a SendResponseToWear thread.
     */
    private class GetModuleDataList extends AsyncTask<Void, Void, JsonObject> {

        AppConstants.Module module;

        private GetModuleDataList(AppConstants.Module module) {
            this.module = module;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JsonObject doInBackground(Void... voids) {

            try {
                FetchModuleDataList(module);

            } catch (Exception e) {
                // The exception itself is not logged, so the cause of a failure is lost here and
                // the watch gets no reply.
                Log.d(TAG, "Something went wrong! Please contact your admin");
            }
            return null;
        }


        @Override
        protected void onPostExecute(JsonObject jsonObject) {
            super.onPostExecute(jsonObject);


        }
    }

    /**
     * Reshapes the stored module JSON for the watch. Each Open and Closed entry is copied to a
     * fixed key set, with AppointmentId renamed to Id and the list's Module value added. Each list
     * is then sorted by StartDate and cut to ten entries, and the result is sent on the module's
     * response path.
     */
    private void FetchModuleDataList(AppConstants.Module module) throws JSONException {
        String responseModuleDataList = "";
        String path = "";
        switch (module){
            case JOB:
                responseModuleDataList = Helpers.getJobDetailsFromLocal(this);
                path = "/JOB_MODULE_RESPONSE";
                break;
            case QUOTE:
                responseModuleDataList = Helpers.getQuoteDetailsFromLocal(this);
                path = "/QUOTE_MODULE_RESPONSE";
                break;
            case CALL:
                responseModuleDataList = Helpers.getCallLogDetailsFromLocal(this);
                path = "/CALL_LOG_MODULE_RESPONSE";
                break;
            case OTHER:
                responseModuleDataList = Helpers.getOtherDetailsFromLocal(this);
                path = "/OTHER_MODULE_RESPONSE";
                break;
        }

        // This parse is outside the try, so a stored string that is empty or not JSON throws
        // JSONException to the AsyncTask, which only logs it.
        JSONObject data = new JSONObject(responseModuleDataList);
        try {
            // The get calls throw when a key is missing or of the wrong type; one bad entry aborts
            // the whole reply through the catch below, and nothing is sent.
            JSONObject json_data = data.getJSONObject("data");

            String moduleName = json_data.getString("Module");
            JSONArray openArray = json_data.getJSONArray("Open");
            JSONArray closedArray = json_data.getJSONArray("Closed");

            JSONArray newOpenArray = new JSONArray();
            for (int i = 0; i < openArray.length(); i++) {
                JSONObject jsonObject = openArray.getJSONObject(i);
                JSONObject newJSONObject = new JSONObject();
                // The watch sees the AppointmentId under the key Id; GetJobDetails later matches
                // against AppointmentId.
                newJSONObject.put("Id", jsonObject.getInt("AppointmentId"));
                newJSONObject.put("Subject", jsonObject.getString("Subject"));
                newJSONObject.put("StartDate", jsonObject.getString("StartDate"));
                newJSONObject.put("EndDate", jsonObject.getString("EndDate"));
                newJSONObject.put("PropertyName", jsonObject.getString("PropertyName"));
                newJSONObject.put("Address5", jsonObject.getString("Address5"));
                newJSONObject.put("Module", moduleName);
                newJSONObject.put("CustomerName", jsonObject.getString("CustomerName"));
                newJSONObject.put("Contact1", jsonObject.getString("Contact1"));
                newJSONObject.put("Contact2", jsonObject.getString("Contact2"));
                newJSONObject.put("Contact3", jsonObject.getString("Contact3"));
                newJSONObject.put("Address", jsonObject.getString("Address"));
                newJSONObject.put("Description", jsonObject.getString("Description"));
                newJSONObject.put("Latitude", jsonObject.getString("Latitude"));
                newJSONObject.put("Longitude", jsonObject.getString("Longitude"));
                newOpenArray.put(newJSONObject);
            }

            JSONArray newClosedArray = new JSONArray();
            // The same mapping as the Open loop, kept separate so the two lists never mix.
            for (int i = 0; i < closedArray.length(); i++) {
                JSONObject jsonObject = closedArray.getJSONObject(i);
                JSONObject newJSONObject = new JSONObject();
                newJSONObject.put("Id", jsonObject.getInt("AppointmentId"));
                newJSONObject.put("Subject", jsonObject.getString("Subject"));
                newJSONObject.put("StartDate", jsonObject.getString("StartDate"));
                newJSONObject.put("EndDate", jsonObject.getString("EndDate"));
                newJSONObject.put("PropertyName", jsonObject.getString("PropertyName"));
                newJSONObject.put("Address5", jsonObject.getString("Address5"));
                newJSONObject.put("Module", moduleName);
                newJSONObject.put("CustomerName", jsonObject.getString("CustomerName"));
                newJSONObject.put("Contact1", jsonObject.getString("Contact1"));
                newJSONObject.put("Contact2", jsonObject.getString("Contact2"));
                newJSONObject.put("Contact3", jsonObject.getString("Contact3"));
                newJSONObject.put("Address", jsonObject.getString("Address"));
                newJSONObject.put("Description", jsonObject.getString("Description"));
                newJSONObject.put("Latitude", jsonObject.getString("Latitude"));
                newJSONObject.put("Longitude", jsonObject.getString("Longitude"));
                newClosedArray.put(newJSONObject);
            }

            JSONArray openSortedArray = sortJsonArray(newOpenArray);
            JSONArray closedSortedArray = sortJsonArray(newClosedArray);

            JSONObject finalJsonObject = new JSONObject();
            JSONObject mDataObject = new JSONObject();
            mDataObject.put("Open", openSortedArray);
            mDataObject.put("Closed", closedSortedArray);
            // The counts come from the unsorted arrays before the cut to ten; with 25 open
            // entries, Open holds 10 and OpenCount is 25.
            mDataObject.put("OpenCount", newOpenArray.length());
            mDataObject.put("ClosedCount", newClosedArray.length());
            mDataObject.put("Module", moduleName);
            finalJsonObject.put("data", mDataObject);
            int timeStamp = (int) (System.currentTimeMillis());
            finalJsonObject.put("timeStamp", timeStamp);
            // The reply has the form {data:{Open,Closed,OpenCount,ClosedCount,Module},timeStamp},
            // written under MODULE_DATA_RESPONSE_KEY.
            parseModuleDataListResponse(finalJsonObject,path, "MODULE_DATA_RESPONSE_KEY",module);



        } catch (Exception e) {
            Log.e("DataLayerService", "Could not parse malformed JSON");
        }

    }

    /**
     * Serializes the built object and hands it to a new sender thread; the call returns at once
     * without waiting for delivery.
     */
    private void parseModuleDataListResponse(JSONObject finalJsonObject,String path, String req_key, AppConstants.Module module) {
        String jobListJSON = finalJsonObject.toString();
        new SendResponseToWear(path, req_key,jobListJSON,module.toString()).start();
    }

    /**
     * Background wrapper for FetchJobDetails. Like GetModuleDataList, it returns null and sends
     * its result from the worker side.
     */
    private class GetJobDetails extends AsyncTask<Void, Void, JsonObject> {

        String module;
        int jobID;

        private GetJobDetails(String module, int jobID) {
            this.module = module;
            this.jobID = jobID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JsonObject doInBackground(Void... voids) {

            try {
                FetchJobDetails(module, jobID);

            } catch (Exception e) {
                Log.d(TAG, "Something went wrong! Please contact your admin");
            }
            return null;
        }


        @Override
        protected void onPostExecute(JsonObject jsonObject) {
            super.onPostExecute(jsonObject);


        }
    }

    /**
     * Module names are matched case-insensitively to job, quote, call log and other. Any other
     * name leaves the string empty, so the parse below throws JSONException.
     */
    private void FetchJobDetails(String module, int jobID) throws JSONException {
        String responseModuleDataList = "";
        if(module.toLowerCase().equals("job")){
            responseModuleDataList = Helpers.getJobDetailsFromLocal(this);
        }else if(module.toLowerCase().equals("quote")){
            responseModuleDataList = Helpers.getQuoteDetailsFromLocal(this);
        }else if(module.toLowerCase().equals("call log")){
            responseModuleDataList = Helpers.getCallLogDetailsFromLocal(this);
        }else if(module.toLowerCase().equals("other")){
            responseModuleDataList = Helpers.getOtherDetailsFromLocal(this);
        }

        JSONObject data = new JSONObject( responseModuleDataList);
        try{
            JSONObject json_data = data.getJSONObject("data");
            JSONArray openArray = json_data.getJSONArray("Open");
            JSONArray closedArray = json_data.getJSONArray("Closed");
            // The matching stored entry is sent as it is stored, with its original keys such as
            // AppointmentId, not the reshaped list form. A timeStamp is added only to this parsed
            // copy.
            for(int i=0;i<openArray.length();i++){
                JSONObject jsonObject = openArray.getJSONObject(i);
                if(jsonObject.getInt("AppointmentId") == jobID){
                    int timeStamp = (int) (System.currentTimeMillis());
                    jsonObject.put("timeStamp", timeStamp);
                    parseJobDetailsResponse(jsonObject);
                    // The break only leaves the Open loop, so the Closed list is still searched.
                    // An id found in both lists sends two replies, and an id found in neither
                    // sends none.
                    break;
                }
            }

            for(int i=0;i<closedArray.length();i++){
                JSONObject jsonObject = closedArray.getJSONObject(i);
                if(jsonObject.getInt("AppointmentId") == jobID){
                    int timeStamp = (int) (System.currentTimeMillis());
                    jsonObject.put("timeStamp", timeStamp);
                    parseJobDetailsResponse(jsonObject);
                    break;
                }
            }
                


        }catch (Exception e){
            Log.e("DataLayerService", "Could not parse malformed JSON");
        }

    }

    private void parseJobDetailsResponse(JSONObject jsonObject) {
        String jobDetailsJSON = jsonObject.toString();
        // Every detail reply uses the same path and key, whatever the module, so a newer reply
        // replaces the older item.
        new SendResponseToWear("/DETAILS_RESPONSE", "DETAILS_RESPONSE_KEY",jobDetailsJSON,"").start();
    }

    /**
     * Writes one key-value pair as an urgent data item at the given path. It runs on its own
     * thread because Tasks.await blocks and is not allowed on the main thread.
     */
    class SendResponseToWear extends Thread {
        String path;
        String message;
        String messageKey;
        String module;


        SendResponseToWear(String p, String key, String msg,String module) {
            path = p;
            message = msg;
            messageKey = key;
            this.module = module;

        }

        public void run() {
            //get all connected devices
            Task<List<Node>> wearableList =
                    Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();

            // create data item with the message
            PutDataMapRequest dataMap = PutDataMapRequest.create(path);

            // The data map holds only this one entry; the payload is the JSON string given to the
            // constructor.
            dataMap.getDataMap().putString(messageKey, message);

            // make request
            PutDataRequest request = dataMap.asPutDataRequest();
            // Urgent items are synced right away instead of waiting for the system's batched
            // delivery.
            request.setUrgent();

            try {
                // Waits for the connected-node list; a failure or interruption is logged by the
                // outer catches.
                List<Node> nodes = Tasks.await(wearableList);

                // The same request is put once per connected node, and data items are shared
                // rather than sent to one node. With zero nodes, nothing is put at all.
                for(Node node:nodes){
                    Task<DataItem> dataItemTask =
                            Wearable.getDataClient(getApplicationContext()).putDataItem(request);

                    try {
                        // Block on a task and get the result synchronously (because this is on a background
                        // thread).
                        DataItem dataItem =
                                Tasks.await(
                                        dataItemTask.addOnSuccessListener(
                                                new OnSuccessListener<DataItem>() {
                                                    @Override
                                                    public void onSuccess(DataItem dataItem) {
                                                        Log.e(TAG, "Sending image was successful: " + dataItem);
                                                    }
                                                }));

                    } catch (ExecutionException exception) {
                        // A failed put for one node is logged, and the loop goes on to the next
                        // node.
                        Log.e(TAG, "Sending image was unsuccessful: " + exception);
                    } catch (InterruptedException exception) {
                        Log.e(TAG, "Sending image was unsuccessful: " + exception);
                    }
                }

            } catch (ExecutionException exception) {
                Log.e(TAG, "Sending image was unsuccessful: " + exception);
            } catch (InterruptedException exception) {
                Log.e(TAG, "Sending image was unsuccessful: " + exception);
            }




        }
    }

    /**
     * Copies the array out, sorts it by StartDate in ascending order and returns at most the first
     * ten entries; the input array is left unchanged.
     */
    private JSONArray sortJsonArray(JSONArray jsonArr) throws JSONException {
        JSONObject[] jsonObjects = new JSONObject[jsonArr.length()];
        for (int i = 0; i < jsonObjects.length; i++) {
            jsonObjects[i] = jsonArr.getJSONObject(i);
        }
        //Sort

        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
        Arrays.sort(jsonObjects, (jsonObjectA, jsonObjectB) -> {
            Date dateA = null;
            try {
                dateA = format.parse(jsonObjectA.getString("StartDate"));

                Date dateB = format.parse(jsonObjectB.getString("StartDate"));

                return Long.compare(dateA.getTime(), dateB.getTime()); // ascending order
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If either StartDate is missing or fails to parse, the pair compares as equal and the
            // stack trace is printed.
            return 0;

        });

        // keep at most the first 10 entries
        JSONArray finalArray = new JSONArray();
        // count starts at 1 and the loop breaks after the tenth put, so 3 entries all come through
        // and 25 are cut to the first 10.
        int count = 1;
        for (JSONObject o : jsonObjects) {
            finalArray.put(o);
            if (count == 10)
                break;
            count++;

        }
        return finalArray;
    }
}
