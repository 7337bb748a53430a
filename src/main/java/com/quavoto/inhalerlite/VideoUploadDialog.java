/*
 * Collects the title, description, optional source URL and two flags for a video upload in a modal
 * dialog, then hands them to UploaderService. The constructor chooses between a local file, whose
 * name seeds the title, and a side upload from a URL, and it marks a group upload when the id is
 * negative. show() copies each text box and checkbox into fields as the user edits them, and the
 * OK button packs those fields into the service intent. Because the fields keep their values, a
 * second show() reopens the dialog with the last entries.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.File;

public class VideoUploadDialog {
    Context activity;
    String title;
    String description;
    Long groupId;
    String url;
    boolean groupUpload = false;
    /**
     * Set true by show() and set false only in the cancel listener; dismissing through OK does not
     * fire that listener.
     */
    boolean dialogShowing = false;
    boolean sideUploading = false;
    boolean autopost = false;
    boolean autoReplay = false;
    String uri;

    public VideoUploadDialog(Activity activity, Long groupId, boolean sideUpload, String uri) {
        this.activity = activity;
        this.groupId = groupId;
        // A null id means no group; only a negative id sets groupUpload, and a positive id is
        // logged but never sent.
        if (groupId != null) {
            Utils.logError("UID " + groupId);
            if (groupId < 0)
                groupUpload = true;
        }
        sideUploading = sideUpload;
        this.uri = uri;
        if (!this.sideUploading) {
            // For a local upload uri must be a file path; getName keeps the last path segment, so
            // "/sdcard/Movies/clip.mp4" gives the title "clip.mp4".
            File file = new File(uri);
            this.title = file.getName();
        }
    }

    public void show() {
        dialogShowing = true;
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.vid_uploader, null);
        EditText titleEdit = (EditText) view.findViewById(R.id.title);
        EditText urlEdit = (EditText) view.findViewById(R.id.url);
        EditText descriptionEdit = (EditText) view.findViewById(R.id.description);
        CheckBox autoPostCheckBox = (CheckBox) view.findViewById(R.id.autopost);
        CheckBox repeatCheckBox = (CheckBox) view.findViewById(R.id.repeat);
        // The URL box is made visible only for side uploads; otherwise it keeps the visibility set
        // in the layout.
        if (sideUploading)
            urlEdit.setVisibility(View.VISIBLE);
        // url starts null, so the box is empty on the first show and holds the last typed URL on
        // later ones.
        urlEdit.setText(url);
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each change overwrites url with the whole current text, so the field always
                    // matches the box.
                    url = s.toString();
                } catch (Exception ex) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each listener is added after setText, so seeding the box does not fire it; description
        // therefore stays null until the user types.
        titleEdit.setText(title);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    title = s.toString();
                } catch (Exception ex) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        descriptionEdit.setText(description);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    description = s.toString();
                } catch (Exception ex) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        autoPostCheckBox.setChecked(autopost);
        autoPostCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autopost = isChecked;
            }
        });

        repeatCheckBox.setChecked(autoReplay);
        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoReplay = isChecked;
            }
        });

        alert.setView(view);
        alert.setTitle(activity.getString(R.string.uploadVideo));
        // Back presses and outside touches cannot close the dialog, so it closes only through its
        // two buttons.
        alert.setCancelable(false);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(activity, UploaderService.class);
                Bundle bundle = new Bundle();
                bundle.putInt("task", 3);
                if(groupUpload) {
                    // group_id is sent only when the constructor saw a negative id.
                    bundle.putLong("group_id", groupId);
                }
                // Exactly one source goes into the bundle: side_url with the side_uploading flag,
                // or the local uri.
                if (sideUploading) {
                    bundle.putString("side_url", url);
                    bundle.putBoolean("side_uploading", true);
                } else {
                    bundle.putString("uri", uri);
                }
                // Title and description are sent as they stand and may be null, for example a
                // description the user never edited.
                bundle.putString("title", title);
                bundle.putString("description", description);
                bundle.putBoolean("autopost", autopost);
                bundle.putBoolean("autoreplay", autoReplay);
                intent.putExtras(bundle);
                activity.startService(intent);
            }
        });
        alert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // cancel() rather than dismiss(), so the cancel listener below runs and resets
                // dialogShowing.
                dialog.cancel();
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogShowing = false;
            }
        });
        alert.show();
    }
}
