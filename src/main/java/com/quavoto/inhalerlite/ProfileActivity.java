package com.quavoto.inhalerlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A user's profile: MainFragmentActivity showing VkProfileFragment (code 2) with the launch extras
 * (uid, first_name, last_name, online, photo_medium) as its arguments, so the profile gets this
 * host's drawers and pull-to-refresh.
 */
public class ProfileActivity extends MainFragmentActivity {

    /**
     * Set when the drawer background changes; the next profile screen to start reloads it.
     */
    public static boolean needsReload = false;

    @Override
    boolean takeBackgroundReload() {
        boolean reload = needsReload;
        needsReload = false;
        return reload;
    }

    /**
     * Offers the three share targets for a wall post of the shown profile. The community and
     * message choices go through the profile fragment's own picker results (requests 2000 and
     * 1000), which read the post kept in its fields.
     */
    public void showShareDialog(final long postId, final long ownerId, final int position) {
        if (!(currentFragment instanceof VkProfileFragment))
            return;
        final VkProfileFragment profile = (VkProfileFragment) currentFragment;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.share_post));
        String[] items = {getString(R.string.on_my_wall), getString(R.string.to_my_community), getString(R.string.send_via_message)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                profile.postId = postId;
                profile.postOwnerId = ownerId;
                profile.postPosition = position;
                Intent intent = new Intent(activity, MainFragmentActivity.class);
                switch (which) {
                    case 0:
                        showRepostDialog(profile, postId, ownerId, position);
                        break;
                    case 1:
                        intent.putExtra("fragment", 15);
                        intent.putExtra("pick", true);
                        profile.startActivityForResult(intent, profile.repostRequestCode);
                        break;
                    case 2:
                        profile.messageRecipient = "wall" + String.valueOf(ownerId) + "_" + String.valueOf(postId);
                        intent.putExtra("fragment", 6);
                        intent.putExtra("select", true);
                        profile.startActivityForResult(intent, profile.chatRequestCode);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Reposts to the own wall (group id 0) with an optional comment; the list counters are bumped
     * on success.
     */
    void showRepostDialog(final VkProfileFragment profile, final long postId, final long ownerId, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reposttitle);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(20, 20, 20, 5);
        final EditText input = new EditText(this);
        input.setHint(R.string.addcomment);
        layout.addView(input);
        builder.setView(layout);
        builder.setPositiveButton(R.string.repost, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                profile.new LikePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        ownerId, postId, position, input.getText().toString(), false, 0L);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("fragment", 2);
        super.onCreate(savedInstanceState);
    }
}
