/*
 * Shows a warning screen, optionally about an Audio passed as the "audio" extra. With a track, one
 * button opens a Play Store music search for the URL-encoded audio.c value. Without one, the
 * screen shows the short warning text and generic art and hides that button. Other buttons close
 * the screen or open the site link from resources, and start and stop adjust AppFlags.retryCount.
 */
package com.quavoto.inhalerlite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.perm.kate.api.Audio;

public class AudioWarningActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_warning);
        Audio trackAudio=null;
        Intent intent = getIntent();
        if (intent != null) {
            trackAudio = intent.getParcelableExtra("audio");
        }

        // trackAudio is assigned twice, so this final copy is what the store button's listener can
        // capture.
        final Audio finalAudio=trackAudio;

        ((ViewGroup)this.findViewById(R.id.back_layout)).setBackgroundColor(Lounge.themeManager.baseColor);

        ((Button)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioWarningActivity.this.finish();
            }
        });

        Button playstoreButton=(Button)findViewById(R.id.playstore);
        playstoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalAudio!=null) {
                    AudioWarningActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(finalAudio.c) + "&c=music&docType=3")));
                }
                // The screen closes after the store button whether or not a search was opened.
                AudioWarningActivity.this.finish();
            }
        });

        ((Button)findViewById(R.id.website)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, this one leaves the screen open.
                AudioWarningActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(getString(R.string.our_site_warn))));
            }
        });

        // Without a track the store button is hidden; its handler also checks for null and would
        // then only close the screen.
        if (trackAudio==null){
            ((TextView)findViewById(R.id.text)).setText(getString(R.string.audio_warning_short));
            playstoreButton.setVisibility(View.GONE);
            ((ImageView)findViewById(R.id.image)).setImageResource(R.drawable.music_art);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppFlags.retryCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }
}
