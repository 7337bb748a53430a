/*
 * Row view for an unsent item built from an ac object. It shows the item's q and Y when present,
 * plus a time formatted from l, and exposes the delete and retry buttons for the caller to wire.
 * Only the Activity constructor fills the views; the XML constructor inflates the same layout but
 * looks nothing up, so its getters and adapter stay null.
 */
package com.quavoto.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoto.inhalerlite.AttachAdapter;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.jess.ui.TwoWayGridView;
import com.perm.kate.api.ac;

public class UnsentMessageView extends LinearLayout{
	private Context context;
	private TextView textView;
	private TextView dateView;
	private TwoWayGridView attachmentsGrid;
	private ImageButton deleteButton;
	private ImageButton sendButton;
	/**
	 * Public, and null when Y is null or empty.
	 */
	public AttachAdapter adapter;
	private ac message;

	public UnsentMessageView(Activity activity, ac message) {
		super(activity);
		View.inflate(activity, R.layout.unsent_message_layout, this);
		this.context = activity;
		this.message = message;
		deleteButton = (ImageButton) findViewById(R.id.remove);
		sendButton = (ImageButton) findViewById(R.id.retry);
		textView = (TextView) findViewById(R.id.text);
		dateView = (TextView) findViewById(R.id.date);
		attachmentsGrid = (TwoWayGridView) findViewById(R.id.scroll);

		// q is shown only when it is non-null and non-empty; otherwise the text view keeps the
		// visibility set in the layout.
		if (message.q != null && message.q.length() > 0)
		{
			textView.setText(message.q);
			textView.setVisibility(View.VISIBLE);
		}
		// The grid gets an adapter and is shown only when Y holds at least one element.
		if (message.Y != null && message.Y.size() > 0)
		{
			adapter = new AttachAdapter(activity, message.Y);
			adapter.setRemovable(false);
			attachmentsGrid.setAdapter(adapter);
			attachmentsGrid.setVisibility(View.VISIBLE);
		}
		// Runs for every item, unlike the text and grid steps above.
		dateView.setText(Utils.formatDateTime(Long.valueOf(message.l), true));
	}
	
	public UnsentMessageView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.unsent_message_layout, this);
		this.context = context;  
	}
	
	public ImageButton getDeleteButton()
	{
		return deleteButton;
	}
	
	public ImageButton getSendButton()
	{
		return sendButton;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}
