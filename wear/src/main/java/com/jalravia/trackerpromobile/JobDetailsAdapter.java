/*
 * Adapter that shows a list of ModuleDetail items in a RecyclerView. Each item is either a heading
 * row (type 0) or a title/value row (type 1). Every row inflates the same job_details_row layout,
 * and binding shows or hides its three TextViews to match the item's type. The list passed to the
 * constructor is held by reference, and its size is the item count.
 */
package com.jalravia.trackerpromobile;

import Model.ModuleDataModel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class JobDetailsAdapter extends RecyclerView.Adapter {

    /**
     * Changes made to this list after construction appear only after a notify call on the adapter.
     */
    private ArrayList<ModuleDataModel.ModuleDetail> dataSet;
    Context mContext;


        /**
         * Caches the three TextViews so that binding does not look them up again for each row.
         */
        public static class DetailsViewHolder extends RecyclerView.ViewHolder {

            TextView headingTextView;
            TextView titleTextView;
            TextView detailsTextView;

            public DetailsViewHolder(View itemView) {
                super(itemView);

                headingTextView = itemView.findViewById(R.id.jobTitleTextView);
                titleTextView = itemView.findViewById(R.id.title);
                detailsTextView = itemView.findViewById(R.id.value);
            }
        }

    public JobDetailsAdapter(ArrayList<ModuleDataModel.ModuleDetail> data)
    {
        this.dataSet = data;
    }


    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.job_details_row, parent, false);

        // Every view type gets the same layout; the rows differ only in which views are visible.
        return new DetailsViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Only types 0 and 1 are passed through; any other value gives view type -1.
        switch (dataSet.get(position).type) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return -1;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int listPosition) {

        ModuleDataModel.ModuleDetail moduleDetail = dataSet.get(listPosition);

        // A null entry leaves the holder as it is, so it keeps whatever content was bound to it
        // before it was recycled.
        if (moduleDetail != null) {
            switch (moduleDetail.type) {

                // Both branches set the visibility of all three views, because a holder used for
                // one row type can be recycled for the other.
                case 0:

                    ((DetailsViewHolder) holder).headingTextView.setText(moduleDetail.subject);
                    ((DetailsViewHolder) holder).headingTextView.setVisibility(View.VISIBLE);
                    ((DetailsViewHolder) holder).titleTextView.setVisibility(View.GONE);
                    ((DetailsViewHolder) holder).detailsTextView.setVisibility(View.GONE);

                    break;

                case 1:

                        ((DetailsViewHolder) holder).titleTextView.setText(moduleDetail.title);
                        ((DetailsViewHolder) holder).detailsTextView.setText(moduleDetail.value);
                        ((DetailsViewHolder) holder).headingTextView.setVisibility(View.GONE);
                        ((DetailsViewHolder) holder).titleTextView.setVisibility(View.VISIBLE);
                        ((DetailsViewHolder) holder).detailsTextView.setVisibility(View.VISIBLE);

                        break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so it reflects changes made to the shared list.
        return dataSet.size();
    }
}
