/*
 * Text view that, when the app's dark theme flag is set, swaps its text color once at
 * construction.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.R;

public class MagicTextView extends TextView {
	private Context context;

	public MagicTextView(Context context) {
		super(context);
		this.context = context;
		updateTextColor();
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		updateTextColor();
	}

	public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		updateTextColor();
	}

	/**
	 * Runs after the superclass constructor, so the color read here already includes any set by
	 * XML attributes. Text matching either primary color resource becomes white; every other color
	 * becomes 0xaaffffff, a partly transparent white.
	 */
	private void updateTextColor() {
		if (Lounge.darkThemeEnabled) {
			int currentTextColor = getCurrentTextColor();
			if (currentTextColor == this.context.getResources().getColor(
					R.color.text_primary)
					|| currentTextColor == this.context.getResources()
							.getColor(R.color.text_primary_light)) {
				// Set light color
				this.setTextColor(Color.WHITE);
			} else {
				// Set gray color
				this.setTextColor(0xaaffffff);
			}
		}
	}

}
