package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.perm.utils.Attach;

// This activity shows dialogs offering what to do with content
// shared from other apps and starts the chosen action
public class ShareActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so nested dialog listeners, where this is the listener, can still
     * build a dialog on the activity.
     */
    Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color 0 is fully transparent ARGB, so the status bar color is cleared on Lollipop
            // and later.
            getWindow().setStatusBarColor(0);
        }
        activityContext = this;
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Recover global variables if we should
        if (Lounge.currentVkUserId.longValue() == 0L)
            Lounge.loadCurrentAccount(this);
        // A zero id counts as not loaded. Each store is checked on its own, so one can be reloaded
        // while the other is already set.
        if (AccountCache.userId == 0)
            AccountCache.switchAccount(this);
        // Show our dialog based on what kind of data has been received
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                shareText(intent);
            } else if (type.startsWith("image/")) {
                shareImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
            }
        }
    }

    // Display options for shared text
    private void shareText(Intent intent) {
        // When EXTRA_TEXT is absent the value is null and no dialog is shown.
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String text = sharedText;
            // The label order fixes the switch indices below: 0 posts to the wall and 1 sends to a
            // friend.
            builder.setItems(new String[]{getString(R.string.post_on_wall), getString(R.string.send_to_friend)},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            switch (index) {
                                case 0: // Post on wall
                                    Intent intent;
                                    // Tablets open FloatingActivity and phones open
                                    // MainFragmentActivity. Both get fragment 3, the current user
                                    // as owner_id and the shared text.
                                    if (Utils.isTablet()) {
                                        intent = new Intent(getApplicationContext(), FloatingActivity.class);
                                    } else {
                                        intent = new Intent(getApplicationContext(), MainFragmentActivity.class);
                                    }
                                    intent.putExtra("fragment", 3);
                                    intent.putExtra("owner_id", AccountCache.userId);
                                    intent.putExtra("text", text);
                                    startActivity(intent);
                                    finish();
                                    break;
                                // Like case 0, this branch calls finish() itself.
                                case 1: // Send to friend
                                    // The text goes into an Attach passed as share_attach,
                                    // together with the select and pickUser flags, to fragment 6.
                                    Attach attach = new Attach();
                                    attach.a = 9;
                                    attach.f = text;
                                    Intent intent2 = new Intent(getApplicationContext(), MainFragmentActivity.class);
                                    intent2.putExtra("fragment", 6);
                                    intent2.putExtra("select", true);
                                    intent2.putExtra("share_attach", attach);
                                    intent2.putExtra("pickUser", true);
                                    startActivity(intent2);
                                    finish();
                            }
                        }
                    }
            );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            // Finish activity when done
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // AlertDialog.Builder.setOnDismissListener exists only from API 17. Older devices
                // therefore rely on the cancel listener and the item handlers to finish.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
            builder.show();
        }
    }

    // Display options for a shared image
    private void shareImage(final Intent intent) {
        // When EXTRA_STREAM is absent the value is null and no dialog is shown. The final copy
        // lets the listeners capture the Uri.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        final Uri uri = imageUri;
        if (imageUri != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The five labels map to switch indices 0 to 4 in this order, so adding or reordering
            // one means changing the cases too.
            builder.setItems(new String[]{getResources().getString(R.string.add_to_album_n),
                            getResources().getString(R.string.publish_on_my_wall),
                            getResources().getString(R.string.update_my_photo),
                            getResources().getString(R.string.send_to_friend),
                            getResources().getString(R.string.add_to_my_doc)},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            switch (index) {
                                case 0:
                                    // Index 0 gives fragment 18 the current user as uid, plus the
                                    // shared flag and the Uri.
                                    Intent intent = new Intent(getApplicationContext(), MainFragmentActivity.class);
                                    intent.putExtra("fragment", 18);
                                    intent.putExtra("uid", AccountCache.userId);
                                    intent.putExtra("shared", true);
                                    intent.putExtra("uri", uri);
                                    startActivity(intent);
                                    finish();
                                    break;
                                case 1: // Post on wall
                                    Intent intent2;
                                    // Uses the same tablet or phone split as the text wall post,
                                    // with the Uri and shared flag in place of the text.
                                    if (Utils.isTablet()) {
                                        intent2 = new Intent(getApplicationContext(), FloatingActivity.class);
                                    } else {
                                        intent2 = new Intent(getApplicationContext(), MainFragmentActivity.class);
                                    }
                                    intent2.putExtra("fragment", 3);
                                    intent2.putExtra("owner_id", AccountCache.userId);
                                    intent2.putExtra("shared", true);
                                    intent2.putExtra("uri", uri);
                                    startActivity(intent2);
                                    finish();
                                    break;
                                case 2: // "Update photo"
                                    // Index 2 asks for confirmation in a second dialog built on
                                    // activityContext, because this refers to the click listener
                                    // here. The activity stays open until that dialog's OK or
                                    // Cancel runs finish().
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);

                                    builder.setMessage(getString(R.string.confirm_start_uploading));
                                    //OK listener button
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // UploaderService gets task 7 and a file path resolved
                                            // from the Uri when OK is pressed, not the Uri itself.
                                            Intent intent = new Intent(getApplicationContext(), UploaderService.class);
                                            intent.putExtra("task", 7);
                                            intent.putExtra("path", UriPathResolver.getFilePath(getApplicationContext(), uri));
                                            intent.putExtra("owner_id", AccountCache.userId);
                                            startService(intent);
                                            finish();
                                        }
                                    });

                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    });

                                    builder.show();
                                    break;
                                case 3: // Send to friend
                                    // Unlike the text case, the image goes into the Attach as a
                                    // resolved file path.
                                    Attach attach = new Attach();
                                    attach.a = 0;
                                    attach.c = UriPathResolver.getFilePath(getApplicationContext(), uri);
                                    Intent intent3 = new Intent(getApplicationContext(), MainFragmentActivity.class);
                                    intent3.putExtra("fragment", 6);
                                    intent3.putExtra("select", true);
                                    intent3.putExtra("share_attach", attach);
                                    intent3.putExtra("pickUser", true);
                                    startActivity(intent3);
                                    // Finish so ShareActivity does not stay behind the started
                                    // activity.
                                    finish();
                                    break;
                                case 4:
                                    // Index 4 passes the raw Uri to fragment 8.
                                    Intent intent4 = new Intent(getApplicationContext(), MainFragmentActivity.class);
                                    intent4.putExtra("fragment", 8);
                                    intent4.putExtra("uri", uri);
                                    startActivity(intent4);
                                    finish();
                                    break;

                            }
                        }
                    }
            );
            // Because of setCancelable(false) below, this button and the list items are the only
            // ways out of the list dialog.
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setCancelable(false); // "Back" won't cancel dialog
            builder.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, in the same way as ServiceDialog.
        AppFlags.retryCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFlags.retryCount--;
        Utils.saveBackgroundTime();
    }
}
