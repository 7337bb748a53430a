/*
 * Shows progress reported by UploaderService in two texts and a progress bar. onCreate registers a
 * receiver for the com.quavoto.inhaler.updatecachesyncui broadcast, then starts the service with
 * task 999. Each broadcast either updates the screen or, when it carries finish=true, closes it.
 * OK starts the service again with task 99 and closes the screen, Cancel only closes it, and the
 * receiver is unregistered in onDestroy.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CacheSyncActivity extends Activity {
    ProgressBar progressBar;

    Button cancelButton;
    Button okButton;
    TextView primaryText;
    TextView secondaryText;
    BroadcastReceiver progressReceiver;
    Context context;

    /**
     * A null text leaves that line unchanged, so a broadcast can update just the bar. The max is
     * set before the progress because the bar clamps progress to its current max: going from max
     * 100 to 200 with progress 150 would otherwise stop at 100.
     */
    public void updateProgress (String text1, String text2, int progress, int max, boolean intermediate) {
        if (text1!=null) primaryText.setText(text1);
        if (text2!=null) secondaryText.setText(text2);
        progressBar.setIndeterminate(intermediate);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cache_sync_activity);
        setTitle(getString(R.string.albums_syncing));
        context=this;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton = (Button) findViewById(R.id.ok);
        primaryText = (TextView) findViewById(R.id.textView);
        secondaryText = (TextView) findViewById(R.id.textView2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends nothing to the service.
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recoverIntent = new Intent(context, UploaderService.class);
                recoverIntent.putExtra("task", 99);
                startService(recoverIntent);
                finish();
            }
        });

        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras fall back to an indeterminate bar, a max of 100 and a progress of
                // 0.
                boolean indeterminate = intent.getBooleanExtra("intermediate", true);
                String text1 = intent.getStringExtra("text1");
                String text2 = intent.getStringExtra("text2");
                int max = intent.getIntExtra("max_progress", 100);
                int progress = intent.getIntExtra("progress", 0);
                if (!intent.getBooleanExtra("finish", false)) {
                    updateProgress(text1, text2, progress, max, indeterminate);
                } else {
                    finish();
                }
            }
        };
        // The receiver is registered before the service is started, so broadcasts sent as soon as
        // the service begins reach this screen; the matching unregister is in onDestroy.
        IntentFilter progressFilter = new IntentFilter("com.quavoto.inhaler.updatecachesyncui");
        registerReceiver(progressReceiver, progressFilter);

        Intent sendIntent = new Intent(this, UploaderService.class);
        sendIntent.putExtra("task", 999);
        startService(sendIntent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(progressReceiver);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each increment here is matched by the decrement in onStop, as in the other activities.
        AppFlags.retryCount++;
    }

    @Override
    public void onStop(){
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }
}
