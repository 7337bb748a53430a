/*
 * Stand-in for TwoWayGridView's TwoWayAdapterView (com.jess.ui), which no registry serves: the
 * type the app's item-click listeners receive, with those listeners under both names the app uses
 * (OnItemClickListener and the obfuscated c). TwoWayGridView implements it over Android's
 * GridView, whose AdapterView does the work.
 */
package com.jess.ui;

import android.view.View;
import android.widget.Adapter;

public interface TwoWayAdapterView<T extends Adapter> {

    interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    /** OnItemClickListener under its obfuscated name: a(...) is onItemClick. */
    interface c {
        void a(TwoWayAdapterView<?> parent, View view, int position, long id);
    }
}
