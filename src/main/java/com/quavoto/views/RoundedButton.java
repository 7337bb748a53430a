/*
 * Button styled in code as a single-line, 14sp rounded rectangle whose colors come from
 * Lounge.themeManager. Every constructor and setTransparent rebuild the background through
 * applyStyle, which chooses between a solid theme fill with white text and a transparent fill with
 * a theme-colored outline. Colors are read at each call, so a theme change shows only after
 * applyStyle runs again.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.Utils;

public class RoundedButton extends Button{
	Context context;
	/**
	 * Constructors always see false here, so the outlined style appears only after
	 * setTransparent(true).
	 */
	private boolean transparent = false;
	/**
	 * Passed straight to setCornerRadius, which takes pixels.
	 */
	private float cornerRadius = 5;

	public RoundedButton(Context context) {
		super(context);
		this.context = context;
		applyStyle();
	}

	public RoundedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyStyle();
	}

	public RoundedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyStyle();
	}
	
	private void applyStyle()
	{
		// This runs after the superclass has applied the XML attributes, so these settings, the
		// text color and the 14sp size below replace any values given in a layout.
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.END);
		if (!transparent){
			// Both gradient stops are the same color, which gives a flat fill.
			GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {Lounge.themeManager.baseColor, Lounge.themeManager.baseColor});
			normal.setCornerRadius(cornerRadius);
			GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {Lounge.themeManager.darkColor, Lounge.themeManager.darkColor});
			pressed.setCornerRadius(cornerRadius);
			StateListDrawable selected = new StateListDrawable();
			// StateListDrawable uses the first entry that matches: an unpressed button matches the
			// first entry, a pressed one the second.
			selected.addState(new int[] { -android.R.attr.state_pressed }, normal);
			selected.addState(new int[] { android.R.attr.state_pressed }, pressed);
			// setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
			if (Build.VERSION.SDK_INT > 15)
				setBackground(selected);
			else
				setBackgroundDrawable(selected);
			setTextColor(Color.WHITE);
		}
		else
		{
			GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {Color.TRANSPARENT, Color.TRANSPARENT});
			normal.setCornerRadius(cornerRadius);
			// The stroke is 2dp converted to pixels. The pressed state swaps the outline to
			// deepColor and adds a faint fill.
			normal.setStroke(Utils.dpToPx(2f), Lounge.themeManager.darkColor);
			GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0x10000000, 0x10000000});
			pressed.setCornerRadius(cornerRadius);
			pressed.setStroke(Utils.dpToPx(2f), Lounge.themeManager.deepColor);
			StateListDrawable selected = new StateListDrawable();
			selected.addState(new int[] { -android.R.attr.state_pressed }, normal);
			selected.addState(new int[] { android.R.attr.state_pressed }, pressed);
			if (Build.VERSION.SDK_INT > 15)
				setBackground(selected);
			else
				setBackgroundDrawable(selected);
			setTextColor(Lounge.themeManager.darkColor);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	}
	
	public void setTransparent(boolean value)
	{
		// Rebuilds both drawables and the text color from scratch for the new mode.
		transparent = value;
		applyStyle();
	}
}
