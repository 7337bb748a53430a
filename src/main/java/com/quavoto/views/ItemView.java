/*
 * Row view that inflates item_view into itself and holds its image, title and subtitle children.
 * Callers set the two texts and load the image through getImageView.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.R;

public class ItemView extends LinearLayout {
	Context context;

	private ImageView image;
	private TextView title;
	private TextView subtitle;

	public ItemView(Context context) {
		super(context);

		View.inflate(context, R.layout.item_view, this);

		this.context = context;

		image = (ImageView) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);

	}

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		View.inflate(context, R.layout.item_view, this);

		this.context = context;

		image = (ImageView) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	public void setTitle(String value) {
		title.setText(value);
	}

	public void setSubtitle(String value) {
		subtitle.setText(value);
		// Every call makes the subtitle visible, even for null or empty text, and nothing in this
		// class hides it again.
		subtitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the live child view, so changes made by callers show directly in this row.
	 */
	public ImageView getImageView() {
		return this.image;
	}

}
