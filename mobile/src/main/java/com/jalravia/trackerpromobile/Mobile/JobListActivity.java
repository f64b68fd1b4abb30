/*
 * Lists an engineer's jobs, quotes, call logs or other appointments under Today, Tomorrow, Future,
 * Yesterday and Past headers, with text search, a bottom-sheet filter and a Today/Future/Past
 * segment control, and lets the engineer start tracking one appointment. Each onStart and each
 * pull-to-refresh posts a dashboard request through an AsyncTask, or a chain of up to four for
 * "All". parseDashboardResponse turns the reply's open or closed array into models, and LoadData
 * sorts them into day buckets and rebuilds jobList. The adapter and the header decoration both
 * read jobList, so every view change clears and refills it from a bucket, jobListAll or a search
 * result, then notifies the adapter, without fetching again. Starting an appointment runs a
 * location permission check, one location fix, a confirmation, a server check that nothing else is
 * live, and then the start request; the live appointment and the last fix live in static Helpers
 * fields that this activity reads and writes.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalravia.trackerpromobile.Model.AppointmentStatusResponseModel;
import com.jalravia.trackerpromobile.Model.EventRequestModel;
import com.jalravia.trackerpromobile.Model.JobDataModel;
import com.jalravia.trackerpromobile.Model.JobDataModel.ModuleDataModel;
import com.jalravia.trackerpromobile.Model.LiveDataModel;
import com.jalravia.trackerpromobile.Model.StartAppointmentRequestModel;
import com.jalravia.trackerpromobile.Model.StartAppointmentResponseModel;
import com.jalravia.trackerpromobile.Networking.ApiClient;
import com.jalravia.trackerpromobile.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import static com.jalravia.trackerpromobile.Mobile.Helpers.dbName;
import static com.jalravia.trackerpromobile.Mobile.Helpers.engId;
import static com.jalravia.trackerpromobile.Mobile.Helpers.engName;
import static com.jalravia.trackerpromobile.Mobile.Helpers.getWebViewURL;
import static com.jalravia.trackerpromobile.Mobile.Helpers.isAppointmentLive;
import static com.jalravia.trackerpromobile.Mobile.Helpers.liveAppointmentId;
import static com.jalravia.trackerpromobile.Mobile.Helpers.liveAppointmentTitle;
import static com.jalravia.trackerpromobile.Mobile.Helpers.liveJobId;
import static com.jalravia.trackerpromobile.Mobile.Helpers.location;

/**
 * Implements SearchView.OnQueryTextListener through onQueryTextChange and searchQuery. The
 * on-screen search box is an EditText with its own TextWatcher in init, and that watcher also
 * knows the segment filters.
 */
