/*
 * Shows one video with its comment thread and lets the user like, share, report, add or delete the
 * video, and post, edit, like, delete or report comments with text, stickers and attachments. The
 * video card is a list header above the comments; every network call runs in an inner AsyncTask on
 * the thread-pool executor, doing the API work in doInBackground and updating views through a
 * helper called from onPostExecute. The tasks share the `video` object, the attachment list and
 * its counters, the edit and reply state and `commentsOffset`. onCreate reads the arguments and
 * builds `api`, and onCreateView wires the views and ends in showVideoHeader, which calls
 * updateVideoInfo, which can start the first comment load. Picker activities return attachments
 * through onActivityResult, and PostComment consumes them when the comment is sent.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.EmojiKeyboard;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Photo;
import com.perm.kate.api.Video;
import com.perm.utils.Attach;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pull-to-refresh listener so the attacher taken from the host activity can call
 * onRefreshStarted when the comment list is pulled.
 */
public class ChatFragment extends Fragment implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

    View headerView;
    TextView timeView;
    TextView titleView;
    ProgressBar headerProgress;
    ImageView thumbnail;
    TextView dateView;
    TextView descView;
    TextView viewsCounter;
    Button likesButton;
    ContentResolver contentResolver;
    Button getMoreButton;
    Button showMoreButton;
    /**
     * Read by almost every task and menu action; LoadVideo replaces the whole object on success,
     * so code must not keep an older reference expecting updates.
     */
    Video video;
    /**
     * Built in onCreate from AccountCache.token and AppConfig.appId; each background task makes
     * its calls through this one instance.
     */
    com.perm.kate.api.a_2 api;
    /**
     * Taken from the host in onCreateView; it stays null when the host is none of the three
     * activity types checked there.
     */
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher refresher;
    View bottomLayout;
    View headerBottomLayout;
    ListView commentsList;
    EditText commentInput;
    ImageButton sendButton;
    /**
     * Comment id the next new comment replies to; set by the reply item, cleared by the
     * TextWatcher when the input becomes empty, and null means a top-level comment.
     */
    Long replyToCommentId;
    /**
     * When true, PostComment edits `editCommentId` instead of creating a comment, and the admin
     * from-me/from-group prompt is skipped.
     */
    boolean editing;
    /**
     * Id of the comment being edited; only meaningful while `editing` is true.
     */
    long editCommentId;
    /**
     * Kept on the fragment so onCreateView can show the dialog again after the view is rebuilt,
     * since the instance is retained.
     */
    BanUserDialog banTask;
    /**
     * Set by LoadComments and LoadMoreComments; showVideoHeader reads it to show getMoreButton
     * again after the view is recreated.
     */
    boolean hasMoreComments;
    ImageButton emoButton;
    FrameLayout emoContainer;
    /**
     * Computed in onCreate by comparing video.b with AccountCache.userId; controls menu items and
     * comment permissions.
     */
    boolean isOwner;
    Activity activity;
    /**
     * Created and registered in onViewCreated and unregistered in onDestroyView, so it exists only
     * while a view does.
     */
    BroadcastReceiver smileyReceiver;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Starts as an empty result so showVideoHeader can build the adapter over commentsResult.b
     * before any load; LoadMoreComments compares the adapter count against its `a` value.
     */
    com.perm.kate.api.m commentsResult = new com.perm.kate.api.m();
    /**
     * Created once in showVideoHeader and reused after the view is rebuilt, so loaded comments
     * survive rotation.
     */
    CommentAdapter commentsAdapter;
    ImageButton attachButton;
    TwoWayGridView attachGrid;
    /**
     * Request code onActivityResult matches to open a compose dialog for the uid it returns.
     */
    final int messageRequestCode = 1000;

    /**
     * Attachment and edit state is set here because those fields are declared further down; with
     * setRetainInstance the constructor runs once per fragment, not per rotation.
     */
    public ChatFragment() {
        attachments = new ArrayList<Attach>();
        attachCount = 0;
        localCount = 0;
        photoCount = 0;
        pendingCount = 0;
        docCount = 0;
        tempImagesCount = 0;
        selectedPhotos = new ArrayList<Photo>();
        selectedBuckets = new ArrayList<BucketItem>();
        needsLoad = false;
        videoLoader = null;
        commentsTask = null;
        replyToCommentId = null;
        editing = false;
    }

    /**
     * Hands the current video to VideoActivity as a Parcelable extra; called from a tap on the
     * header thumbnail.
     */
    private void openVideo() {
        Intent intent;
        intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("video", (Parcelable) video);
        getActivity().startActivity(intent);
    }

    EmojiKeyboard emojiKeyboard;
    boolean isAdmin;
    long ownerId;

    /**
     * PostComment iterates this list; it is also the list passed to AttachAdapter when the adapter
     * is first created in onCreateView.
     */
    ArrayList<Attach> attachments;
    /**
     * Backs the horizontal attachment grid; created once and kept, so pending attachments survive
     * view recreation.
     */
    AttachAdapter attachAdapter;
    /**
     * Total attachments in the draft; showAttachMenu allows another pick only while it is below 2,
     * and the send button accepts an empty text when it is non-zero.
     */
    Integer attachCount;
    /**
     * Counts local-file attachments, the type codes 0 and 6, which PostComment uploads before
     * posting.
     */
    Integer localCount;
    Integer photoCount;
    /**
     * Reset with the others but not read or changed elsewhere in this class.
     */
    Integer pendingCount;
    /**
     * Counts type-2 (document) attachments.
     */
    Integer docCount;
    /**
     * Counts image results of code 345; passed to the picker and not reset by resetAttachments.
     */
    private int tempImagesCount;
    /**
     * Photos chosen in the picker, sent back to it so it opens with them selected; result 344
     * replaces the list, which may then be null.
     */
    ArrayList<Photo> selectedPhotos;
    /**
     * Gallery items chosen in the picker; its size also sets the "Uploading i/n" total and whether
     * PostComment shows a bar instead of a spinner.
     */
    ArrayList<BucketItem> selectedBuckets;
    /**
     * From the "load_video" argument; when false onCreate marks the video as fully loaded.
     */
    boolean needsLoad;

    /**
     * Each menu entry checks attachCount against the limit of 2, then starts MainFragmentActivity
     * with a fragment number and a request code whose result onActivityResult handles under the
     * same code. With one attachment, 1 < 2 and the picker opens; with two, a toast is shown
     * instead.
     */
    private void showAttachMenu() {
        PopupMenu attachMenu = new PopupMenu(getActivity(), attachButton);
        attachMenu.getMenuInflater().inflate(R.menu.attach_menu, attachMenu.getMenu());
        attachMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;
                switch (item.getItemId()) {
                    case R.id.audio:
                        if (attachCount < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 31);
                            intent.putExtra("new", true);
                            intent.putExtra(AudioListFragment2.PICK_KEY, true);
                            startActivityForResult(intent, 3674);
                        } else {
                            Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.video:
                        if (attachCount < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 11);
                            intent.putExtra("pick", true);
                            startActivityForResult(intent, 33311);
                        } else {
                            Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.choosePic:
                        if (attachCount < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 29);
                            // The photo picker gets the current total, the limit and the current
                            // selections so it can return a complete replacement set, which result
                            // 344 rebuilds from.
                            intent.putExtra("total_att_count", attachCount);
                            intent.putExtra("attach_limit", 2);
                            intent.putExtra("temp_images_count", tempImagesCount);
                            intent.putParcelableArrayListExtra("selected_photos", selectedPhotos);
                            intent.putParcelableArrayListExtra("selected_bucket_items", selectedBuckets);
                            startActivityForResult(intent, 4444);
                        } else {
                            Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.document:
                        if (attachCount < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 8);
                            intent.putExtra("allowDownload", false);
                            intent.putExtra("can_upload", true);
                            startActivityForResult(intent, 30000);
                        } else {
                            Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        }

                        break;
                }
                return true;
            }
        });
        attachMenu.show();
    }

    /**
     * Runs after a confirm dialog: adjusts the per-type counter and attachCount, hides the grid at
     * zero, drops the matching picker selection so the picker no longer shows it as chosen, and
     * only then removes the adapter item.
     */
    void removeAttachment(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_selected_item);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // Types 0 and 6 share localCount and type 2 uses docCount; other types change only
                // attachCount.
                switch (attachAdapter.getItem(position).a) {
                    case 0:
                        localCount--;
                        break;
                    case 2:
                        docCount--;
                        break;
                    case 6:
                        localCount--;
                        break;
                }
                attachCount--;
                if (attachCount == 0)
                    attachGrid.setVisibility(View.GONE);
                // Type-1 items carry the Photo's `a` value in Attach.b (set in editComment and
                // result 344), so this matches the Photo to remove.
                if (selectedPhotos != null && attachAdapter.getItem(position).a == 1) {
                    for (int i = 0; i < selectedPhotos.size(); i++)
                        if (selectedPhotos.get(i).a == attachAdapter.getItem(position).b) {
                            selectedPhotos.remove(selectedPhotos.get(i));
                        }
                }
                if (selectedBuckets != null && attachAdapter.getItem(position).a == 0) {
                    for (int i = 0; i < selectedBuckets.size(); i++)
                        if (selectedBuckets.get(i).id == (int) attachAdapter.getItem(position).b) {
                            selectedBuckets.remove(selectedBuckets.get(i));
                        }
                }
                // Must come last, because every check above reads getItem(position); removing
                // first would shift the position onto another item.
                attachAdapter.remove(attachAdapter.getItem(position));
                attachAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                //User cancelled the dialog
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Passes the target user and ownerId to the dialog and keeps it in banTask so it can be shown
     * again after rotation.
     */
    public void banUser(long id) {
        banTask = new BanUserDialog(getActivity(), id, ownerId);
        banTask.show2();
    }

    @Override
    public void onRefreshStarted(View view) {
        new LoadComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Index of the next comment to request: LoadComments sets it to the first page size,
     * LoadMoreComments adds each page's size, and DeleteComment takes one off so the next page
     * does not skip a comment.
     */
    int commentsOffset;

    /**
     * Clears the draft, enters edit mode, rebuilds attachments from the entries of c.l by their
     * kind string and puts the text in the input; PostComment then edits instead of posting. A
     * comment with one "photo" entry yields one type-1 Attach, attachCount 1 and photoCount 1.
     */
    public void editComment(final com.perm.kate.api.l c) {
        resetAttachments();
        editing = true;
        editCommentId = c.a;
        if (c.l != null) {
            for (int i = 0; i < c.l.size(); i++) {
                // Inside the loop, so the grid appears only when the comment has at least one
                // attachment entry.
                attachGrid.setVisibility(View.VISIBLE);
                com.perm.kate.api.d n = c.l.get(i);
                if (n.a.equals("doc")) {
                    Attach a = new Attach();
                    a.a = 2;
                    a.f = n.j_3.c;
                    a.c = n.j_3.d;
                    attachCount++;
                    docCount++;
                    attachAdapter.add(a);
                    attachAdapter.notifyDataSetChanged();

                } else if (n.a.equals("photo")) {
                    Attach a = new Attach();
                    a.a = 1;
                    a.b = n.b.a;
                    a.d = n.b.g;
                    // Id in the form "photo" + e + "_" + a, the same form result 344 builds;
                    // PostComment sends such ids unchanged.
                    a.c = "photo" + String.valueOf(n.b.e) + "_" + String.valueOf(n.b.a);
                    attachCount++;
                    photoCount++;
                    attachAdapter.add(a);
                    // Registers the photo as selected so the picker preselects it and
                    // removeAttachment can find it.
                    selectedPhotos.add(n.b);
                } else if (n.a.equals("video")) {
                    Attach a = new Attach();
                    a.d = n.c.g;
                    // Attach.b gets the sum of n.c.a and n.c.b; PostComment uses only `c` for this
                    // type.
                    a.b = n.c.a + n.c.b;
                    a.a = 3;
                    a.c = "video" + String.valueOf(n.c.b) + "_" + String.valueOf(n.c.a);
                    attachCount++;
                    attachAdapter.add(a);
                    attachAdapter.notifyDataSetChanged();
                } else if (n.a.equals("audio")) {
                    Attach a = new Attach();
                    a.b = n.d.a + n.d.b;
                    a.a = 7;
                    a.f = n.d.c + " - " + n.d.d;
                    a.c = "audio" + String.valueOf(n.d.b) + "_" + String.valueOf(n.d.a);
                    attachCount++;
                    attachAdapter.add(a);
                    attachAdapter.notifyDataSetChanged();
                }
            }
        }
        // A non-empty text leaves `editing` on; an empty one with no attachments lets the
        // TextWatcher end edit mode at once.
        commentInput.setText(c.d_3);
        Toast t = Toast.makeText(getActivity(), getString(R.string.press_back_to_exit_edit), Toast.LENGTH_LONG);
        // Shown near the top, 55 dp down, so the on-screen keyboard does not cover it.
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPx(55.0F));
        t.show();
    }

    /**
     * Uses the API 11+ clipboard class; the comment menu falls back to the older text clipboard
     * below API 11.
     */
    void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().
                getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", text));
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Ends edit mode after a successful post or when the user leaves editing: clears focus,
     * empties the draft and hides the soft keyboard.
     */
    public void cancelEdit() {
        commentInput.clearFocus();
        resetAttachments();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        editing = false;
    }

    /**
     * Setting empty text fires the TextWatcher, which also clears replyToCommentId;
     * tempImagesCount is left unchanged.
     */
    void resetAttachments() {
        commentInput.setText("");
        attachAdapter.clear();
        selectedPhotos.clear();
        selectedBuckets.clear();
        attachGrid.setVisibility(View.GONE);
        attachCount = 0;
        localCount = 0;
        photoCount = 0;
        pendingCount = 0;
        docCount = 0;
    }

    /**
     * Refreshes the header from `video`: the B flag chooses between the full layout and the
     * show-more button, then the views count, the like state and count, and finally a first
     * comment load if none are shown.
     */
    public void updateVideoInfo() {
        if (video.B) {
            bottomLayout.setVisibility(View.VISIBLE);
            headerBottomLayout.setVisibility(View.VISIBLE);

        } else {
            showMoreButton.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }

        viewsCounter.setText(String.valueOf(video.s));

        if (video.x) {
            likesButton.setTextColor(Lounge.themeManager.overlayColor);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Lounge.themeManager.applyTint(
                            BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_heart)
                    )
            );
            likesButton.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
        } else {
            likesButton.setTextColor(-6513508);
            Drawable heartShape = getActivity().getResources().getDrawable(R.drawable.ic_heart);
            likesButton.setCompoundDrawablesWithIntrinsicBounds(heartShape, null, null, null);
        }
        // With zero likes the button shows the "like" label rather than "0".
        if (video.v > 0) {
            likesButton.setText(String.valueOf(video.v));
        } else {
            likesButton.setText(getActivity().getResources().getString(R.string.like));
        }
        // Loads only when the list is empty and video.r is positive, so repeated calls after
        // comments are loaded do not reload them.
        if (commentsAdapter.getCount() == 0 && video.r > 0) {
            new LoadComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Builds the header once views exist; the header is added before setAdapter because older
     * Android releases reject addHeaderView on a ListView that already has an adapter.
     */
    public void showVideoHeader() {
        commentsList.addHeaderView(headerView, null, false);
        // An empty description hides its view instead of leaving a blank line.
        if (video.d.length() > 0) {
            descView.setText(video.d);
        } else {
            descView.setVisibility(View.GONE);
        }
        titleView.setText(video.c);
        dateView.setText(activity.getString(R.string.added) + ": " + Utils.formatDate(video.i, true));
        // The like button toggles on video.x: true runs RemoveLike, false runs AddLike, and each
        // flips video.x only on success.
        likesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (video.x) {
                    RemoveLike t = new RemoveLike();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                } else {
                    AddLike t = new AddLike();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Long[]) null);
                }
            }
        });
        // Reused when the view is rebuilt, so loaded comments stay in place.
        if (commentsAdapter == null) {
            commentsAdapter = new CommentAdapter(activity, commentsResult.b);

        }
        commentsList.setAdapter(commentsAdapter);
        timeView.setText(Utils.formatDuration(video.e));
        imageLoader.displayImage(video.h, thumbnail);
        // Restores the load-more button after recreation from the retained flag.
        if (hasMoreComments)
            getMoreButton.setVisibility(View.VISIBLE);

        updateVideoInfo();
    }

    public boolean isEmojiShown() {
        if (emojiKeyboard != null) {
            return emojiKeyboard.isKeyboardVisible();
        } else return false;
    }

    public void hideEmojiKeyboard() {
        if (emojiKeyboard != null) {
            emojiKeyboard.hide();
            emoButton.setImageResource(R.drawable.ic_action_smile);
        }
    }

    /**
     * Guarded by videoLoader: once a LoadVideo has been started and stored, later calls do
     * nothing.
     */
    public void reloadVideo() {
        if (videoLoader == null) {
            videoLoader = new LoadVideo(false);
            videoLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Builds a type-3 Attach in the same id form as picked videos and opens the user picker
     * (fragment 6) with it as "share_attach".
     */
    public void shareVideo() {

        Attach a = new Attach();
        a.a = 3;
        a.c = "video" + String.valueOf(video.b) + "_" + String.valueOf(video.a);
        a.d = video.g;
        Intent intent;
        intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
        intent.putExtra("fragment", 6);
        intent.putExtra("select", true);
        intent.putExtra("share_attach", a);
        intent.putExtra("pickUser", true);
        startActivity(intent);
    }

    /**
     * Does nothing when no video is set; on "yes" DeleteVideo runs, and on success it finishes the
     * host activity.
     */
    public void confirmDeleteVideo() {
        if (video != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.video_delete_confirm));
            builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    DeleteVideo t = new DeleteVideo();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //do nothing
                }
            });
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Opens a compose dialog for the returned uid; SendMessage then sends its text with
            // the video attached.
            case messageRequestCode: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final long uid = data.getLongExtra("uid", 0);
                    // uid 0 is the default for a missing extra, so no dialog is shown then.
                    if (uid != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.newmessage);
                        LinearLayout container = new LinearLayout(getActivity());
                        container.setOrientation(LinearLayout.VERTICAL);
                        container.setGravity(Gravity.CENTER_HORIZONTAL);
                        // This local EditText hides the field of the same name, so the comment
                        // draft is not touched.
                        final EditText commentInput = new EditText(getActivity());
                        container.setPadding(20, 20, 20, 5);

                        commentInput.setHint(R.string.composemessage);

                        container.addView(commentInput);


                        builder.setView(container);
                        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                SendMessage t = new SendMessage();
                                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentInput.getText().toString(), uid);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //User cancelled the dialog
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
                break;
            }
            // Type 7: `c` gets "audio" + b + "_" + a for PostComment, and `f` joins audio.c and
            // audio.d with " - " for display.
            case 3674: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    attachGrid.setVisibility(View.VISIBLE);
                    Audio audio = (Audio) data.getParcelableExtra("audio");
                    Attach a = new Attach();

                    a.b = audio.a + audio.b;
                    a.a = 7;
                    a.f = audio.c + " - " + audio.d;
                    a.c = "audio" + String.valueOf(audio.b) + "_" + String.valueOf(audio.a);
                    Utils.log(a.c);
                    attachCount++;
                    attachAdapter.add(a);
                    attachAdapter.notifyDataSetChanged();
                }
                break;
            }
            // The photo picker answers with its own result codes, 344 for a selection set and 345
            // for a single image path, rather than RESULT_OK.
            case 4444: {
                if (data != null) {
                    attachGrid.setVisibility(View.VISIBLE);
                    switch (resultCode) {
                        // Replaces all photo and gallery attachments: types 0 and 1 are removed,
                        // attachCount is set to what remains, then both returned lists are added.
                        // With [doc, photo, gallery] the removal leaves [doc] and attachCount 1;
                        // two returned photos bring it to 3.
                        case 344: {
                            if (attachAdapter != null) {
                                // After a removal the next item moves into slot i, so the i--
                                // makes the loop check that slot again; type-6 images are kept.
                                for (int i = 0; i < attachAdapter.getCount(); i++) {
                                    if (attachAdapter.getItem(i).a == 1
                                            || attachAdapter.getItem(i).a == 0) {
                                        attachAdapter.remove(attachAdapter.getItem(i));
                                        i--;
                                    }
                                }

                                // Recomputed from the adapter rather than decremented per removal.
                                attachCount = attachAdapter.getCount();
                            }
                            // The returned lists replace the fields and may be null, so each loop
                            // is guarded.
                            selectedPhotos = data.getParcelableArrayListExtra("selected_photos");
                            if (selectedPhotos != null) {
                                for (int i = 0; i < selectedPhotos.size(); i++) {
                                    Attach a = new Attach();
                                    a.a = 1;
                                    a.b = selectedPhotos.get(i).a;
                                    a.d = selectedPhotos.get(i).A;
                                    a.c = "photo" + String.valueOf(selectedPhotos.get(i).e) + "_" + String.valueOf(selectedPhotos.get(i).a);
                                    attachCount++;
                                    photoCount++;
                                    attachAdapter.add(a);
                                }
                            }
                            selectedBuckets = data.getParcelableArrayListExtra("selected_bucket_items");
                            if (selectedBuckets != null) {
                                for (int i = 0; i < selectedBuckets.size(); i++) {
                                    BucketItem item = selectedBuckets.get(i);
                                    Attach att = new Attach();
                                    // A micro thumbnail is read from MediaStore by the bucket id
                                    // and stored in `e` for the grid; `c` keeps the file path
                                    // PostComment uploads.
                                    att.e = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, item.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                                    att.a = 0;
                                    att.c = item.path;
                                    Utils.log("URI " + att.c);
                                    att.b = item.id;
                                    attachCount++;
                                    localCount++;
                                    attachAdapter.add(att);
                                }
                            }
                            attachAdapter.notifyDataSetChanged();
                            break;
                        }
                        // A single image from a path: incremented before the attempt, so it counts
                        // even when loading fails. The image is loaded, scaled to 100 by 100 for
                        // the grid and stored as type 6 with its path.
                        case 345: {
                            tempImagesCount++;
                            try {
                                Uri imageURI = Uri.parse(data.getStringExtra("image_path"));
                                getActivity().getContentResolver().notifyChange(imageURI, null);
                                Bitmap bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageURI );
                                Attach att = new Attach();
                                att.a = 6;
                                // Any failure in parsing, loading or scaling lands in the catch
                                // and adds no attachment.
                                att.e = Utils.scaleBitmap(bm, 100, 100);
                                att.c = imageURI.getPath();
                                attachCount++;
                                localCount++;
                                attachAdapter.add(att);
                                attachAdapter.notifyDataSetChanged();
                            }
                            catch (Exception ee) {
                                Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                            }

                            break;
                        }
                    }
                }
                break;
            }
            // Type 2 stores the path in `c` and the title in `f`; PostComment sends `c` unchanged.
            case 30000: {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    attachGrid.setVisibility(View.VISIBLE);
                    String documentPath = data.getStringExtra("document");
                    String docTitle = data.getStringExtra("document_title");
                    Attach a = new Attach();
                    a.a = 2;
                    a.f = docTitle;
                    a.c = documentPath;
                    attachCount++;
                    docCount++;
                    attachAdapter.add(a);
                    attachAdapter.notifyDataSetChanged();
                }
                break;
            }
            // The local `video` hides the field, so the video shown by this fragment is not
            // replaced.
            case 33311: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    attachGrid.setVisibility(View.VISIBLE);
                    Video video = (Video) data.getParcelableExtra("video");
                    Attach a = new Attach();
                    a.d = video.g;
                    a.b = video.a + video.b;
                    a.a = 3;
                    a.c = "video" + String.valueOf(video.b) + "_" + String.valueOf(video.a);
                    attachCount++;
                    attachAdapter.add(a);
                    attachAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // When arguments exist they must include "video", since video.b is read immediately.
        Bundle bundle = getArguments();
        if (bundle != null) {
            video = bundle.getParcelable("video");
            isOwner = video.b == AccountCache.userId;
            isAdmin = bundle.getBoolean("is_admin", false);
            ownerId = bundle.getLong("uid");
            needsLoad = bundle.getBoolean("load_video", false);
            // With no load requested the passed video counts as complete, so updateVideoInfo shows
            // the full layout; otherwise the show-more button leads to reloadVideo.
            if (!needsLoad) {
                video.B = true;
            }
        }
        api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.video, menu);
        MenuItem delete = menu.findItem(R.id.delete);
        if (isOwner || isAdmin)
            delete.setVisible(true);
        else delete.setVisible(false);

        MenuItem add = menu.findItem(R.id.add);
        if (!isOwner)
            add.setVisible(true);
        else add.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vk_extended_post_frag, null);
        activity = getActivity();
        contentResolver = activity.getContentResolver();
        commentsList = (ListView) view.findViewById(R.id.vkExtendedPostListView);
        FragmentActivity a = getActivity();
        view.setPadding(0, 0, 0, 0);
        ((AwesomeActivity) getActivity()).setBusy(false);
        ((AwesomeActivity) getActivity()).getToolbar().setBackgroundResource(R.drawable.gradient_action_bar);
        ((AwesomeActivity) getActivity()).getContainer().setBackgroundColor(0);
        // Each supported host exposes its attacher under a different method; the list is
        // registered as refreshable with this fragment as listener.
        if (a instanceof MainActivity) {
            refresher = ((MainActivity) getActivity()).getPullToRefresh();
        } else if (a instanceof MainFragmentActivity) {
            refresher = ((MainFragmentActivity) getActivity()).getPullToRefreshAttacher();
        } else if (a instanceof FloatingActivity)
            refresher = ((FloatingActivity) getActivity()).getPullToRefreshAttacher();
        if (refresher != null) {
            refresher.setEnabled(true);
            refresher.addRefreshableView(commentsList, this);
            refresher.setRefreshableViewsEnabled(true);
        }


        // Inflated without a parent because it is added to the list as a header in
        // showVideoHeader.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.video_header, null);

        bottomLayout = view.findViewById(R.id.vkExtBot);
        headerView.setLongClickable(false);

        timeView = (TextView) headerView.findViewById(R.id.time);

        headerBottomLayout = headerView.findViewById(R.id.vkProfileCardBottomLayout);

        attachGrid = (TwoWayGridView) view.findViewById(R.id.attachScroll);
        attachGrid.setOnItemClickListener(new TwoWayAdapterView.c() {
            @Override
            public void a(TwoWayAdapterView<?> parent, View view, int position, long id) {
                removeAttachment(position);
            }
        });
        // The adapter outlives the view, so a grid still holding items is shown again at once.
        if (attachAdapter == null)
            attachAdapter = new AttachAdapter(getActivity(), attachments);
        if (attachAdapter.getCount() > 0)
            attachGrid.setVisibility(View.VISIBLE);
        attachGrid.setAdapter(attachAdapter);

        attachButton = (ImageButton) view.findViewById(R.id.attachButton);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });

        commentInput = (EditText) view.findViewById(R.id.vkExtendedPostCommentEditText);
        sendButton = (ImageButton) view.findViewById(R.id.vkExtendedPostSendCommentButton);

        // Sends only with text or at least one attachment; an admin who is not editing picks "from
        // me" or "from group", which reaches PostComment as fromGroup.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentInput.length() > 0 || attachCount != 0) {
                    if (isAdmin && !editing) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String[] options = {getString(R.string.from_me), getString(R.string.from_group)};
                        builder.setTitle(getString(R.string.send));
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean fromGroup = false;
                                switch (which) {
                                    case 0:
                                        fromGroup = false;
                                        break;
                                    case 1:
                                        fromGroup = true;
                                        break;
                                }
                                PostComment p = new PostComment();
                                p.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromGroup);
                            }
                        });
                        builder.show();
                    } else {
                        PostComment p = new PostComment();
                        p.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                    }
                }
            }
        });
        showMoreButton = (Button) headerView.findViewById(R.id.showMore);
        showMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadVideo();
            }
        });
        commentsList.setHeaderDividersEnabled(false);
        // When the input becomes empty, the reply target is dropped, and edit mode ends if no
        // attachments remain; any exception is ignored.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (s.length() == 0) {
                        replyToCommentId = null;
                        if (editing)
                            if (attachAdapter.getCount() == 0)
                                editing = false;

                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        commentInput.addTextChangedListener(textWatcher);

        // Builds a context menu for the tapped comment whose layout depends on authorship, admin
        // and owner rights, c.n, edit age and links in the text, then dispatches by index.
        commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView text0 = (TextView) view.findViewById(R.id.vkExtendedPostCommentMessage);
                    // The item index is counted from the end of the list: with getCount 11 and
                    // position 3 it is item 8.
                    final com.perm.kate.api.l c = (com.perm.kate.api.l) commentsList.getItemAtPosition(commentsList.getCount() - position);
                    final int a = commentsList.getCount() - position;
                    final long commentId = c.a;
                    final int position1 = commentsList.getCount() - position - 1;
                    String[] items;

                    // Items 0 to 3 are fixed. Others get "who liked" at 4 only when c.n > 0;
                    // author, owner or admin get delete at 4, "who liked" at 5 when c.n > 0, and
                    // ban last when an admin views another user's comment. An admin on such a
                    // comment with c.n of 2 gets seven items with ban at 6.
                    if (c.b != AccountCache.userId && !isOwner && !isAdmin) {
                        if (c.n > 0) {
                            items = new String[5];
                            items[4] = getActivity().getString(R.string.whoLiked);
                        } else items = new String[4];
                    } else {
                        if (c.n > 0) {
                            if (c.b != AccountCache.userId && isAdmin) {
                                items = new String[7];
                                items[6] = getString(R.string.ban_user);
                            } else
                                items = new String[6];
                            items[4] = getActivity().getString(R.string.delete);
                            items[5] = getActivity().getString(R.string.whoLiked);
                        } else {
                            if (c.b != AccountCache.userId && isAdmin) {
                                items = new String[6];
                                items[5] = getString(R.string.ban_user);
                            } else
                                items = new String[5];
                            items[4] = getActivity().getString(R.string.delete);
                        }

                    }
                    items[0] = getString(R.string.reply);
                    items[1] = getActivity().getString(R.string.like);
                    items[2] = getActivity().getString(R.string.share);
                    items[3] = getActivity().getString(R.string.copy_text);

                    long user_current_time = System.currentTimeMillis() / 1000;
                    long comment_time = c.c;
                    int edit = -1;
                    // Own comments (or any comment for admins) can be edited within 24 hours
                    if (!(c.b != AccountCache.userId && !isAdmin)
                            && !(user_current_time - comment_time > 24 * 60 * 60)) {
                        // The edit index is the current length, so the array grows by one and edit
                        // goes last.
                        edit = items.length;
                        String[] itemsNew = new String[items.length + 1];

                        for (int i = 0; i < items.length; i++) {
                            itemsNew[i] = items[i];
                        }
                        items = itemsNew;
                        items[edit] = getString(R.string.edit);

                    }
                    // Report is always appended after edit, if any; its index is recorded because
                    // it shifts with the layout.
                    int report = items.length;
                    String[] itemsNew = new String[items.length + 1];
                    for (int i = 0; i < report; i++) {
                        itemsNew[i] = items[i];
                    }
                    items = itemsNew;
                    items[report] = getString(R.string.report);
                    // When c.o is true the second item reads "dislike", and choosing it runs
                    // RemoveCommentLike.
                    if (c.o) {
                        items[1] = getResources().getString(R.string.dislike);
                    }
                    final ArrayList<String> urls = new ArrayList<String>();
                    String[] spans;
                    // The text goes through a_2.c and is split on whitespace; each token that
                    // parses as a java.net.URL is added as an extra item after report, so "see" is
                    // dropped while a token with an http scheme is kept.
                    if (c.d_3 != null && c.d_3.length() > 0) {
                        spans = com.perm.kate.api.a_2.c(c.d_3.toString()).split("\\s+");
                        for (String span : spans) {
                            try {
                                URL url = new URL(span);
                                urls.add(url.toString());
                            } catch (MalformedURLException e) {
                            }
                        }
                        int linkCount = urls.size();
                        if (linkCount > 0) {
                            int length = items.length;
                            String[] itemsWithLinks = new String[length + linkCount];
                            for (int i = 0; i < length; i++) {
                                itemsWithLinks[i] = items[i];
                            }
                            int k = 0;
                            for (int j = length; j < length + linkCount; j++) {
                                itemsWithLinks[j] = urls.get(k);
                                k++;
                            }
                            items = itemsWithLinks;
                        }
                    }

                    // The copied and shared text is read from the tapped row's view, not from
                    // c.d_3.
                    final String comment_text = text0.getText().toString();
                    Utils.printLog(comment_text);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final int replyIndex = 0;
                    final int copyTextIndex = 3;
                    final int finalEdit = edit;
                    final int finalReport = report;
                    final String[] finalItems = items;
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Edit, report and link items are checked before the switch because
                            // their indices vary. With four fixed items and no edit, report sits
                            // at 4 and is caught here before case 4 could delete.
                            if (which == finalEdit) {
                                editComment(c);
                            } else if (which == finalReport) {
                                ReportDialog report = new ReportDialog(getActivity(), ReportDialog.REASON_SEXUAL, c.b, c.a);
                                report.showReportDialog();
                            } else if (finalItems[which].startsWith("http") || finalItems[which].startsWith("ftp")) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(finalItems[which]));
                                startActivity(i);
                            } else {
                                switch (which) {
                                    // Prefixes the author's name, or the administrator string when
                                    // c.m is null, then ", " and the current text.
                                    case replyIndex: {
                                        String current = commentInput.getText().toString();

                                        String name = c.m != null ? c.m.c : getString(R.string.administrator);
                                        commentInput.setText(name + ", " + current);
                                        // Assigned after setText; the new text is never empty, so
                                        // the TextWatcher does not clear it.
                                        replyToCommentId = c.a;
                                        break;
                                    }
                                    case 1: {
                                        // Chooses on c.o again, so the label and the action agree.
                                        if (!c.o) {
                                            AddCommentLike t = new AddCommentLike();
                                            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                                        } else {
                                            RemoveCommentLike t = new RemoveCommentLike();
                                            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c);
                                        }
                                        break;
                                    }
                                    case 2:
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_TEXT, comment_text);
                                        intent.setType("text/plain");
                                        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
                                        break;
                                    case copyTextIndex:
                                        if (Build.VERSION.SDK_INT < 11) {
                                            android.text.ClipboardManager cm = (android.text.ClipboardManager) getActivity().
                                                    getSystemService(
                                                            Context.CLIPBOARD_SERVICE);
                                            cm.setText(comment_text);
                                        } else {
                                            copyToClipboard(comment_text);
                                            Utils.log(comment_text);
                                        }
                                        Toast.makeText(getActivity(), R.string.textcopied,
                                                Toast.LENGTH_SHORT).show();
                                        break;
                                    // For the author, owner or admin index 4 is delete behind a
                                    // confirm dialog; for others it is the "who liked" list
                                    // (fragment 77 with type "video_comment").
                                    case 4: {
                                        if (c.b == AccountCache.userId || isOwner || isAdmin) {
                                            AlertDialog.Builder builder2 = new AlertDialog.Builder(
                                                    getActivity());
                                            builder2.setMessage(getActivity().getResources().getString(
                                                    R.string.delete_this_comment));
                                            builder2.setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int id) {
                                                            DeleteComment t = new DeleteComment();
                                                            t.executeOnExecutor(
                                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                                    c);
                                                        }
                                                    });
                                            builder2.setNegativeButton(
                                                    getActivity().getResources().getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            builder2.show();
                                        } else {
                                            Intent intent1 = new Intent(getActivity(),
                                                    MainFragmentActivity.class);
                                            intent1.putExtra("fragment", 77);
                                            intent1.putExtra("uid", video.b);
                                            intent1.putExtra("itemID", c.a);
                                            intent1.putExtra("type", "video_comment");
                                            intent1.putExtra("likes", true);
                                            intent1.putExtra("GET_LIKE_USERS", true);
                                            startActivity(intent1);
                                        }
                                        break;
                                    }
                                    // In the six-item layout for an admin on another user's
                                    // comment with c.n of 0, index 5 is ban; in the others it is
                                    // "who liked".
                                    case 5:
                                        if (isAdmin && c.b != AccountCache.userId && c.n == 0) {
                                            banUser(c.b);
                                        } else {
                                            Intent intent2 = new Intent(getActivity(), MainFragmentActivity.class);
                                            intent2.putExtra("fragment", 77);
                                            intent2.putExtra("uid", video.b);
                                            intent2.putExtra("itemID", c.a);
                                            intent2.putExtra("type", "video_comment");
                                            intent2.putExtra("likes", true);
                                            intent2.putExtra("GET_LIKE_USERS", true);
                                            startActivity(intent2);
                                        }
                                        break;
                                    // Reached only in the seven-item layout, where index 6 is ban.
                                    case 6: {

                                        banUser(c.b);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                }
            }
        });
        thumbnail = (ImageView) headerView.findViewById(R.id.imageView);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideo();
            }
        });
        viewsCounter = (TextView) headerView.findViewById(R.id.viewsCounter);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.headerProgressBar);
        descView = (TextView) headerView.findViewById(R.id.desc);
        titleView = (TextView) headerView.findViewById(R.id.title);
        dateView = (TextView) headerView.findViewById(R.id.date);
        getMoreButton = (Button) headerView.findViewById(R.id.getMoreButton);
        likesButton = (Button) headerView.findViewById(R.id.likesButton);
        likesButton.setTextColor(Lounge.themeManager.overlayColor);
        // Fetches the next page from commentsOffset; LoadMoreComments hides the button while it
        // runs.
        getMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoadMoreComments t = new LoadMoreComments();
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        });
        // The ban dialog was open before recreation, so it is shown again for the new view.
        if (banTask != null && banTask.dialogOpen) {
            banTask.show2();

        }
        emoContainer = (FrameLayout) view.findViewById(R.id.emo);
        emoButton = (ImageButton) view.findViewById(R.id.emoButton);
        // A new keyboard is created for each view and bound to commentInput; it starts hidden and
        // is toggled by emoButton.
        emojiKeyboard = new EmojiKeyboard(getActivity(), getChildFragmentManager(), commentInput, true);
        emoContainer.addView(emojiKeyboard);
        emojiKeyboard.setVisibility(View.GONE);
        // Tapping the text field closes the emoji keyboard so the two do not show together.
        commentInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (emojiKeyboard.isKeyboardVisible()) hideEmojiKeyboard();
            }
        });
        emoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Visibility decides the toggle, and the icon switches between expand and smile to
                // match.
                if (emojiKeyboard.getVisibility() == View.GONE) {
                    emojiKeyboard.show();
                    emoButton.setImageResource(R.drawable.ic_action_expand);
                } else {
                    emojiKeyboard.hide();
                    emoButton.setImageResource(R.drawable.ic_action_smile);
                }
            }
        });
        // A sticker tap sends it at once with the same from-me/from-group choice as the send
        // button for admins not editing.
        emojiKeyboard.getStickersGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int stickerId = (Integer) emojiKeyboard.getStickersAdapter().getItem(position);
                if (isAdmin && !editing) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String[] options = {getString(R.string.from_me), getString(R.string.from_group)};
                    builder.setTitle(getString(R.string.send));
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean fromGroup = false;
                            switch (which) {
                                case 0:
                                    fromGroup = false;
                                    break;
                                case 1:
                                    fromGroup = true;
                                    break;
                            }
                            SendSticker t = new SendSticker();
                            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromGroup, stickerId);
                        }
                    });
                    builder.show();
                } else {
                    SendSticker t = new SendSticker();
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, stickerId);
                }
            }
        });
        // Called only after every header view is found, since it fills and wires them.
        showVideoHeader();
        commentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Keep the list pinned to the bottom only while the last item is visible
                if (null != commentsList.getAdapter()) {
                    if (commentsList.getLastVisiblePosition() == commentsList.getAdapter().getCount() - 1) {
                        commentsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    } else {
                        commentsList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(smileyReceiver);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                AddToWall t = new AddToWall();
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                break;
            case R.id.delete:
                confirmDeleteVideo();
                break;
            case R.id.sendToFriend:
                shareVideo();
                break;
            case R.id.open_in_browser:
                try {
                    // Defaults to a mobile link built from video.b and video.a.
                    String videoLink = "http://m.vk.com/video" + String.valueOf(video.b) + "_" + String.valueOf(video.a);
                    String url = video.j;
                    // video.j is used instead unless it is empty or starts with one of the three
                    // embed-player prefixes; any failure to open, such as no browser, is ignored.
                    if (url != null && url.length() > 0 && !url.startsWith("http://vk.com/video_ext.php")
                            && !url.startsWith("https://vk.com/video_ext.php")
                            && !url.startsWith("vk.com/video_ext.php"))
                        videoLink = video.j;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(videoLink)));
                }

                catch (Exception e) {
                }

                break;
            case R.id.owner:
                // A positive video.b opens a profile; zero or negative opens a group.
                if (video.b > 0)
                    Utils.openProfile(video.b);
                else Utils.openGroup(video.b);
                break;

            case R.id.likers:
                Intent intent;
                // The likers list opens in FloatingActivity when floating mode is on, otherwise in
                // MainFragmentActivity.
                if (Utils.isFloatingMode()) {
                    intent = new Intent(getActivity(), FloatingActivity.class);

                } else {
                    intent = new Intent(getActivity(), MainFragmentActivity.class);

                }
                intent.putExtra("fragment", 77);
                intent.putExtra("uid", video.b);
                intent.putExtra("itemID", video.a);
                intent.putExtra("type", "video");
                intent.putExtra("likes", true);
                intent.putExtra("GET_LIKE_USERS", true);
                startActivity(intent);
                break;
            case R.id.copyLink:
                // Copies the short form without a scheme.
                copyToClipboard("vk.com/video" + String.valueOf(video.b) + "_" + String.valueOf(video.a));
                Toast.makeText(getActivity(), R.string.linkCopied, Toast.LENGTH_SHORT).show();

                break;
            case R.id.report:
                if (video != null) {
                    ReportDialog report = new ReportDialog(getActivity(), ReportDialog.REASON_VIOLENCE, video.b, video.a);
                    report.showReportDialog();
                }
                break;

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        smileyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (emojiKeyboard != null) {
                    int id = intent.getIntExtra("id", -2);
                    emojiKeyboard.selectPackById(id);

                }
            }
        };
        // Listens only for this one action string.
        final IntentFilter smileyFilter = new IntentFilter("com.quavoto.inhaler.UPDATE_SMILEYS");
        getActivity().registerReceiver(smileyReceiver, smileyFilter);
    }

    /**
     * Fetches one video by a key of video.b, video.a and video.q joined by "_"; on success it
     * replaces `video`, marks it complete and refreshes the header.
     */
    class LoadVideo extends AsyncTask<Object, Object, Void> {
        boolean refreshRequested = false;

        public LoadVideo(boolean refresh) {
            refreshRequested = refresh;
        }

        boolean success = true;

        protected Void loadVideo(Object... params) {
            try {
                ArrayList<Video> list;
                // Only the first element is used; an empty list throws, which the catch turns into
                // success = false.
                list = api.a(String.valueOf(video.b) + "_" + String.valueOf(video.a) + "_" + video.q,
                        video.b, null, "320", 1l, 0l, null);
                video = list.get(0);
            } catch (Exception ex) {
                success = false;
                Utils.log("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        /**
         * The progress bar is hidden whether or not the load worked; updateVideoInfo runs only on
         * success.
         */
        protected void applyVideo(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    needsLoad = false;
                    video.B = true;
                    updateVideoInfo();
                    if (refreshRequested) {

                    }
                }
                // Also reached on failure, leaving the show-more button hidden as onPreExecute set
                // it.
                headerProgress.setVisibility(View.GONE);
            } catch (Exception ex) {
                Utils.log("Can't set wall messages. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return loadVideo(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyVideo(result);
        }

        /**
         * Shows progress and hides show-more so the reload cannot be asked for twice from the
         * header.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            headerProgress.setVisibility(View.VISIBLE);
            showMoreButton.setVisibility(View.GONE);
        }
    }

    LoadVideo videoLoader = null;

    /**
     * Deletes a comment by video.b and the comment id; on success it removes it from the adapter
     * and lowers commentsOffset so the next page starts one earlier.
     */
    class DeleteComment extends AsyncTask<Object, Object, Void> {
        com.perm.kate.api.l c;
        Boolean success = true;
        Boolean result;

        protected Void deleteComment(Object... params) {
            c = (com.perm.kate.api.l) params[0];
            try {
                // The comment is taken from params[0] first, so removeCommentFromList has it even
                // when the call fails.
                result = api.c(Long.valueOf(video.b), c.a);
            } catch (Exception ex) {
                Utils.log("Can't set like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        /**
         * On failure the list is left unchanged.
         */
        protected void removeCommentFromList(Void result) {
            super.onPostExecute(result);
            if (success) {
                commentsAdapter.remove(c);
                commentsOffset--;
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return deleteComment(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            removeCommentFromList(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Removes a like from a comment; only on success does it clear c.o, take one from c.n and
     * redraw.
     */
    class RemoveCommentLike extends AsyncTask<Object, Object, Void> {
        com.perm.kate.api.l c;
        Boolean success = true;

        protected Void removeCommentLike(Object... params) {
            c = (com.perm.kate.api.l) params[0];
            try {
                // This api.a overload takes the type string second, while AddCommentLike's takes
                // it third.
                api.a(video.b, "video_comment", c.a, null, null);
            } catch (Exception ex) {
                Utils.log("Can't delete like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        /**
         * The count is adjusted locally by one instead of re-reading it from the server.
         */
        protected void updateCommentLikeUi(Void result) {
            super.onPostExecute(result);
            if (success) {
                try {
                    c.o = false;
                    c.n--;
                    commentsAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Utils.printLog("lol");
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return removeCommentLike(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateCommentLikeUi(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Adds a like to a comment; on success it sets c.o, adds one to c.n and redraws the list.
     */
    class AddCommentLike extends AsyncTask<Object, Object, Void> {
        com.perm.kate.api.l c;
        Boolean success = true;

        protected Void addCommentLike(Object... params) {
            c = (com.perm.kate.api.l) params[0];
            try {
                // The comment id comes before the type string here, which selects this overload.
                api.a(video.b, c.a, "video_comment", null, null);
            } catch (Exception ex) {
                Utils.log("Can't add like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void updateCommentLikeUi(Void result) {
            super.onPostExecute(result);
            if (success) {
                try {
                    c.o = true;
                    c.n++;
                    commentsAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Utils.printLog("lol");
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return addCommentLike(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateCommentLikeUi(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Removes the like from the video; the returned count is kept in likesCount while the button
     * shows video.v lowered by one.
     */
    class RemoveLike extends AsyncTask<Void, Void, Void> {
        Boolean success = true;
        Long likesCount;

        protected Void removeLike(Void... params) {
            try {

                likesCount = api.a(Long.valueOf(video.b), Long.valueOf(video.a), "video");

            } catch (Exception ex) {
                Utils.log("Can't delete like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        /**
         * On success the button returns to the untinted heart and the fixed text color, the same
         * as updateVideoInfo does for an unliked video.
         */
        protected void updateLikeUi(Void result) {
            super.onPostExecute(result);
            if (success) {
                likesButton.setTextColor(-6513508);
                Drawable heartShape = getActivity().getResources().getDrawable(R.drawable.ic_heart);
                likesButton.setCompoundDrawablesWithIntrinsicBounds(heartShape, null, null, null);
                video.v--;
                video.x = false;
                likesButton.setText(String.valueOf(video.v));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return removeLike(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateLikeUi(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Likes the video; on success the heart is tinted and video.v goes up by one.
     */
    class AddLike extends AsyncTask<Long, Void, Void> {
        Boolean success = true;
        Long likesCount;

        protected Void addLike(Long... params) {
            try {

                // The returned count is stored but the button shows the local count.
                likesCount = api.a(video.b, video.a, "video",
                        null, null);


            } catch (Exception ex) {
                Utils.log("Can't set like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        /**
         * Sets video.x so the next tap on the button runs RemoveLike.
         */
        protected void updateLikeUi(Void result) {
            super.onPostExecute(result);
            if (success) {
                likesButton.setTextColor(Lounge.themeManager.overlayColor);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Lounge.themeManager.applyTint(
                                BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_heart)
                        )
                );
                likesButton.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
                video.v++;
                video.x = true;
                likesButton.setText(String.valueOf(video.v));
            }
        }

        @Override
        protected Void doInBackground(Long... params) {
            return addLike(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            updateLikeUi(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    LoadComments commentsTask;

    /**
     * Loads the first page of five comments, replaces the adapter contents and sets
     * commentsOffset; used for the first load, pull to refresh and reload after a post.
     */
    class LoadComments extends AsyncTask<Void, Void, Void> {
        boolean success = true;

        protected Void loadComments(Void... params) {
            try {
                commentsResult = api.a(video.a, video.b, 0, 5);
                // The offset is the page size; five comments loaded gives 5, and
                // LoadMoreComments starts its first request there.
                commentsOffset = commentsResult.b.size();
                commentsResult.a(commentsResult.c);
            } catch (Exception ex) {
                success = false;
            }
            return null;
        }

        /**
         * Replaces the adapter contents on success; any exception, including a null refresher, is
         * swallowed.
         */
        protected void applyComments(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    if (commentsAdapter != null) {
                        commentsAdapter.clear();
                        commentsAdapter.addComments(commentsResult.b);
                        commentsAdapter.notifyDataSetChanged();
                    }
                    // commentsResult.a counts all comments: with 5 loaded and a total of 12 the
                    // button appears; this path never hides it.
                    if (commentsResult.b.size() < commentsResult.a) {
                        getMoreButton.setVisibility(View.VISIBLE);
                        hasMoreComments = true;
                    }
                }
                // Runs on failure too, so the spinner and pull-to-refresh state always end.
                headerProgress.setVisibility(View.GONE);
                refresher.setRefreshComplete();
            } catch (Exception ex) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadComments(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyComments(result);
        }

        /**
         * Starts the pull-to-refresh indicator on the attacher taken from the host.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refresher.setRefreshing(true);
        }
    }

    /**
     * Loads up to 70 comments from commentsOffset, adds them and keeps the visible rows in place.
     * With an offset of 5 and seven returned, the offset becomes 12.
     */
    class LoadMoreComments extends AsyncTask<Void, Void, Void> {
        Boolean success = true;
        com.perm.kate.api.m commentsPage;

        protected Void loadPage(Void... params) {
            try {
                // The offset is read and advanced on the background thread before the page reaches
                // the UI.
                commentsPage = api.a(video.a, video.b, commentsOffset, 70);
                commentsOffset += commentsPage.b.size();
                commentsPage.a(commentsPage.c);
            } catch (Exception ex) {
                Utils.log("Can't get wall comments. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        /**
         * On failure nothing is added, but the progress bar is still hidden.
         */
        protected void applyPage(Void result) {
            super.onPostExecute(result);
            if (!success) {
            } else {
                try {
                    commentsAdapter.addComments(commentsPage.b);
                    // The new rows shift the old ones down by the page size, so the old first
                    // visible row ends at index + size.
                    int index = commentsList.getFirstVisiblePosition();
                    int position = index + commentsPage.b.size();
                    View v;
                    // At position 0 the header is the first child, so child 1 and one extra
                    // position hold the first comment. With a page of seven that gives position 8.
                    if (commentsList.getFirstVisiblePosition() == 0) {
                        v = commentsList.getChildAt(1);
                        position += 1;
                    } else v = commentsList.getChildAt(0);
                    int top = v == null ? 0 : v.getTop();
                    commentsAdapter.notifyDataSetChanged();
                    // Scrolls back to the same row at the same pixel offset, so the list does not
                    // jump when rows are added.
                    commentsList.setSelectionFromTop(position, top);

                    Utils.log(String.valueOf(commentsAdapter.getCount()) + " " + String.valueOf(commentsResult.a));
                    // Compares against the total from the first page; when they match the button
                    // hides.
                    if (commentsAdapter.getCount() == commentsResult.a) {
                        getMoreButton.setVisibility(View.GONE);
                        hasMoreComments = false;
                    } else {
                        getMoreButton.setVisibility(View.VISIBLE);
                        hasMoreComments = true;
                    }
                } catch (Exception ex) {
                    Utils.printLog("FUCK!");
                }
            }
            headerProgress.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadPage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            applyPage(result);
        }

        /**
         * Hiding the button while a page loads stops a second tap from asking for the same offset.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getMoreButton.setVisibility(View.GONE);
            headerProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the video to the user's own videos; success needs a positive result from api.g, and a
     * toast names the video.
     */
    class AddToWall extends AsyncTask<Object, Object, Void> {
        boolean success = true;

        protected Void addToWall(Object... params) {
            try {
                Long result = api.g(Long.valueOf(video.a), Long.valueOf(video.b));
                // A zero or negative result counts as failure, so no toast is shown.
                success = result > 0;
            } catch (Exception ex) {
                success = false;
                Utils.log("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        protected void showAddedToast(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Toast.makeText(activity, String.format(activity.getString(R.string.video_added), video.c), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Utils.log("Can't set wall messages. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return addToWall(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showAddedToast(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Deletes the video; on success it shows a toast and finishes the host activity, because
     * nothing remains to show.
     */
    class DeleteVideo extends AsyncTask<Object, Object, Void> {
        boolean success = true;

        protected Void deleteVideo(Object... params) {
            try {
                api.f(Long.valueOf(video.a), Long.valueOf(video.b));
            } catch (Exception ex) {
                success = false;
                Utils.log("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        /**
         * getActivity() is null after detach; the catch keeps that from crashing.
         */
        protected void finishAfterDelete(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Toast.makeText(activity, String.format(activity.getString(R.string.video_deleted), video.c), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            } catch (Exception ex) {
                Utils.log("Can't set wall messages. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return deleteVideo(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishAfterDelete(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the dialog text to userId with the current video as the only attachment.
     */
    class SendMessage extends AsyncTask<Object, Object, Void> {
        String message;
        boolean success = true;
        Long userId;

        protected Void sendMessage(Object... params) {
            message = (String) params[0];
            userId = (Long) params[1];
            try {
                ArrayList<String> attachments = new ArrayList<String>();
                // The attachment id uses the same "video" + b + "_" + a form as shareVideo.
                attachments.add("video" + String.valueOf(video.b) + "_" + String.valueOf(video.a));
                api.a(userId, 0l, message, null, null,
                        attachments, null, null, null, null, null);

            } catch (Exception ex) {
                success = false;
                Utils.log("Can't get wall messages. " + ex.getMessage());
            }
            return null;
        }

        protected void showSentToast(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Toast.makeText(activity, activity.getString(R.string.messagesent), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Utils.log("Can't set wall messages. " + ex.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return sendMessage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showSentToast(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Uploads each local image one at a time, collects the ids of all attachments, then creates or
     * edits the comment. Progress is sent per file to a horizontal dialog.
     */
    class PostComment extends AsyncTask<Object, Object, Void> {
        Boolean success = true;
        ProgressDialog progressDialog;
        String uploadUrl;
        /**
         * Cleared in onPreExecute when there are gallery items; showUploadProgress shows nothing
         * while it is true.
         */
        boolean plainPost = true;
        long totalBytes;
        /**
         * Ids in attachment order; uploaded photos get a trailing comma, the others are added as
         * stored in Attach.c.
         */
        ArrayList<String> attachmentIds = new ArrayList<String>();
        /**
         * Starts at 1 and grows after each successful upload, so the dialog reads "Uploading 1/n",
         * then "2/n".
         */
        int uploadIndex = 1;
        boolean uploadOk = true;

        protected Void postComment(Object... params) {
            boolean fromGroup = (Boolean) params[0];
            try {
                for (int i = 0; i < attachments.size(); i++) {
                    HttpClient httpclient = null;
                    try {
                        // Types 0 and 6 are local files; a new upload URL is requested for each
                        // one.
                        if (attachments.get(i).a == 0
                                || attachments.get(i).a == 6) {
                            uploadUrl = api.d(Long.valueOf(video.b));
                        } else {
                            if (attachments.get(i).a == 2
                                    || attachments.get(i).a == 3
                                    || attachments.get(i).a == 1
                                    || attachments.get(i).a == 7) {
                                // Types 1, 2, 3 and 7 already exist on the server, so their ids
                                // skip the HTTP upload; any other type is skipped.
                                attachmentIds.add(attachments.get(i).c);
                            }
                            continue;
                        }

                        httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(uploadUrl);
                        ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(
                                new ProgressMultipartEntity.ProgressListener() {
                                    @Override
                                    public void onProgress(long progress) {
                                        // Percent sent = progress / totalBytes * 100; 50,000 of
                                        // 200,000 bytes gives 25.
                                        publishProgress(new Integer[]{(int) ((progress / (float) totalBytes) * 100)});
                                    }
                                });
                        boolean compress = AppPreferences.compressImages;
                        // With compression on, a compressed copy is uploaded; the copy is deleted
                        // afterwards only when it lies inside the app storage directory.
                        String path = compress ? UploaderService.compressPhoto(attachments.get(i).c, 1)
                                : attachments.get(i).c;
                        File file = new File(path);
                        FileBody bin2 = new FileBody(file, "image/jpeg");
                        reqEntity.addPart("photo", bin2);
                        // Read after the part is added and before execute, so the progress
                        // callback divides by the full length.
                        totalBytes = reqEntity.getContentLength();
                        httppost.setEntity(reqEntity);
                        HttpResponse response = httpclient.execute(httppost);
                        String jsonString = EntityUtils.toString(response.getEntity());
                        Utils.log("Response:" + jsonString);
                        // Wrapping the body in brackets parses it as a one-element array. A body
                        // lacking server, hash or photo throws here, and the comment is not
                        // posted.
                        JSONObject json = new JSONArray("[" + jsonString + "]").getJSONObject(0);
                        String server = json.getString("server");
                        String hash = json.getString("hash");
                        String photo = json.getString("photo");
                        Utils.logValue(server);
                        Utils.logValue(photo);
                        Utils.logValue(hash);
                        // The server, photo and hash values are exchanged for saved Photo objects;
                        // the first one's e and a form the id.
                        ArrayList<Photo> photos = api.a(server, photo, hash,
                                video.b);
                        attachmentIds.add("photo" + String.valueOf(photos.get(0).e) + "_"
                                + String.valueOf(photos.get(0).a) + ",");
                        uploadIndex++;
                        // The lowercase compare checks only compressed files, so a file picked in
                        // the gallery is never deleted here.
                        if (compress && file.getAbsolutePath().toLowerCase().contains(AppConfig.getAppStorageDir().toLowerCase())) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        // A failed upload skips just this attachment; the comment is then not
                        // posted.
                        uploadOk = false;
                    } finally {
                        // Runs for each file whether or not it uploaded, closing that client's
                        // connections.
                        if (httpclient != null) {
                            httpclient.getConnectionManager().shutdown();
                        }
                    }
                }
                if (!uploadOk)
                    throw new IOException("Can't upload photo.");
                // Not editing creates a comment with the reply target and the from-group flag;
                // editing changes editCommentId, and the edit call's boolean becomes `success`.
                if (!editing)
                    api.a(video.a, video.b, attachmentIds, commentInput.getText().toString(), replyToCommentId, fromGroup, null, null);
                else {
                    success = api.b(video.b, editCommentId, commentInput.getText().toString(), attachmentIds, null, null);
                }
            } catch (Exception ex) {
                Utils.log("Can't add comment. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        /**
         * On success the first page reloads and cancelEdit clears the draft and attachments; the
         * dialog is cancelled either way.
         */
        protected void onPosted(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    new LoadComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    cancelEdit();
                }
                progressDialog.cancel();
            } catch (Exception ex) {
                Utils.printLog("FUCK!");
            }
        }

        /**
         * Only when gallery items exist; the total in the message is the gallery count.
         */
        protected void showUploadProgress(Integer... values) {
            if (!plainPost) {
                // The dialog can be cancelled, so a dismissed one is replaced with a new
                // horizontal dialog when progress arrives.
                if (!progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();
                }
                progressDialog.setProgress(values[0]);
                progressDialog.setMessage("Uploading " + String.valueOf(uploadIndex) + "/"
                        + String.valueOf(selectedBuckets.size()));
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return postComment(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPosted(result);
        }

        /**
         * Runs on the UI thread before the upload: the gallery count picks a horizontal bar or a
         * spinner, and the emoji keyboard is closed.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            // Only gallery items switch to the bar; other attachments get the spinner.
            if (selectedBuckets != null && selectedBuckets.size() > 0) {
                plainPost = false;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Uploading " + String.valueOf(uploadIndex) + "/"
                        + String.valueOf(selectedBuckets.size()));
            } else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Please wait...");
            }
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            progressDialog.setCancelable(true);
            progressDialog.show();
            hideEmojiKeyboard();
        }

        /**
         * Progress is published as an Integer array, so the cast recovers it for
         * showUploadProgress.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            showUploadProgress((Integer[]) values);
        }
    }

    /**
     * Posts a sticker as a comment, as the group when asGroup is set; on success it reloads the
     * first page and clears the draft.
     */
    class SendSticker extends AsyncTask<Object, Object, Void> {
        Boolean success = true;
        ProgressDialog progressDialog;


        boolean asGroup;
        int stickerId;

        protected Void sendSticker(Object... params) {
            asGroup = (Boolean) params[0];
            stickerId = (Integer) params[1];
            try {
                // Only the listed exception types are caught; any other thrown here is not handled
                // in this method.
                api.a(video.a, video.b, stickerId, asGroup);
            } catch (NullPointerException e) {
                Utils.log("Can't add comment. " + e.getMessage());
                success = false;
            } catch (com.perm.kate.api.aa e) {
                e.printStackTrace();
                success = false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
            return null;
        }

        /**
         * cancelEdit also empties any text typed before the sticker was sent.
         */
        protected void onStickerSent(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    new LoadComments().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    cancelEdit();
                }
                progressDialog.cancel();
            } catch (Exception ex) {
                Utils.printLog("FUCK!");
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return sendSticker(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onStickerSent(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.setMessage(getString(R.string.plasewait));

            progressDialog.setCancelable(true);
            progressDialog.show();
            hideEmojiKeyboard();
        }

    }
}
