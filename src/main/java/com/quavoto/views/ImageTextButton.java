/*
 * Compound button that inflates image_text_button into itself and exposes setters for its icon
 * bitmap, label text and label color. Both constructors repeat the same inflate-then-find steps,
 * so the child references exist whether the view is built in code or from XML.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.R;

public class ImageTextButton extends LinearLayout {
	Context context;

	private TextView textLabel;

	private ImageView icon;

	public ImageTextButton(Context context) {
		super(context);
		View.inflate(context, R.layout.image_text_button, this);

		this.context = context;

		textLabel = (TextView) findViewById(R.id.textView);
		icon = (ImageView) findViewById(R.id.imageView);
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		View.inflate(context, R.layout.image_text_button, this);

		this.context = context;

		textLabel = (TextView) findViewById(R.id.textView);
		icon = (ImageView) findViewById(R.id.imageView);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	public void setImageBitmap(Bitmap bm) {
		icon.setImageBitmap(bm);
		// CENTER_INSIDE is reapplied with each bitmap, so large images shrink to fit and small
		// ones are not enlarged.
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	public void setText(String value) {
		// Null and empty strings both collapse the label with GONE; the old text is kept, not
		// cleared.
		if (value != null) {
			if (value.length() > 0) {
				textLabel.setVisibility(View.VISIBLE);
				textLabel.setText(value);
			} else
				textLabel.setVisibility(View.GONE);
		} else
			textLabel.setVisibility(View.GONE);
	}

	public void setTextColor(int color) {
		textLabel.setTextColor(color);
	}

}
