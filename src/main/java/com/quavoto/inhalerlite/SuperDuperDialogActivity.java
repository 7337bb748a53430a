/*
 * Shows a dialog-styled screen tinted with the theme's base colour. Its single button opens
 * StepperActivity, closes this screen and records in the default shared preferences that the audio
 * intro was shown. The static isShowing flag is true from onCreate until onDestroy.
 */
package com.quavoto.inhalerlite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class SuperDuperDialogActivity extends AppCompatActivity {
    public static  boolean isShowing = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_dialog);
        ((ViewGroup)findViewById(R.id.back_layout)).setBackgroundColor(Lounge.themeManager.baseColor);
        final SuperDuperDialogActivity activity = this;
        ImageButton button = (ImageButton)findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, StepperActivity.class);
                startActivity(i);
                activity.finish();
                // commit writes the flag synchronously, so it is stored before the click handler
                // returns.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("audio_intro_showed",true).commit();


            }
        });
        isShowing = true;
    }

    @Override
    public void onDestroy() {
        super .onDestroy();
        isShowing = false;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Each started instance raises the shared AppFlags.retryCount, and onStop lowers it again,
        // as the other screens here also do.
        AppFlags.retryCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }

}
