/*
 * Vertical block with a header and a container; each addDetail call appends one auto-linked text
 * line. Only the title constructor finds the header and container, so addDetail needs a view built
 * that way.
 */
package com.quavoto.views;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;

/** Description view shows a header followed by description lines.
 */
public class DescriptionView extends LinearLayout {

	private TextView headerView;
	Context context;
	private ViewGroup container;

	public DescriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.description_view, this);
		this.context = context;
	}

	public DescriptionView(Context context, String title) {
		super(context);
		inflate(context, R.layout.description_view, this);

		this.context = context;

		headerView = (TextView) findViewById(R.id.header);
		headerView.setText(title);
		container = (ViewGroup) findViewById(R.id.layout);
	}

	

	public void addDetail(String title, String data) {

		TextView text = new TextView(context);
		// getDimension already returns pixels, so the size is set in px to avoid scaling it twice.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(R.dimen.text_medium_static));

		text.setTextColor(context.getResources().getColor(R.color.text_primary_light));

		// Lines are spaced at 1.2 times their height, and each detail has a 2dp top margin.
		text.setLineSpacing(0.0f, 1.2f);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, Utils.dpToPx(2.0F), 0, 0);
		text.setLayoutParams(lp);
		text.setAutoLinkMask(Linkify.ALL);
		// A title gives "title: data"; for example, ("Genre", "Rock") shows "Genre: Rock". A null
		// title shows the data alone.
		if (title != null) {
			StringBuilder sb = new StringBuilder(title);
			sb.append(": ").append(data);
			title = sb.toString();
			text.setText(title);
		} else {
			text.setText(data);
		}
		container.addView(text);
	}

	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

}
