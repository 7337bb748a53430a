/*
 * Inflates geo_view into this LinearLayout and caches its image and subtitle children. Only the
 * XML constructor exists, so the view is created from layout files.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.R;

public class GeoView extends LinearLayout {
	Context context;

	private TextView subtitleView;
	private ImageView imageView;
	

	public GeoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The children must be attached before the findViewById calls below.
		View.inflate(context, R.layout.geo_view, this);

		this.context = context;

		imageView = (ImageView) findViewById(R.id.image_view);
		subtitleView = (TextView) findViewById(R.id.subtitle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
	}

}
