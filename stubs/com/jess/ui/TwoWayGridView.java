/*
 * Stand-in for TwoWayGridView (com.jess.ui.TwoWayGridView), which no registry serves: Android's
 * GridView, laid out by its own XML attributes (android:numColumns, android:columnWidth ...),
 * handing item clicks to the app's TwoWayAdapterView listeners.
 */
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Scrolls only as Android's GridView, vertically; the library's TwoWayGridView can also be set to
 * scroll horizontally.
 */
public class TwoWayGridView extends GridView implements TwoWayAdapterView<ListAdapter> {

    public TwoWayGridView(Context context) {
        super(context);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(final TwoWayAdapterView.OnItemClickListener listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(TwoWayGridView.this, view, position, id);
            }
        });
    }

    public void setOnItemClickListener(final TwoWayAdapterView.c listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.a(TwoWayGridView.this, view, position, id);
            }
        });
    }
}
