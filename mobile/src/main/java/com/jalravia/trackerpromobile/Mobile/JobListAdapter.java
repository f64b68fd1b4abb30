/*
 * Binds each job in the list to a card row showing its subject, start and end times and a property
 * label. Taps on the card, web button and start button go to an AdapterCallback along with the
 * row's position. The start button appears only while Helpers.isTrackingEnabled is true, and its
 * visibility and icon depend on the job's type, module and started or stopped flags. The adapter
 * keeps the list it is given rather than a copy, so callers change rows by editing that list and
 * notifying the adapter.
 */
package com.jalravia.trackerpromobile.Mobile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.trackerpromobile.Model.JobDataModel;
import com.jalravia.trackerpromobile.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.JobListViewHolder> {

    private List<JobDataModel.ModuleDataModel> list;
    private AdapterCallback callback;

    /**
     * Each method receives the position captured when the row was bound. With a null callback,
     * taps do nothing.
     */
    public interface AdapterCallback {
        void onItemClicked(Integer position);
        void onWebBtnClicked(Integer position);
        void onStartBtnClicked(int position);
    }

    public JobListAdapter(ArrayList<JobDataModel.ModuleDataModel> openJobDetailsList, AdapterCallback callback){
        list = openJobDetailsList;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(JobListViewHolder openJobViewHolder, int i) {
        JobDataModel.ModuleDataModel job = list.get(i);
        openJobViewHolder.subject.setText(job.subject);
        // Start and end are read as "dd/MM/yy hh:mm a" (12-hour time with an English AM/PM
        // marker, as the server sends it). A value that fails to parse is shown as it came.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
        Date stDate = null;
        Date endDate = null;
        // If the start time fails to parse, the end time is never tried and both show as received.
        // If only the end time fails, the start is still shown reformatted. For example, "05/03/24
        // 02:30 PM" parses and formats back to the same text.
        try {
            stDate = formatter.parse(job.startDate);
            endDate = formatter.parse(job.endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        openJobViewHolder.startDt.setText("Start Time: " + (stDate == null ? job.startDate : formatter.format(stDate)));
        openJobViewHolder.endDt.setText("End Time: " + (endDate == null ? job.endDate : formatter.format(endDate)));
        // An empty property name gives "--" whatever address5 holds. Otherwise a non-empty
        // address5 is appended after " - ", giving "X - Y".
        if(job.propertyName.isEmpty()) {
            openJobViewHolder.installationNameTextView.setText("--");
        } else {
            if(job.address5.isEmpty()) {
                openJobViewHolder.installationNameTextView.setText(job.propertyName);
            } else {
                openJobViewHolder.installationNameTextView.setText(job.propertyName + " - " + job.address5);
            }
        }
        openJobViewHolder.openJobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // i is the position at bind time, so if rows shift without being rebound, the
                    // callback receives the old position.
                    callback.onItemClicked(i);
                }
            }
        });
        openJobViewHolder.webBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onWebBtnClicked(i);
                }
            }
        });

        // Reset to hidden first because row views are recycled. With tracking off, the button
        // stays hidden on every row.
        openJobViewHolder.startBtn.setVisibility(View.GONE);
        if (Helpers.isTrackingEnabled) {
            // Open jobs show the button only when the module is "Job". Any other job type shows it
            // only once stopped.
            if (job.jobType.equals("open")) {
                if (job.module.equals("Job")) {
                    openJobViewHolder.startBtn.setVisibility(View.VISIBLE);
                }
            } else {
                if (job.isStopped) {
                    openJobViewHolder.startBtn.setVisibility(View.VISIBLE);
                    openJobViewHolder.startBtn.setBackgroundResource(R.drawable.route);
                } else {
                    openJobViewHolder.startBtn.setVisibility(View.GONE);
                }
            }

            // The stopped flag takes precedence over started, and with neither flag set the play
            // icon is used. For example, a job with both flags set shows the route icon.
            if (job.isStopped) {
                openJobViewHolder.startBtn.setBackgroundResource(R.drawable.route);
            } else if (job.isStarted) {
                openJobViewHolder.startBtn.setBackgroundResource(R.drawable.started);
            } else {
                openJobViewHolder.startBtn.setBackgroundResource(R.drawable.img_play_button);
            }
        }

        openJobViewHolder.startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onStartBtnClicked(i);
                }
            }
        });
    }

    @Override
    public JobListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
        // applies its layout params.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.custom_job_list, viewGroup, false);
        return new JobListViewHolder(itemView);
    }

    /**
     * Holds the row's views, looked up once per inflated row so that rebinding a recycled row
     * skips findViewById.
     */
    public static class JobListViewHolder extends RecyclerView.ViewHolder {
        protected CardView openJobView;
        protected TextView subject;
        protected TextView startDt;
        protected TextView endDt;
        protected TextView installationNameTextView;
        protected ImageButton webBtn;
        protected ImageButton startBtn;

        public JobListViewHolder(View v) {
            super(v);
            openJobView = v.findViewById(R.id.openJobView);
            subject = v.findViewById(R.id.subjectOpenJobTextView);
            startDt = v.findViewById(R.id.startDtOpenJobTextView);
            endDt = v.findViewById(R.id.endDtOpenJobTextView);
            installationNameTextView = v.findViewById(R.id.installationNameTextView);
            webBtn = v.findViewById(R.id.webBtn);
            startBtn = v.findViewById(R.id.startBtn);
        }
    }
}
