/*
 * Asks the user to install an update that has already been downloaded and, if they agree, opens
 * the system package installer for that file. show stores the warning time before building the
 * dialog, so the time counts even when the user cancels. install derives the file name from the
 * version and passes the file as a content URI.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * Offers to install an update that UploaderService (task 11) has downloaded to
 * AppConfig.getAppStorageDir() as <version>.apk. Showing it records "last_upd_warn_time", which
 * MainActivity.checkForUpdate reads to ask at most once in six hours.
 */
public class UpdateDialog {

    public static void show(final Activity activity, final int version) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("last_upd_warn_time", System.currentTimeMillis()).commit();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.new_ver_downloaded)
                .setMessage(String.format(activity.getString(R.string.update_dialog_message), version))
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        install(activity, version);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Hands the downloaded file to the package installer through the app's file provider. */
    static void install(Context context, int version) {
        try {
            // The directory and version are joined with no separator, so version 57 gives
            // <dir>57.apk; the storage dir string must end with its own separator.
            File apk = new File(AppConfig.getAppStorageDir() + String.valueOf(version) + ".apk");
            // The authority must match a provider declared for the app. getUriForFile throws if
            // the file lies outside that provider's configured paths, which the catch below
            // handles.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the context may not be an activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure ends here, such as a missing provider, a bad path or no installer to
            // handle the intent, and the user sees a toast.
            Utils.logError("Can't install the update: " + e.getMessage());
            Toast.makeText(context, R.string.update_install_failed, Toast.LENGTH_LONG).show();
        }
    }
}
