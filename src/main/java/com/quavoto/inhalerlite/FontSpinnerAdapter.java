/*
 * Feeds a spinner from a fixed string array, with one layout for the closed view and another for
 * the drop-down list. Each inflated row is tagged with the mode it was built for, so a row
 * recycled from one mode is never reused in the other. Only the closed view uses the bundled
 * Roboto Medium typeface, which the constructor loads once.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class FontSpinnerAdapter extends BaseAdapter {
    private String[] items;
    private Context context;
    Typeface typeface;
    LayoutInflater inflater;

	public FontSpinnerAdapter(Context context, String[] items) {
		this.items = items;
        this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The asset is read once here and shared by every closed-view row, not reloaded on each
		// getView call.
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-MEDIUM.ttf");
	}
    @Override
    public int getCount() {
        return items.length;
    }
    @Override
    public boolean hasStableIds() {
        return false;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A row made by getView carries "NON_DROPDOWN", so it fails this check and a fresh
        // drop-down row is inflated in its place.
        if (row == null || !(row.getTag().toString().equals("DROPDOWN"))) {
            row = inflater.inflate(R.layout.spinner_item, parent, false);
            row.setTag("DROPDOWN");
        }

        TextView spinnerTextView = (TextView) row.findViewById(android.R.id.text1);
        spinnerTextView.setText(items[position]);

        return row;
    }
    @Override
    public Object getItem(int position) {
        // Returns null for a position past the end instead of throwing; getView and
        // getDropDownView index the array directly.
        return (position < items.length) ? items[position] : null;
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        if (row == null || !(row.getTag().toString().equals("NON_DROPDOWN"))) {
            row = inflater.inflate(R.layout.spinner_dropdown_item_small, parent, false);
            row.setTag("NON_DROPDOWN");
        }
        TextView spinnerTextView = (TextView) row.findViewById(android.R.id.text1);
        spinnerTextView.setTypeface(typeface);
        spinnerTextView.setText(items[position]);
        return row;
    }

}
