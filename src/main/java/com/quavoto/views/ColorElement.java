/*
 * Builds a 50dp square swatch of one color with a 30dp centered icon on top, which shows a check
 * when selected or a lock when locked. setSelected and setLocked both go through updateCheckIcon,
 * so the icon reflects both flags.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;

/**
 * Color option element
 */
public class ColorElement extends RelativeLayout {

	Context context;
	private int color;
	private boolean selected;
	private boolean locked = false;
	ImageView checkMark;

	/**
	 * Only the color constructor creates the swatch and checkMark, and updateCheckIcon needs
	 * checkMark.
	 */
	public ColorElement(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ColorElement(Context context, int color) {
		super(context);
		this.context = context;
		this.color = color;
		int dip = Utils.dpToPx(50.0F);
		View colorView = new View(context);
		colorView.setLayoutParams(new RelativeLayout.LayoutParams(dip, dip));
		colorView.setBackgroundColor(this.color);
		addView(colorView);
		checkMark = new ImageView(context);
		dip = Utils.dpToPx(30.0F);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dip,
				dip);
		lp.addRule(CENTER_IN_PARENT);
		checkMark.setLayoutParams(lp);
		checkMark.setImageResource(R.drawable.ic_action_accept);
		checkMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
		checkMark.setVisibility(View.GONE);
		addView(checkMark);
	}

	private void updateCheckIcon() {
		// The lock wins over selection: a locked element shows the lock icon even when it is
		// unselected.
		if (locked) {
			checkMark.setVisibility(View.VISIBLE);
			checkMark.setImageResource(R.drawable.ic_locked_whiite);
			return;
		}

		checkMark.setImageResource(R.drawable.ic_action_accept);
		checkMark.setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	public int getColor() {
		return color;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	public void setLocked(boolean b) {
		locked = b;
		updateCheckIcon();
	}

	/**
	 * The flag is kept in this class's own field; the View implementation is not called.
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		updateCheckIcon();
	}

}
