/*
 * Runs the engineer's home screen. It first checks that the stored account is still active, then
 * fetches open and closed items for the Job, Quote, Call Log and Other modules one request after
 * another. Each response is cached in the "trackerpro" preferences and shown as per-module and
 * combined counts on cards that open the matching list. The request tasks share one result
 * callback and one ApiManager, which each task replaces in onPreExecute, so each module task is
 * started from the previous task's callback; a network error switches to the cached responses
 * instead. Alongside this, the screen reads the live appointment state, sends location fixes from
 * a broadcast to the server throttled by the tracking interval, answers job-list requests from a
 * wearable, registers the push token, drives in-app updates and handles logout.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Model.AppointmentStatusResponseModel;
import com.jalravia.trackerpromobile.Model.EventRequestModel;
import com.jalravia.trackerpromobile.Model.JobDataModel;
import com.jalravia.trackerpromobile.Model.LiveDataModel;
import com.jalravia.trackerpromobile.Model.LoginRequestDataModel;
import com.jalravia.trackerpromobile.Model.SaveLiveEventRequestModel;
import com.jalravia.trackerpromobile.Model.SaveLiveEventResponseModel;
import com.jalravia.trackerpromobile.Networking.ApiClient;
import com.jalravia.trackerpromobile.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = DashboardActivity.class.getSimpleName();

    DrawerLayout drawerLayout;
    LinearLayout navView;
    TextView greetingsTextView, nameTextView, userNameTextView, openCountTextView, closedCountTextView;
    /**
     * Per-module count labels are set from each module's OpenCount and ClosedCount strings in
     * parseDashboardResponse, while the All labels show the running totals allOpenCount and
     * allClosedCount.
     */
    TextView quoteOpenCountTextView, quoteClosedCountTextView, callLogOpenCountTextView,
            callLogClosedCountTextView, otherOpenCountTextView, otherClosedCountTextView, versionTextView,
            lastSyncedTextView, allOpenCountTextView, allClosedCountTextView,liveJobTitle;

    /**
     * The open and closed job cards are LinearLayouts and the other eight are CardViews; all ten
     * use this activity as click listener and are told apart by view id in onClick.
     */
    LinearLayout openJobCardView, closedJobCardView;
    CardView openQuoteCardView, openCallLogCardView,closedAllCardView,
            openOtherCardView, closedQuoteCardView, closedCallLogCardView, closedOtherCardView,
            openAllCardView;
    ProgressBar progressBar;

    /**
     * Application context set in onCreate, passed to each ApiManager and to the Helpers preference
     * getters; dialogs and activity starts use the activity itself.
     */
    private Context mContext;
    /**
     * Result callback shared by every request task. Each task's onPreExecute replaces it, and its
     * doInBackground then builds a new ApiManager around whatever callback is current at that
     * moment, so a response reaches the callback of the task that last set it before the request
     * was built.
     */
    private IResult mResultCallback = null;
    SwipeRefreshLayout swipeRefreshLayout;

   /**
    * Module lists filled by parseDashboardResponse from a fresh or cached response; each open and
    * closed pair is cleared and refilled only for its own module, and a list reaches
    * JobListActivity through navigateTo only when it holds at most 150 items.
    */
   ArrayList<JobDataModel.ModuleDataModel> openJobModuleList = new ArrayList<>();
   ArrayList<JobDataModel.ModuleDataModel> closedJobModuleList = new ArrayList<>();
   ArrayList<JobDataModel.ModuleDataModel> openQuoteModuleList = new ArrayList<>();
   ArrayList<JobDataModel.ModuleDataModel> closedQuoteModuleList = new ArrayList<>();
   ArrayList<JobDataModel.ModuleDataModel> openCallLogModuleList = new ArrayList<>();
   ArrayList<JobDataModel.ModuleDataModel> closedCallLogModuleList = new ArrayList<>();
   ArrayList<JobDataModel.ModuleDataModel> openOtherModuleList = new ArrayList<>();
   ArrayList<JobDataModel.ModuleDataModel> closedOtherModuleList = new ArrayList<>();
   /**
    * The All lists are never filled by parsing: onClick rebuilds them from the four module lists
    * on each tap of an All card, and clearAllListData empties them on a swipe refresh.
    */
   ArrayList<JobDataModel.ModuleDataModel> openAllModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> closedAllModuleList = new ArrayList<>();

    /**
     * Replaced by every task's onPreExecute and again inside FetchDashboardData and
     * checkCustomerStatus; RegisterRemoteNotificationToken and SignOutDevice send through the
     * instance their own task has just created.
     */
    private ApiManager apiManager;
    protected Handler myHandler;
    private static final String START_ACTIVITY_PATH = "/start-activity";

    int receivedMessageNumber = 1;
    int sentMessageNumber = 1;
    /**
     * Raw text of the latest successful module response. As the chain runs Job, Quote, Call Log
     * and Other it is overwritten each time, and Receiver sends whatever it holds to the wearable.
     */
    String jsonString = "";
    /**
     * Push token waiting to be registered: InitRemoteNotification sets it, hideSwipeRefresh starts
     * SaveDeviceToken while it is non-empty, and every outcome of that request resets it to "" so
     * it is offered once.
     */
    String deviceToken = "";

    private BroadcastReceiver broadcastReceiver;
    /**
     * Created and registered in init on every onStart, and unregistered in onStop.
     */
    private Receiver messageReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         setContentView(R.layout.activity_dashboard);

        mContext = getApplicationContext();

        // Asks for one location fix at creation, or for permission when neither fine nor coarse
        // location is held; the fix lands in location and Helpers.location.
        getCurrentLocation();

        drawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.navigationView);
        navView.bringToFront();


        greetingsTextView = findViewById(R.id.greetingsTextView);
        nameTextView = findViewById(R.id.nameTextView);
        userNameTextView = findViewById(R.id.userNameTextView);

        openCountTextView = findViewById(R.id.openJobCountTextView);
        closedCountTextView = findViewById(R.id.closedJobCountTextView);

        quoteOpenCountTextView = findViewById(R.id.openQuoteCountTextView);
        quoteClosedCountTextView = findViewById(R.id.closedQuoteCountTextView);

        callLogOpenCountTextView = findViewById(R.id.openCallLogCountTextView);
        callLogClosedCountTextView = findViewById(R.id.closedCallLogCountTextView);

        otherOpenCountTextView = findViewById(R.id.openOthersCountTextView);
        otherClosedCountTextView = findViewById(R.id.closedOthersCountTextView);

        allOpenCountTextView = findViewById(R.id.openAllCountTextView);
        allClosedCountTextView = findViewById(R.id.closedAllCountTextView);

        lastSyncedTextView = findViewById(R.id.lastSyncedTextView);
        versionTextView = findViewById(R.id.versionTextView);

        versionTextView.setText("Trackerpro v4.1");


        progressBar = findViewById(R.id.dashboardProgressBar);
        ongoingJobDetailBar  = findViewById(R.id.ongoingJobDetailBar);
        liveJobTitle = findViewById(R.id.liveJobTitle);

        // Session values are copied from preferences into Helpers statics that the tracking code
        // reads; parseInt needs the stored engineer id to be a decimal integer.
        Helpers.dbName = Helpers.getDBName(mContext);
        Helpers.engName= Helpers.getEngineerName(mContext);
        Helpers.engId = Integer.parseInt(Helpers.getEngineerID(mContext));

        initCardsAndClickEvents();

        // Creates mAppUpdateManager, which onStart uses without a null check, so this has to run
        // in onCreate before onStart.
        initInAppUpdate();

        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reads the fix stored under "location"; the broadcast intent must carry
                    // extras. saveCurrentLocation then decides whether this fix is sent.
                    location = (Location) intent.getExtras().get("location");
                    Helpers.location=location;
                    try {
                        saveCurrentLocation();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        // Paired with unregisterReceiver in onDestroy, so the receiver lives from create to
        // destroy, across stop and start. Registered with LocalBroadcastManager, where the
        // location services send it, so only this app can reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("location_update"));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The All totals are sums built up by parseDashboardResponse, so they restart at zero
        // before init starts a new round of module requests or cache loads.
        allClosedCount=0;
        allOpenCount=0;
        // Refreshes the live appointment state separately from the dashboard chain; it toggles the
        // ongoing job bar and can start or stop location tracking.
        getLiveAppointmentDetails();
        init();
        // Registered again because onStop unregisters it; the manager keeps each listener once.
        mAppUpdateManager.registerListener(installStateUpdatedListener);
        // A developer-triggered update already in progress is resumed as an immediate flow, and a
        // flexible update that finished downloading while the screen was away prompts for install.
        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, RC_APP_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showAlertForInstallUpdate();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // startLocationService is called each time the screen is paused, without the tracking and
        // live-appointment checks that saveCurrentLocation and getLiveAppointmentDetails make
        // before calling it.
        startLocationService();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mAppUpdateManager != null) {
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        }
        // init registers it again on the next onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    public void ClickMenu(View view) {
        openDrawer(drawerLayout);
    }

    private void openDrawer(DrawerLayout drawerLayout) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Empties all ten lists ahead of a swipe refresh; the count labels keep their text until new
     * responses are parsed.
     */
    private void clearAllListData(){
        openJobModuleList.clear();
        closedJobModuleList.clear();
        openQuoteModuleList.clear();
        closedQuoteModuleList.clear();
        openCallLogModuleList.clear();
        closedCallLogModuleList.clear();
        openOtherModuleList.clear();
        closedOtherModuleList.clear();
        openAllModuleList.clear();
        closedAllModuleList.clear();
    }

    /**
     * The about page address is built with the stored company name as subdomain and shown in
     * WebViewActivity; passing a null list leaves sendingJobCount unchanged.
     */
    public void ClickAbout(View view) {
        closeDrawer(drawerLayout);
        navigateTo(WebViewActivity.class, DashboardActivity.this, null, "", "", "url", "https://" + Helpers.getCompanyName(mContext) + ".jobportal.example/Engineer/Aboutus", false);
    }

    public void OpenPrivacyPolicy(View view) {
        closeDrawer(drawerLayout);
        navigateTo(WebViewActivity.class, DashboardActivity.this, null, "", "", "url",
                AppConstants.URLS.PRIVACY_POLICY.toString(), false);
    }

    /**
     * Only shows the confirmation dialog; the sign-out itself starts from the dialog's Yes button.
     */
    public void onLogoutBtnClicked(View view) {
        closeDrawer(drawerLayout);
        showLogoutMessage();
    }

    private void closeDrawer(DrawerLayout drawerLayout) {
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Binds the ten count cards and routes their clicks to onClick; the views come from the
     * content view, so this runs after setContentView.
     */
    private void initCardsAndClickEvents() {
        openJobCardView = findViewById(R.id.openJobCardView);
        openJobCardView.setOnClickListener(this);

        closedJobCardView = findViewById(R.id.closedJobCardView);
        closedJobCardView.setOnClickListener(this);

        openQuoteCardView = findViewById(R.id.openQuoteCardView);
        openQuoteCardView.setOnClickListener(this);

        closedQuoteCardView = findViewById(R.id.closedQuoteCardView);
        closedQuoteCardView.setOnClickListener(this);

        openCallLogCardView = findViewById(R.id.openCallLogCardView);
        openCallLogCardView.setOnClickListener(this);

        closedCallLogCardView = findViewById(R.id.closedCallLogCardView);
        closedCallLogCardView.setOnClickListener(this);

        openOtherCardView = findViewById(R.id.openOtherCardView);
        openOtherCardView.setOnClickListener(this);

        closedOtherCardView = findViewById(R.id.closedOtherCardView);
        closedOtherCardView.setOnClickListener(this);

        openAllCardView = findViewById(R.id.openAllCardView);
        openAllCardView.setOnClickListener(this);

        closedAllCardView = findViewById(R.id.closedAllCardView);
        closedAllCardView.setOnClickListener(this);
    }


    /**
     * Request code for the update flows, checked in onActivityResult; it differs from the code 1
     * handled there for list results.
     */
    private static final int RC_APP_UPDATE = 11;
    private AppUpdateManager mAppUpdateManager;
    /**
     * Created in initInAppUpdate and registered there and in onStart; unregistered in onStop and
     * once an update reports INSTALLED.
     */
    InstallStateUpdatedListener installStateUpdatedListener;


    /**
     * Queries update info once at creation. A flexible update is started only when one is
     * available and the flexible type is allowed; a download already finished prompts for install;
     * any other state is only logged.
     */
    private void initInAppUpdate() {
        mAppUpdateManager = AppUpdateManagerFactory.create(this);

        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // Check for FLEXIBLE updates
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, RC_APP_UPDATE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showAlertForInstallUpdate();
            } else {
                Log.e(TAG, "checkForAppUpdateAvailability: something else");
            }
        });

        // Follows the flexible download: a finished download prompts for install, an installed
        // update detaches the listener, and other states are logged.
        installStateUpdatedListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showAlertForInstallUpdate();
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (mAppUpdateManager != null) {
                    mAppUpdateManager.unregisterListener(installStateUpdatedListener);
                }

            } else {
                Log.i(TAG, "InstallStateUpdatedListener: state: " + state.installStatus());
            }
        };

        mAppUpdateManager.registerListener(installStateUpdatedListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result other than RESULT_OK from the update flow is logged; a successful one
        // needs nothing here.
        if (requestCode == RC_APP_UPDATE) {
            if (resultCode != RESULT_OK) {
                Log.e(TAG, "onActivityResult: app download failed");
            }
        } else if (requestCode == 1){
            if (resultCode==RESULT_OK) {
                int prevCount = data.getIntExtra("preJobCount", 0);

                if (prevCount != sendingJobCount) {
                    new CheckStatus().execute();
                }
            }
        }
    }

    /**
     * Install calls completeUpdate to apply the downloaded flexible update; Cancel leaves it
     * downloaded, and the DOWNLOADED check in onStart prompts again on the next start.
     */
    private void showAlertForInstallUpdate() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Trackerpro");
        alertDialog.setMessage("New app is ready!")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mAppUpdateManager != null) {
                            mAppUpdateManager.completeUpdate();
                        }
                    }
                });
        alertDialog.show();

    }

    /**
     * Runs on every onStart and blocks touches with the progress bar. Online, the chain starts at
     * CheckStatus and the welcome text waits for the account check; offline, all cached modules
     * load and the welcome text shows at once.
     */
    private void init() {
        showProgressBar();
        if (isOnline()) {
            new CheckStatus().execute();
        } else {
            new LoadOfflineData(AppConstants.Module.JOB).execute();
            showWelcomeMsg();
        }

        myHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        });

        // Listens for local ACTION_SEND broadcasts; Receiver answers only those asking for the job
        // list.
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new Receiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);


        // The token is fetched on each start, and one received here is registered only after the
        // dashboard chain reaches hideSwipeRefresh.
        InitRemoteNotification();


        swipeRefreshLayout = findViewById(R.id.swipeRefreshDB);
        // Pull-to-refresh clears the lists and totals and reruns the chain; the spinner stops in
        // hideSwipeRefresh.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
              clearAndInitAPICall();
            }
        });

    }

       /**
        * Answers a job-list request, recognised by extra "JOB_LIST_REQUEST_KEY" equal to
        * "JOB_LIST_REQUEST", by sending jsonString to the wearable data layer; other ACTION_SEND
        * broadcasts are ignored.
        */
       public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String requestMsg = "JOB_LIST_REQUEST";

            if (intent.getStringExtra("JOB_LIST_REQUEST_KEY") != null && intent.getStringExtra("JOB_LIST_REQUEST_KEY").equals(requestMsg)) {

                // The runnable only starts a SendDataToWear thread, so the blocking Tasks.await
                // calls inside it never run on the main thread.
                Runnable runnable = new Runnable() {
                    public void run() {
                        SendDataToWear dataToWear = new SendDataToWear("/JOB_LIST_RESPONSE",
                                "JOB_LIST_RESPONSE_KEY", jsonString);
                        dataToWear.start();
                    }
                };
                AsyncTask.execute(runnable);
            }
        }
    }


    /**
     * Thread that writes one urgent data item, holding message under messageKey at path, to the
     * Wearable data layer, blocking on each task with Tasks.await, which must not be called on the
     * main thread.
     */
    class SendDataToWear extends Thread {
        String path;
        String message;
        String messageKey;

        SendDataToWear(String path, String msgKey, String msg) {
            this.path = path;
            this.message = msg;
            this.messageKey = msgKey;
        }

        public void run() {
            Task<List<Node>> wearableList = Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
            PutDataMapRequest dataMap = PutDataMapRequest.create(path);
            dataMap.getDataMap().putString(messageKey, message);
            PutDataRequest request = dataMap.asPutDataRequest();
            request.setUrgent();

            try {
                List<Node> nodes = Tasks.await(wearableList);

                // The same request is put once for each connected node; with no node connected
                // nothing is put, and a failed or interrupted put is logged and the loop moves on.
                for (Node node : nodes) {
                    Task<DataItem> dataItemTask =
                            Wearable.getDataClient(DashboardActivity.this).putDataItem(request);

                    try {
                        DataItem dataItem = Tasks.await(dataItemTask.addOnSuccessListener(
                                new OnSuccessListener<DataItem>() {
                                    @Override
                                    public void onSuccess(DataItem dataItem) {
                                        LOGD(TAG, "Sending image was successful: " + dataItem);

                                    }
                                }));

                    } catch (ExecutionException exception) {
                        Log.e(TAG, "Task failed: " + exception);
                    } catch (InterruptedException exception) {
                        Log.e(TAG, "Interrupt occurred: " + exception);
                    }

                }

            } catch (ExecutionException exception) {
                Log.e(TAG, "Task failed: " + exception);
            } catch (InterruptedException exception) {
                Log.e(TAG, "Interrupt occurred: " + exception);
            }
        }
    }

    private void InitRemoteNotification() {
        try {
            // The token arrives asynchronously; a failed fetch is logged and leaves deviceToken as
            // it was.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    if (task.getResult() != "") {
                        // Kept in the field for SaveDeviceToken, and stored under "token" for
                        // SignOutDevice.
                        deviceToken = task.getResult();
                        Log.e("newToken", "FCM registration token received");

                        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("token", deviceToken).apply();
                        editor.commit();

                    }
                }
            });
        } catch (Exception e1) {
            // Catches only exceptions thrown while starting the fetch; failures of the fetch
            // itself arrive in onComplete.
            Log.d("Notification Error - ", e1.toString());
        }
    }

    /**
     * Running totals across modules, raised by each parsed response and reset by onStart, swipe
     * refresh and LoadOfflineData.
     */
    Integer allOpenCount = 0;
    Integer allClosedCount = 0;
    /**
     * Bar shown while a live appointment is tracked; getLiveAppointmentDetails and
     * parseCheckCustStatusResponse show or hide it.
     */
    RelativeLayout ongoingJobDetailBar;

    /**
     * Each card opens JobListActivity with its module label and open or closed type. A list of at
     * most 150 items is passed with refreshAPI false; a longer one is replaced by null with
     * refreshAPI true, so navigateTo leaves sendingJobCount at its old value. For example 150
     * items are passed and 151 are not.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openJobCardView:
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        openJobModuleList.size() <= 150 ? openJobModuleList : null, "Job", "open", "", "",
                        openJobModuleList.size() <= 150 ? false : true);
                break;
            case R.id.closedJobCardView: {
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        closedJobModuleList.size() <= 150 ? closedJobModuleList : null, "Job", "closed", "", "",
                        closedJobModuleList.size() <= 150 ? false : true);
            }
            break;
            case R.id.openQuoteCardView:{
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        openQuoteModuleList.size() <= 150 ? openQuoteModuleList : null, "Quote", "open", "", "",
                        openQuoteModuleList.size() <= 150 ? false : true);
            }
            break;
            case R.id.closedQuoteCardView:
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        closedQuoteModuleList.size() <= 150 ? closedQuoteModuleList : null, "Quote", "closed", "", "",
                        closedQuoteModuleList.size() <= 150 ? false : true);
                break;
            case R.id.openCallLogCardView: {
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        openCallLogModuleList.size() <= 150 ? openCallLogModuleList : null, "Call Log", "open", "", "",
                        openCallLogModuleList.size() <= 150 ? false : true);
            }
            break;
            case R.id.closedCallLogCardView:{
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        closedCallLogModuleList.size() <= 150 ? closedCallLogModuleList : null, "Call Log", "closed", "", "",
                        closedCallLogModuleList.size() <= 150 ? false : true);
            }break;
            case R.id.openOtherCardView: {
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        openOtherModuleList.size() <= 150 ? openOtherModuleList : null, "Other", "open", "", "",
                        openOtherModuleList.size() <= 150 ? false : true);
            }
            break;
            case R.id.closedOtherCardView: {
                navigateTo(JobListActivity.class, DashboardActivity.this,
                        closedOtherModuleList.size() <= 150 ? closedOtherModuleList : null, "Other", "closed", "", "",
                        closedOtherModuleList.size() <= 150 ? false : true);
            }
            break;
            case R.id.openAllCardView: {

                // Rebuilt on each tap in Job, Quote, Call Log, Other order from the latest parsed
                // lists; with 100 open jobs and 60 open quotes it holds 160 items and goes as
                // null.
                openAllModuleList.clear();
                openAllModuleList.addAll(openJobModuleList);
                openAllModuleList.addAll(openQuoteModuleList);
                openAllModuleList.addAll(openCallLogModuleList);
                openAllModuleList.addAll(openOtherModuleList);

                navigateTo(JobListActivity.class, DashboardActivity.this,
                        openAllModuleList.size() <= 150 ? openAllModuleList : null, "All", "open", "", "",
                        openAllModuleList.size() <= 150 ? false : true);

            }
            break;
            case R.id.closedAllCardView: {

                closedAllModuleList.clear();
                closedAllModuleList.addAll(closedJobModuleList);
                closedAllModuleList.addAll(closedQuoteModuleList);
                closedAllModuleList.addAll(closedCallLogModuleList);
                closedAllModuleList.addAll(closedOtherModuleList);

                navigateTo(JobListActivity.class, DashboardActivity.this,
                        closedAllModuleList.size() <= 150 ? closedAllModuleList : null, "All", "closed", "", "",
                        closedAllModuleList.size() <= 150 ? false : true);

            }
            break;
        }
    }

    /**
     * Unlike init it neither shows the progress bar nor registers listeners; it resets the lists
     * and totals so the reparsed responses do not add to old sums.
     */
    private void clearAndInitAPICall() {

        clearAllListData();
        allClosedCount=0;
        allOpenCount=0;

        new CheckStatus().execute();

    }

    /**
     * Size of the last list handed to navigateTo, compared with "preJobCount" in onActivityResult;
     * navigations without a list keep the old value.
     */
    int sendingJobCount=0;
    private void navigateTo(@NonNull Class to, Context from, ArrayList<JobDataModel.ModuleDataModel> list, String moduleName, String jobType, String extraKey, String extraValue, Boolean refreshAPI) {

        if (list!=null){
            sendingJobCount = list.size();
        }

        Helpers.navigateTo(to,from,list,moduleName,jobType,extraKey,extraValue, refreshAPI);
    }

    /**
     * Builds the AddDevice body from the stored company, engineer and database names, the OS
     * release prefixed with "v" and the device model. It sends through the apiManager made by
     * SaveDeviceToken's onPreExecute, so the answer reaches that task's callback, which clears
     * deviceToken.
     */
    private void RegisterRemoteNotificationToken(String deviceToken) {
        JobDataModel jobDataModel = new JobDataModel();

        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        String companyName = sharedPreferences.getString("companyName", "");
        String engineerId = sharedPreferences.getString("engId", "");
        String engineerName = sharedPreferences.getString("engName", "");
        String dbName = sharedPreferences.getString("dbName", "");

        String osVersion = "v" + Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;


        JobDataModel.AddDeviceRequest addDeviceRequest = jobDataModel.new AddDeviceRequest(osVersion, deviceModel, companyName,
                engineerName, dbName, deviceToken, "");

        Gson gson = new Gson();
        String requestObj = gson.toJson(addDeviceRequest);

        try {
            JSONObject jsonObject = new JSONObject(requestObj);
            // The engineer id travels in the query string, not in the body.
            String url = "Api/PushNotification/AddDevice?engineerId=" + engineerId;

            apiManager.SendRequest("RegisterRemoteNotificationToken", url, Request.Method.POST, null, jsonObject, false, getApplicationContext());

        } catch (Exception ex) {
            Log.d("Notification Error - ", ex.toString());
        }
    }

    public void onOpenWebViewBtnClicked(View view) {
        closeDrawer(drawerLayout);
        navigateTo(WebViewActivity.class, DashboardActivity.this, null, "", "", "", "", false);
    }

    public void showLogoutMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Tracker Pro Mobile");
        alertDialog.setMessage("Are you sure you want to logout?")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        apiManager.cancelAllRequest();
                        new SignOut().execute();
                    }
                });
        alertDialog.show();

    }

    /**
     * The greeting comes from Helpers.getGreetings and the stored engineer name fills both name
     * labels.
     */
    private void showWelcomeMsg() {
        String userName = Helpers.getEngineerName(this);
        String msg = Helpers.getGreetings();

        greetingsTextView.setText(msg);
        nameTextView.setText(userName);
        userNameTextView.setText(userName);
    }

    /**
     * Where the dashboard chain ends, from any thread: the UI part is posted with runOnUiThread,
     * toasting first when isShowError is true, then stopping the refresh spinner and lifting the
     * touch block. A pending push token is registered afterwards, so registration waits until the
     * chain has settled.
     */
    private void hideSwipeRefresh(Boolean isShowError) {
        runOnUiThread(() -> {
            if (isShowError){
                showToast("Something went wrong! Please contact your admin");
            }
            swipeRefreshLayout.setRefreshing(false);
            hideProgressBar();
        });

        if (!deviceToken.equals("")) {
            new SaveDeviceToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    ///Method performing API request
    private void FetchDashboardData(AppConstants.Module module) {
        // Posts one module's request to "Api/v2/Dashboard" with the stored company, engineer and
        // database names, an empty action date and the module label. The ApiManager is rebuilt
        // here around the current mResultCallback, so the calling task's onPreExecute must already
        // have run.
        JobDataModel jobDataModel = new JobDataModel();

        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        String companyName = sharedPreferences.getString("companyName", "");
        String engineerName = sharedPreferences.getString("engName", "");
        String dbName = sharedPreferences.getString("dbName", "");
        String module_value = "";
        String actionDate = "";

        String url = "Api/v2/Dashboard";



        // Maps the module to the label the server expects, the same labels onClick passes as
        // module names; ALL or any other value falls through and is sent as an empty label.
        switch (module) {
            case JOB:
                module_value = "Job";
                break;
            case QUOTE:
                module_value = "Quote";
                break;
            case CALL:
                module_value = "Call Log";
                break;
            case OTHER:
                module_value = "Other";
                break;
        }

        // Serialised by Gson and reparsed into a JSONObject, since SendRequest is given an
        // org.json body.
        JobDataModel.dashboardRequest requestData = jobDataModel.new dashboardRequest(companyName, engineerName,
                dbName, actionDate, module_value);

        Gson gson = new Gson();
        String requestObj = gson.toJson(requestData);

        try {
            JSONObject jsonObject = new JSONObject(requestObj);

            apiManager = new ApiManager(mResultCallback, mContext);
            apiManager.SendRequest("Dashboard", url, Request.Method.POST, null, jsonObject, false, getApplicationContext());

        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }
    }

    ///Method checking whether the engineer account is still active
    private void checkCustomerStatus() {

        // Posts the stored user and database names to "Api/v2/CheckStatus"; the answer goes
        // through CheckStatus's callback to parseCheckCustStatusResponse, which starts the module
        // requests.
        String userName = Helpers.getUserName(this);
        String dbName = Helpers.getDBName(this);

        // Without a stored user or database name no request is sent, so none of the CheckStatus
        // callbacks runs, and the spinner is released here.
        if (userName.isEmpty() || dbName.isEmpty()) {
            hideSwipeRefresh(true);
            return;
        }

        LoginRequestDataModel loginDataModel = new LoginRequestDataModel();
        LoginRequestDataModel.CheckStatusRequest checkStatusRequest = loginDataModel.new CheckStatusRequest(userName,
                dbName);


        Gson gson = new Gson();
        String requestObj = gson.toJson(checkStatusRequest);

        try {
            JSONObject jsonObject = new JSONObject(requestObj);
            String url = "Api/v2/CheckStatus";

            //Initialize ApiManager and Request the url
            apiManager = new ApiManager(mResultCallback, mContext);
            apiManager.SendRequest("CheckStatus", url, Request.Method.POST, null, jsonObject, false, getApplicationContext());

        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }
    }

    ///Method parsing a dashboard response into the module lists and counters
    private void parseDashboardResponse(JSONObject jsonObject, AppConstants.Module module) {
        // Reads data.Module, the Open and Closed arrays and the OpenCount and ClosedCount strings
        // from a live or cached module response. It sets views, so it must run on the main thread;
        // the cache path posts it there. A missing key or a non-numeric count throws, and the
        // catch turns that into a toast.
        try {
            //get json objects from data object
            JSONObject jobj = jsonObject.getJSONObject("data");
            String moduleName = jobj.getString("Module");
            JSONArray openList = jobj.getJSONArray("Open");
            JSONArray closedList = jobj.getJSONArray("Closed");

            String openCount = jobj.getString("OpenCount");
            String closedCount = jobj.getString("ClosedCount");


            // The totals rise before the items are built, so a response that fails further down is
            // still counted. With totals 5 and 3, counts "2" and "4" give 7 and 7; the labels show
            // server counts, not list sizes.
            allOpenCount =allOpenCount + Integer.valueOf(openCount);
            allClosedCount =allClosedCount + Integer.valueOf(closedCount);

            allOpenCountTextView.setText(String.valueOf(allOpenCount));
            allClosedCountTextView.setText(String.valueOf(allClosedCount));

            JobDataModel jobModel = new JobDataModel();
            ArrayList<JobDataModel.ModuleDataModel> moduleList = new ArrayList<>();
            ArrayList<JobDataModel.ModuleDataModel> closedModuleList = new ArrayList<>();

            // Each open item is copied field by field and marked "open" for the list screen;
            // getInt, getString and getBoolean throw on a missing key, so one incomplete item
            // drops the whole response.
            for (int i = 0; i < openList.length(); i++) {
                JSONObject jsonobject = openList.getJSONObject(i);
                JobDataModel.ModuleDataModel moduleDataModel = jobModel.new ModuleDataModel();

                moduleDataModel.Id=jsonobject.getInt("Id");
                moduleDataModel.AppointmentId=jsonobject.getInt("AppointmentId");
                moduleDataModel.subject=jsonobject.getString("Subject");
                moduleDataModel.startDate=jsonobject.getString("StartDate");
                moduleDataModel.endDate=jsonobject.getString("EndDate");
                moduleDataModel.isStarted=jsonobject.getBoolean("IsStarted");
                moduleDataModel.isStopped=jsonobject.getBoolean("IsStopped");
                moduleDataModel.jobType="open";

                //The field can contain null for some records and "" for some
                String propertyName = jsonobject.getString("PropertyName");
                // getString returns the text "null" for a JSON null, so both that and "" become ""
                // for these two fields, while the other string fields keep "null" as text.
                if (propertyName.equals("null")||propertyName.isEmpty()){
                    propertyName="";
                }
                String address5 = jsonobject.getString("Address5");
                if (address5.equals("null")||address5.isEmpty()){
                    address5="";
                }
                moduleDataModel.propertyName=propertyName;
                moduleDataModel.address5=address5;

                moduleDataModel.module=moduleName;
                moduleDataModel.address1=jsonobject.getString("Address1");
                moduleDataModel.address2=jsonobject.getString("Address2");
                moduleDataModel.address3=jsonobject.getString("Address3");
                moduleDataModel.address4=jsonobject.getString("Address4");
                moduleDataModel.contact1=jsonobject.getString("Contact1");
                moduleDataModel.contact2=jsonobject.getString("Contact2");
                moduleDataModel.contact3=jsonobject.getString("Contact3");

                moduleDataModel.latitude=jsonobject.getString("Latitude");
                moduleDataModel.longitude=jsonobject.getString("Longitude");
                moduleDataModel.address=jsonobject.getString("Address");
                moduleDataModel.customerName=jsonobject.getString("CustomerName");

                moduleDataModel.description=jsonobject.getString("Description");
                moduleList.add(moduleDataModel);
            }

            // Closed items are read with the same keys and marked "closed".
            for (int i = 0; i < closedList.length(); i++) {
                JobDataModel.ModuleDataModel moduleDataModel = jobModel.new ModuleDataModel();

                JSONObject jsonobject = closedList.getJSONObject(i);
                moduleDataModel.Id=jsonobject.getInt("Id");
                moduleDataModel.AppointmentId=jsonobject.getInt("AppointmentId");
                moduleDataModel.subject=jsonobject.getString("Subject");
                moduleDataModel.startDate=jsonobject.getString("StartDate");
                moduleDataModel.endDate=jsonobject.getString("EndDate");
                moduleDataModel.isStarted=jsonobject.getBoolean("IsStarted");
                moduleDataModel.isStopped=jsonobject.getBoolean("IsStopped");
                moduleDataModel.jobType="closed";

                String propertyName = jsonobject.getString("PropertyName");
                if (propertyName.equals("null")||propertyName.isEmpty()){
                    propertyName="";
                }
                String address5 = jsonobject.getString("Address5");
                if (address5.equals("null")||address5.isEmpty()){
                    address5="";
                }
                moduleDataModel.propertyName=propertyName;
                moduleDataModel.address5=address5;

                moduleDataModel.module=moduleName;

                moduleDataModel.address2=jsonobject.getString("Address2");
                moduleDataModel.address3=jsonobject.getString("Address3");
                moduleDataModel.address4=jsonobject.getString("Address4");
                moduleDataModel.address1=jsonobject.getString("Address1");

                moduleDataModel.contact1=jsonobject.getString("Contact1");
                moduleDataModel.contact2=jsonobject.getString("Contact2");
                moduleDataModel.contact3=jsonobject.getString("Contact3");

                moduleDataModel.latitude=jsonobject.getString("Latitude");
                moduleDataModel.longitude=jsonobject.getString("Longitude");
                moduleDataModel.address=jsonobject.getString("Address");
                moduleDataModel.customerName=jsonobject.getString("CustomerName");

                moduleDataModel.description=jsonobject.getString("Description");
                closedModuleList.add(moduleDataModel);
            }


            // Only the matching module's labels and lists change, and nothing changes for ALL; the
            // lists are cleared and refilled in place, not reassigned.
            switch (module) {
                case JOB:
                    openCountTextView.setText(openCount);
                    closedCountTextView.setText(closedCount);
                    openJobModuleList.clear();
                    closedJobModuleList.clear();
                    openJobModuleList.addAll(moduleList);
                    closedJobModuleList.addAll(closedModuleList);
                    break;
                case QUOTE:
                    quoteOpenCountTextView.setText(openCount);
                    quoteClosedCountTextView.setText(closedCount);
                    openQuoteModuleList.clear();
                    closedQuoteModuleList.clear();
                    openQuoteModuleList.addAll(moduleList);
                    closedQuoteModuleList.addAll(closedModuleList);
                    break;
                case CALL:
                    callLogOpenCountTextView.setText(openCount);
                    callLogClosedCountTextView.setText(closedCount);
                    openCallLogModuleList.clear();
                    closedCallLogModuleList.clear();
                    openCallLogModuleList.addAll(moduleList);
                    closedCallLogModuleList.addAll(closedModuleList);
                    break;
                case OTHER:
                    otherOpenCountTextView.setText(openCount);
                    otherClosedCountTextView.setText(closedCount);
                    openOtherModuleList.clear();
                    closedOtherModuleList.clear();
                    openOtherModuleList.addAll(moduleList);
                    closedOtherModuleList.addAll(closedModuleList);
                    break;
            }
            // Lifts the touch block after each parsed module, so the screen is usable before the
            // chain finishes; the refresh spinner stays until hideSwipeRefresh.
            hideProgressBar();

        } catch (Exception ex) {
            LOGD(TAG, ex.getLocalizedMessage());
            showToast("Something went wrong!");
        }
    }

    ///Method handling the account status response
    private void parseCheckCustStatusResponse(JSONObject jsonObject) {

        try {
            //get json objects from data object
            JSONObject jobj = jsonObject.getJSONObject("data");
            String engineerName = Helpers.getEngineerName(this);
            // An inactive account, or a returned EngineerName that differs from the stored name,
            // wipes every preference, cached responses and token included, and returns to login
            // without loading the dashboard.
            Boolean status =jobj.getBoolean("Status");

            if (status==false || !jobj.getString("EngineerName").equals(engineerName)) {

                SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().apply();

                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();

                return;
            }

           // Tracking settings go both to Helpers statics and to preferences, which
           // getLiveAppointmentDetails reads back. The interval is in minutes, so 5 gives 300000
           // ms.
           Boolean isTrackingEnabled =jobj.getBoolean("TrackingEnabled");
           Integer trackingInterval = jobj.getInt("TrackingInterval");

           Helpers.isTrackingEnabled = isTrackingEnabled;
           Helpers.trackingInterval=trackingInterval;
           Helpers.trackingIntervalMillis = trackingInterval*60000;

            Helpers.setTrackingEnabled(mContext,isTrackingEnabled);
            Helpers.setTrackingInterval(mContext,trackingInterval);


            // With tracking off, the service is stopped and the live bar hidden at once, even
            // while an appointment is live.
            if (!Helpers.isTrackingEnabled){
                stopLocationService();
                ongoingJobDetailBar.setVisibility(View.GONE);
            }

            showWelcomeMsg();
            // Starts the module chain at Job; each module task starts the next one from its
            // callback.
            new JobAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
            // An error answer (passed on as null) or an unreadable one ends the chain here.
            hideSwipeRefresh(true);
        }
    }

    /**
     * Reads the module's cached response text. When none was saved, the default "" cannot be
     * parsed and the JSONException goes to the caller, ending LoadOfflineData's loop. Parsing is
     * posted to the main thread with the stored sync time, and the catch covers only the posting,
     * as parseDashboardResponse handles its own errors.
     */
    private void loadJobListFromLocalStorage(AppConstants.Module module) throws JSONException {
        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        String responseData = "";
        switch (module) {
            case JOB:
                responseData = sharedPreferences.getString("jobListResponseData", "");
                break;
            case QUOTE:
                responseData = sharedPreferences.getString("quoteListResponseData", "");
                break;
            case CALL:
                responseData = sharedPreferences.getString("callLogListResponseData", "");
                break;
            case OTHER:
                responseData = sharedPreferences.getString("otherListResponseData", "");
                break;
        }

        JSONObject obj = new JSONObject(responseData);

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lastSyncedTextView.setText("Data Synced on " + sharedPreferences.getString("lastUpdate", ""));
                    parseDashboardResponse(obj, module);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Could not parse malformed JSON");
        }
    }

    /**
     * Caches the whole response text under the per-module key that loadJobListFromLocalStorage
     * reads back, and stores the save time as "lastUpdate" in the dd/MM/yy hh:mm a pattern for the
     * offline label.
     */
    private void saveDataInPreference(JSONObject jsonObject, AppConstants.Module module) {
        Date date = new Date(System.currentTimeMillis());

        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (module) {
            case JOB:
                editor.putString("jobListResponseData", jsonObject.toString());
                break;
            case QUOTE:
                editor.putString("quoteListResponseData", jsonObject.toString());
                break;
            case CALL:
                editor.putString("callLogListResponseData", jsonObject.toString());
                break;
            case OTHER:
                editor.putString("otherListResponseData", jsonObject.toString());
                break;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
        editor.putString("lastUpdate", sdf.format(date)).apply();
        editor.commit();

        // The label uses the same minute pattern, formatted from one millisecond before the saved
        // time.
        lastSyncedTextView.setText("Data Synced on " + sdf.format(date.getTime() - 1));
    }

    private Collection<String> getNodes() {
        HashSet<String> results = new HashSet<>();

        Task<List<Node>> connectedNodes = Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();

        try {

            List<Node> nodes = Tasks.await(connectedNodes);
            for (Node node : nodes) {
                results.add(node.getId());
            }
        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);

        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
        }

        return results;
    }

    /**
     * Logs {@code message} when debug logging is enabled for {@code tag}.
     */
    private static void LOGD(final String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }


    /**
     * Sends a message to start the companion activity on the given node.
     */
    @WorkerThread
    private void sendStartActivityMessage(String node) {

        Task<Integer> sendMessageTask =
                Wearable.getMessageClient(this)
                        .sendMessage(node, START_ACTIVITY_PATH, "Test".getBytes());

        try {
            // Block on a task and get the result synchronously (because this is on a background
            // thread).
            Integer result = Tasks.await(sendMessageTask);
            LOGD(TAG, "Message sent: " + result);

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);

        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
        }
    }

    /**
     * Runs from SignOut's doInBackground. It reads the session values and push token, clears the
     * engineer and live-appointment statics in Helpers and stops location tracking before asking
     * the server to drop this device.
     */
    private void SignOutDevice() {
        JobDataModel jobDataModel = new JobDataModel();


        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        String companyName = sharedPreferences.getString("companyName", "");
        String engineerId = sharedPreferences.getString("engId", "");
        String engineerName = sharedPreferences.getString("engName", "");
        String dbName = sharedPreferences.getString("dbName", "");
        String token = sharedPreferences.getString("token", "");
        Helpers.dbName = "";
        Helpers.engName= "";
        Helpers.engId= 0;
        Helpers.isAppointmentLive= false;
        Helpers.liveAppointmentTitle= "";
        Helpers.liveAppointmentId= 0;
       stopLocationService();

        // The token fills the fourth constructor slot, the one FetchDashboardData uses for the
        // action date, and the module slot stays empty.
        JobDataModel.dashboardRequest requestData = jobDataModel.new dashboardRequest(companyName, engineerName,
                dbName,token, "");

        Gson gson = new Gson();
        String requestObj = gson.toJson(requestData);

        try {
            JSONObject jsonObject = new JSONObject(requestObj);
            String url = "Api/PushNotification/SignoutDevice?engineerId=" + engineerId;

            // Uses the apiManager made in SignOut's onPreExecute, so every outcome reaches
            // SignOut's callback and ends in removeDataAndSignout.
            apiManager.SendRequest("RegisterRemoteNotificationToken", url, Request.Method.POST, null, jsonObject,false, getApplicationContext());

        } catch (Exception ex) {
            Log.d("Notification Error - ", ex.toString());
        }
    }

    /**
     * Clears every "trackerpro" preference, cached responses and token included, and replaces this
     * screen with LoginActivity; finish keeps the back button from returning here.
     */
    private void removeDataAndSignout() {
        hideProgressBar();
        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the bar shows, so each path
     * that shows it has to reach hideProgressBar, hideSwipeRefresh or removeDataAndSignout before
     * the screen responds again.
     */
    void showProgressBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgressBar() {
        // Clearing a flag that is not set changes nothing, so the bar can be hidden more than once
        // in a chain.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    //AsyncTask for making API call
    private class CheckStatus extends AsyncTask<Void, Void, JsonObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All three outcomes go to parseCheckCustStatusResponse; both error paths pass null,
            // which that method turns into hideSwipeRefresh(true).
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "CheckStatus Success - " + response);
                    parseCheckCustStatusResponse(response);
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, commandName + "- Notify Error");
                    parseCheckCustStatusResponse(null);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, commandName + "- Network Error");
                    parseCheckCustStatusResponse(null);

                }

            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            // Only builds and queues the request; the result returns through the callback, so the
            // null return and the empty onPostExecute, here and in the other tasks, say nothing
            // about the outcome.
            checkCustomerStatus();
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }
    }

    //AsyncTask for making API call
    private class JobAPI extends AsyncTask<Void, Void, JsonObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // First link of the module chain. Success starts QuoteAPI and then caches and parses
            // this response; a server error skips to QuoteAPI and leaves the Job lists and labels
            // as they were; a network error drops the chain and loads every module from cache.
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);

                    // QuoteAPI's onPreExecute replaces mResultCallback right away; this callback
                    // keeps running, and the Quote request is built around the new one.
                    new QuoteAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    jsonString = response.toString();
                    saveDataInPreference(response, AppConstants.Module.JOB);
                    parseDashboardResponse(response, AppConstants.Module.JOB);


                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");

                    new QuoteAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, commandName + "- Network Error");
                    new LoadOfflineData(AppConstants.Module.JOB).execute();
                }

            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            FetchDashboardData(AppConstants.Module.JOB);
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }
    }

    //AsyncTask for making API call
    private class SignOut extends AsyncTask<Void, Void, JsonObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks touches, then routes success, server error and network error alike to
            // removeDataAndSignout, so logout finishes locally whatever the server answers.
            showProgressBar();
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);

                    removeDataAndSignout();
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Volley JSON post" + "That didn't work!");
                    removeDataAndSignout();
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, "Volley JSON post" + "That didn't work!");
                    removeDataAndSignout();
                }

            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            SignOutDevice();
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }
    }

    //AsyncTask for making API call
    private class SaveDeviceToken extends AsyncTask<Void, Void, JsonObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Every outcome resets deviceToken, so each token is offered to the server once until
            // FCM delivers it again.
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    deviceToken = "";
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Volley JSON post" + "That didn't work!");
                    deviceToken = "";
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, "Volley JSON post" + "That didn't work!");
                    deviceToken = "";
                }

            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            // deviceToken is read when the background step runs, after onPreExecute has set the
            // callback.
            RegisterRemoteNotificationToken(deviceToken);
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }
    }

    //AsyncTask for making API call
    private class QuoteAPI extends AsyncTask<Void, Void, JsonObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Second link: the same pattern as JobAPI for quotes, passing on to CallLogAPI after
            // success or a server error.
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);

                    new CallLogAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    jsonString = response.toString();
                    saveDataInPreference(response, AppConstants.Module.QUOTE);
                    parseDashboardResponse(response, AppConstants.Module.QUOTE);

                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");

                    new CallLogAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, commandName + "- Network Error");
                    new LoadOfflineData(AppConstants.Module.QUOTE).execute();
                }

            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            FetchDashboardData(AppConstants.Module.QUOTE);
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }
    }

    //AsyncTask for making API call
    private class CallLogAPI extends AsyncTask<Void, Void, JsonObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Third link: the same pattern for call logs, passing on to OtherAPI after success or
            // a server error.
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);

                    new OtherAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    jsonString = response.toString();
                    saveDataInPreference(response, AppConstants.Module.CALL);
                    parseDashboardResponse(response, AppConstants.Module.CALL);

                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");

                    new OtherAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, commandName + "- Network Error");
                    new LoadOfflineData(AppConstants.Module.CALL).execute();
                }

            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            FetchDashboardData(AppConstants.Module.CALL);
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }
    }

    //AsyncTask for making API call
    private class OtherAPI  extends AsyncTask<Void, Void, JsonObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Last link: success ends the chain with hideSwipeRefresh(false), a server error with
            // hideSwipeRefresh(true) and its toast, and a network error with the cached data.
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    jsonString = response.toString();
                    saveDataInPreference(response, AppConstants.Module.OTHER);
                    parseDashboardResponse(response, AppConstants.Module.OTHER);

                    hideSwipeRefresh(false);
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");
                    hideSwipeRefresh(true);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, commandName + "- Network Error");
                    new LoadOfflineData(AppConstants.Module.OTHER).execute();
                }

            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            FetchDashboardData(AppConstants.Module.OTHER);
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }
    }


    //Load offline data
    private class LoadOfflineData extends AsyncTask {
        AppConstants.Module moduleName;

        private LoadOfflineData(AppConstants.Module moduleName) {
            this.moduleName = moduleName;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Every module but All (which has no cache) is loaded from cache, whatever
                // moduleName was passed, and each one adds its cached counts to the All totals,
                // so the totals of modules already loaded online are dropped first.
                allOpenCount = 0;
                allClosedCount = 0;
                for (AppConstants.Module module : AppConstants.Module.values()) {
                    if (module == AppConstants.Module.ALL) continue;
                    loadJobListFromLocalStorage(module);
                    // hideSwipeRefresh posts to the main thread behind the parses already posted
                    // for modules earlier in the enum order, so the spinner clears after their
                    // labels are set. An exception, such as a module never cached, skips the
                    // remaining modules and ends with the error toast, while modules loaded before
                    // it stay shown.
                    if (module.equals(AppConstants.Module.OTHER)){
                        hideSwipeRefresh(false);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "LoadOfflineData - " + ex.getLocalizedMessage());
                hideSwipeRefresh(true);
            }
            return null;
        }
    }



    //AsyncTask for making Wearable API call
    private class StartWearableActivityTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            Collection<String> nodes = getNodes();
            for (String node : nodes) {
                sendStartActivityMessage(node);
            }
            return null;
        }
    }


    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Latest fix, set by getCurrentLocation or the location_update broadcast; saveCurrentLocation
     * sends it.
     */
    private Location location;

    /**
     * Request code handled in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;


private boolean mAlreadyStartedService = false;

    public void getCurrentLocation() {
        // Initialize a criteria
        Criteria criteria = new Criteria();
        // Set accuracy to FINE
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Set power requirement to high
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // Initialize location manager
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Check if we have the required permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission yet: ask the user
            requestLocationPermission();
        } else {
            // Asks for one fix only, from the provider best matching fine accuracy; later fixes
            // come through the location_update broadcast.
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    // Called when a new location is found
                    location = loc;
                    Helpers.location=location;
                }

            }, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        //do we have new permission ?
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Retries the location request only when the first result is granted and fine location
            // is now held.
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED

                        && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    getCurrentLocation();
                }
                return;
            }
        }
    }

    /**
     * Sends the current fix as a live event for the running appointment. Nothing is sent while
     * tracking is disabled, and with no known live appointment this only refreshes the appointment
     * state, so that fix is dropped.
     */
    private void saveCurrentLocation() throws IOException {

        if (!Helpers.isTrackingEnabled){
            return;
        }

        if (Helpers.liveAppointmentId==0){
            getLiveAppointmentDetails();
            return;
        }

        String currentDateandTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date());


        // lastTrackedTime holds a dd-MM-yyyy HH:mm:ss string; the first fix sets it and is sent.
        if (Helpers.lastTrackedTime==""){
            Helpers.lastTrackedTime=currentDateandTime;
        }
        else {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            try {
                Date d1 = format.parse(Helpers.lastTrackedTime);
                Date d2 = format.parse(currentDateandTime);
                long diff = d2.getTime() - d1.getTime();

                // Fixes inside the interval are not sent but call startLocationService again while
                // a live appointment is tracked. With a 5 minute interval and the last send at
                // 10:00:00, a fix at 10:03:20 (200000 ms) is skipped, and one at 10:05:00 (300000
                // ms) is sent and becomes the new reference.
                if (diff < Helpers.trackingInterval*1000*60) {
                    if (Helpers.isTrackingEnabled && Helpers.isAppointmentLive) {
                        startLocationService();
                    }
                    return;
                }
                Helpers.lastTrackedTime=currentDateandTime;
            } catch (ParseException e) {
                // A time that cannot be parsed is printed and the fix is sent without moving
                // lastTrackedTime.
                e.printStackTrace();
            }
        }


        // The device's local date-time in ISO text with "Z" appended.
        String createdDate = LocalDateTime.now() + "Z";

        Double lat = location.getLatitude();
        Double lng = location.getLongitude();

        // Lat and lng go as their Double text; the engineer values below are read from
        // preferences, not from the Helpers statics.
        List<Address> addressList = Helpers.getAddressFromLatLng(mContext,location);
        // Only the first geocoder result is used; with none, address and postcode go as "". Its
        // first address line is sent as both address fields.
        boolean noAddress = addressList == null || addressList.isEmpty();
        String address = noAddress ? "" : Helpers.removeCountryFromAddress(addressList.get(0).getAddressLine(0));
        String postCode = noAddress ? "" : addressList.get(0).getPostalCode();

        String dbName = Helpers.getDBName(mContext);
        String engName = Helpers.getEngineerName(mContext);
        Integer engId = Integer.parseInt(Helpers.getEngineerID(mContext));

        SaveLiveEventRequestModel saveLiveEventRequestModel = new SaveLiveEventRequestModel(engName,dbName,
                engId, lat.toString(), lng.toString(), address, Helpers.liveAppointmentId, createdDate, false,
                address, postCode);

        Call<SaveLiveEventResponseModel> call =
                new ApiClient(this).getClient().saveLiveEvent(saveLiveEventRequestModel);

        // Any HTTP response, error statuses included, lands in onResponse, bumps Helpers.reqId,
        // sends "event_update" app-wide through sendBroadcast and re-reads the live state so an
        // ended appointment stops tracking; a failed call only bumps reqId.
        call.enqueue(new Callback<SaveLiveEventResponseModel>() {
            @Override
            public void onResponse(Call<SaveLiveEventResponseModel> call, Response<SaveLiveEventResponseModel> response) {
                Log.d("Location saved...", "");

                Helpers.reqId++;
                Intent eventIntent = new Intent("event_update");
                sendBroadcast(eventIntent);

                getLiveAppointmentDetails();
            }

            @Override
            public void onFailure(Call<SaveLiveEventResponseModel> call, Throwable t) {
                Log.d("Error on location saving...", "");
                Helpers.reqId++;
            }
        });
    }

    /**
     * Asks the server for the engineer's ongoing appointment and mirrors it in the Helpers
     * statics, the ongoing job bar, the keep-screen-on flag and the location service. Called from
     * onStart, after each sent fix and when a fix arrives with no live appointment id.
     */
    private void getLiveAppointmentDetails() {
        String dbName = Helpers.getDBName(this);
        String engName = Helpers.getEngineerName(this);
        String engId = Helpers.getEngineerID(this);

        EventRequestModel requestData = new EventRequestModel(dbName, engName, Integer.parseInt(engId));

        Call<AppointmentStatusResponseModel> call =
                new ApiClient(this).getClient().getOngoingAppointmentStatus(requestData);

        call.enqueue(new Callback<AppointmentStatusResponseModel>() {
            @Override
            public void onResponse(Call<AppointmentStatusResponseModel> call, Response<AppointmentStatusResponseModel> response) {
                // An error status has no body and, like a failed call, leaves the live state unchanged.
                if (response.body() == null) return;
                LiveDataModel data = response.body().getData();

                // A started appointment reloads the tracking settings from preferences, records
                // title and id, shows the bar only with tracking on and keeps the screen awake.
                if (data.getIsStarted()){

                    Helpers.isTrackingEnabled = Helpers.getTrackingEnabled(mContext);
                    Helpers.trackingInterval = Helpers.getTrackingInterval(mContext);

                    Helpers.isAppointmentLive= true;
                    Helpers.liveAppointmentTitle = data.getTitle();
                    Helpers.liveAppointmentId = data.getAppointmentId();

                    if (Helpers.isTrackingEnabled) {
                        ongoingJobDetailBar.setVisibility(View.VISIBLE);
                    }
                    liveJobTitle.setText(Helpers.liveAppointmentTitle);

                    if (Helpers.isTrackingEnabled && Helpers.isAppointmentLive){
                        startLocationService();
                    }

                    // The second word of a title with more than two words becomes liveJobId, so
                    // "Job 1042 Boiler service" gives "1042"; a title of two words or fewer leaves
                    // the previous liveJobId.
                    String[] splittedTitle = Helpers.liveAppointmentTitle.split(" ");
                    if (splittedTitle.length>2){
                        Helpers.liveJobId=splittedTitle[1];
                    }
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    // With no live appointment, every live field is reset, tracking stops and the
                    // screen may sleep again.
                    Helpers.isAppointmentLive= false;
                    Helpers.liveAppointmentTitle = "";
                    Helpers.liveAppointmentId = 0;
                    Helpers.liveJobId= "";
                   stopLocationService();
                    ongoingJobDetailBar.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }

            @Override
            public void onFailure(Call<AppointmentStatusResponseModel> call, Throwable t) {
            }
        });
    }

    /**
     * Opens tracking only while tracking is enabled; the id passed is 0 when no appointment is
     * live.
     */
    public void ongoingAppointmentBarClicked(View view) {
        if (Helpers.isTrackingEnabled){
            Intent intent=new Intent(this, TrackAppointmentActivity.class);
            intent.putExtra("Id",Helpers.liveAppointmentId);
            startActivity(intent);
        }
    }
}
