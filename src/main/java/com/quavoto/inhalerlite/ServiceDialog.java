/*
 * Shows a usage notice as an AlertDialog hosted by an activity with no layout of its own. The
 * dialog is built in code as a padded vertical layout holding the notice text and a "don't show
 * again" checkbox. OK saves the intro_vk_music_base flag when the box is ticked and then finishes,
 * while cancelling only finishes. onStart and onStop raise and lower AppFlags.retryCount, and
 * onStop also records the background time through Utils.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ServiceDialog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The editor is taken before the dialog is built so the OK listener can capture it. It
        // writes nothing unless the checkbox is ticked.
        final SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(this).edit();
        //create dialog window
        final Activity activity = this;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        //create layout
        LinearLayout baseLayout= new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        //TextView
        TextView serviceInfo= new TextView(this);
        // A 10 dp value converted to pixels, used as the same padding on all four sides.
        int dp10= Utils.dpToPx(10.0F);
        baseLayout.setPadding(dp10,dp10,dp10,dp10);
        serviceInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        serviceInfo.setText(getResources().getString(R.string.intro_vk_music_base_usage));
        //add to layout
        baseLayout.addView(serviceInfo);
        //CheckBox
        final CheckBox dontShowAgain= new CheckBox(this);
        dontShowAgain.setText(getResources().getString(R.string.dont_show_again));
        baseLayout.addView(dontShowAgain);
        //set title
        dialog.setTitle(getString(R.string.attention));
        //OK listener button
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (dontShowAgain.isChecked()) {
                    editor.putBoolean("intro_vk_music_base", true);
                    // commit writes synchronously, so the flag is stored before finish runs.
                    editor.commit();
                }
                activity.finish();
            }
        });
        //finish activity if the dialog is cancelled
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.finish();
            }
        });
        //wrap up layout and show dialog
        dialog.setView(baseLayout);
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each increment here is matched by the decrement in onStop, which keeps the counter
        // balanced across start and stop cycles.
        AppFlags.retryCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }
}
