/*
 * Shows one job's details on the watch, built from a JSON string passed in the launching intent,
 * and offers call, map and start actions. onCreate reads the Id and Module extras and sets up
 * views and listeners in init. onStart parses the jobDetails extra into moduleDetails, which is
 * the list the adapter wraps, and stores coordinates and three contact numbers in fields that the
 * button listeners read later. A call goes to the watch dialer when one handles ACTION_CALL and
 * otherwise to the phone through a remote intent; map directions also go to the phone.
 * mResultReceiver shows the outcome of each remote intent as an overlay.
 */
package com.jalravia.trackerpromobile.activity;

import Model.ModuleDataModel;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.wearable.view.ConfirmationOverlay;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableRecyclerView;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.wearable.intent.RemoteIntent;
import com.jalravia.trackerpromobile.JobDetailsAdapter;
import com.jalravia.trackerpromobile.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailsActivity extends AppCompatActivity {
    WearableRecyclerView recyclerView;
    /**
     * Backing list shared with jobDetailsAdapter. Parsing clears and refills it in place and then
     * notifies the adapter, so the list object must stay the same instance.
     */
    ArrayList<ModuleDataModel.ModuleDetail> moduleDetails = new ArrayList<>();
    JobDetailsAdapter jobDetailsAdapter;
    FrameLayout detailsView;
    LinearLayout loadingView, contactSelectionView;
    ImageButton phoneBtn, mapBtn;
    Button contact1Btn, contact2Btn, contact3Btn, cancelContactSelectionBtn;
    /**
     * Read by the three contact listeners and overwritten by parseJsonFromResponse.
     */
    String contactNo1 = "--", contactNo2 = "--", contactNo3 = "--";
    /**
     * latitude and longitude stay null until parsing reaches the Latitude and Longitude keys; the
     * map button puts them into its URI unchanged.
     */
    String jobDetailsString = "", latitude, longitude;
    ModuleDataModel jobModel = new ModuleDataModel();
    /**
     * ModuleDetail is an inner class, so every instance needs an enclosing ModuleDataModel, here
     * jobModel.
     */
    ModuleDataModel.ModuleDetail jobDetail = jobModel.new ModuleDetail();
    int Id = 0;
    String moduleName = "";
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    private FusedLocationProviderClient fusedLocationClient;
    private static final String DETAILS_REQUEST = "/DETAILS_REQUEST";
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case RemoteIntent.RESULT_OK:
                    new ConfirmationOverlay().showOn(JobDetailsActivity.this);
                    break;
                case RemoteIntent.RESULT_FAILED:
                    new ConfirmationOverlay()
                            .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                            .showOn(JobDetailsActivity.this);
                    break;
                default:
                    throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };
    // WEAR Action View
    private WearableActionDrawerView mWearableActionDrawer;
    /**
     * Set by a contact listener just before callPhone, which reads this field instead of taking a
     * parameter.
     */
    String dialedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_details);
        Intent intent = getIntent();
        // Id falls back to 0 when the extra is absent; getStringExtra gives null for a missing
        // Module extra.
        Id = intent.getIntExtra("Id", 0);
        moduleName = intent.getStringExtra("Module");

        init();
    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Parsing runs on every onStart, so coming back to the activity rebuilds the list from
            // the same intent extra.
            String jobDetailsString = getIntent().getStringExtra("jobDetails");
            parseJsonFromResponse(jobDetailsString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    private void init() {
        contactSelectionView = findViewById(R.id.contactSelectionView);
        contact1Btn = findViewById(R.id.contact1btn);
        contact2Btn = findViewById(R.id.contact2btn);
        contact3Btn = findViewById(R.id.contact3btn);
        cancelContactSelectionBtn = findViewById(R.id.closeContactBtn);
        loadingView = findViewById(R.id.loadingView);
        detailsView = findViewById(R.id.detailsView);
        recyclerView = findViewById(R.id.jobDetailsRecyclerView);
        recyclerView.setEdgeItemsCenteringEnabled(false);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        moduleDetails.clear();
        jobDetailsAdapter = new JobDetailsAdapter(moduleDetails);
        recyclerView.setAdapter(jobDetailsAdapter);
        // The list is still empty here; rows appear when parsing refills it and notifies the
        // adapter again.
        jobDetailsAdapter.notifyDataSetChanged();

        final LinearLayout actionView = findViewById(R.id.actionView);

        // Hide the action buttons while scrolling, show them again when idle
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // && binds tighter than ||, so scrolling down hides the view in all cases and
                // scrolling up hides it when it is visible; it stays hidden until the scroll state
                // turns idle.
                if (dy > 0 || dy < 0 && actionView.getVisibility() == View.VISIBLE) {
                    actionView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    actionView.setVisibility(View.VISIBLE);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        phoneBtn = findViewById(R.id.phoneBtn);
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the overlay with the three numbers; it stays up until the cancel button
                // hides it.
                contactSelectionView.setVisibility(View.VISIBLE);
            }
        });

        contact1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // contactNo1 holds the placeholder "--" until the parser assigns it. A JSON null
                // arrives from getString as the text "null". Either one means there is nothing
                // to dial.
                if (contactNo1.equals("null")||contactNo1.equals("--")) {
                    Toast.makeText(JobDetailsActivity.this, "Sorry, There is no Contact.", Toast.LENGTH_SHORT).show();
                } else {
                    if (ActivityCompat.checkSelfPermission(JobDetailsActivity.this,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Without CALL_PHONE this tap only asks for the permission and places no
                        // call; a later tap, once permission is granted, dials.
                        ActivityCompat.requestPermissions(JobDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);

                    } else {
                        dialedNumber = contactNo1;
                        callPhone();
                    }
                }

            }
        });
        contact2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactNo2.equals("null")||contactNo2.equals("--")) {
                    Toast.makeText(JobDetailsActivity.this, "Sorry, There is no Contact.", Toast.LENGTH_SHORT).show();
                } else {
                    if (ActivityCompat.checkSelfPermission(JobDetailsActivity.this,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(JobDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);

                    } else {
                        // Same checks as the first contact; contactNo2 is the number shown in the
                        // Work row.
                        dialedNumber = contactNo2;
                        callPhone();
                    }
                }
            }
        });

        contact3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactNo3.equals("null")||contactNo3.equals("--")) {
                    Toast.makeText(JobDetailsActivity.this, "Sorry, There is no Contact.", Toast.LENGTH_SHORT).show();
                } else {
                    if (ActivityCompat.checkSelfPermission(JobDetailsActivity.this,
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(JobDetailsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);

                    } else {
                        // contactNo3 is the number shown in the Mobile row.
                        dialedNumber = contactNo3;
                        callPhone();
                    }
                }

            }
        });
        cancelContactSelectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSelectionView.setVisibility(View.INVISIBLE);
            }
        });

        mapBtn = findViewById(R.id.mapBtn);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhoneApp("http://maps.google.com/maps?daddr=" + latitude + "," + longitude);
            }

        });

        ImageButton startBtn = findViewById(R.id.startBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmationOverlay().showOn(JobDetailsActivity.this);
                // The one-second delay lets the success overlay play before the activity closes
                // through the superclass back handling.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        JobDetailsActivity.super.onBackPressed();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Example: dialedNumber 555 gives tel:555. If no watch app handles ACTION_CALL, startActivity
     * throws ActivityNotFoundException and the same tel: URI goes to the phone as a browsable view
     * intent instead.
     */
    private void callPhone() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + dialedNumber));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            openPhoneApp("tel:" + dialedNumber);
        }
    }

    /**
     * Shared by the map button and the call fallback, so both report through the same success or
     * failure overlay.
     */
    private void openPhoneApp(String uri) {
        // Create Remote Intent to open the given URI on the paired phone.
        Intent intentAndroid =
                new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(uri));

        RemoteIntent.startRemoteActivity(
                getApplicationContext(),
                intentAndroid,
                mResultReceiver);
    }

    /**
     * An empty string only shows a toast and leaves the loading view up. Text that is not a JSON
     * object throws from the JSONObject constructor, outside the inner try, and onStart just logs
     * it, so the loading view also stays.
     */
    private void parseJsonFromResponse(String response) throws JSONException {
        if (response.isEmpty()) {
            Toast.makeText(this, "Sorry No Data Found.", Toast.LENGTH_SHORT).show();
        } else {
            moduleDetails.clear();
            JSONObject jsonObject = new JSONObject(response);
            try {
                if (jsonObject.has("data")) {
                    // Responses that wrap the job in a data object are unwrapped, so the keys
                    // below are read from the inner object; otherwise they are read from the top
                    // level.
                    jsonObject = jsonObject.getJSONObject("data");
                }
                // The loop index fixes row order: the subject row (type 0) comes first, then nine
                // title and value rows (type 1) in case order. Example: index 5 adds the Home row
                // from Contact1.
                for (int i = 0; i < 10; i++) {
                    ModuleDataModel.ModuleDetail jobDetail = jobModel.new ModuleDetail();
                    switch (i) {
                        case 0: {
                            jobDetail.type = 0;
                            jobDetail.subject = jsonObject.getString("Subject");
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 1: {
                            jobDetail.type = 1;
                            jobDetail.title = "Installation Name";
                            String name = "";
                            // Only PropertyName is optional. A missing, empty or "null" value
                            // becomes "--". Every other key is read with getString, which throws
                            // if the key is absent. The catch below then skips the rest of
                            // parsing, so the views are never swapped, and says no data was found.
                            if (jsonObject.has("PropertyName")) {
                                name = jsonObject.getString("PropertyName");
                            }
                            name = name.equals("null") || name.isEmpty() ? "--" : name;
                            jobDetail.value = name;
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 2: {
                            jobDetail.type = 1;
                            jobDetail.title = "Customer Name";
                            jobDetail.value = jsonObject.getString("CustomerName");
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 3: {
                            jobDetail.type = 1;
                            jobDetail.title = "Start Date";
                            jobDetail.value = jsonObject.getString("StartDate");
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 4: {
                            jobDetail.type = 1;
                            jobDetail.title = "End Date";
                            jobDetail.value = jsonObject.getString("EndDate");
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 5: {
                            jobDetail.type = 1;
                            jobDetail.title = "Home";
                            // getString returns a JSON null as the text "null", which is shown as
                            // "--"; an empty string is shown as it is.
                            if (jsonObject.getString("Contact1").equals("null")) {
                                jobDetail.value = "--";
                            } else {
                                jobDetail.value = jsonObject.getString("Contact1");
                            }
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 6: {
                            jobDetail.type = 1;
                            jobDetail.title = "Work";
                            if (jsonObject.getString("Contact2").equals("null")) {
                                jobDetail.value = "--";
                            } else {
                                jobDetail.value = jsonObject.getString("Contact2");
                            }
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 7: {
                            jobDetail.type = 1;
                            jobDetail.title = "Mobile";
                            if (jsonObject.getString("Contact3").equals("null")) {
                                jobDetail.value = "--";
                            } else {
                                jobDetail.value = jsonObject.getString("Contact3");
                            }
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 8: {
                            jobDetail.type = 1;
                            jobDetail.title = "Address";
                            jobDetail.value = jsonObject.getString("Address");
                            moduleDetails.add(jobDetail);
                            break;
                        }
                        case 9: {
                            jobDetail.type = 1;
                            jobDetail.title = "Description";
                            jobDetail.value = jsonObject.getString("Description");
                            moduleDetails.add(jobDetail);
                            break;
                        }
                    }
                }
                // The numbers are stored as received, with "null" kept as text, because the
                // contact listeners test for it themselves; only the button labels below replace
                // it with "--".
                latitude = jsonObject.getString("Latitude");
                longitude = jsonObject.getString("Longitude");
                contactNo1 = jsonObject.getString("Contact1");
                contactNo2 = jsonObject.getString("Contact2");
                contactNo3 = jsonObject.getString("Contact3");

                if (contactNo1.equals("null")) {
                    contact1Btn.setText("--");
                } else {
                    contact1Btn.setText(contactNo1);
                }
                if (contactNo2.equals("null")) {
                    contact2Btn.setText("--");
                } else {
                    contact2Btn.setText(contactNo2);
                }
                if (contactNo3.equals("null")) {
                    contact3Btn.setText("--");
                } else {
                    contact3Btn.setText(contactNo3);
                }
                // The views swap only once every key above has been read; GONE also frees the
                // loading view's space in the layout.
                loadingView.setVisibility(View.GONE);
                detailsView.setVisibility(View.VISIBLE);
                // A single full refresh after all ten rows are in place; the adapter has shown
                // nothing from this parse until now.
                jobDetailsAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Sorry No Data Found.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
