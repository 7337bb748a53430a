/*
 * Shows a photo full screen: it uses a black status bar on API 21 and later, and a toolbar whose
 * close icon finishes the activity. On first creation it places a PhotoViewerFragment in
 * R.id.dialogFrag, with the launching intent's extras as its arguments. onStart and onStop do the
 * same AppFlags.retryCount, LongPollService and pin-lock bookkeeping as the dialog activity.
 */
package com.quavoto.inhalerlite;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

public class VkImageViewerActivity extends AwesomeActivity {
    Context context;
    Toolbar toolbar;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public android.widget.Spinner getSpinner() {
        return null;
    }

    @Override
    public ViewGroup getContainer() { return null; }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeColors.getThemeForColor(Lounge.themeManager.baseColor));
        super.onCreate(savedInstanceState);
        // A black status bar, available from API 21, matches the dark photo background.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= 21) {
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), null, Lounge.themeManager.baseColor);
            setTaskDescription(tDesc);
        }
        setContentView(R.layout.vk_image_viewer_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;

        // Enabling the home button and replacing its icon makes the toolbar navigation button
        // appear as a close icon; taps on it arrive as android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.nav_close_white);

        // Skipped on recreation because the FragmentManager restores the existing viewer fragment.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            PhotoViewerFragment fragment = new PhotoViewerFragment();
            ft.replace(R.id.dialogFrag, fragment);
            fragment.setArguments(getIntent().getExtras());
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The close icon finishes the activity outright instead of navigating up.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("created", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The increment pairs with the decrement in onStop, keeping the shared counter balanced
        // across started screens.
        AppFlags.retryCount +=1;
        startService(new Intent(context, LongPollService.class));
        Utils.checkPinLock(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount -=1;
        Utils.saveBackgroundTime();
    }
}
