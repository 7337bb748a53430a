/*
 * Compound view that inflates a layout holding a main image, a second image and a background view,
 * then tints that background with the theme's baseColor. Afterwards only the main image changes,
 * through setImageResource.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.R;

public class SmallRoundButton extends LinearLayout{
	private ImageView mainImageView;
	private ImageView fakeImageView;
	View backgroundView;
	Context context;
	

	public SmallRoundButton(Context context) {
		super(context);
		// The code-only constructor inflates image_text_button, while the XML constructor inflates
		// small_round_button. Both layouts need the main_image_view, fake_image_view and
		// background ids.
		View.inflate(context, R.layout.image_text_button, this);
		this.context = context;
		mainImageView = (ImageView) findViewById(R.id.main_image_view);
		fakeImageView = (ImageView) findViewById(R.id.fake_image_view);
		backgroundView = findViewById(R.id.background);
		// MULTIPLY colors the background while keeping its shape and shading. baseColor is read
		// once here, so later theme changes don't reach this view.
		backgroundView.getBackground().setColorFilter(Lounge.themeManager.baseColor, PorterDuff.Mode.MULTIPLY);
	}
	
	public SmallRoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.small_round_button, this);
		this.context = context;
		mainImageView = (ImageView) findViewById(R.id.main_image_view);
		fakeImageView = (ImageView) findViewById(R.id.fake_image_view);
		backgroundView = findViewById(R.id.background);
		backgroundView.getBackground().setColorFilter(Lounge.themeManager.baseColor, PorterDuff.Mode.MULTIPLY);
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	public void setImageResource(int resId){
		mainImageView.setImageResource(resId);
	}
}
