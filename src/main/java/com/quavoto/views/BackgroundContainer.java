/*
 * Frame layout that draws the app background drawable behind its children, shifted down by
 * offsetY, but only while enabled is set. These package-visible fields are read only in onDraw.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.quavoto.inhalerlite.R;

/**
 * This Layout has a background
 */
public class BackgroundContainer extends FrameLayout {

	Drawable background;
	boolean enabled = false;
	int offsetY;
	int height;
	boolean customHeight = false;

	public BackgroundContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBackground();
	}

	public BackgroundContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBackground();
	}

	private void loadBackground() {
		Resources res = getContext().getResources();
		background = res.getDrawable(R.drawable.background);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (enabled) {
			if (customHeight)
				background.setBounds(0, 0, getWidth(), height);
			// save/restore undoes the translation, so the children drawn afterwards are not
			// shifted.
			canvas.save();
			canvas.translate(0, offsetY);
			background.draw(canvas);
			canvas.restore();
		}
	}

}
