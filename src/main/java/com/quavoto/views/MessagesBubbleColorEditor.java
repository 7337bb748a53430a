/*
 * Activity that shows one sample message bubble inside the bubble container. onCreate fills a
 * local ac object and calls showBubble, while onStart and onStop raise and lower a shared AppFlags
 * counter.
 */
package com.quavoto.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quavoto.inhalerlite.AppFlags;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.R;
import com.perm.kate.api.ac;

public class MessagesBubbleColorEditor extends Activity {
	LinearLayout bubbleContainer;

	Button actionButton;

	ac sampleMessage;

	private boolean outgoing = true;

	public void showBubble() {
		// Clearing first keeps a repeated call from stacking several bubbles.
		bubbleContainer.removeAllViews();
		MessageView messageView = new MessageView(this, 0.0F);
		messageView.setMessage(sampleMessage);
		bubbleContainer.addView(messageView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bubble_editor);

		bubbleContainer = (LinearLayout) findViewById(R.id.bubble);
		actionButton = (Button) findViewById(R.id.button);

		sampleMessage = new ac();
		sampleMessage.q = "Test message";
		sampleMessage.s = outgoing;
		// Dividing the current time by 1000 gives whole seconds since the epoch.
		sampleMessage.l = System.currentTimeMillis() / 1000;
		
		
		showBubble();

	}

	@Override
	public void onStart() {
		super.onStart();

		AppFlags.retryCount++;

	}

	@Override
	public void onStop() {
		super.onStop();

		// Undoes the increment made in onStart, so the counter stays balanced across each start
		// and stop; the background time is recorded afterwards.
		AppFlags.retryCount--;
		Utils.saveBackgroundTime();
	}

}
