/*
 * Builds the watch dashboard of per-module open and closed counts and fetches the data for it from
 * the paired handheld over the Wearable data layer. onCreate fills five placeholder cards (JOB,
 * QUOTE, CALL LOG, OTHER, ALL), registers local-broadcast receivers, and sends the first request
 * for JOB on a background thread. Each response comes back as a local broadcast to Receiver and
 * goes into parseJsonFromResponse, which stores that module's counts and then requests the next
 * module: JOB, QUOTE, CALLLOG, OTHER. Only the OTHER response fills the ALL card, refreshes the
 * adapter and swaps the loading view for the dashboard. A separate capability path picks a nearby
 * phone node and falls back to HomeActivity when none is found.
 */
package com.jalravia.trackerpromobile.activity;

import Model.ModuleDataModel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.wearable.phone.PhoneDeviceType;
import android.support.wearable.view.ConfirmationOverlay;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.jalravia.trackerpromobile.AppConstants;
import com.jalravia.trackerpromobile.JobListActivity;
import com.jalravia.trackerpromobile.R;
import com.jalravia.trackerpromobile.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Wearable capability callback is delivered here through onCapabilityChanged, which re-picks
 * the phone node.
 */
public class MainActivity extends FragmentActivity
        implements CapabilityClient.OnCapabilityChangedListener {

    private static final String TAG = "MainWearActivity";

    /**
     * Play Store listing opened on an Android phone by openAppStoreOnPhone.
     */
    private static final String ANDROID_MARKET_APP_URI =
            "market://details?id=com.example.android.wearable.wear.wearverifyremoteapp";

    /**
     * App Store listing opened on an iOS phone by openAppStoreOnPhone.
     */
    private static final String APP_STORE_APP_URI =
            "https://itunes.apple.com/us/app/android-wear/id986496028?mt=8";

    /**
     * Capability name queried by checkIfPhoneHasApp; nodes advertising it are candidates for
     * mAndroidPhoneNodeWithApp.
     */
    private static final String CAPABILITY_PHONE_APP = "check_handheld_app";

    /**
     * Set by pickBestNodeId; null means no usable phone, which makes verifyNodeAndUpdateUI leave
     * for HomeActivity.
     */
    private Node mAndroidPhoneNodeWithApp;
    private Set<Node> mWearNodesWithApp;
    private TextView textView;

    RelativeLayout dashboardView;
    LinearLayout loadingView, openCard, closedCard;
    RecyclerView mRecyclerView;
    TextView openCountTextView, closedCountTextView, messageTextView;
    ViewPagerAdapter viewPagerAdapter;

    ViewPager viewPager;

    /**
     * One card per page, in fixed order: index 0 JOB, 1 QUOTE, 2 CALL LOG, 3 OTHER, 4 ALL.
     * parseJsonFromResponse and the click handler address cards by these indexes, so reordering
     * the list breaks both.
     */
    ArrayList<ModuleDataModel.ModuleData> dataList = new ArrayList<>();

    // Receivers registered in onCreate, kept so they can be unregistered in onDestroy.
    private final List<Receiver> registeredReceivers = new ArrayList<>();

    int receivedMessageNumber = 1;
    int sentMessageNumber = 1;
    private List<Node> mAllConnectedNodes;
    String jobModuleDataString, quoteModuleDataString, callLogModuleDataString, otherModuleDataString, allModuleDataString;
    /**
     * Per-module counts kept in fields because the ALL totals are summed only when the last
     * (OTHER) response arrives, long after the earlier responses were handled.
     */
    int jobModuleOpenCount, jobModuleClosedCount, quoteModuleOpenCount, quoteModuleClosedCount, callLogModuleOpenCount,
        callLogModuleClosedCount, otherModuleOpenCount, otherModuleClosedCount, allModuleOpenCount, allModuleClosedCount;
    Button dot1, dot2, dot3, dot4, dot5 ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        loadingView = findViewById(R.id.loadingView);
        dashboardView = findViewById(R.id.dashboardView);
        mRecyclerView = findViewById(R.id.view_pager);

        // A horizontal list plus PagerSnapHelper makes the RecyclerView behave like a pager,
        // settling on exactly one card per swipe.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        SnapHelper snapHelper = new PagerSnapHelper();
        mRecyclerView.setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(mRecyclerView);
        // Clearing first keeps the list at exactly five cards if onCreate runs again on the same
        // instance.
        dataList.clear();
        // Every card starts at zero counts and empty data, so the pager can be drawn before any
        // response arrives.
        for (int i = 0; i < 5; i++) {
            ModuleDataModel.ModuleData moduleData = new ModuleDataModel.ModuleData();
            if (i == 0) {
                moduleData.module = "JOB";
                moduleData.title = "JOB";
            }
            else if (i == 1) {
                moduleData.module = "QUOTE";
                moduleData.title = "QUOTE";
            }
            else if (i == 2) {
                moduleData.module = "CALL";
                moduleData.title = "CALL LOG";
            }
            else if (i == 3) {
                moduleData.module = "OTHER";
                moduleData.title = "OTHER";
            }
            else {
                moduleData.module = "ALL";
                moduleData.title = "ALL";
            }
            moduleData.openCount = 0;
            moduleData.closedCount = 0;
            moduleData.data = "";
            dataList.add(moduleData);
        }

        // On a card tap, JobListActivity receives the module name, the tap type and that card's
        // raw response. For ALL it receives all four module responses under separate keys instead,
        // since the ALL card's own data holds only the OTHER response.
        viewPagerAdapter = new ViewPagerAdapter(dataList, (position, pageTitle, type) -> {
            Intent intent = new Intent(MainActivity.this, JobListActivity.class);
            if (dataList.get(position).module.equals("ALL")) {
                intent.putExtra("jobData", dataList.get(0).data);
                intent.putExtra("quoteData", dataList.get(1).data);
                intent.putExtra("callData", dataList.get(2).data);
                intent.putExtra("otherData", dataList.get(3).data);
            }
            else {
                intent.putExtra("Data", dataList.get(position).data);
            }
            intent.putExtra("Module", dataList.get(position).module);
            intent.putExtra("Type", type);
            startActivity(intent);
        });
        mRecyclerView.setAdapter(viewPagerAdapter);


        // Keeps the five indicator dots in step with the visible page.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The dots change only once the snap has settled, not during a drag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // getCurrentItem returns the first visible position; once the snap has settled
                    // that is the centred card. Any value outside 0 to 4, such as -1 for no
                    // visible item, matches no case and leaves the dots unchanged.
                    switch (getCurrentItem()) {
                        case 0:
                        dot1.setBackground(getDrawable(R.drawable.selected_dot));
                        dot2.setBackground(getDrawable(R.drawable.unselected_dot));
                        dot3.setBackground(getDrawable(R.drawable.unselected_dot));
                        dot4.setBackground(getDrawable(R.drawable.unselected_dot));
                        dot5.setBackground(getDrawable(R.drawable.unselected_dot));
                        break;
                        case 1:
                            dot1.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot2.setBackground(getDrawable(R.drawable.selected_dot));
                            dot3.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot4.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot5.setBackground(getDrawable(R.drawable.unselected_dot));
                            break;
                        case 2:
                            dot1.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot2.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot3.setBackground(getDrawable(R.drawable.selected_dot));
                            dot4.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot5.setBackground(getDrawable(R.drawable.unselected_dot));
                            break;
                        case 3:
                            dot1.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot2.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot3.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot4.setBackground(getDrawable(R.drawable.selected_dot));
                            dot5.setBackground(getDrawable(R.drawable.unselected_dot));
                            break;
                        case 4:
                            dot1.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot2.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot3.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot4.setBackground(getDrawable(R.drawable.unselected_dot));
                            dot5.setBackground(getDrawable(R.drawable.selected_dot));
                            break;
                    }
                }
            }

        });




        // The dot views must be bound before the first scroll settles; the listener above reads
        // them then.
        init();

        // Each action gets its own Receiver instance. All four route to the same parser, which
        // tells modules apart by the Module field in the JSON rather than by the action.
        registerLocalBroadcast("JOB_LIST_ACTION");
        registerLocalBroadcast("QUOTE_LIST_ACTION");
        registerLocalBroadcast("CALL_LOG_LIST_ACTION");
        registerLocalBroadcast("OTHER_LIST_ACTION");

        // requestHandheldForModule blocks on Tasks.await, which may not run on the main thread, so
        // the first request of the chain goes to a background executor.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                requestHandheldForModule("JOB");
            }

        });
    }

    /**
     * Shows the integer itself as text, not a string resource with that id.
     */
    private void showToast(Integer toastString) {
        Toast.makeText(this, String.valueOf(toastString), Toast.LENGTH_SHORT).show();
    }


    /**
     * True when a card lies to the left of the current one.
     */
    public boolean hasPreview() {
        return getCurrentItem() > 0;
    }

    /**
     * True when the adapter is set and the current card is not the last; with five cards that
     * means a position below 4.
     */
    public boolean hasNext() {
        return  mRecyclerView.getAdapter() != null && getCurrentItem() < mRecyclerView.getAdapter().getItemCount() - 1;
    }

    /**
     * Steps one card left with a smooth scroll; does nothing on the first card.
     */
    public void preview() {
        int currentItem = getCurrentItem();
        if (currentItem > 0) {
            setCurrentItem(currentItem - 1, true);
        }
    }

    /**
     * Steps one card right with a smooth scroll; does nothing without an adapter or on the last
     * card.
     */
    public void next() {
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null) {
            return;
        }
        int currentItem = getCurrentItem();
        if (currentItem < adapter.getItemCount() - 1) {
            setCurrentItem(currentItem + 1, true);
        }
    }

    /**
     * The first partly visible position, which equals the page index only after the snap has
     * settled; it can be RecyclerView.NO_POSITION (-1) when nothing is laid out.
     */
    private int getCurrentItem() {
        return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Smooth scrolling animates and lets the snap helper settle the page; the other branch jumps
     * directly.
     */
    private void setCurrentItem(int position, boolean isSmooth) {

        if (isSmooth) mRecyclerView.smoothScrollToPosition(position);
        else mRecyclerView.scrollToPosition(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    /**
     * Unregisters every receiver added in onCreate so no response reaches this activity after it
     * is destroyed.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        unregisterLocalBroadcast();
    }

    /**
     * Receivers are tracked so unregisterLocalBroadcast can remove exactly those registered here.
     */
    private void registerLocalBroadcast(String action) {
        IntentFilter intentFilter = new IntentFilter(action);
        Receiver receiver = new Receiver();
        registeredReceivers.add(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    /**
     * Clearing the list afterwards makes a repeated call unregister nothing twice.
     */
    private void unregisterLocalBroadcast() {
        for (Receiver receiver : registeredReceivers) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        registeredReceivers.clear();
    }

    private void init() {
        dot1 = findViewById(R.id.dot1);
         dot2 = findViewById(R.id.dot2);
         dot3 = findViewById(R.id.dot3);
         dot4 = findViewById(R.id.dot4);
         dot5 = findViewById(R.id.dot5);
    }

    /**
     * Must run off the main thread because of Tasks.await. The request id pairs the module with
     * the current time cast to int, so each request writes a different value into the data item
     * and counts as a change, even when the same module is asked for twice.
     */
    private void requestHandheldForModule(String module){
        /*
         * Request the module data from the handheld.
         */
        String requestId = module + "/" + (int) System.currentTimeMillis();
        // The accepted names are JOB, QUOTE, CALLLOG and OTHER; note CALLLOG here, while the card
        // list uses CALL.
        PutDataMapRequest moduleRequest;
        if (module.equals("JOB")) {
            moduleRequest = PutDataMapRequest.create(AppConstants.JOB_MODULE_REQUEST_PATH);
        }
        else if (module.equals("QUOTE")) {
            moduleRequest = PutDataMapRequest.create(AppConstants.QUOTE_MODULE_REQUEST_PATH);
        }
        else if (module.equals("CALLLOG")) {
            moduleRequest = PutDataMapRequest.create(AppConstants.CALL_LOG_MODULE_REQUEST_PATH);
        }
        else if (module.equals("OTHER")) {
            moduleRequest = PutDataMapRequest.create(AppConstants.OTHER_MODULE_REQUEST_PATH);
        }
        else {
            moduleRequest = null;
        }
        moduleRequest.getDataMap().putString(AppConstants.MODULE_DATA_REQUEST_KEY, requestId);
        PutDataRequest request = moduleRequest.asPutDataRequest();
        // The put is asynchronous; the handheld's reply does not come back on this task but later
        // as a local broadcast handled by Receiver.
        Task<DataItem> putDataTask = Wearable.getDataClient(this).putDataItem(request);
        try {
            // Blocks this background thread until the put completes. A failed put is only logged,
            // which ends the request chain with the loading view still showing.
            Tasks.await(putDataTask.addOnSuccessListener(
                    new OnSuccessListener<DataItem>() {
                        @Override
                        public void onSuccess(DataItem dataItem) {
                            Log.e("Job Fragment", "JOB REQUESTED SUCCESSFULLY");

                        }
                    })
            );
        } catch (Exception exception) {
            Log.d("Job Fragment", exception.toString());
        }
    }
    /**
     * Handles one module response. A JOB, QUOTE or CALL LOG response triggers the request for the
     * next module, so responses must arrive one at a time and in order. Only an OTHER response
     * finishes the dashboard.
     */
    private void parseJsonFromResponse(String response) throws JSONException {
        // An empty response only shows a toast; the chain stops here because no next request is
        // sent.
        if (response.isEmpty()){
            Toast.makeText(this, "Sorry No Data Found.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Built outside the try, so malformed JSON surfaces as a JSONException that Receiver
        // prints, rather than the log line below.
        JSONObject responseObject = new JSONObject(response);
        try {
            // A non-empty errorMessage takes priority over any data and also stops the chain.
            if (responseObject.has("errorMessage") && !responseObject.optString("errorMessage").equals(""))
                Toast.makeText(this, responseObject.optString("errorMessage"), Toast.LENGTH_SHORT).show();
            else {
                // Expects data.Module plus OpenCount and ClosedCount as numeric strings, for
                // example "3" and "2"; a non-numeric value throws and is caught below.
                JSONObject dataObject = responseObject.getJSONObject("data");
                String module = dataObject.getString("Module");
                int openCount = Integer.valueOf(dataObject.getString("OpenCount"));
                int closedCount = Integer.valueOf(dataObject.getString("ClosedCount"));
                // Module names in responses are Job, Quote, Call Log and Other, each mapped to its
                // card index 0 to 3. Any other name updates nothing and requests nothing further.
                if (module.equals("Job")){
                    jobModuleOpenCount = openCount;
                    jobModuleClosedCount = closedCount;
                    dataList.get(0).openCount = openCount;
                    dataList.get(0).closedCount = closedCount;
                    dataList.get(0).data = response;
                    // Requested from a background executor because requestHandheldForModule blocks
                    // on Tasks.await.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            requestHandheldForModule("QUOTE");                    }
                    });
                }
                else if (module.equals("Quote")){
                    quoteModuleOpenCount = openCount;
                    quoteModuleClosedCount = closedCount;
                    dataList.get(1).openCount = openCount;
                    dataList.get(1).closedCount = closedCount;
                    dataList.get(1).data = response;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            requestHandheldForModule("CALLLOG");                    }
                    });
                }
                else if (module.equals("Call Log")){
                    callLogModuleOpenCount = openCount;
                    callLogModuleClosedCount = closedCount;
                    dataList.get(2).openCount = openCount;
                    dataList.get(2).closedCount = closedCount;
                    dataList.get(2).data = response;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            requestHandheldForModule("OTHER");                    }
                    });
                }
                else if (module.equals("Other")){
                    otherModuleOpenCount = openCount;
                    otherModuleClosedCount = closedCount;
                    dataList.get(3).openCount = openCount;
                    dataList.get(3).closedCount = closedCount;
                    dataList.get(3).data = response;

                    // ALL totals sum the four stored modules. Example: Job 3/2, Quote 1/4, Call
                    // Log 0/0, Other 5/1 gives 9 open and 7 closed.
                    dataList.get(4).openCount = jobModuleOpenCount + quoteModuleOpenCount + callLogModuleOpenCount + otherModuleOpenCount;
                    dataList.get(4).closedCount = jobModuleClosedCount + quoteModuleClosedCount + callLogModuleClosedCount + otherModuleClosedCount;
                    dataList.get(4).data = response;
                    // Cards are redrawn only here, so the counts from the first three responses
                    // appear all at once with the last one.
                    viewPagerAdapter.notifyDataSetChanged();
                    loadingView.setVisibility(View.GONE);
                    dashboardView.setVisibility(View.VISIBLE);

                }


            }

        } catch(Exception e) {
            // Any parse or lookup failure after the JSON object is built lands here, leaving the
            // counts stored so far in place without requesting the next module.
            Log.e(TAG, "Could not parse malformed JSON");
        }
    }


    /*
     * Updates UI when capabilities change (install/uninstall wear app).
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // The updated node set replaces the previous choice; if no nearby node remains,
        // verifyNodeAndUpdateUI sends the user to HomeActivity.
        Log.d(TAG, "onCapabilityChanged(): " + capabilityInfo);

        // Because we have an updated list of capable devices, request a reevaluation.
        mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
        verifyNodeAndUpdateUI();

    }

    /*
     * Checks whether a connected phone advertises the handheld app capability.
     */
    private void checkIfPhoneHasApp() {
        Log.d(TAG, "checkIfPhoneHasApp()");
        // FILTER_ALL asks for every node with the capability, not only reachable ones;
        // pickBestNodeId then applies the nearby check itself.
        Task<CapabilityInfo> capabilityInfoTask =
                Wearable.getCapabilityClient(this)
                        .getCapability(CAPABILITY_PHONE_APP, CapabilityClient.FILTER_ALL);
        capabilityInfoTask.addOnCompleteListener(
                new OnCompleteListener<CapabilityInfo>() {
                    @Override
                    public void onComplete(Task<CapabilityInfo> task) {
                        // On failure the activity leaves for HomeActivity here, and
                        // verifyNodeAndUpdateUI below runs as well.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Capability request succeeded.");
                            CapabilityInfo capabilityInfo = task.getResult();
                            mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
                        } else {
                            Log.d(TAG, "Capability request failed to return any results.");
                            moveToHomeActivity();
                        }
                        verifyNodeAndUpdateUI();
                    }
                });
    }

    /*
     * Moves to the home screen when no phone node with the app was found.
     */
    private void verifyNodeAndUpdateUI() {
        // A non-null node is the only way the user stays on this screen.
        if (mAndroidPhoneNodeWithApp != null) {
            Log.d(TAG, "App installed.");
            new Thread(new Runnable() {
                public void run() {
                }

            }).start();

        } else {
            Log.d(TAG, "App not installed.");
            moveToHomeActivity();

        }

    }

    /*
     * Returns the last node of the set if it is nearby, otherwise null.
     */
    private Node pickBestNodeId(Set<Node> nodes) {
        Log.d(TAG, "pickBestNodeId(): " + nodes);
        Node bestNodeId = null;

        // Each pass overwrites the result, so the outcome depends only on the last node visited:
        // it is returned if nearby, otherwise null. An empty set also gives null.
        for (Node node : nodes) {
            bestNodeId = node.isNearby() ? node : null;
        }
        return bestNodeId;
    }

    /*
     * Opens the play store on the phone with a request from the phone for its own app.
     */
    private void openAppStoreOnPhone() {
        Log.d(TAG, "openAppInStoreOnPhone()");

        // The paired phone's platform decides which store link is sent.
        final int phoneDeviceType = PhoneDeviceType.getPhoneDeviceType(getApplicationContext());
        switch(phoneDeviceType) {
            case PhoneDeviceType.DEVICE_TYPE_ANDROID:
                Log.d(TAG, "\tDEVICE_TYPE_ANDROID");

                // Create Remote Intent to open Google Play Store listing for this app on remote
                // device.
                final Intent intentAndroid =
                        new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(ANDROID_MARKET_APP_URI));

                // Opens the link on the phone, not the watch; the outcome is reported to
                // mResultReceiver.
                RemoteIntent.startRemoteActivity(
                        getApplicationContext(),
                        intentAndroid,
                        mResultReceiver);
                break;

            case PhoneDeviceType.DEVICE_TYPE_IOS:
                Log.d(TAG, "\tDEVICE_TYPE_IOS");

                // Create Remote Intent to open App Store listing for this app on remote device.
                final Intent intentIOS =
                        new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(APP_STORE_APP_URI));

                RemoteIntent.startRemoteActivity(
                        getApplicationContext(),
                        intentIOS,
                        mResultReceiver);
                break;

            // An unknown phone type sends no intent, so mResultReceiver is not called.
            case PhoneDeviceType.DEVICE_TYPE_ERROR_UNKNOWN:
                Log.d(TAG, "\tDEVICE_TYPE_ERROR_UNKNOWN");
                break;
        }
    }
    /**
     * finish() removes this activity so Back from HomeActivity does not return to the dashboard.
     */
    private void moveToHomeActivity() {
        startActivity(new Intent(MainActivity.this, HomeActivity.class));
        finish();
    }

    /**
     * Sends one message to every connected node on a background thread; start it with start(),
     * since run blocks on Tasks.await.
     */
    class SendMessage extends Thread {
        String message;
        String path;

        // Constructor to send a message to the data layer
        SendMessage(String p, String m) {
            path = p;
            message = m;
        }

        /**
         * Failures in finding nodes or in sending are ignored, and the send result is not used.
         */
        public void run() {

            Task<List<Node>> nodeListTask =
                    Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();

            try {
                // Block on a task and get the result synchronously (because this is on a background
                // thread).
                List<Node> nodes = Tasks.await(nodeListTask);

                // The same path and bytes go to each node in turn, waiting for each send before
                // the next; getBytes uses the platform default charset.
                for (Node node : nodes) {

                    Task<Integer> sendMessageTask =
                            Wearable.getMessageClient(MainActivity.this)
                                    .sendMessage(node.getId(), path, message.getBytes());


                    try {
                        // Block on a task and get the result synchronously (because this is on a background
                        // thread).
                        Integer result = Tasks.await(sendMessageTask);

                    } catch (ExecutionException | InterruptedException exception) {

                    }

                }

            } catch (ExecutionException | InterruptedException exception) {

            }

        }

    }

    /*
     * Result from sending RemoteIntent to phone to open the app in play/app store.
     */


    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        // The Handler is created with the activity on the main thread, so results arrive there and
        // can show the overlay.
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == RemoteIntent.RESULT_OK) {
                new ConfirmationOverlay().showOn(MainActivity.this);

            } else if (resultCode == RemoteIntent.RESULT_FAILED) {
                new ConfirmationOverlay()
                        .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                        .showOn(MainActivity.this);

            } else {
                // Any result code other than OK or FAILED throws on the main thread.
                throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };
    /**
     * LocalBroadcastManager delivers on the main thread, which lets parseJsonFromResponse show
     * toasts and change views directly.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or empty response is dropped here without a toast.
            if (intent.getStringExtra(AppConstants.MODULE_DATA_RESPONSE_KEY) != null && !intent.getStringExtra(AppConstants.MODULE_DATA_RESPONSE_KEY).isEmpty())
                try {
                    parseJsonFromResponse(intent.getStringExtra(AppConstants.MODULE_DATA_RESPONSE_KEY));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

    }


}
