package com.jalravia.trackerpromobile.Mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.trackerpromobile.R;

/**
 * Leaves headerHeight pixels above the first row of each section and draws the section's name
 * there. With sticky, the header of the topmost visible row's section stays at the top.
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    public interface SectionCallback {
        boolean isSectionHeader(int position);

        String getSectionHeaderName(int position);
    }

    private final int headerHeight;
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    private final TextView header;

    public RecyclerViewItemDecoration(Context context, int headerHeight, boolean sticky, SectionCallback sectionCallback) {
        this.headerHeight = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
        header = new TextView(context);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(headerHeight / 2, 0, headerHeight / 2, 0);
        header.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        header.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (isInList(parent, position) && sectionCallback.isSectionHeader(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (header.getWidth() != parent.getWidth()) {
            header.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
            header.layout(0, 0, parent.getWidth(), headerHeight);
        }
        // With sticky, the first visible row draws its section's header, held at the top; every
        // row that starts a section draws its own header above it.
        boolean first = sticky;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Rows being removed, or bound before the list changed, have no valid position.
            if (!isInList(parent, position)) {
                continue;
            }
            if (first || sectionCallback.isSectionHeader(position)) {
                header.setText(sectionCallback.getSectionHeaderName(position));
                int top = child.getTop() - headerHeight;
                c.save();
                c.translate(0, first ? Math.max(0, top) : top);
                header.draw(c);
                c.restore();
            }
            first = false;
        }
    }

    private boolean isInList(RecyclerView parent, int position) {
        return position != RecyclerView.NO_POSITION && position < parent.getAdapter().getItemCount();
    }
}
