/*
 * Shows one appointment's details and lets the engineer dial a contact, get map directions, open
 * the web view or start the appointment. Details load online when GetJobDetail runs
 * FetchJobDetails through ApiManager, whose callback hands the reply to parseJobDetailsResponse
 * and then bindJobDetails; offline, they come from the intent's serialized model or from the job
 * list cached in shared preferences. Starting runs in a fixed order: getCurrentLocation() stores
 * one fix in Helpers.location, the confirmation dialog calls startAppointment,
 * getLiveAppointmentDetails(true) checks the server for a live appointment, and only then does
 * startAppointmentRequest send the start. The static live-appointment fields on Helpers are shared
 * with other screens and decide which buttons this one shows.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Model.AppointmentStatusResponseModel;
import com.jalravia.trackerpromobile.Model.EventRequestModel;
import com.jalravia.trackerpromobile.Model.JobDataModel;
import com.jalravia.trackerpromobile.Model.LiveDataModel;
import com.jalravia.trackerpromobile.Model.StartAppointmentRequestModel;
import com.jalravia.trackerpromobile.Model.StartAppointmentResponseModel;
import com.jalravia.trackerpromobile.Networking.ApiClient;
import com.jalravia.trackerpromobile.R;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobDetailsActivity extends BaseActivity {
    /**
     * Log tag for the Volley callbacks and the offline parser.
     */
    private String TAG = JobDetailsActivity.class.getSimpleName();
    /**
     * Application context set in onCreate, used for intents and for the error dialogs of the start
     * flow.
     */
    private Context context;
    TextView subjectTextView, custNameTextView, stDtTextView, endDtTextView, homeNoTextView, workNoTextView, mobileNoTextView,
            addressTextView, descriptionTextView, propertyNameTextView, contact1TextView, contact2TextView, contact3TextView;
    LocationManager locationManager;
    /**
     * Destination coordinates as text from the bound details, placed in the maps link; null until
     * details are bound.
     */
    String latitude, longitude;
    LinearLayout contactSelectionView,  contact1Btn, contact2Btn, contact3Btn;
    ImageButton mapBtn, phoneBtn, startBtn,routeBtn;
    Button cancelContactSelectionBtn;
    /**
     * The only request code onRequestPermissionsResult reacts to.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Dial targets, copied from the contact text views after binding, so they hold "--" wherever
     * no usable number was found.
     */
    String contactNo1 = "--", contactNo2 = "--", contactNo3 = "--";
    /**
     * From the "jobType" extra and read only by bindJobDetailsFromDataModel, which compares it to
     * "open"; that offline path needs the extra to be present.
     */
    String jobType;
    ProgressBar progressBar;
    /**
     * Built in GetJobDetail.onPreExecute and passed to ApiManager, which reports the job details
     * reply through it.
     */
    private IResult mResultCallback = null;
    JobDataModel jobModel = new JobDataModel();
    /**
     * JobDetails is an inner class, so it is created from the jobModel instance; both bind methods
     * fill it.
     */
    JobDataModel.JobDetails jobDetails = jobModel.new JobDetails();
    /**
     * Raw text of the last online reply, kept by parseJobDetailsResponse.
     */
    String jobDetailsString = "";
    /**
     * jobID comes from the "Id" or "id" extra and is used as the appointment key: in the details
     * URL, against AppointmentId in the cached lists and against Helpers.liveAppointmentId.
     * appointmentId is filled by binding and goes into the web view return link; engId is parsed
     * from the stored engineer ID.
     */
    int appointmentId = 0, jobID = 0, engId = 0;
    /**
     * module defaults to "" so the case-insensitive check in onCreate works when the extra is
     * absent.
     */
    String module = "", dbName, engName;
    /**
     * Set only when the "jobId" extra is an Integer.
     */
    int currentJobId = 0;
    RelativeLayout liveEventBar;
    /**
     * Sent to the tracking screen by the route button; binding sets it true when the appointment
     * is stopped.
     */
    Boolean isStopped = false;
    /**
     * Whether the last location permission request came from the map button rather than start.
     */
    boolean locationForMap = false;
    String jsonObjectString = "";
    /**
     * Created in GetJobDetail.onPreExecute; FetchJobDetails needs it to exist before it runs.
     */
    private ApiManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_details);
        // Application context, kept for intents and dialogs that outlive a single click.
        context = getApplicationContext();
        dbName = Helpers.getDBName(this);
        engName = Helpers.getEngineerName(this);
        // Integer.parseInt throws NumberFormatException if the stored engineer ID is not a whole
        // number, which ends onCreate.
        engId = Integer.parseInt(Helpers.getEngineerID(this));
        subjectTextView = findViewById(R.id.subjectTextView);
        custNameTextView = findViewById(R.id.customerNameTextView);
        stDtTextView = findViewById(R.id.startDtTextView);
        endDtTextView = findViewById(R.id.endDtTextView);
        homeNoTextView = findViewById(R.id.contactTextView);
        workNoTextView = findViewById(R.id.alternateContactTextView);
        mobileNoTextView = findViewById(R.id.mobileContactTextView);
        addressTextView = findViewById(R.id.addressTextView);
        descriptionTextView = findViewById(R.id.descriptionTextView);
        propertyNameTextView = findViewById(R.id.propertyNameTextView);
        contactSelectionView = findViewById(R.id.contactSelectionView);
        contact1Btn = findViewById(R.id.contact1btn);
        contact2Btn = findViewById(R.id.contact2btn);
        contact3Btn = findViewById(R.id.contact3btn);
        contact1TextView = findViewById(R.id.cont1TextView);
        contact2TextView = findViewById(R.id.cont2TextView);
        contact3TextView = findViewById(R.id.cont3TextView);
        cancelContactSelectionBtn = findViewById(R.id.closeContactBtn);
        liveEventBar = findViewById(R.id.liveEventBar);
        progressBar = findViewById(R.id.progressBar);
        startBtn = findViewById(R.id.startBtn);
        routeBtn = findViewById(R.id.routeBtn);
        Intent intent = getIntent();
        // "Id" wins over "id"; either may arrive as an Integer or as a String. A String such as
        // "123" becomes 123 through Integer.valueOf, while non-numeric text throws
        // NumberFormatException; any other type leaves jobID at 0.
        if (getIntent().getExtras() != null) {

            if (intent.hasExtra("Id")) {
                if (intent.getExtras().get("Id") instanceof Integer) {
                    jobID = intent.getIntExtra("Id", 0);
                }
                if (intent.getExtras().get("Id") instanceof String) {
                    jobID = Integer.valueOf(intent.getStringExtra("Id"));
                }
            } else if (intent.hasExtra("id")) {
                if (intent.getExtras().get("id") instanceof Integer) {
                    jobID = intent.getIntExtra("id", 0);
                }
                if (intent.getExtras().get("id") instanceof String) {
                    jobID = Integer.valueOf(intent.getStringExtra("id"));
                }
            }
            // Only an Integer is accepted here; a String "jobId" is ignored and currentJobId stays
            // 0.
            if (intent.hasExtra("jobId")) {
                if (intent.getExtras().get("jobId") instanceof Integer) {
                    currentJobId = intent.getIntExtra("jobId", 0);
                }
            }
            // Only a Boolean extra replaces the false default.
            if (intent.hasExtra("isStopped")) {
                if (intent.getExtras().get("isStopped") instanceof Boolean) {
                    isStopped = intent.getBooleanExtra("isStopped", false);
                }
            }
            // Bundle.getString returns null when the value is not a String, and the later
            // toLowerCase call would then fail.
            if (intent.hasExtra("module")) {
                module = intent.getExtras().getString("module");
            }
            if (intent.hasExtra("jobType")) {
                jobType = intent.getExtras().getString("jobType");
            }
        }

        phoneBtn = findViewById(R.id.phoneBtn);
        // Shows the chooser of up to three numbers; dialing happens from the contact buttons
        // below.
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactSelectionView.setVisibility(View.VISIBLE);
            }
        });
        // First guess only: the bind methods reset both buttons and test module against the exact
        // "Job", so a module of "job" is shown here but hidden again once details are bound.
        if (module.toLowerCase().equals("job")) {
            startBtn.setVisibility(View.VISIBLE);
        } else {
            startBtn.setVisibility(View.GONE);
        }
        // Three outcomes: another appointment live gives the refusal naming it, this appointment
        // live opens tracking, nothing live begins the start flow with a location fix.
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helpers.isAppointmentLive) {
                    if (jobID != Helpers.liveAppointmentId) {
                        showErrorDialog(context, "", liveAppointmentMessage());
                    } else {
                        Intent intent = new Intent(context, TrackAppointmentActivity.class);
                        intent.putExtra("Id", jobID);
                        intent.putExtra("subject", subjectTextView.getText());
                        startActivity(intent);
                    }
                } else {
                    getCurrentLocation();
                }
            }
        });
        // Opens tracking for this appointment, passing whether it is stopped so that screen can
        // show a finished route.
        routeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(JobDetailsActivity.this, TrackAppointmentActivity.class);
                intent.putExtra("Id", jobID);
                intent.putExtra("isStopped", isStopped);
                intent.putExtra("subject", subjectTextView.getText());
                startActivity(intent);
            }
        });
        contact1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "--" is the placeholder the bind methods store when no number is known, and the
                // value held until details are bound.
                if (contactNo1.equals("--")) {
                    showToast("Sorry, There is no Contact.");
                } else {
                    // ACTION_DIAL only fills the dialer; the user still places the call, so no
                    // call permission is used.
                    Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactNo1));
                    try {
                        startActivity(in);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Phone Call", ex.getMessage());
                    }
                }

            }
        });
        contact2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactNo2.equals("--")) {
                    showToast("Sorry, There is no Contact.");
                } else {
                    // Same check and dial as the first contact, using the second number.
                    Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactNo2));
                    try {
                        startActivity(in);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Phone Call", ex.getMessage());
                    }
                }
            }
        });
        contact3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactNo3.equals("--")) {
                    showToast("Sorry, There is no Contact.");
                } else {
                    // Same check and dial as the first contact, using the third (mobile) number.
                    Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactNo3));
                    try {
                        startActivity(in);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Phone Call", ex.getMessage());
                    }
                }
            }
        });
        cancelContactSelectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE keeps the chooser's space in the layout while hiding it.
                contactSelectionView.setVisibility(View.INVISIBLE);
            }
        });
        mapBtn = findViewById(R.id.mapBtn);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Map flow: asks for one fix and opens directions from it to the job's
                // coordinates.
                getCurrentLocation(getApplicationContext());
            }
        });
        ImageButton webBtn = findViewById(R.id.webIconBtn);
        webBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The return link names the bound appointment; with appointmentId 42 the suffix
                // reads "&returnUrl=/Engineer/Appointment/ViewAppointment?appid=42", and before
                // binding it ends in 0.
                Intent intent = new Intent(JobDetailsActivity.this,WebViewActivity.class);
                String url = Helpers.getWebViewURL(getApplicationContext());
                url+="&returnUrl=/Engineer/Appointment/ViewAppointment?appid="+appointmentId;
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen reloads the details. When offline, they
        // come from the "jobDetails" extra the list passes, or, without it (a notification), from
        // the cached lists.
        if (isOnline()){
            new GetJobDetail().execute();
        }else{
            JobDataModel.ModuleDataModel jobDetails = (JobDataModel.ModuleDataModel)getIntent().getExtras().getSerializable("jobDetails");
            if (jobDetails != null) {
                bindJobDetailsFromDataModel(jobDetails);
            } else {
                new LoadOfflineData().execute();
            }
        }
        // The live bar is refreshed on each start, so it reflects any appointment started or
        // stopped on another screen.
        if(Helpers.isTrackingEnabled) {
            setupLiveEventBar();
        }
    }

    /**
     * Takes a View, the signature of a click handler; it opens tracking for the live appointment
     * held in Helpers, not for the one on this screen.
     */
    public void navigateToAppointmentTracking(View view){
        if(Helpers.isTrackingEnabled){
            Intent intent = new Intent(this,TrackAppointmentActivity.class);
            intent.putExtra("Id",Helpers.liveAppointmentId);
            startActivity(intent);
        }
    }

    /**
     * The progress bar shown here is hidden by whichever callback of the status check or the start
     * request ends the flow.
     */
    private void startAppointment() {
        showProgressBar();
        getLiveAppointmentDetails(true);
    }
    /**
     * Sends the start request with the stored fix and its geocoded address; the reply callback
     * updates the live state shared through Helpers.
     */
    private void startAppointmentRequest() throws IOException {
        Double lat = Helpers.location.getLatitude();
        Double lng = Helpers.location.getLongitude();
        String createdDate = null;
        // LocalDateTime exists only from API 26, so older devices send a null created date. On
        // newer ones the value is the device's local date-time text with "Z" appended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createdDate = LocalDateTime.now().toString() + "Z";
        }
        // Only the first geocoder result is used; with none, the address and post code are sent
        // empty. Helpers.location must already hold the fix stored by getCurrentLocation().
        List<Address> addressList = Helpers.getAddressFromLatLng(JobDetailsActivity.this.context,Helpers.location);
        boolean noAddress = addressList == null || addressList.isEmpty();
        String address = noAddress ? "" : Helpers.removeCountryFromAddress(addressList.get(0).getAddressLine(0));
        String postCode = noAddress ? "" : addressList.get(0).getPostalCode();
        // The address is the first geocoder line after Helpers.removeCountryFromAddress, and the
        // post code is that result's postal code.
        StartAppointmentRequestModel requestData = new StartAppointmentRequestModel(jobID, true, false, lat.toString(), lng.toString(), createdDate, dbName, engName, engId, false,address,postCode);
        Call<StartAppointmentResponseModel> call = new ApiClient(JobDetailsActivity.this).getClient().startAppointment(requestData);
        // Retrofit runs the call off the main thread and delivers both callbacks on the main
        // thread, so they may touch views.
        call.enqueue(new Callback<StartAppointmentResponseModel>() {
            @Override
            public void onResponse(Call<StartAppointmentResponseModel> call, Response<StartAppointmentResponseModel> response) {
                hideProgressBar();
                // Success needs a body whose data is present and not the text "false"; anything
                // else gets the retry dialog.
                if (response.body() != null && !"false".equals(response.body().getData()) && response.body().getData() != null) {
                    showToast("Appointment started successfully.");
                    // After a start: location service on, tracking opened, and a status refresh
                    // with false so Helpers gets the server's title and job number without a
                    // second start. The live flags are also set right away, so the start button
                    // opens tracking before that refresh returns.
                    startLocationService();
                    Intent intent = new Intent(context, TrackAppointmentActivity.class);
                    intent.putExtra("Id", jobID);
                    startActivity(intent);
                    getLiveAppointmentDetails(false);
                    startBtn.setBackgroundResource(R.drawable.started);
                    Helpers.isAppointmentLive = true;
                    Helpers.liveAppointmentId = jobID;
                } else {
                    showErrorDialog(context, "", "Something went wrong, Please try again after sometime.");
                }
            }

            @Override
            public void onFailure(Call<StartAppointmentResponseModel> call, Throwable t) {
                // Network or parse failure of the start call; the live state is left untouched.
                hideProgressBar();
                showToast("Something went wrong! Please try again");
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like back and reports the event handled.
        super.onBackPressed();
        return true;
    }
    /**
     * Takes a View, the signature of a click handler, and goes back like the up arrow.
     */
    public void MoveToPreviousActivity(View view) {
        super.onBackPressed();
    }

    /**
     * Title and message are string resource ids; only the positive answer goes on to
     * startAppointment.
     */
    private void showDialogBox(Integer title, Integer msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppointment();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Fetch job details from server by hitting Api
     */
    private void FetchJobDetails() {
        // Builds the request from the company, engineer and database names in the "trackerpro"
        // preferences, serializes it with Gson and rebuilds it as an org.json object because
        // ApiManager takes one. With jobID 57 it posts to "Api/Appointment/57" under the command
        // name "JobDetails"; the reply reaches mResultCallback, not this method.
        String url = "";
        JobDataModel jobDataModel = new JobDataModel();
        SharedPreferences preferences =  this.getSharedPreferences("trackerpro", MODE_PRIVATE);
        String companyName = preferences.getString("companyName", "");
        String engineerName = preferences.getString("engName", "");
        String databaseName = preferences.getString("dbName", "");
        JobDataModel.dashboardRequest requestData = jobDataModel.new dashboardRequest(companyName, engineerName, databaseName,"",module);
        Gson gson = new Gson();
        String json = gson.toJson(requestData);
        try {
            // Convert json string to jsonobject
            JSONObject jsonObject = new JSONObject(json);
            url = "Api/Appointment/"+jobID;
            apiManager.SendRequest("JobDetails", url, Request.Method.POST, null,jsonObject,false,getApplicationContext());
        } catch (Exception ex) {
            showToast("Sorry! Please try again after sometimes.");
        }
    }

    /**
     * Parse job details response
     */
    private void parseJobDetailsResponse(JSONObject jsonObject) {
        // When the reply has no "data" object the exception is only printed and the screen keeps
        // what it showed.
        jobDetailsString = jsonObject.toString();
        try {
            JSONObject dataJson = jsonObject.getJSONObject("data");
            bindJobDetails(dataJson);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * To bind job details on UI
     */
    private void bindJobDetails(JSONObject dataJson) {
        // Each getString, getInt or getBoolean throws on a missing key; the catch below then stops
        // binding, leaving the fields set so far. A JSON null comes back from getString as the
        // text "null", which is why every value is compared to "null" and shown as "--".
        try{
            if(dataJson.has("JobID")){
                jobDetails.JobID = dataJson.getInt("JobID");
            }
            // Either spelling of the job id key is accepted; when both are present "JobId" is read
            // last and wins.
            if(dataJson.has("JobId")){
                jobDetails.JobID = dataJson.getInt("JobId");
            }

            appointmentId = dataJson.getInt("AppointmentId");
            jobDetails.Subject = dataJson.getString("Subject");
            jobDetails.StartDate = dataJson.getString("StartDate");
            jobDetails.EndDate = dataJson.getString("EndDate");
            jobDetails.CustomerName = dataJson.getString("CustomerName");
            jobDetails.Address1 = dataJson.getString("Address1");
            jobDetails.Address2 = dataJson.getString("Address2");
            jobDetails.Address3 = dataJson.getString("Address3");
            jobDetails.Address4 = dataJson.getString("Address4");
            jobDetails.Address5 = dataJson.getString("Address5");
            jobDetails.Contact1 = dataJson.getString("Contact1");
            jobDetails.Contact2 = dataJson.getString("Contact2");
            jobDetails.Latitude = dataJson.getString("Latitude");
            jobDetails.Longitude = dataJson.getString("Longitude");
            jobDetails.Address = dataJson.getString("Address");
            jobDetails.PropertyName = dataJson.getString("PropertyName");

            subjectTextView.setText(dataJson.getString("Subject").equals("null") ? "--" : dataJson.getString("Subject"));
            custNameTextView.setText(dataJson.getString("CustomerName").equals("null") ? "--" : dataJson.getString("CustomerName"));
            stDtTextView.setText(dataJson.getString("StartDate").equals("null") ? "--" : dataJson.getString("StartDate"));
            endDtTextView.setText(dataJson.getString("EndDate").equals("null") ? "--" : dataJson.getString("EndDate"));
            homeNoTextView.setText(dataJson.getString("Contact1").equals("null") ? "--" : dataJson.getString("Contact1"));
            workNoTextView.setText(dataJson.getString("Contact2").equals("null") ? "--" : dataJson.getString("Contact2"));
            // Contact3 is shown only if it parses as a number: "07700900123" is shown, while
            // "n/a", an empty string or a JSON null all show "--".
            if (isNumeric(dataJson.getString("Contact3")))
                mobileNoTextView.setText(dataJson.getString("Contact3").equals("null") ? "--" : dataJson.getString("Contact3"));
            else
                mobileNoTextView.setText("--");
            addressTextView.setText(dataJson.getString("Address").equals("null") ? "--" : dataJson.getString("Address"));
            descriptionTextView.setText(dataJson.getString("Description").equals("null") ? "--" : dataJson.getString("Description"));
            // PropertyName falls back to "--" both for JSON null and for an empty string.
            String propertyName = dataJson.getString("PropertyName").equals("null") ? "--" : dataJson.getString("PropertyName");
            propertyNameTextView.setText(propertyName.equals("") ? "--" : propertyName);
            latitude = dataJson.getString("Latitude");
            longitude = dataJson.getString("Longitude");
            // Dial numbers are read back from the views so they carry the same "--" placeholders
            // the buttons check.
            contactNo1 = homeNoTextView.getText().toString();
            contactNo2 =  workNoTextView.getText().toString();
            contactNo3  = mobileNoTextView.getText().toString();
            contact1TextView.setText(contactNo1);
            contact2TextView.setText(contactNo2);
            contact3TextView.setText(contactNo3);

            Boolean isAppStarted= dataJson.getBoolean("IsStarted");
            Boolean isAppStopped = dataJson.getBoolean("IsStopped");
            String status = dataJson.getString("Status").toLowerCase();
            // Both buttons are hidden first and reopened only by the rules below, so a disabled
            // tracking setting or a module other than exactly "Job" leaves them hidden.
            startBtn.setVisibility(View.GONE);
            routeBtn.setVisibility(View.GONE);
            if(Helpers.isTrackingEnabled){
                if(module.equals("Job")) {
                    // Status is lowercased, so "Open" counts. Not started and not stopped shows
                    // start with its current image; started shows the started image.
                    if(status.equals("open")){
                        if(!isAppStarted && !isAppStopped) {
                            startBtn.setVisibility(View.VISIBLE);
                        }
                        if(isAppStarted) {
                            startBtn.setVisibility(View.VISIBLE);
                            startBtn.setBackgroundResource(R.drawable.started);
                            isStopped = false;
                        }
                    }
                    // Stopped wins whatever the status: with IsStarted and IsStopped both true,
                    // start is first shown as started and then hidden here in favour of the route
                    // button.
                    if(isAppStopped){
                        startBtn.setVisibility(View.GONE);
                        routeBtn.setVisibility(View.VISIBLE);
                        isStopped = true;
                    }
                }
            }
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * To bind Job details offline case from local dataModel
     */
    private void bindJobDetailsFromDataModel(JobDataModel.ModuleDataModel details) {
        // The offline path reads the serialized list model; its text fields must be non-null,
        // since each equals check below has no catch.
        jobDetails.JobID = details.Id;
        appointmentId = details.AppointmentId;
        jobDetails.Subject = details.subject;
        jobDetails.StartDate = details.startDate;
        jobDetails.EndDate = details.endDate;
        jobDetails.CustomerName = details.customerName;
        jobDetails.Address1 = details.address1;
        jobDetails.Address2 = details.address2;
        jobDetails.Address3 = details.address3;
        jobDetails.Address4 = details.address4;
        jobDetails.Address5 = details.address5;
        jobDetails.Contact1 = details.contact1;
        jobDetails.Contact2 = details.contact2;
        jobDetails.Latitude = details.latitude;
        jobDetails.Longitude = details.longitude;
        jobDetails.Address = details.address;
        jobDetails.PropertyName = details.propertyName;
        // Same display rules as bindJobDetails, including "null" and empty property name shown as
        // "--" and a non-numeric Contact3 shown as "--".
        subjectTextView.setText(details.subject.equals("null") ? "--" : details.subject);
        custNameTextView.setText(details.customerName.equals("null") ? "--" : details.customerName);
        stDtTextView.setText(details.startDate.equals("null") ? "--" : details.startDate);
        endDtTextView.setText(details.endDate.equals("null") ? "--" : details.endDate);
        homeNoTextView.setText(details.contact1.equals("null") ? "--" : details.contact1);
        workNoTextView.setText(details.contact2.equals("null") ? "--" : details.contact2);
        if (isNumeric(details.contact3))
            mobileNoTextView.setText(details.contact3.equals("null") ? "--" : details.contact3);
        else
            mobileNoTextView.setText("--");
        addressTextView.setText(details.address.equals("null") ? "--" : details.address);
        descriptionTextView.setText(details.description.equals("null") ? "--" : details.description);
        String propertyName = details.propertyName.equals("null") ? "--" : details.propertyName;
        propertyNameTextView.setText(propertyName.equals("") ? "--" : propertyName);
        latitude = details.latitude;
        longitude = details.longitude;
        contactNo1 = homeNoTextView.getText().toString();
        contactNo2 =  workNoTextView.getText().toString();
        contactNo3  = mobileNoTextView.getText().toString();
        contact1TextView.setText(contactNo1);
        contact2TextView.setText(contactNo2);
        contact3TextView.setText(contactNo3);
        startBtn.setVisibility(View.GONE);
        routeBtn.setVisibility(View.GONE);
        if(Helpers.isTrackingEnabled){
            if(module.equals("Job")) {
                // Uses the list's job type instead of a server status, plus the live state held in
                // Helpers, because offline there is no fresh status.
                if(jobType.equals("open")){
                    // The appointment recorded as live is shown as started even if the cached
                    // model is older; for any other appointment the model's own flags decide.
                    if (Helpers.isAppointmentLive) {
                        if (jobID == Helpers.liveAppointmentId) {
                            startBtn.setVisibility(View.VISIBLE);
                            startBtn.setBackgroundResource(R.drawable.started);
                            isStopped = false;
                        }else{
                            handleStartAndRouteBtn(details);
                        }
                    }
                    else {
                        // Nothing live and this appointment neither started nor stopped: start
                        // with the play image.
                        if(!details.isStopped && !details.isStarted){
                            startBtn.setVisibility(View.VISIBLE);
                            startBtn.setBackgroundResource(R.drawable.img_play_button);
                            isStopped = false;
                        }else{
                            handleStartAndRouteBtn(details);
                        }
                    }
                }
                else{
                    // Not open: only a stopped appointment gets the route button; start stays
                    // hidden.
                    if (details.isStopped) {
                        isStopped = true;
                        routeBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Show the start or route button depending on whether the appointment is started or stopped
     */
    private void handleStartAndRouteBtn(JobDataModel.ModuleDataModel details){
        // Stopped is checked last, so a model both started and stopped ends with the route button
        // and isStopped true.
        if(details.isStarted) {
            startBtn.setVisibility(View.VISIBLE);
            startBtn.setBackgroundResource(R.drawable.started);
            isStopped = false;
        }

        if (details.isStopped) {
            startBtn.setVisibility(View.GONE);
            routeBtn.setVisibility(View.VISIBLE);
            isStopped = true;
        }
    }

    /**
     * Load job details from the locally stored job list
     * when the server can't be reached
     */
    private void loadJobListFromLocalStorage() throws JSONException {
        // "jobListResponseData" holds the last job list reply. When nothing is cached the parse
        // fails and the exception goes to LoadOfflineData, which shows a toast.
        SharedPreferences preferences = this.getSharedPreferences("trackerpro", MODE_PRIVATE);
        String responseString =  preferences.getString("jobListResponseData", "");
        JSONObject object = new JSONObject(responseString);
        try{
            JSONObject dataJson = object.getJSONObject("data");
            JSONArray openJobArray =  dataJson.getJSONArray("Open");
            JSONArray closedJobArray =  dataJson.getJSONArray("Closed");
            // Matches AppointmentId against jobID, so jobID must carry the appointment id. Binding
            // is posted to the UI thread because this runs on a background thread.
            for (int i = 0; i < openJobArray.length(); i++) {
                JSONObject jsonobject = openJobArray.getJSONObject(i);
                if(jsonobject.getInt("AppointmentId") == jobID){
                    runOnUiThread(() -> bindJobDetails(jsonobject));
                    break;
                }
            }
            // The closed list is searched too; an id in both lists binds twice and the closed
            // entry, posted last, is what stays shown. No match in either leaves the screen as it
            // was, with no message.
            for (int i = 0; i < closedJobArray.length(); i++) {
                JSONObject jsonobject = closedJobArray.getJSONObject(i);
                if(jsonobject.getInt("AppointmentId") == jobID){
                    runOnUiThread(() -> bindJobDetails(jsonobject));
                    break;
                }
            }
        }
        catch(Exception e1){
            Log.e(TAG,"Could not parse malformed JSON");
        }
    }

    /**
     * True for any text Double.parseDouble accepts: "07700900123" and "+447700900123" pass, "07700
     * 900123" fails on its inner space, and null fails without parsing.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
    private boolean hasGps() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Map flow; the context argument is not read. Unlike the start flow it accepts fine or coarse
     * permission and does not check that GPS is on.
     */
    public void getCurrentLocation(Context context){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);

        // Both permissions missing: the request is marked as coming from the map so the permission
        // result can resume this flow.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationForMap = true;
            requestLocationPermission();
            return;
        }
        // A null looper delivers the fix on the calling thread's looper, here the main thread, so
        // starting an activity from the listener is allowed.
        locationManager.requestSingleUpdate(criteria, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Start is the fix just received, end is the bound job; a fix of 51.5,-0.12 and a
                // job at "52.2","0.1" give "saddr=51.5,-0.12&daddr=52.2,0.1". Before binding the
                // end reads "null,null".
                Intent intent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?" + "saddr=" + location.getLatitude() + "," + location.getLongitude() + "&daddr=" + latitude + "," + longitude));
                try {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException ex) {
                    Log.e("Map", ex.getMessage());
                }
            }
            @Override
            public void onProviderDisabled(String s) {
                Log.e("Map", "Disabled");
            }

            @Override
            public void onProviderEnabled(String s) {
                Log.e("Map", "Enabled");
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.e("Map", "Status Changed");
            }
        }, null);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An empty result array means the request was cancelled. Only the map flow is
                // resumed here, when it asked; a start attempt needs the start button pressed again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && locationForMap) {
                    // Resumes only once fine location is held, so a coarse-only grant leaves the
                    // map flow waiting for another tap.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        getCurrentLocation(getApplicationContext());
                    }

                }
                return;
            }
        }
    }
    /**
     * Only called when tracking is enabled. While an appointment is live the bar shows its title
     * and the screen is kept on; otherwise the bar is hidden and the keep-on flag cleared.
     */
    private void setupLiveEventBar() {
        if(Helpers.isAppointmentLive){
            liveEventBar.setVisibility(View.VISIBLE);
            TextView title = findViewById(R.id.liveJobTitle);
            title.setText(Helpers.liveAppointmentTitle);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else{
            liveEventBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The refusal shown while another appointment is live, naming the live job and appointment
     * as they are held now.
     */
    private String liveAppointmentMessage() {
        // With liveJobId "1024" and liveAppointmentId 77 this reads "Job No 1024 (App ID 77 ) must
        // be stopped before you can proceed."
        return "Job No " + Helpers.liveJobId + " (App ID " + Helpers.liveAppointmentId + " ) must be stopped before you can proceed.";
    }

    /**
     * Get live appointment details from server to check whether an appointment
     * is already started
     */
    private void getLiveAppointmentDetails(Boolean wantsStartAppointment) {
        // The server's answer replaces the live state in Helpers either way, so it wins over
        // anything set locally; wantsStartAppointment decides whether a start follows.
        EventRequestModel requestData = new EventRequestModel(dbName,engName,engId);
        Call<AppointmentStatusResponseModel> call = new ApiClient(JobDetailsActivity.this).getClient().getOngoingAppointmentStatus(requestData);
        call.enqueue(new Callback<AppointmentStatusResponseModel>() {
            @Override
            public void onResponse(Call<AppointmentStatusResponseModel> call, Response<AppointmentStatusResponseModel> response) {
                // An error status or an empty answer brings no body or no data, and is handled as a
                // failed call.
                LiveDataModel data = response.body() == null ? null : response.body().getData();
                if (data == null) {
                    onFailure(call, null);
                    return;
                }
                // Another appointment is live on the server: its title, id and job number are
                // recorded and, when a start was asked for, it is refused.
                if(data.getIsStarted()){
                    Helpers.isAppointmentLive = true;
                    Helpers.liveAppointmentTitle = data.getTitle();
                    Helpers.liveAppointmentId = data.getAppointmentId();
                    // The job number is the second word of the title: "Job 1024 Boiler service"
                    // gives "1024". A title of two words or fewer keeps the previous liveJobId.
                    String[] splittedTitle = Helpers.liveAppointmentTitle.split(" ");
                    if(splittedTitle.length > 2){
                        Helpers.liveJobId = splittedTitle[1];
                    }
                    if(wantsStartAppointment){
                        showErrorDialog(context, "", liveAppointmentMessage());
                        hideProgressBar();
                    }
                }else{
                    // Nothing live: all shared live fields are cleared before any start, so a
                    // stale local flag cannot block it.
                    Helpers.isAppointmentLive = false;
                    Helpers.liveAppointmentTitle = "";
                    Helpers.liveAppointmentId =0;
                    Helpers.liveJobId = "";
                    try {
                        // The progress bar stays up here; startAppointmentRequest's callbacks hide
                        // it.
                        if(wantsStartAppointment){
                            startAppointmentRequest();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The geocoder failed, so nothing was sent: handled as a failed call.
                        onFailure(call, e);
                    }
                }
            }
            @Override
            public void onFailure(Call<AppointmentStatusResponseModel> call, Throwable t) {
                // Also reached from onResponse for an empty reply or a geocoder failure. It shows
                // even for the refresh made after a successful start.
                showErrorDialog(JobDetailsActivity.this.context, "Something went Wrong" , "Please try again, after sometime.");
                hideProgressBar();
            }
        });
    }

    /**
     * Show progress bar and block touches
     */
    void showProgressBar(){
        // FLAG_NOT_TOUCHABLE makes the window ignore all touches, so buttons cannot be pressed
        // again mid-request. Every path that calls this must end in hideProgressBar, or the screen
        // stays untouchable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide progress bar
     */
    void hideProgressBar(){
        // Clears the touch block set by showProgressBar along with the spinner.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Get Current device's location
     */
    public void getCurrentLocation() {
        // Start flow. Permission and GPS problems each hide the progress bar again before
        // returning; otherwise it stays up until the single fix arrives.
        showProgressBar();
        if (!checkLocationPermission()) {
            // The engineer taps start again once the permission is granted.
            locationForMap = false;
            requestLocationPermission();
            hideProgressBar();
            return;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Starting needs the GPS provider itself on; network location alone is refused with a
        // message.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showErrorDialog(context, "", "Please turn on your location service to start your appointment.");
            hideProgressBar();
            return;
        }
        locationManager.requestSingleUpdate(criteria, new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                // The fix is stored for startAppointmentRequest before the confirmation dialog, so
                // declining leaves it unused and accepting sends this exact position.
                Helpers.location = loc;
                hideProgressBar();
                showDialogBox(R.string.app_name, R.string.wantToStartAppointment);
            }

            // Provider changes are ignored; only the single fix drives this flow.
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        }, null);

    }

    /**
     * onPreExecute runs on the UI thread and must build the callback and ApiManager before
     * doInBackground sends the request. doInBackground only sends it and returns null; the reply
     * arrives through mResultCallback.
     */
    private class GetJobDetail extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            mResultCallback = new IResult() {
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    hideProgressBar();
                    parseJobDetailsResponse(response);
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Volley JSON postThat didn't work!");
                    hideProgressBar();
                    showToast("Something went wrong! Please contact your admin");
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String commandName) {
                    Log.d(TAG, "Volley JSON postThat didn't work!");
                    hideProgressBar();
                    // if data not fetch from server
                    new LoadOfflineData().execute();
                }
            };
            apiManager = new ApiManager(mResultCallback,context);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            FetchJobDetails();
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Reads the cached list off the main thread; any failure, including an empty cache, becomes a
     * toast posted to the UI thread.
     */
    private class LoadOfflineData extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                loadJobListFromLocalStorage();
            } catch (Exception e) {
                runOnUiThread(() -> showToast("Something went wrong! Please contact your admin"));
            }
            return null;
        }
    }
}
