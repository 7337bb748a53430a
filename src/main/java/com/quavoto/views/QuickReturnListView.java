/*
 * Computes a ListView's scroll position in pixels by measuring every adapter row once at the
 * content width and storing each row's running top offset. getComputedScrollY remeasures whenever
 * the adapter count no longer matches the stored offsets.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

    private int[] itemOffsets;
    private int listHeight;
    private boolean enabled = false;

    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public int getComputedScrollY() {
        int firstVisibleItem = this.getFirstVisiblePosition();
        // Needs an adapter and at least one visible child, or this throws.
        int top = this.getChildAt(0).getTop();
        ListAdapter adapter = this.getAdapter();
        if (this.itemOffsets == null || this.itemOffsets.length != adapter.getCount()) {
            computeItemOffsets(adapter);
        }
        // Example: rows of 100 px with 2 px dividers give offsets 0, 102, 204 and 306; with row 3
        // first and its top at -40, the result is 346.
        int pos = (this.itemOffsets[firstVisibleItem] - top);
        return pos;
    }

    /**
     * Meaningful only after computeItemOffsets has run.
     */
    public int getListHeight() {
        return this.listHeight;
    }

    private void computeItemOffsets(ListAdapter adapter) {
        int count = adapter.getCount();
        int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        this.itemOffsets = new int[count];
        this.listHeight = 0;
        for (int i = 0; i < count; i++) {
            View view = adapter.getView(i, null, this);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            this.itemOffsets[i] = this.listHeight;
            this.listHeight += view.getMeasuredHeight() + this.getDividerHeight();
        }
    }

}
