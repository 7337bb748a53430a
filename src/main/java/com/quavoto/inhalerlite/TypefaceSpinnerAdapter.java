/*
 * Supplies a Spinner with rows for a fixed String array. The closed view uses Roboto Medium loaded
 * from assets. Closed and drop-down rows come from different layouts and carry the tags
 * "NON_DROPDOWN" and "DROPDOWN", so a recycled view is reused only for the same kind of row.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TypefaceSpinnerAdapter extends BaseAdapter {
	private Context context;
	private String[] items;
	private String prompt;
	Typeface typeface;
	LayoutInflater inflater;

	public TypefaceSpinnerAdapter(Context context, String[] items, String prompt) {
		this.items = items;
		this.prompt = prompt;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The typeface is loaded once per adapter instead of once per row.
		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/ROBOTO-MEDIUM.ttf");
	}
	@Override
	public int getCount() {
		return items.length;
	}
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		View row;
		// A recycled view is only reused when its tag marks it as a drop-down row; otherwise a new
		// row is inflated and tagged.
		if (convertView == null
				|| !convertView.getTag().toString().equals("DROPDOWN")) {
			row = inflater.inflate(R.layout.spinner_item, parent, false);
			row.setTag("DROPDOWN");
		} else {
			row = convertView;
		}
		TextView label = (TextView) row.findViewById(android.R.id.text1);
		label.setText(items[position]);
		return row;
	}
	@Override
	public Object getItem(int position) {
		// Positions past the end return null instead of throwing.
		return position < items.length ? items[position] : null;

	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so ids are not stable, which hasStableIds reports.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;
		// Same reuse rule as the drop-down rows, but keyed on the "NON_DROPDOWN" tag.
		if (convertView == null
				|| !convertView.getTag().toString().equals("NON_DROPDOWN")) {
			row = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
			row.setTag("NON_DROPDOWN");
		} else {
			row = convertView;
		}
		TextView label = (TextView) row.findViewById(android.R.id.text1);
		label.setTypeface(typeface);
		label.setText(items[position]);
		return row;
	}
	@Override
	public boolean hasStableIds() {

		return false;
	}

}
