/*
 * Binds each record in the caller's list to a row showing its subject, its start and end times, a
 * property line and a marker for today, and reports taps through AdapterCallback. The adapter
 * keeps the caller's list object rather than a copy, so the owning activity edits that list and
 * then calls notifyDataSetChanged.
 */
package com.jalravia.trackerpromobile;

import Model.ModuleDataModel.ModuleDetails;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.RecyclerViewHolder> {

    private List<ModuleDetails> dataSource;
    private AdapterCallback callback;
    private Context context;

    /**
     * Receives the tapped row's position. A JSONException it throws is caught and printed by the
     * row's click listener.
     */
    public interface AdapterCallback {
        void onItemClicked(Integer position) throws JSONException;
    }

    public JobListAdapter(List<ModuleDetails> dataSource, AdapterCallback callback) {
        this.dataSource = dataSource;
        this.callback = callback;
    }

    @NonNull
    @Override
    public JobListAdapter.RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.job_list_row, parent, false);
        return new JobListAdapter.RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull JobListAdapter.RecyclerViewHolder holder, int position) {
        ModuleDetails details = dataSource.get(position);

        holder.subjectTextView.setText(details.subject);

        Date startDate = null;
        Date endDate = null;
        // Incoming times use a 12-hour clock with an AM/PM marker, parsed in the US locale. They
        // are shown with a two-digit year and a 24-hour clock in the device's default locale, so
        // 02:30 PM is displayed as 14:30. A parse failure leaves the Date null.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
        try {
            startDate = format.parse(details.startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            endDate = format.parse(details.endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");

        // The subtitle appears only when the start falls on the current day in the device's time
        // zone. A date that does not parse is shown as it came.
        if(startDate != null && DateUtils.isToday(startDate.getTime())){
            holder.subTitleTextView.setVisibility(View.VISIBLE);
        } else {
            holder.subTitleTextView.setVisibility(View.GONE);
        }

        holder.startDateTextView.setText("Start Time: " + (startDate == null ? details.startDate : formatter.format(startDate)));
        holder.endDateTextView.setText("End Time: " + (endDate == null ? details.endDate : formatter.format(endDate)));

        // The listener reports the position this row had when it was bound.
        holder.jobListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    try {
                        callback.onItemClicked(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // A JSON null read with getString arrives as the text "null", so it is treated as empty
        // here.
        String propertyName = details.propertyName;
        if(propertyName.equals("null") || propertyName.isEmpty()){
            propertyName = "";
        }

        String address5 = details.address5;
        if(address5.equals("null") || address5.isEmpty()){
            address5 = "";
        }

        // Shows the property name alone, or the property name and Address5 joined by " - ", or
        // "--" when there is no property name. Address5 is never shown on its own.
        if(propertyName.isEmpty()){
            holder.installationTextView.setText("--");
        } else if(address5.isEmpty()){
            holder.installationTextView.setText(propertyName);
        } else {
            holder.installationTextView.setText(propertyName + " - " + address5);
        }
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    /**
     * Looks up the row's views once so that rebinding does not repeat findViewById.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        LinearLayout jobListLayout;
        TextView subjectTextView;
        TextView subTitleTextView;
        TextView startDateTextView;
        TextView endDateTextView;
        TextView installationTextView;

        public RecyclerViewHolder(@NonNull View itemView) {
            super(itemView);

            jobListLayout = itemView.findViewById(R.id.jobListLayout);
            subjectTextView = itemView.findViewById(R.id.subjectTextView);
            subTitleTextView = itemView.findViewById(R.id.subTitleTextView);
            startDateTextView = itemView.findViewById(R.id.startDateTextView);
            endDateTextView = itemView.findViewById(R.id.endDateTextView);
            installationTextView = itemView.findViewById(R.id.installationNameTextView);
        }
    }
}
