/*
 * Compound view that inflates the round_button layout into itself and shows a label and an image
 * on a tinted round background. Both constructors fill the image, color and text fields first and
 * then call init, which pushes those values into the inflated views. After that, setColor,
 * setImageResource and setText change the views directly.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.R;

public class RoundButton extends LinearLayout{
	ImageLoader imageLoader = ImageLoader.getInstance();
	Context context;
	private ImageView imageView;
	private TextView textView;
	
	private Drawable imageDrawable;
	private int backgroundColor = 0;
	private String text;

	public RoundButton(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public RoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;   

		// Indices 0, 1 and 2 follow the attribute order of the RoundButton styleable. A missing
		// attribute leaves the drawable or text null, or the color 0.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundButton);
		imageDrawable = a.getDrawable(1);
		backgroundColor = a.getColor(0, 0);
		text = a.getString(2);
		// Recycled before init, because init only reads the values already copied into fields.
		a.recycle();
		init();
	}

	private void init()
	{
		View.inflate(context, R.layout.round_button, this);
		textView = (TextView) findViewById(R.id.textView);
		imageView = (ImageView) findViewById(R.id.imageView);
		// In the one-argument constructor the text and drawable are still null here and the color
		// is 0.
		textView.setText(text);
		imageView.setImageDrawable(imageDrawable);
		setColor(backgroundColor);
	}
	
	public ImageView getImageView()
	{
		return imageView;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	public void setColor(int color){
		// Resetting the resource gives a fresh background on each call, and mutate lets the color
		// apply to this view alone rather than to every user of round_white_background; the cast
		// needs that resource to be a GradientDrawable.
		imageView.setBackgroundResource(R.drawable.round_white_background);	    		
		((GradientDrawable)imageView.getBackground().mutate()).setColor(color);
	}
	
	public void setImageResource(int resId){
		imageView.setImageResource(resId);
	}
	
	public void setText(String text){
		textView.setText(text);
	}
}
