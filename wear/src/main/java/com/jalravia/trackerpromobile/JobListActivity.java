/*
 * Shows a scrollable list of job-like records on a watch, built from JSON strings passed in the
 * launching Intent. onStart empties both lists and feeds one or four JSON strings to
 * parseJsonString. That method appends matching records to jobs, sorts them with DateComparator
 * and copies them into jobList, the list the adapter was given in init. Tapping a row rebuilds
 * that record as JSON and opens JobDetailsActivity with it.
 */
package com.jalravia.trackerpromobile;

import Model.ModuleDataModel;
import Model.ModuleDataModel.ModuleDetails;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.jalravia.trackerpromobile.activity.JobDetailsActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobListActivity extends AppCompatActivity {
    JobListAdapter jobListAdapter;
    WearableRecyclerView recyclerView;
    /**
     * Rows the adapter displays. The adapter holds this same list object, so it is cleared and
     * refilled in place rather than replaced.
     */
    ArrayList<ModuleDetails> jobList = new ArrayList<>();
    /**
     * Every record parsed since the last onStart, across all modules, which is sorted and copied
     * into jobList after each parse.
     */
    ArrayList<ModuleDetails> jobs = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);
        init();
    }

    /**
     * Both lists are emptied first because this runs on every start; without that, returning to
     * the screen would parse the same extras again and show each record twice. With Module set to
     * ALL, the four data extras are parsed in turn with the same Type, and an exception escaping
     * one call skips the calls after it. Otherwise Type and Data must both be present, or only a
     * toast is shown.
     */
    @Override
    protected void onStart() {
        super.onStart();

        jobList.clear();
        jobs.clear();

        if(getIntent().getStringExtra("Module")!=null && getIntent().getStringExtra("Module").equals("ALL")){
            try {
                parseJsonString(getIntent().getStringExtra("Type"),getIntent().getStringExtra("jobData"));
                parseJsonString(getIntent().getStringExtra("Type"),getIntent().getStringExtra("quoteData"));
                parseJsonString(getIntent().getStringExtra("Type"),getIntent().getStringExtra("callData"));
                parseJsonString(getIntent().getStringExtra("Type"),getIntent().getStringExtra("otherData"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(getIntent().getStringExtra("Type")!=null && getIntent().getStringExtra("Data")!=null){
            try {
                parseJsonString(getIntent().getStringExtra("Type"),getIntent().getStringExtra("Data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Sorry No Data Found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from onCreate, so the adapter exists before onStart starts parsing and notifying it.
     */
    private void init(){
        recyclerView = findViewById(R.id.jobListRecyclerView);
        recyclerView.setEdgeItemsCenteringEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEdgeItemsCenteringEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setCircularScrollingGestureEnabled(true);
        recyclerView.setEdgeItemsCenteringEnabled(true);

        // The click handler copies the tapped record's fields into a JSONObject under the same
        // keys parseJsonString reads. It passes that JSON as jobDetails, together with Id and
        // Module. JSONObject.put declares JSONException, which is why AdapterCallback's method may
        // throw it.
        jobListAdapter = new JobListAdapter(jobList,position -> {

            Intent i = new Intent(JobListActivity.this, JobDetailsActivity.class);
            i.putExtra("Id",jobList.get(position).Id);
            i.putExtra("Module",jobList.get(position).module);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Id",jobList.get(position).Id);
            jsonObject.put("Subject",jobList.get(position).subject);
            jsonObject.put("StartDate",jobList.get(position).startDate);
            jsonObject.put("EndDate",jobList.get(position).endDate);
            jsonObject.put("PropertyName",jobList.get(position).propertyName);
            jsonObject.put("Address5",jobList.get(position).address5);
            jsonObject.put("Module",jobList.get(position).module);
            jsonObject.put("CustomerName",jobList.get(position).customerName);
            jsonObject.put("Contact1",jobList.get(position).contact1);
            jsonObject.put("Contact2",jobList.get(position).contact2);
            jsonObject.put("Contact3",jobList.get(position).contact3);
            jsonObject.put("Address",jobList.get(position).address);
            jsonObject.put("Description",jobList.get(position).description);
            jsonObject.put("Latitude",jobList.get(position).latitude);
            jsonObject.put("Longitude",jobList.get(position).longitude);
            i.putExtra("jobDetails",jsonObject.toString());
            startActivity(i);
        });

        recyclerView.setAdapter(jobListAdapter);
        // jobList is still empty at this point, so the list starts blank until onStart fills it.
        jobList.clear();
        jobListAdapter.notifyDataSetChanged();
    }

    /**
     * Expects an object shaped like data: {Open: [...], Closed: [...]}. Both arrays must exist
     * even though only one is read. A missing array, a missing required key or a null type is
     * caught below and shows a toast. type "open" reads Open, and any other value reads Closed. An
     * empty string only shows a toast, while text that is not a JSON object throws to the caller.
     */
    private void parseJsonString(String type,String jsonString) throws JSONException {

        if(jsonString.isEmpty()) {
            Toast.makeText(this, "Sorry No Data Found.", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray open = data.getJSONArray("Open");
            JSONArray closed = data.getJSONArray("Closed");
            ModuleDataModel moduleDataModel = new ModuleDataModel();
            if(type.equals("open")) {
                for (int i = 0; i < open.length(); i++) {
                    ModuleDetails detail = moduleDataModel.new ModuleDetails();
                    JSONObject object = open.getJSONObject(i);
                    detail.Id = object.getInt("Id");
                    detail.subject = object.getString("Subject");
                    detail.startDate = object.getString("StartDate");
                    detail.endDate = object.getString("EndDate");
                    // PropertyName and Address5 are optional and default to an empty string. Every
                    // other key is required, since getString throws when a key is absent.
                    if(object.has("PropertyName")){
                        detail.propertyName = object.getString("PropertyName");
                    } else {
                        detail.propertyName = "";
                    }

                    if(object.has("Address5")){
                        detail.address5 = object.getString("Address5");
                    } else {
                        detail.address5 = "";
                    }

                    detail.module = object.getString("Module");

                    detail.customerName = object.getString("CustomerName");
                    detail.contact1 = object.getString("Contact1");
                    detail.contact2 = object.getString("Contact2");
                    detail.contact3 = object.getString("Contact3");
                    detail.address = object.getString("Address");

                    detail.description = object.getString("Description");
                    detail.latitude = object.getString("Latitude");
                    detail.longitude = object.getString("Longitude");
                    jobs.add(detail);
                }
            } else {
                for (int i = 0; i < closed.length(); i++) {
                    ModuleDetails detail = moduleDataModel.new ModuleDetails();
                    JSONObject object = closed.getJSONObject(i);
                    detail.Id = object.getInt("Id");
                    detail.subject = object.getString("Subject");
                    detail.startDate = object.getString("StartDate");
                    detail.endDate = object.getString("EndDate");
                    if(object.has("PropertyName")){
                        detail.propertyName = object.getString("PropertyName");
                    } else {
                        detail.propertyName = "";
                    }

                    if(object.has("Address5")){
                        detail.address5 = object.getString("Address5");
                    } else {
                        detail.address5 = "";
                    }

                    detail.module = object.getString("Module");

                    detail.customerName = object.getString("CustomerName");
                    detail.contact1 = object.getString("Contact1");
                    detail.contact2 = object.getString("Contact2");
                    detail.contact3 = object.getString("Contact3");
                    detail.address = object.getString("Address");

                    detail.description = object.getString("Description");
                    detail.latitude = object.getString("Latitude");
                    detail.longitude = object.getString("Longitude");
                    jobs.add(detail);
                }
            }
            // With Module ALL and two records in each of the four strings, jobs grows to 2, 4, 6
            // and then 8 entries. It is re-sorted each time, so all 8 end up in one order.
            Collections.sort(jobs, new DateComparator());

            // jobs holds every module parsed so far, so the shown list is rebuilt from it
            jobList.clear();
            jobList.addAll(jobs);
            jobListAdapter.notifyDataSetChanged();
        } catch (Exception e){
            // Records added to jobs before the failure stay there, but jobList is not refreshed
            // for this string. A later successful parse copies them in.
            Toast.makeText(this, "Sorry, Something went wrong.", Toast.LENGTH_SHORT).show();
        }

    }
}
