/*
 * ImageView that is always as tall as it is wide, with its width taken from the parent's measure
 * spec as getDefaultSize resolves it.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored; for example, an exact width of 200 px gives a 200 x 200
		// view.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(width, width);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes the width as the height as well, so size-dependent work in the superclass sees a
		// square.
		super.onSizeChanged(w, w, oldw, oldh);
	}
}
