package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

    private int[] itemOffsets;
    private int listHeight;
    private boolean enabled = false;

    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * The scroll position is the stored offset of the first visible item minus its top. For
     * example, an offset of 500 with top -40 gives 540. This needs at least one child and
     * itemOffsets covering the first visible position.
     */
    public int getComputedScrollY() {
        int firstVisibleItem = this.getFirstVisiblePosition();
        int top = this.getChildAt(0).getTop();
        int pos = (this.itemOffsets[firstVisibleItem] - top);
        return pos;
    }

    public int getListHeight() {
        return this.listHeight;
    }

}
