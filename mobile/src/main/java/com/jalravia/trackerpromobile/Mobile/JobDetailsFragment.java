/*
 * Shows open and closed job counts on the dashboard and lets each count card open JobListActivity
 * with its list of jobs. Job data arrives as a JSON object, either through displayReceivedData or
 * from the "jobListResponseData" preference via the background LoadOfflineData task.
 * parseJobListResponse then sets both count texts and appends one ModuleDataModel per job to the
 * matching list. Parsing touches views, so it must run on the UI thread after onCreateView has
 * bound them. The host must be a DashboardActivity, which supplies runOnUiThread and showToast.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalravia.trackerpromobile.Model.JobDataModel;
import com.jalravia.trackerpromobile.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Open-count text shown before any data is parsed; onCreate fills it from the "val" argument.
     */
    private String mParam1;

    LinearLayout closedCardView;
    LinearLayout openCardView;
    TextView openCountTextView;
    TextView closedCountTextView;
    DashboardActivity activity;
    private String TAG = "Job Detail Fragment";
    /**
     * Only parseJobListResponse fills these lists, and onViewCreated empties them. The card click
     * handlers pass them on as they stand at the moment of the tap.
     */
    ArrayList<JobDataModel.ModuleDataModel> openJobList = new ArrayList<>();
    ArrayList<JobDataModel.ModuleDataModel> closedJobList = new ArrayList<>();

    private String mParam2;

    public JobDetailsFragment() {
    }

    /**
     * Stores the two strings under param1 and param2. onCreate reads param2 back but takes mParam1
     * from the "val" key.
     */
    public static JobDetailsFragment newInstance(String param1, String param2) {
        JobDetailsFragment fragment = new JobDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("val");
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_details_layout, container, false);
        openCountTextView = view.findViewById(R.id.openJobCountTextView);
        closedCountTextView = view.findViewById(R.id.closedJobCountTextView);
        // Shows the passed-in count at once; a parsed response replaces it later.
        openCountTextView.setText(mParam1);
        openCardView = view.findViewById(R.id.openJobCardView);
        openCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is serialized when the activity starts, so jobs parsed after the tap do
                // not reach that screen.
                Intent openJobScreen = new Intent();
                openJobScreen.setClass(getActivity(), JobListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("jobList", openJobList);
                openJobScreen.putExtras(bundle);
                startActivity(openJobScreen);
            }
        });
        closedCardView = view.findViewById(R.id.closedJobCardView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closedCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent closedJobScreen = new Intent();
                closedJobScreen.setClass(getActivity(), JobListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("jobList", closedJobList);
                closedJobScreen.putExtras(bundle);
                startActivity(closedJobScreen);
            }
        });
        // The fragment and its lists can outlive the view, so clearing here stops jobs from a
        // previous view doubling up when the view is recreated.
        openJobList.clear();
        closedJobList.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity. The reference is used later
        // for runOnUiThread and showToast.
        activity = (DashboardActivity) context;
    }


    /**
     * Entry point for a fetched response. Call it on the UI thread after the view exists, because
     * parsing sets text views.
     */
    protected void displayReceivedData(JSONObject jobResponse) {
        parseJobListResponse(jobResponse);
    }

    /**
     * An empty or malformed cached string makes the JSONObject constructor throw JSONException out
     * of this method before anything is posted. Only the list parsing is posted to the UI thread,
     * because it updates views.
     */
    private void loadJobListFromLocalStorage() throws JSONException {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("trackerpro", Context.MODE_PRIVATE);
        String jobListResponseData = sharedPreferences.getString("jobListResponseData", "");
        JSONObject obj = new JSONObject(jobListResponseData);
        try {
            activity.runOnUiThread(() -> {
                parseJobListResponse(obj);
            });
        } catch (Exception exception1) {
            Log.e(TAG, "Could not parse malformed JSON");
        }
    }

    /**
     * Expects data.OpenJob and data.ClosedJob arrays plus OpenCount and ClosedCount. A missing key
     * or wrong type throws, gets logged and stops parsing, so jobs added before the failure stay
     * in the lists. Items are always appended and never replace earlier ones.
     */
    private void parseJobListResponse(JSONObject jobResponse) {
        try {
            JSONObject data = jobResponse.getJSONObject("data");
            JSONArray openList = data.getJSONArray("OpenJob");
            JSONArray closedList = data.getJSONArray("ClosedJob");
            openCountTextView.setText(data.getString("OpenCount"));
            closedCountTextView.setText(data.getString("ClosedCount"));
            // Serves only as the outer instance needed to create the inner ModuleDataModel
            // objects.
            JobDataModel dataModel = new JobDataModel();
            for(int i=0; i<openList.length(); i++) {
                JobDataModel.ModuleDataModel task = dataModel.new ModuleDataModel();
                JSONObject jsonobject = openList.getJSONObject(i);
                task.Id = jsonobject.getInt("JobId");
                task.subject = jsonobject.getString("Subject");
                task.startDate = jsonobject.getString("StartDate");
                task.endDate = jsonobject.getString("EndDate");
                String propertyName = jsonobject.getString("PropertyName");
                // getString returns the text "null" for a JSON null, so both that and an empty
                // value become "". JobListAdapter shows "--" for an empty property name.
                propertyName = (propertyName.equals("null") || propertyName.isEmpty() ? "" : propertyName);
                String address5 = jsonobject.getString("Address5");
                address5 = (address5.equals("null") || address5.isEmpty() ? "" : address5);
                task.propertyName = propertyName;
                task.address5 = address5;
                openJobList.add(task);
            }
            // Same field mapping as the open loop, but the results go into closedJobList.
            for(int i=0; i<closedList.length(); i++) {
                JobDataModel.ModuleDataModel task = dataModel.new ModuleDataModel();
                JSONObject jsonobject = closedList.getJSONObject(i);
                task.Id = jsonobject.getInt("JobId");
                task.subject = jsonobject.getString("Subject");
                task.startDate = jsonobject.getString("StartDate");
                task.endDate = jsonobject.getString("EndDate");
                String propertyName = jsonobject.getString("PropertyName");
                propertyName = (propertyName.equals("null") || propertyName.isEmpty() ? "" : propertyName);
                String address5 = jsonobject.getString("Address5");
                address5 = (address5.equals("null") || address5.isEmpty() ? "" : address5);
                task.propertyName = propertyName;
                task.address5 = address5;
                closedJobList.add(task);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Runs the cache load off the UI thread. Any failure, including an empty cache, is logged and
     * reported by a toast posted back to the UI thread. It produces no result.
     */
    private class LoadOfflineData extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                loadJobListFromLocalStorage();
            } catch (Exception exception) {
                Log.e(TAG, "LoadOfflineData - " + exception.getLocalizedMessage());
                activity.runOnUiThread(() -> {
                    activity.showToast("Something went wrong! Please contact your admin");
                });
            }
            return null;
        }
    }

}
