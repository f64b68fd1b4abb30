/*
 * Shows a list of module records as pages, one per item, each with a title and open and closed
 * counts in two tappable cards. The adapter inflates one layout per page and the holder looks up
 * its views once. Each bind writes the counts and labels, then attaches listeners that pass the
 * position, the module and a lowercase type string to the callback given to the constructor.
 */
package com.jalravia.trackerpromobile;

import Model.ModuleDataModel.ModuleData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One page per module, showing open and closed counts. Tapping a card reports the page position,
 * the module and a type string.
 */
public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.RecyclerViewHolder> {

    /**
     * Stored by reference, not copied; it sets the page count and is indexed by position on every
     * bind.
     */
    private List<ModuleData> dataSource;
    /**
     * May be null, in which case both card listeners do nothing on tap.
     */
    private AdapterCallback callback;
    private Context context;

    public interface AdapterCallback {
        void onItemClicked(Integer position, String module, String type);
    }

    public ViewPagerAdapter(List<ModuleData> dataSource, AdapterCallback callback) {
        this.dataSource = dataSource;
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the page itself, while the parent
        // still supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewpager_item, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        // position runs from 0 to getItemCount() - 1, so three modules give pages 0 to 2 and the
        // index 3 labels never appear.
        ModuleData moduleData = dataSource.get(position);

        holder.openCount.setText(String.valueOf(moduleData.openCount));
        holder.closedCount.setText(String.valueOf(moduleData.closedCount));
        holder.titleView.setText(moduleData.title);

        // The page at index 3 relabels its counts as Incomplete and Completed. Reordering
        // dataSource moves these labels to a different module.
        if(position == 3){
            holder.typeOpen.setText("Incomplete");
            holder.typeClosed.setText("Completed");
        } else{
            holder.typeOpen.setText("Open");
            holder.typeClosed.setText("Closed");
        }

        // Listeners are replaced on each bind and capture this bind's position and module.
        holder.openCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The lowercase "open" must match the check in
                    // JobListActivity.parseJsonString. Any other value, such as "closed" below,
                    // selects the Closed array.
                    callback.onItemClicked(position, moduleData.module, "open");
                }
            }
        });

        holder.closedCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemClicked(position, moduleData.module, "closed");
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        LinearLayout openCard;
        LinearLayout closedCard;
        TextView openCount;
        TextView closedCount;
        TextView titleView;
        TextView typeOpen;
        TextView typeClosed;

        public RecyclerViewHolder(@NonNull View itemView) {
            super(itemView);

            // Each id must exist in viewpager_item, or the field is null and binding throws.
            openCard = itemView.findViewById(R.id.openCard);
            closedCard = itemView.findViewById(R.id.closedCard);
            openCount = itemView.findViewById(R.id.openCount);
            closedCount = itemView.findViewById(R.id.closedCount);
            titleView = itemView.findViewById(R.id.title);
            typeOpen = itemView.findViewById(R.id.typeOpen);
            typeClosed = itemView.findViewById(R.id.typeClosed);
        }
    }
}