public class JobListActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    private String TAG = "OpenJobListActivity";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context mContext;
    EditText search;
    TextView actionBar;
    ImageView searchCancelBtn;
    RecyclerView recList;
    RecyclerViewItemDecoration recyclerViewItemDecoration;
    LinearLayout searchViewLayout;
    LinearLayout segment;
    RelativeLayout liveEventBar;
    ProgressBar progressBar;
    /**
     * The list on screen. The adapter built in init and the section callback built in onCreate
     * both hold this same object, so it is only ever changed in place with clear and addAll.
     * Assigning a new list to the field would leave both of them showing the old one.
     */
    ArrayList<JobDataModel.ModuleDataModel> jobList = new ArrayList<>();
    /**
     * Copy of the full grouped order LoadData builds: today, tomorrow, later future, yesterday,
     * then older past. Removing a filter, hiding the segment control or clearing an unfiltered
     * search copies it back into jobList.
     */
    ArrayList<JobDataModel.ModuleDataModel> jobListAll = new ArrayList<>();
    /**
     * Day buckets filled by LoadData. They share model objects, so futureJobList holds every
     * tomorrowJobList entry and pastJobList holds every yesterdayJobList entry. swipeRefresh
     * empties all eight lists from jobListAll to pastJobsExceptYesterday before each fetch.
     */
    ArrayList<JobDataModel.ModuleDataModel> todayJobList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> tomorrowJobList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> yesterdayJobList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> pastJobsExceptYesterday = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> futureJobsExceptTomorrow = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> pastJobList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> futureJobList = new ArrayList<>();
    /**
     * Per-module results for the "All" path of parseDashboardResponse, with open and closed
     * replies kept in separate lists.
     */
    ArrayList<JobDataModel.ModuleDataModel> openJobModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> closedJobModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> openQuoteModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> closedQuoteModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> openCallLogModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> closedCallLogModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> openOtherModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> closedOtherModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> openAllModuleList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> closedAllModuleList = new ArrayList<>();
    JobListAdapter jobListAdapter;
    /**
     * The "module" extra as onCreate reads it, used for the title and the search hint. moduleName
     * below holds the same extra and drives the fetching.
     */
    String module = "";
    /**
     * Bottom-sheet filter: "" for none, otherwise today, tomorrow, yesterday, future or past. It
     * selects the header mode in getSectionCallback and the source list for searches while the
     * segment control is hidden. swipeRefresh and showSegment reset it to "".
     */
    String selectedFilter = "";
    private ApiManager apiManager;
    /**
     * Shared by the four API tasks. Each task's onPreExecute replaces it, and FetchDashboardData
     * builds an ApiManager with whatever it holds at that moment, so a task's request must be
     * built before the next task starts. The "All" chain keeps that order by starting each task
     * only from the previous task's callback.
     */
    private IResult mResultCallback = null;

    /**
     * Set from the "module" extra in LoadData. swipeRefresh picks the API task by this value, and
     * the task callbacks compare it with "All" to decide whether to chain the next module.
     */
    String moduleName = "";
    /**
     * The "jobType" extra. parseDashboardResponse uses the Open array when it is "open" and the
     * Closed array when it is "closed".
     */
    String jobType = "";
    /**
     * Segment chosen in the control (today, future or past). While the control is visible,
     * searches and empty-search restores use it instead of selectedFilter.
     */
    String selectedSegment = "today";
    int jobCount = 0;
    /**
     * AppointmentId, not Id, of the row whose start button was last tapped.
     * startAppointmentRequest sends it, and the success path opens tracking for it.
     */
    Integer jobId = 0;
    /**
     * Adapter position of that row, stored once the location fix arrives, so the row can be
     * redrawn after a successful start.
     */
    Integer selectedIndex = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);
        mContext = getApplicationContext();
        searchViewLayout = findViewById(R.id.searchLayout);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefresh);
        search = findViewById(R.id.search);
        searchCancelBtn = findViewById(R.id.searchCancelBtn);
        segment = findViewById(R.id.segmentControl);
        liveEventBar = findViewById(R.id.liveEventBar);
        progressBar = findViewById(R.id.progressBar);
        actionBar = findViewById(R.id.actionBarTitle);

        // The intent must carry a "module" extra, because a null value fails on the equals below.
        // For example "Quote" titles the screen "Quotes" and hints "Search Quotes", while "All" is
        // used as it is.
        module = getIntent().getStringExtra("module");

        if (module.equals("All")) {
            actionBar.setText(module);
            search.setHint("Search " + module);
        } else {
            actionBar.setText(module + "s");
            search.setHint("Search " + module + "s");
        }


        // LoadData runs before init creates the adapter. With isGrouping false and selectedFilter
        // still empty, it only fills jobList and never touches the adapter, and init then builds
        // the adapter over the filled list. onStart starts a server fetch right afterwards in any
        // case.
        if (getIntent().getExtras() != null) {
            jobList.clear();
            LoadData(false, null);
        }

        init();

        // The callback reads the same jobList the adapter shows, so headers follow every search
        // and filter without being rebuilt. The header height comes from R.dimen.header_height.
        recyclerViewItemDecoration = new RecyclerViewItemDecoration(this, getResources().getDimensionPixelSize(R.dimen.header_height), true, getSectionCallback(jobList));
        recList.addItemDecoration(recyclerViewItemDecoration);

        runOnUiThread(() -> jobListAdapter.notifyDataSetChanged());
    }

    /**
     * Tells the item decoration where to draw a header and what text to print. With no
     * bottom-sheet filter, headers come from each model's header field. With a filter, the whole
     * list gets one header named after that filter.
     */
    private RecyclerViewItemDecoration.SectionCallback getSectionCallback(ArrayList<JobDataModel.ModuleDataModel> jobList) {
        return new RecyclerViewItemDecoration.SectionCallback() {
            @Override
            public boolean isSectionHeader(int position) {
                JobDataModel.ModuleDataModel jobDetails = jobList.get(position);
                if (selectedFilter.equals("")) {
                    // A header starts wherever the header text differs from the previous row's.
                    // LoadData keeps rows with the same header in one run, so rows Today, Today,
                    // Tomorrow, Past get headers at positions 0, 2 and 3 only.
                    return position == 0 || !jobDetails.header.equals(jobList.get(position - 1).header);
                } else {
                    // A filtered list comes from a single bucket, so only the first row gets a
                    // header. This holds even for the past filter, whose pastJobList also holds
                    // rows whose header field reads Yesterday.
                    return position == 0;
                }
            }

            @Override
            public String getSectionHeaderName(int position) {

                // Any filter value not named here, including "past", falls through to "Past".
                if (selectedFilter.equals("")) {
                    return jobList.get(position).header;
                } else if (selectedFilter.equals("today")) {
                    return "Today";
                } else if (selectedFilter.equals("tomorrow")) {
                    return "Tomorrow";
                } else if (selectedFilter.equals("yesterday")) {
                    return "Yesterday";
                } else if (selectedFilter.equals("future")) {
                    return "Future";
                } else {
                    return "Past";
                }
            }
        };
    }

    /**
     * Runs on every start, including a return from the details or tracking screens, so the list
     * and the live bar are read again each time. The progress bar shown here blocks touches until
     * a parse path or a network error callback hides it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        showProgressBar();
        swipeRefresh();

        // When tracking is off, the live bar and the keep-screen-on flag are left untouched here.
        if (Helpers.isTrackingEnabled) {
            setupLiveEventBar();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The toolbar's up arrow acts like back; returning true marks the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }


    /**
     * Wires the search box, the list with its row callbacks, and pull-to-refresh. It creates
     * recList, so it must run before onCreate adds the item decoration.
     */
    private void init() {
        findViewById(R.id.searchIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.requestFocus();
            }
        });

        // Clearing the text fires onTextChanged with an empty string, which does the restoring;
        // clearFocus only drops the cursor.
        searchCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
                search.clearFocus();
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                // Empty text restores the current segment's or filter's list rather than the full list.
                if (newText.isEmpty()) {
                    filterList(segment.getVisibility() == View.VISIBLE ? selectedSegment : selectedFilter);
                    searchCancelBtn.setVisibility(View.GONE);
                } else {

                    // Each keystroke rebuilds jobList from the whole source bucket instead of
                    // narrowing the previous result, so deleting characters widens the match
                    // again.
                    jobList.clear();
                    searchCancelBtn.setVisibility(View.VISIBLE);

                    ArrayList<JobDataModel.ModuleDataModel> filteredList = new ArrayList<>();
                    ArrayList<JobDataModel.ModuleDataModel> tempList = new ArrayList<>();

                    // The segment wins while its control is visible. Otherwise the bottom-sheet
                    // filter is used, and "" or any name not listed below searches jobListAll.
                    String filter = segment.getVisibility() == View.VISIBLE ? selectedSegment : selectedFilter;

                    switch (filter) {
                        case "today":
                            tempList.addAll(todayJobList);
                            break;
                        case "future":
                            tempList.addAll(futureJobList);
                            break;
                        case "past":
                            tempList.addAll(pastJobList);
                            break;
                        case "tomorrow":
                            tempList.addAll(tomorrowJobList);
                            break;
                        case "yesterday":
                            tempList.addAll(yesterdayJobList);
                            break;
                        case "pastExceptYesterday":
                            tempList.addAll(pastJobsExceptYesterday);
                            break;
                        case "futureExceptTomorrow":
                            tempList.addAll(futureJobsExceptTomorrow);
                            break;
                        default:
                            tempList.addAll(jobListAll);
                            break;
                    }
                    for (ModuleDataModel data : tempList) {
                        // The query must appear, ignoring case, inside subject, property name,
                        // address5, start date and end date joined by single spaces. With subject
                        // "Boiler service", an empty property name and address5 "AB1 2CD", the
                        // text holds "Boiler service  AB1 2CD" with two spaces, so "ab1" matches
                        // but "service ab1" does not.
                        String groupedString = data.subject + " " + data.propertyName + " " + data.address5 +
                                " " + data.startDate + " " + data.endDate;

                        if (groupedString.toLowerCase().contains(newText.toLowerCase())) {
                            filteredList.add(data);
                        }
                    }
                    jobList.addAll(filteredList);
                    jobListAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recList = findViewById(R.id.openJobRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
        // Row callbacks receive adapter positions, which index jobList as it is at the moment of
        // the tap, so they always refer to the row that is currently shown.
        jobListAdapter = new JobListAdapter(jobList, new JobListAdapter.AdapterCallback() {
            @Override
            public void onItemClicked(Integer position) {
                // The appointment id goes in "Id" and the job's own Id in "jobId"; these are
                // different fields of the model. The whole model also travels as a Serializable
                // bundle entry.
                Intent intent = new Intent(JobListActivity.this, JobDetailsActivity.class);
                intent.putExtra("Id", jobList.get(position).AppointmentId);
                intent.putExtra("module", jobList.get(position).module);
                intent.putExtra("jobId", jobList.get(position).Id);
                intent.putExtra("isStopped", jobList.get(position).isStopped);
                intent.putExtra("jobType", jobList.get(position).jobType);
                Bundle bundle = new Bundle();
                bundle.putSerializable("jobDetails", jobList.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onWebBtnClicked(Integer position) {
                // The web view address is the base from getWebViewURL plus a returnUrl parameter
                // pointing at the appointment's view page by AppointmentId.
                Intent intent = new Intent(JobListActivity.this, WebViewActivity.class);
                String url = getWebViewURL(getApplicationContext());
                url += "&returnUrl=/Engineer/Appointment/ViewAppointment?appid=" + jobList.get(position).AppointmentId;

                intent.putExtra("url", url);
                startActivity(intent);
            }

            @Override
            public void onStartBtnClicked(int position) {
                // Stored first, because startAppointmentRequest and its success handler read jobId
                // long after this callback has returned.
                jobId = jobList.get(position).AppointmentId;
                // A stopped job goes straight to the tracking screen and skips the live check, the
                // location fix and the confirmation.
                if (jobList.get(position).isStopped) {
                    Intent intent = new Intent(JobListActivity.this, TrackAppointmentActivity.class);
                    intent.putExtra("Id", jobList.get(position).AppointmentId);
                    intent.putExtra("isStopped", jobList.get(position).isStopped);
                    intent.putExtra("subject", jobList.get(position).subject);
                    startActivity(intent);
                } else {
                    // isAppointmentLive and liveAppointmentId are shared statics kept up to date
                    // by getLiveAppointmentDetails and the start request. Only one appointment is
                    // tracked at a time: another live one blocks this start, and tapping start on
                    // the live one reopens its tracking screen.
                    if (isAppointmentLive) {
                        if (jobList.get(position).AppointmentId != liveAppointmentId) {
                            String msg = "Job No " + liveJobId + " (App ID " + liveAppointmentId + " ) must be stopped before you can proceed.";
                            showErrorDialog(mContext, "", msg);
                        } else {
                            Intent intent = new Intent(mContext, TrackAppointmentActivity.class);
                            intent.putExtra("Id", jobId);
                            startActivity(intent);
                        }
                    } else {
                        // Every early return below hides the progress bar again, because
                        // showProgressBar also makes the window ignore touches.
                        showProgressBar();

                        // Without the permission it is asked for, and the engineer taps again
                        // once it is granted.
                        if (!checkLocationPermission()) {
                            requestLocationPermission();
                            hideProgressBar();
                            return;
                        }

                        // Asks for a fine-accuracy, high-power provider; LocationManager chooses
                        // which provider actually answers.
                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        criteria.setPowerRequirement(Criteria.POWER_HIGH);
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Only the GPS provider is checked. With it off, no fix is requested and
                        // the engineer is told to enable location.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            showErrorDialog(mContext, "", "Please turn on your location service to start your appointment.");
                            hideProgressBar();
                            return;
                        }
                        // Requests exactly one fix. The null Looper makes the callback arrive on
                        // the calling thread, which here is the main thread. Until the fix
                        // arrives, the progress bar stays up.
                        locationManager.requestSingleUpdate(criteria,
                                new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location loc) {
                                        // The fix goes into Helpers.location, which
                                        // startAppointmentRequest reads later. The row position is
                                        // kept so the row can be redrawn once the start succeeds.
                                        location = loc;
                                        hideProgressBar();
                                        selectedIndex = position;
                                        showDialogBox(R.string.app_name, R.string.wantToStartAppointment);
                                    }
                                }, null);
                    }
                }
            }
        });
        recList.setAdapter(jobListAdapter);
        recList.invalidate();

        // Pull-to-refresh runs the same fetch as onStart and drops any bottom-sheet filter.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts a fresh fetch. It empties the day buckets and resets selectedFilter but leaves
     * jobList alone, so the old rows stay on screen until parseDashboardResponse clears jobList
     * and regroups.
     */
    private void swipeRefresh() {
        selectedFilter = "";
        todayJobList.clear();
        futureJobList.clear();
        pastJobList.clear();
        jobListAll.clear();
        tomorrowJobList.clear();
        futureJobsExceptTomorrow.clear();
        yesterdayJobList.clear();
        pastJobsExceptYesterday.clear();

        // "Job", "All" and any other name not listed go to JobAPI. For "All", that task starts the
        // chain through the other modules.
        switch (moduleName) {
            case "Quote":
                new QuoteAPI().execute();
                break;
            case "Call Log":
                new CallLogAPI().execute();
                break;
            case "Other":
                new OtherAPI().execute();
                break;
            default:
                new JobAPI().execute();
                break;
        }
    }

    /**
     * Takes a View so a layout can use it as an onClick handler. jobList.size() is the visible
     * count, so the stored number reflects whatever search or filter was applied when leaving.
     */
    public void MoveToPreviousActivity(View view) {
        super.onBackPressed();
        Helpers.prevJobCount = jobList.size();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning false lets the SearchView handle submit itself.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Forwards each SearchView change to searchQuery. Returning false leaves the SearchView's
     * default action in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        searchQuery(newText);
        return false;
    }

    /**
     * Uses the same match rule as the TextWatcher in init, but it looks only at selectedFilter and
     * only knows today, future and past; any other filter searches jobListAll. It always returns
     * false.
     */
    private Boolean searchQuery(String newText) {
        if (newText.isEmpty()) {
            filterList(selectedFilter);
        } else {
            jobList.clear();
            ArrayList<JobDataModel.ModuleDataModel> filteredList = new ArrayList<>();
            ArrayList<JobDataModel.ModuleDataModel> tempList = new ArrayList<>();

            if (selectedFilter.equals("today")) {
                tempList.addAll(todayJobList);
            } else if (selectedFilter.equals("future")) {
                tempList.addAll(futureJobList);
            } else if (selectedFilter.equals("past")) {
                tempList.addAll(pastJobList);
            } else {
                tempList.addAll(jobListAll);
            }
            for (ModuleDataModel data : tempList
            ) {
                String groupedString = data.subject + " " + data.propertyName + " " + data.address5 +
                        " " + data.startDate + " " + data.endDate;

                if (groupedString.toLowerCase().contains(newText.toLowerCase())) {
                    filteredList.add(data);
                }
            }
            jobList.addAll(filteredList);
            jobListAdapter.notifyDataSetChanged();
        }
        return false;
    }

    /**
     * Regroups a list fetched from the server. LoadData sorts that list in place and appends to
     * jobList, so callers clear jobList first.
     */
    private void GroupData(ArrayList<JobDataModel.ModuleDataModel> jobs) {
        LoadData(true, jobs);
    }

    /**
     * Builds the day buckets and the grouped jobList, from the intent's "jobList" extra when
     * isGrouping is false or from newJobList when it is true. It appends to jobList without
     * clearing it. With isGrouping false it does not notify the adapter, which is what lets
     * onCreate call it before the adapter exists.
     */
    private void LoadData(Boolean isGrouping, ArrayList<JobDataModel.ModuleDataModel> newJobList) {

        // Read again on every call, so moduleName and jobType always match the current intent.
        moduleName = getIntent().getExtras().getString("module");
        jobType = getIntent().getExtras().getString("jobType");

        ArrayList<JobDataModel.ModuleDataModel> jobs = new ArrayList<>();

        if (isGrouping) {
            jobs = newJobList;
        } else {
            // With the "refresh" extra set, the passed list is ignored and the data is fetched
            // from the server instead, by the refresh onStart runs.
            jobs = (ArrayList<JobDataModel.ModuleDataModel>) getIntent().getExtras().getSerializable("jobList");
            boolean isRefresh = getIntent().getExtras().getBoolean("refresh", false);
            if (isRefresh) {
                mSwipeRefreshLayout.setRefreshing(true);
                return;
            }
        }

        // Collections.sort is stable and the bucket lists are re-sorted below, so jobs whose start
        // dates are equal keep the order they arrived in. This pass also sorts the caller's list
        // in place.
        Collections.sort(jobs, new DateComparator(Helpers.comparison.descending));

        // Shifting by DAY_OF_YEAR rolls over month and year ends, so tomorrow and yesterday are
        // correct on the last and first day of a year.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();

        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date yesterday = calendar.getTime();

        // Formatting with "dd/MM/yy" and parsing the result back drops the time of day, leaving
        // midnight in the default time zone. At 14:30, todayDate, tomorrow and yesterday all
        // become midnights, so the comparisons below compare whole days.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
        Date todayDate = null;
        try {
            todayDate = formatter.parse(formatter.format(new Date()));
            tomorrow = formatter.parse(formatter.format(tomorrow));
            yesterday = formatter.parse(formatter.format(yesterday));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Each job is classified once, and the same object may go into two buckets.
        for (int i = 0; i < jobs.size(); i++) {

            JobDataModel.ModuleDataModel job = jobs.get(i);

            Date stDate = new Date(0);
            try {
                // Only the text before the first space of startDate is parsed, with the same
                // "dd/MM/yy" pattern. For example, "05/03/24 09:00" gives "05/03/24". A start date
                // in any other layout throws ParseException, and the job counts as the oldest
                // past one, as DateComparator sorts it.
                stDate = formatter.parse(jobs.get(i).startDate.split(" ")[0]);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Traced from today: a start the day after today is after todayDate and equal to
            // tomorrow, so it goes to futureJobList and tomorrowJobList. A start two or more days
            // ahead goes to futureJobList and futureJobsExceptTomorrow. A start the day before
            // goes to pastJobList and yesterdayJobList, and an older one to pastJobList and
            // pastJobsExceptYesterday.
            if (stDate.compareTo(todayDate) > 0) {
                System.out.println("Date1 is after Date2");
                job.header = "Future";
                futureJobList.add(job);

                if (stDate.compareTo(tomorrow) == 0) {
                    // The header set here replaces "Future" on the entry already added to
                    // futureJobList, the same object. Tomorrow's jobs therefore carry the
                    // "Tomorrow" header in every list that holds them.
                    job.header = "Tomorrow";
                    tomorrowJobList.add(job);
                } else {
                    futureJobsExceptTomorrow.add(jobs.get(i));
                }

            } else if (stDate.compareTo(todayDate) < 0) {
                job.header = "Past";
                pastJobList.add(job);

                if (stDate.compareTo(yesterday) == 0) {
                    // Yesterday's entries in pastJobList are the same objects, so they also carry
                    // the "Yesterday" header instead of "Past".
                    job.header = "Yesterday";
                    yesterdayJobList.add(job);
                } else {
                    pastJobsExceptYesterday.add(jobs.get(i));
                }

            } else {
                System.out.println("Date1 is equal to Date2");
                // Equal to todayDate means the start falls today, whatever its time of day.
                jobs.get(i).header = "Today";
                todayJobList.add(jobs.get(i));
            }
        }

        // Each bucket is sorted on its own: upcoming days run earliest first and past days run
        // latest first, so within each section the rows closest to today come first.
        Collections.sort(todayJobList, new DateComparator(Helpers.comparison.ascending));
        Collections.sort(tomorrowJobList, new DateComparator(Helpers.comparison.ascending));
        Collections.sort(futureJobsExceptTomorrow, new DateComparator(Helpers.comparison.ascending));
        Collections.sort(yesterdayJobList, new DateComparator(Helpers.comparison.descending));
        Collections.sort(pastJobsExceptYesterday, new DateComparator(Helpers.comparison.descending));
        Collections.sort(futureJobList, new DateComparator(Helpers.comparison.ascending));
        Collections.sort(pastJobList, new DateComparator(Helpers.comparison.descending));

        // The grouped order Today, Tomorrow, later Future, Yesterday, older Past keeps rows with
        // the same header in one run for the decoration. With a filter still set, the buckets are
        // rebuilt but only the filtered bucket is shown, and jobListAll keeps its previous
        // contents.
        if (selectedFilter.equals("")) {
            jobList.addAll(todayJobList);
            jobList.addAll(tomorrowJobList);
            jobList.addAll(futureJobsExceptTomorrow);
            jobList.addAll(yesterdayJobList);
            jobList.addAll(pastJobsExceptYesterday);
            jobListAll.clear();
            jobListAll.addAll(jobList);

            // Only the server path notifies here; the onCreate path relies on the adapter being
            // created afterwards.
            if (isGrouping) {
                runOnUiThread(() -> jobListAdapter.notifyDataSetChanged());
            }
        } else {
            filterList(selectedFilter);
        }

        // Stops the pull-to-refresh spinner on every path that gets this far.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Today's date as "dd/MM/yy" text, the same pattern LoadData uses to drop the time of day.
     */
    private String getDateTime() {
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Toggles the Today/Future/Past segment control. Hiding it shows the whole grouped list.
     * Showing it opens the first non-empty list of today, future and past, in that order. Either
     * way any bottom-sheet filter is dropped.
     */
    public void showSegment(View view) {
        TextView defaultSelectedSegment = null;
        if (segment.getVisibility() == View.VISIBLE) {
            segment.setVisibility(View.GONE);
            filterList("");
        } else {
            segment.setVisibility(View.VISIBLE);
            // For today, selectSegment is not called, so selectedSegment and the segment colours
            // keep their earlier values. For future or past, selectSegment restyles the control
            // and filters once more.
            if (todayJobList.size() > 0) {
                filterList("today");
            } else if (futureJobList.size() > 0) {
                filterList("future");
                defaultSelectedSegment = findViewById(R.id.segment_future);
            } else {
                filterList("past");
                defaultSelectedSegment = findViewById(R.id.segment_past);
            }
        }
        // Cleared after filtering so the section headers come from each row's header field while
        // segments are in use; the decoration reads selectedFilter when it draws.
        selectedFilter = "";

        if (defaultSelectedSegment != null) {
            selectSegment((View) defaultSelectedSegment);
        }

    }

    /**
     * Bottom-sheet filter with rows for today, tomorrow, future, yesterday and past. Opening it
     * hides the segment control and clears selectedSegment, so searches and section headers then
     * follow selectedFilter.
     */
    public void showDialog(View view) {
        segment.setVisibility(View.GONE);
        selectedSegment = "";

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bottom_sheet_layout);

        LinearLayout today = dialog.findViewById(R.id.today);

        // Each row is shown only when its bucket holds jobs.
        if (todayJobList.size() > 0) {
            today.setVisibility(View.VISIBLE);
        } else {
            today.setVisibility(View.GONE);
        }

        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectedFilter = "today";
                filterList(selectedFilter);
            }
        });

        LinearLayout future = dialog.findViewById(R.id.future);
        // The Future row depends on jobs after tomorrow, yet choosing it lists futureJobList,
        // which also holds tomorrow's jobs. The Past row works the same way with yesterday.
        if (futureJobsExceptTomorrow.size() > 0) {
            future.setVisibility(View.VISIBLE);
        } else {
            future.setVisibility(View.GONE);
        }

        future.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectedFilter = "future";
                filterList(selectedFilter);
            }
        });

        LinearLayout past = dialog.findViewById(R.id.past);
        if (pastJobsExceptYesterday.size() > 0) {
            past.setVisibility(View.VISIBLE);
        } else {
            past.setVisibility(View.GONE);
        }

        past.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectedFilter = "past";
                filterList(selectedFilter);
            }
        });

        LinearLayout tomorrow = dialog.findViewById(R.id.tomorrow);
        if (tomorrowJobList.size() > 0) {
            tomorrow.setVisibility(View.VISIBLE);
        } else {
            tomorrow.setVisibility(View.GONE);
        }

        tomorrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectedFilter = "tomorrow";
                filterList(selectedFilter);
            }
        });

        LinearLayout yesterday = dialog.findViewById(R.id.yesterday);
        if (yesterdayJobList.size() > 0) {
            yesterday.setVisibility(View.VISIBLE);
        } else {
            yesterday.setVisibility(View.GONE);
        }

        yesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectedFilter = "yesterday";
                filterList(selectedFilter);
            }
        });

        // Remove filter returns to the full grouped list with a header for each run of rows.
        TextView removeFilter = dialog.findViewById(R.id.removeFilter);
        removeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                selectedFilter = "";
                filterList(selectedFilter);
            }
        });

        TextView cancel = dialog.findViewById(R.id.cancelDialog);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss();
            }
        });

        // A check mark shows the filter currently applied; with no filter, no mark is shown.
        if (selectedFilter.equals("today")) {
            dialog.findViewById(R.id.todayCheckMark).setVisibility(View.VISIBLE);
        } else if (selectedFilter.equals("future")) {
            dialog.findViewById(R.id.futureCheckMark).setVisibility(View.VISIBLE);
        } else if (selectedFilter.equals("past")) {
            dialog.findViewById(R.id.pastCheckMark).setVisibility(View.VISIBLE);
        } else if (selectedFilter.equals("tomorrow")) {
            dialog.findViewById(R.id.tomorrowCheckMark).setVisibility(View.VISIBLE);
        } else if (selectedFilter.equals("yesterday")) {
            dialog.findViewById(R.id.yesterdayCheckMark).setVisibility(View.VISIBLE);
        }

        dialog.show();
        // The size, background, animation and gravity are set after show, which stretches the
        // sheet to full width at the bottom of the screen with a transparent frame.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Click handler for the three segment TextViews, also called by showSegment. It records the
     * choice in selectedSegment and filters the list. Any view id other than past or future counts
     * as today.
     */
    public void selectSegment(View view) {
        TextView txtView = (TextView) view;

        int bg = ContextCompat.getColor(this, R.color.colorPrimary);
        int white = ContextCompat.getColor(this, R.color.colorWhite);
        int black = ContextCompat.getColor(this, R.color.black);
        int gray = ContextCompat.getColor(this, R.color.semiTransparentColor);

        // All three segments are greyed first, so only the tapped view stays highlighted.
        TextView past = findViewById(R.id.segment_past);
        past.setBackgroundColor(gray);
        past.setTextColor(black);

        TextView today = findViewById(R.id.segment_today);
        today.setBackgroundColor(gray);
        today.setTextColor(black);

        TextView future = findViewById(R.id.segment_future);
        future.setBackgroundColor(gray);
        future.setTextColor(black);

        txtView.setBackgroundColor(bg);
        txtView.setTextColor(white);

        // A switch on R.id values needs them to be compile-time constants, which they are in an
        // app module.
        switch (view.getId()) {
            case R.id.segment_past:
                selectedSegment = "past";
                filterList("past");
                break;
            case R.id.segment_future:
                selectedSegment = "future";
                filterList("future");
                break;
            default:
                selectedSegment = "today";
                filterList("today");
                break;
        }

        // setText("") fires onTextChanged with empty text, which shows the chosen segment again.
        if (!search.getText().toString().isEmpty()) {
            search.setText("");
            search.clearFocus();
        }

    }

    /**
     * Copies one bucket into jobList by name; "" or an unknown name gives jobListAll. Tomorrow's
     * jobs appear under both "tomorrow" and "future", and yesterday's under both "yesterday" and
     * "past".
     */
    private void filterList(String filter) {
        jobList.clear();
        if (filter.isEmpty()) {
            jobList.addAll(jobListAll);
        } else if (filter.equals("today")) {
            jobList.addAll(todayJobList);
        } else if (filter.equals("future")) {
            jobList.addAll(futureJobList);
        } else if (filter.equals("futureExceptTomorrow")) {
            jobList.addAll(futureJobsExceptTomorrow);
        } else if (filter.equals("past")) {
            jobList.addAll(pastJobList);
        } else if (filter.equals("pastExceptYesterday")) {
            jobList.addAll(pastJobsExceptYesterday);
        } else if (filter.equals("tomorrow")) {
            jobList.addAll(tomorrowJobList);
        } else if (filter.equals("yesterday")) {
            jobList.addAll(yesterdayJobList);
        } else {
            jobList.addAll(jobListAll);
        }
        // runOnUiThread runs the notify at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(() -> jobListAdapter.notifyDataSetChanged());

    }

    /**
     * Posts the dashboard request for one module. The request model is turned into JSON by Gson
     * and then into a JSONObject for ApiManager, which is built with the current mResultCallback.
     * Any failure while building the request is only logged.
     */
    private void FetchDashboardData(AppConstants.Module module) {

        JobDataModel jobDataModel = new JobDataModel();
        // Missing preference values are sent as empty strings.
        SharedPreferences sharedPreferences = getSharedPreferences("trackerpro", MODE_PRIVATE);
        String companyName = sharedPreferences.getString("companyName", "");
        String engineerName = sharedPreferences.getString("engName", "");
        String databaseName = sharedPreferences.getString("dbName", "");
        String moduleName = "";
        String url = "Api/v2/Dashboard";

        // Module.ALL matches no case, so it sends an empty module name.
        switch (module) {
            case JOB:
                moduleName = "Job";
                break;
            case QUOTE:
                moduleName = "Quote";
                break;
            case CALL:
                moduleName = "Call Log";
                break;
            case OTHER:
                moduleName = "Other";
                break;
        }


        // dashboardRequest is an inner class of JobDataModel, so it needs an enclosing instance,
        // and the local jobDataModel provides one.
        JobDataModel.dashboardRequest requestData = jobDataModel.new dashboardRequest(companyName,
                engineerName, databaseName, "", moduleName);

        Gson gson = new Gson();
        String json = gson.toJson(requestData);

        try {
            JSONObject jsonObject = new JSONObject(json);
            apiManager = new ApiManager(mResultCallback, mContext);
            apiManager.SendRequest("Dashboard", url, Request.Method.POST, null, jsonObject, false, getApplicationContext());

        } catch (Exception ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Turns a dashboard reply into models and hands them on. The local moduleName hides the field
     * of the same name and holds the reply's "Module" value. That value, not the intent extra,
     * chooses between the single-module path, which regroups at once, and the "All" path, which
     * collects rows per module.
     */
    private void parseDashboardResponse(JSONObject jsonObject, AppConstants.Module module) {

        try {

            // A null jsonObject throws here, and the catch treats it like any other bad reply.
            JSONObject dataJson = jsonObject.getJSONObject("data");

            String moduleName = dataJson.getString("Module");
            JSONArray openJobArray = dataJson.getJSONArray("Open");
            // Both "Open" and "Closed" must be present even when only one is used, because both
            // arrays are read before either is used.
            JSONArray closedJobArray = dataJson.getJSONArray("Closed");

            JobDataModel jobModel = new JobDataModel();
            ArrayList<JobDataModel.ModuleDataModel> openJobs = new ArrayList<JobDataModel.ModuleDataModel>();
            ArrayList<JobDataModel.ModuleDataModel> closedJobs = new ArrayList<JobDataModel.ModuleDataModel>();

            for (int i = 0; i < openJobArray.length(); i++) {
                JSONObject jsonobject = openJobArray.getJSONObject(i);
                // ModuleDataModel is also an inner class, so each row is created through jobModel.
                JobDataModel.ModuleDataModel openJob = jobModel.new ModuleDataModel();
                // getInt and getBoolean throw when a key is missing or cannot be converted, which
                // drops the whole reply into the catch.
                openJob.Id = jsonobject.getInt("Id");
                openJob.AppointmentId = jsonobject.getInt("AppointmentId");
                openJob.subject = jsonobject.getString("Subject");
                openJob.startDate = jsonobject.getString("StartDate");
                openJob.endDate = jsonobject.getString("EndDate");
                openJob.isStarted = jsonobject.getBoolean("IsStarted");
                openJob.isStopped = jsonobject.getBoolean("IsStopped");
                openJob.jobType = "open";

                String propertyName = jsonobject.getString("PropertyName");
                // PropertyName and Address5 are blanked when they come back as the text "null" or
                // as empty, since both feed the search text and the row.
                propertyName = ((propertyName.equals("null") || propertyName.isEmpty()) ? "" : propertyName);
                String address5 = jsonobject.getString("Address5");
                address5 = ((address5.equals("null") || address5.isEmpty()) ? "" : address5);

                openJob.propertyName = propertyName;
                openJob.address5 = address5;
                openJob.module = moduleName;
                openJob.address1 = jsonobject.getString("Address1");
                openJob.address2 = jsonobject.getString("Address2");
                openJob.address3 = jsonobject.getString("Address3");
                openJob.address4 = jsonobject.getString("Address4");
                openJob.contact1 = jsonobject.getString("Contact1");
                openJob.contact2 = jsonobject.getString("Contact2");
                openJob.contact3 = jsonobject.getString("Contact3");
                openJob.latitude = jsonobject.getString("Latitude");
                openJob.longitude = jsonobject.getString("Longitude");
                openJob.address = jsonobject.getString("Address");
                openJob.customerName = jsonobject.getString("CustomerName");
                openJob.description = jsonobject.getString("Description");
                openJobs.add(openJob);
            }

            // A single-module reply is regrouped straight away; jobList is cleared first because
            // LoadData appends to it.
            if (!moduleName.equals("All") && jobType.equals("open")) {
                jobList.clear();
                GroupData(openJobs);
                hideProgressBar();
                return;
            }
            else if (moduleName.equals("All") && jobType.equals("open")) {
                switch (module) {
                    case JOB:
                        openJobModuleList.addAll(openJobs);
                        break;
                    case QUOTE:
                        openQuoteModuleList.addAll(openJobs);
                        break;
                    case CALL:
                        openCallLogModuleList.addAll(openJobs);
                        break;
                    case OTHER:
                        openOtherModuleList.addAll(openJobs);
                        break;
                    case ALL:
                        jobList.clear();
                        jobList.addAll(openJobModuleList);
                        jobList.addAll(openQuoteModuleList);
                        jobList.addAll(openCallLogModuleList);
                        jobList.addAll(openOtherModuleList);
                        GroupData(jobList);
                        return;
                    default:
                        return;
                }

                hideProgressBar();
                return;
            }

            // Reached only when jobType is not "open", because both open branches return.
            for (int i = 0; i < closedJobArray.length(); i++) {
                JobDataModel.ModuleDataModel closedJob = jobModel.new ModuleDataModel();
                JSONObject jsonobject = closedJobArray.getJSONObject(i);
                closedJob.Id = jsonobject.getInt("Id");
                closedJob.AppointmentId = jsonobject.getInt("AppointmentId");
                closedJob.subject = jsonobject.getString("Subject");
                closedJob.startDate = jsonobject.getString("StartDate");
                closedJob.endDate = jsonobject.getString("EndDate");
                closedJob.isStarted = jsonobject.getBoolean("IsStarted");
                closedJob.isStopped = jsonobject.getBoolean("IsStopped");
                closedJob.jobType = "closed";

                String propertyName = jsonobject.getString("PropertyName");
                propertyName = ((propertyName.equals("null") || propertyName.isEmpty()) ? "" : propertyName);
                String address5 = jsonobject.getString("Address5");
                address5 = ((address5.equals("null") || address5.isEmpty()) ? "" : address5);

                closedJob.propertyName = propertyName;
                closedJob.address5 = address5;
                closedJob.module = moduleName;
                closedJob.address2 = jsonobject.getString("Address2");
                closedJob.address3 = jsonobject.getString("Address3");
                closedJob.address4 = jsonobject.getString("Address4");
                closedJob.address1 = jsonobject.getString("Address1");
                closedJob.contact1 = jsonobject.getString("Contact1");
                closedJob.contact2 = jsonobject.getString("Contact2");
                closedJob.contact3 = jsonobject.getString("Contact3");
                closedJob.latitude = jsonobject.getString("Latitude");
                closedJob.longitude = jsonobject.getString("Longitude");
                closedJob.address = jsonobject.getString("Address");
                closedJob.customerName = jsonobject.getString("CustomerName");
                closedJob.description = jsonobject.getString("Description");
                closedJobs.add(closedJob);
            }

            // Closed rows take the same single-module and "All" paths as the open ones.
            if (!moduleName.equals("All") && jobType.equals("closed")) {
                jobList.clear();
                GroupData(closedJobs);
                hideProgressBar();
                return;
            }
             if (moduleName.equals("All") && jobType.equals("closed")) {
                switch (module) {
                    case JOB:
                        closedJobModuleList.addAll(closedJobs);
                        break;
                    case QUOTE:
                        closedQuoteModuleList.addAll(closedJobs);
                        break;
                    case CALL:
                        closedCallLogModuleList.addAll(closedJobs);
                        break;
                    case OTHER:
                        closedOtherModuleList.addAll(closedJobs);
                        break;
                    case ALL:
                        jobList.clear();
                        jobList.addAll(closedJobModuleList);
                        jobList.addAll(closedQuoteModuleList);
                        jobList.addAll(closedCallLogModuleList);
                        jobList.addAll(closedOtherModuleList);
                        GroupData(jobList);
                        return;
                    default:
                        return;
                }

                hideProgressBar();
                return;
            }

        } catch (Exception ex) {
            // A failure while reading the reply leaves jobList as it was, because it is cleared
            // only after parsing; here only the spinner and the progress bar are stopped.
            mSwipeRefreshLayout.setRefreshing(false);
            hideProgressBar();
        }
    }

    /**
     * Keeps the live-appointment bar in step with the shared Helpers state. Tapping the bar opens
     * tracking for liveAppointmentId. The listener is set either way but can only be tapped while
     * the bar is visible.
     */
    private void setupLiveEventBar() {
        liveEventBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, TrackAppointmentActivity.class);
                intent.putExtra("Id", liveAppointmentId);
                startActivity(intent);
            }
        });

        // The keep-screen-on flag follows the live state each time the activity starts with
        // tracking enabled.
        if (isAppointmentLive) {
            liveEventBar.setVisibility(View.VISIBLE);
            TextView title = findViewById(R.id.liveJobTitle);
            title.setText(liveAppointmentTitle);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            liveEventBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Confirmation before starting: Yes runs startAppointment, and No only closes the dialog.
     * title and msg are string resource ids.
     */
    private void showDialogBox(Integer title, Integer msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startAppointment();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Blocks the screen and asks the server whether an appointment is already live; the start
     * request is sent only when none is.
     */
    private void startAppointment() {
        showProgressBar();

        getLiveAppointmentDetails(true);
    }

    /**
     * Fetches the engineer's ongoing appointment and stores it in the shared Helpers fields. With
     * wantsStartAppointment true it is the gate before startAppointmentRequest. With false it only
     * refreshes those fields after a start.
     */
    private void getLiveAppointmentDetails(Boolean wantsStartAppointment) {

        // dbName, engName and engId are the Helpers statics, not the SharedPreferences values that
        // FetchDashboardData reads.
        EventRequestModel requestData = new EventRequestModel(dbName, engName, engId);
        Call<AppointmentStatusResponseModel> call = new ApiClient(this).getClient().getOngoingAppointmentStatus(requestData);
        call.enqueue(new Callback<AppointmentStatusResponseModel>() {
            @Override
            public void onResponse(Call<AppointmentStatusResponseModel> call, Response<AppointmentStatusResponseModel> response) {

                AppointmentStatusResponseModel appointmentStatusResponse = response.body();
                // An error status or an answer without data is handled as a failed call.
                if (appointmentStatusResponse == null || appointmentStatusResponse.getData() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                LiveDataModel data = appointmentStatusResponse.getData();

                if (data.getIsStarted()) {
                    isAppointmentLive = true;
                    liveAppointmentTitle = data.getTitle();
                    liveAppointmentId = data.getAppointmentId();

                    // liveJobId becomes the second word of the title when the title has more than
                    // two words: "Job 123 Boiler check" gives "123". With two words or fewer,
                    // liveJobId keeps its previous value.
                    String[] splittedTitle = liveAppointmentTitle.split(" ");

                    if (splittedTitle.length > 2) {
                        liveJobId = splittedTitle[1];
                    }

                    // Another appointment is already live, so the start stops here with an error.
                    if (wantsStartAppointment) {
                        String msg = "Tracking on appointment " + liveAppointmentId + " must be stopped before you can proceed.";
                        showErrorDialog(mContext, "", msg);
                        hideProgressBar();
                    }
                } else {
                    // Nothing is live, so the shared fields are reset. When starting, the start
                    // request follows, and an IOException from it is sent to onFailure's dialog.
                    isAppointmentLive = false;
                    liveAppointmentTitle = "";
                    liveAppointmentId = 0;
                    liveJobId = "";
                    try {
                        if (wantsStartAppointment) {
                            startAppointmentRequest();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailure(call, e);
                    }
                }
            }

            @Override
            public void onFailure(Call<AppointmentStatusResponseModel> call, Throwable t) {
                // Every failure, including an error reply turned into an HttpException above, ends
                // with the same dialog and unblocks the screen.
                showErrorDialog(mContext, "Something went Wrong", "Please try again, after sometime.");
                hideProgressBar();
            }
        });
    }

    /**
     * Relies on Helpers.location set by the single location update in onStartBtnClicked. With no
     * address from the geocoder, the address and postcode are sent as "".
     */
    private void startAppointmentRequest() throws IOException {

        // The confirmation that leads here is shown only from the location callback, which sets
        // location first.
        Double lat = location.getLatitude();
        Double lng = location.getLongitude();
        String createdDate = null;

        // LocalDateTime needs API 26, so older devices send a null createdDate. The value is the
        // ISO text of local wall-clock time with "Z" appended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createdDate = LocalDateTime.now().toString() + "Z";
        }

        // Reverse geocoding runs on the calling thread, here the main thread inside a Retrofit
        // callback.
        List<Address> addressList = Helpers.getAddressFromLatLng(mContext, location);
        boolean noAddress = addressList == null || addressList.isEmpty();
        String address = noAddress ? "" : Helpers.removeCountryFromAddress(addressList.get(0).getAddressLine(0));
        String postCode = noAddress ? "" : addressList.get(0).getPostalCode();

        // The argument order must match the StartAppointmentRequestModel constructor; the
        // coordinates are sent as strings.
        StartAppointmentRequestModel requestData = new StartAppointmentRequestModel(jobId, true, false, lat.toString(), lng.toString(), createdDate, dbName, engName, engId, false, address, postCode);
        Call<StartAppointmentResponseModel> call = new ApiClient(this).getClient().startAppointment(requestData);
        call.enqueue(new Callback<StartAppointmentResponseModel>() {
            @Override
            public void onResponse(Call<StartAppointmentResponseModel> call, Response<StartAppointmentResponseModel> response) {
                hideProgressBar();
                // Success needs a body whose data is neither null nor the text "false".
                if (response.body() != null && !"false".equals(response.body().getData()) && response.body().getData() != null) {
                    showToast("Appointment started successfully.");
                    // After a successful start, the location service is started, the live details
                    // are fetched again without starting, and the row is redrawn. The fields set
                    // below take effect at once; the fetch's reply arrives later on the main
                    // thread and replaces the blank title with the server's.
                    startLocationService();
                    getLiveAppointmentDetails(false);
                    jobListAdapter.notifyItemChanged(selectedIndex);
                    isAppointmentLive = true;
                    liveAppointmentId = jobId;
                    liveAppointmentTitle = "";

                    Intent intent = new Intent(mContext, TrackAppointmentActivity.class);
                    intent.putExtra("Id", jobId);
                    startActivity(intent);
                } else {
                    showErrorDialog(mContext, "", "Something went wrong, Please try again after sometime.");
                }
            }

            @Override
            public void onFailure(Call<StartAppointmentResponseModel> call, Throwable t) {
                hideProgressBar();
                showToast("Something went wrong! Please try again");
            }
        });
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while the spinner shows. Every path
     * that shows it must reach hideProgressBar, or the screen stays frozen.
     */
    void showProgressBar() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bar's layout space, unlike GONE.
     */
    void hideProgressBar() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * One stage of the dashboard fetch, for quotes. onPreExecute installs this stage's callbacks
     * in mResultCallback before doInBackground builds and sends the request. The reply arrives
     * through those callbacks, not through the task's result.
     */
    private class QuoteAPI extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set before doInBackground runs, so FetchDashboardData picks up this stage's
            // callback.
            mResultCallback = new IResult() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    // For "All", the Call Log stage starts before this reply is parsed. The next
                    // request is built while its own callback is installed.
                    if (moduleName.equals("All"))
                    {
                        new CallLogAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    parseDashboardResponse(response, AppConstants.Module.QUOTE);
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");
                    // Errors still start the next stage, so one failing module does not keep the
                    // later ones from loading.
                    if (moduleName.equals("All"))
                    {
                        new CallLogAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    parseDashboardResponse(null, AppConstants.Module.QUOTE);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String cmdName) {
                    // A network error ends the chain here, and later modules are not fetched.
                    Log.d(TAG, cmdName + "- Network Error");
                    hideProgressBar();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            };

            // FetchDashboardData builds another ApiManager with the same callback when it sends
            // the request.
            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            // Runs on a worker thread. The reply is not awaited here; it comes back through
            // mResultCallback, so the task returns null at once.
            FetchDashboardData(AppConstants.Module.QUOTE);
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject jsonElements) {
            super.onPostExecute(jsonElements);
        }
    }

    /**
     * Call Log stage. For "All", it hands on to OtherAPI from both its success and its error
     * callback.
     */
    private class CallLogAPI extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mResultCallback = new IResult() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    if (moduleName.equals("All"))
                    {
                        new OtherAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    parseDashboardResponse(response, AppConstants.Module.CALL);
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");
                    if (moduleName.equals("All"))
                    {
                        new OtherAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    parseDashboardResponse(null, AppConstants.Module.CALL);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String cmdName) {
                    // As in the other stages, a network error stops the chain, so the Other module
                    // is not fetched.
                    Log.d(TAG, cmdName + "- Network Error");
                    hideProgressBar();
                    mSwipeRefreshLayout.setRefreshing(false);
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
        protected void onPostExecute(JsonObject jsonElements) {
            super.onPostExecute(jsonElements);
        }
    }

    /**
     * Last stage of the "All" chain: its callbacks only parse and start nothing further.
     */
    private class OtherAPI extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mResultCallback = new IResult() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    // The reply's Module value, not the stage, decides in parseDashboardResponse
                    // whether these rows are shown at once or collected.
                    parseDashboardResponse(response, AppConstants.Module.OTHER);
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");
                    // parseDashboardResponse with null fails on its first getJSONObject call and
                    // ends in its catch, which stops the refresh spinner and hides the progress bar.
                    parseDashboardResponse(null, AppConstants.Module.OTHER);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String cmdName) {
                    Log.d(TAG, cmdName + "- Network Error");
                    hideProgressBar();
                    mSwipeRefreshLayout.setRefreshing(false);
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
        protected void onPostExecute(JsonObject jsonElements) {
            super.onPostExecute(jsonElements);
        }
    }

    /**
     * First stage, used for "Job", "All" and any module name swipeRefresh does not list. For
     * "All", its callbacks start QuoteAPI, which starts CallLogAPI, which starts OtherAPI.
     */
    private class JobAPI extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mResultCallback = new IResult() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public void notifySuccess(JSONObject response, String commandName) {
                    Log.d(TAG, "Volley JSON post" + response);
                    // Later stages run on the thread pool executor, so they do not queue behind
                    // other AsyncTasks on the default serial executor.
                    if (moduleName.equals("All"))
                    {
                        new QuoteAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    parseDashboardResponse(response, AppConstants.Module.JOB);
                }

                @Override
                public void notifyError(VolleyError error, String commandName) {
                    Log.d(TAG, "Job Details - Volley Notify Error");
                    if (moduleName.equals("All"))
                    {
                        new QuoteAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    parseDashboardResponse(null, AppConstants.Module.JOB);
                }

                @Override
                public void notifyNetworkError(JSONObject jsonObject, String cmdName) {
                    // A network error on the first stage stops the whole "All" chain.
                    Log.d(TAG, cmdName + "- Network Error");
                    hideProgressBar();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            };

            apiManager = new ApiManager(mResultCallback, mContext);
        }

        @Override
        protected JsonObject doInBackground(Void... voids) {
            // Sends the Job request; the module name sent is "Job".
            FetchDashboardData(AppConstants.Module.JOB);
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject jsonElements) {
            super.onPostExecute(jsonElements);
        }
    }

    /**
     * Regroups the intent's "jobList" extra on a background thread. The class and the LoadData
     * method can share a name because Java keeps types and methods in separate namespaces: new
     * LoadData() creates this task, while LoadData(...) calls the method.
     */
    public class LoadData extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            // The extra is read again from the intent, the same source onCreate's LoadData call
            // uses.
            ArrayList<JobDataModel.ModuleDataModel> jobs = (ArrayList<JobDataModel.ModuleDataModel>) getIntent().getExtras().getSerializable("jobList");
            GroupData(jobs);
            return null;
        }
    }
}
