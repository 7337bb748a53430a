/*
 * Shows one wall post with its comment thread, lets the user like, share, report, edit or delete
 * the post, and lets them write, edit and delete comments with attachments. The post comes from
 * one of two models chosen by fromNews: wallMessage (loaded by LoadPostTask or parsed from
 * rawJson) or wallPost (parsed from rawJson). bindPost copies the chosen model into the header
 * views held in postViews and wires every click handler. Network work runs in inner AsyncTask
 * classes: doInBackground calls vkApi off the main thread, and onPreExecute and onPostExecute
 * change shared fields and views on it. onViewCreated starts the flow, either binding on the first
 * layout pass that has a width or loading the post when needsLoad is set. Comment paging state is
 * shared across tasks: RefreshCommentsTask sets loadedCommentsCount, LoadCommentsPageTask and
 * DeleteCommentTask move it, and attachment counters shared between the picker results, the remove
 * dialog and AddCommentTask cap the composer at two items.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.ActionBar;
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.BaseMovementMethod;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.quavoto.views.AudioView;
import com.quavoto.views.EmojiKeyboard;
import com.quavoto.views.ImageTextButton;
import com.quavoto.views.ResizableImageView;
import com.quavoto.views.RoundedButton;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Group;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;
import com.perm.kate.api.Video;
import com.perm.kate.api.VkPoll;
import com.perm.utils.Attach;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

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
 * Acts as the pull-to-refresh listener for the comment list, where a pull reloads the first page
 * of comments. Also acts as an action-bar navigation listener that handles nothing. The instance
 * is retained across configuration changes (see onCreate), so most fields below outlive the views
 * and are re-bound to fresh views in onCreateView and onViewCreated.
 */
public class PostFragment extends Fragment implements ActionBar.OnNavigationListener,
        uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    /**
     * Lets the current user delete any comment, in addition to the author and group-role checks in
     * the comment menu.
     */
    public boolean isAdmin = false;
    /**
     * Cleared whenever bindPost hides the comment bar because the post does not accept comments.
     */
    public boolean bottomBarShown = false;
    Boolean isPosting = false;
    /**
     * Avatar URL of the post owner, filled by LoadPostTask from the matching user or group and
     * displayed by bindPost.
     */
    public String photoUrl;
    ArrayList<User> wallUsers = new ArrayList<User>();
    /**
     * Wall owner id used by every post, comment, like and poll request. By the convention in
     * bindPost, a positive value is a user and a negative value is a group.
     */
    public long ownerId;
    /**
     * Boxed id of the post being shown. It is unboxed in the repost click handler, so it must be
     * set before the post is bound.
     */
    public Long postId;
    ImageButton attachButton;
    public String title;
    public String copyUserName;
    public String copyGroupName;
    public Long fromId;
    /**
     * Full name of the user whose id matches the post's signer field. It is filled only by
     * LoadPostTask, so on the saved-JSON path it is whatever the caller set.
     */
    public String signerName;
    /**
     * JSON of the post. bindPost(true) rebuilds the model from it, and the edit menu hands it to
     * the editing screen unchanged.
     */
    public String rawJson;
    /**
     * Starts empty so the share menu's length check works before any post is bound. Afterwards it
     * holds the reposted text.
     */
    CharSequence copyText = "";
    CharSequence postText;
    /**
     * These three lists run in parallel: index i of each describes the same photo.
     * photoViewListener clears and refills them on every tap.
     */
    ArrayList<String> photoUrls = new ArrayList<String>();
    ArrayList<String> photoOwnerIds = new ArrayList<String>();
    ArrayList<String> photoIds = new ArrayList<String>();
    public String copyPhotoUrl;
    Button loadMoreButton;
    BroadcastReceiver smileyReceiver;
    RefreshCommentsTask commentsLoader;
    ProgressBar loadingBar;
    /**
     * Offset of the next comment page. RefreshCommentsTask resets it to the size of the first
     * page, LoadCommentsPageTask adds each page's size, and DeleteCommentTask subtracts one per
     * successful deletion, so later pages do not skip or repeat items.
     */
    int loadedCommentsCount;
    Typeface typeface;
    /**
     * Selects the model for binding, counters, likes and menus: false uses wallMessage, true uses
     * wallPost. It is a Boolean, so it must be assigned before bindPost, updateCounters or the
     * like tasks unbox it.
     */
    Boolean fromNews;
    int attachmentsIndex;
    /**
     * Set by the delete confirmation just before DeleteCommentTask starts, because the task reads
     * the id from this field rather than from its arguments.
     */
    Long commentToDeleteId;
    CommentAdapter commentsAdapter;
    LikePostTask likePostTask;
    UnlikePostTask unlikePostTask;
    /**
     * Latest first page of comments from RefreshCommentsTask. Its a field is the total that
     * LoadCommentsPageTask compares with loadedCommentsCount to decide whether more pages exist.
     */
    com.perm.kate.api.m commentsPage;
    /**
     * Post model used when fromNews is false. LoadPostTask and bindPost(true) replace it, and the
     * like and repost tasks change its counters in place.
     */
    com.perm.kate.api.ba wallMessage;
    ImageTextButton likesButton;
    ImageTextButton repostButton;
    /**
     * Upper bound in pixels for photoWidth in landscape, read from resources in onCreateView.
     */
    float maxPhotoLayoutWidth;
    ListView commentsList;
    TwoWayGridView attachGrid;
    TextView commentsCountLabel;
    PostAttachmentsBinder photoGridAdapter;
    /**
     * Post model used when fromNews is true. It is rebuilt from rawJson on each bindPost call.
     */
    com.perm.kate.api.ad wallPost;
    AttachAdapter attachAdapter;
    ImageButton emoButton;
    EmojiKeyboard emojiKeyboard;
    EditText commentEdit;
    /**
     * The next three fields are filled together when a comment row is tapped. The id goes to the
     * like tasks, selectedCommentIndex is the adapter index the like tasks update, and
     * selectedCommentPosition minus one is the adapter index DeleteCommentTask removes.
     */
    Long selectedCommentId;
    Integer selectedCommentIndex;
    MenuItem copyMenuItem;
    /**
     * Used as the author id of the placeholder comment when a comment is sent on behalf of the
     * group.
     */
    Long groupId;
    View headerView;
    /**
     * Active variants are tinted copies of the same drawable, made in onCreateView. The button
     * images swap between the pair to show liked or reposted state.
     */
    Bitmap likeBitmapInactive, likeBitmapActive, repostBitmapInactive, repostBitmapActive;
    /**
     * Holder for the header views (name, date, text, repost block, attachments, poll area) that
     * bindPost and the poll tasks write into. It is recreated in each onCreateView.
     */
    ProfileCardAdapter.ViewHolder postViews;
    Integer selectedCommentPosition;
    ImageButton sendButton;
    MenuItem editMenuItem;
    ContentResolver contentResolver;
    /**
     * API client created in onCreate only when a token is cached. Without a token every background
     * call throws, and each task reports that as failure.
     */
    com.perm.kate.api.a_2 vkApi;
    View bottomBar;
    FrameLayout emoContainer;
    int photoAttachHeight;
    /**
     * Remembers whether more comments can be paged in, so a later bindPost can restore the
     * load-more button without fetching again.
     */
    Boolean hasMoreComments = false;
    MenuItem deleteMenuItem;
    /**
     * Enables the ban entries and the from-me-or-group choice for stickers. LoadPostTask sets it
     * from the group, but bindPost then recomputes it as groupRole > 0.
     */
    boolean canModerate = false;
    /**
     * Width in pixels handed to the attachment binder. It is computed from the list width on each
     * global layout pass.
     */
    int photoWidth;
    /**
     * Kept so onCreateView can reopen the ban dialog after recreation if it was still open.
     */
    BanUserDialog pendingRequest;
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;
    ImageLoader imageLoader = ImageLoader.getInstance();
    String ownerName;
    String ownerSurname;
    /**
     * Request codes that onActivityResult routes on. The other pickers use literal codes: 3674
     * audio, 33311 video, 4444 photos and camera, 30000 documents, and 5000 post edit.
     */
    final int requestSendMessage = 1000;
    final int requestRepostGroup = 2000;
    /**
     * Post chosen for a group repost, saved here because the group picker's result carries only
     * the group id.
     */
    private long shareTargetOwnerId;
    private long shareTargetPostId;
    /**
     * Repost reference built by the share dialog and sent as the single attachment of the direct
     * message after a chat or user is picked.
     */
    String repostTarget;
    /**
     * List handed to AttachAdapter when the adapter is created. AddCommentTask walks this list
     * when it uploads and collects attachment ids.
     */
    ArrayList<Attach> attachments = new ArrayList<Attach>();
    /**
     * Number of items in the composer. Every picker in showAttachMenu is offered only while this
     * is below 2.
     */
    Integer attachTotal = 0;
    /**
     * Counts images still to be uploaded: gallery items (kind 0) and camera shots (kind 6).
     */
    Integer localImageCount = 0;
    /**
     * Counts already uploaded photos (kind 1) taken from the picker or from a comment being
     * edited.
     */
    Integer uploadedPhotoCount = 0;
    Integer videoCount = 0;
    /**
     * Counts document attachments (kind 2).
     */
    Integer docCount = 0;
    /**
     * Id of the comment being answered. It is set by the reply action and cleared by the
     * TextWatcher once the editor becomes empty. AddCommentTask copies it in its constructor.
     */
    Long replyToCommentId = null;
    /**
     * When set, sending edits comment editingCommentId instead of posting a new one. resetInput
     * clears it, and so does the TextWatcher when the text and the attachments are both empty.
     */
    boolean isEditingComment = false;
    long editingCommentId;
    /**
     * Previous picker selections, sent back to the photo picker so it can preselect them and kept
     * in step when attachments are removed.
     */
    ArrayList<Photo> selectedPhotos = new ArrayList<Photo>();
    ArrayList<BucketItem> selectedBucketItems = new ArrayList<BucketItem>();
    /**
     * Number of camera shots taken, passed to the photo picker. It is incremented even when
     * loading the shot fails and is not reset by clearInput.
     */
    private int cameraCount = 0;
    /**
     * Role in the owning group. -1 means unknown. In the code below, 1 allows deleting comments by
     * users and posts on user walls, above 1 allows more deleting and editing, and 2 or 3 offers
     * sending as the group.
     */
    public int groupRole = -1;
    int serverAttachCount = 0;
    int extraAttachCount = 0;
    boolean refreshPending = false;
    /**
     * Set once bindPost has run for the current view, so the global layout listener binds only
     * once per view.
     */
    boolean contentSet = false;
    /**
     * Chooses between binding from rawJson on layout and fetching through LoadPostTask in
     * onViewCreated.
     */
    boolean needsLoad = false;

    /**
     * Asks for an optional comment, then reposts the given post through RepostTask. The fromMe
     * argument is not read.
     */
    private void showRepostDialog(final long postId, final long ownerId, boolean fromMe, final long groupId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reposttitle);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        final EditText input = new EditText(getActivity());
        // Padding values are raw pixels, not dp.
        layout.setPadding(20, 20, 20, 5);
        input.setHint(R.string.addcomment);
        layout.addView(input);
        builder.setView(layout);

        builder.setPositiveButton(R.string.repost,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The argument order must match the unpacking in RepostTask.sendRepost:
                        // owner, post, message, silent, group. With silent set to true,
                        // onRepostSent leaves the repost button and counters as they are. A group
                        // id of 0 comes from the my-wall choice in showShareDialog.
                        new RepostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, postId, input.getText().toString(), true, groupId);
                    }
                }
        );
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        builder.show();
    }

    /**
     * Opens the shared list screen (fragment 77) in "comment" mode listing who liked the comment.
     * A null comment does nothing.
     */
    private void openCommentLikers(final com.perm.kate.api.l commentData) {
        if (commentData != null) {
            Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
            intent.putExtra("fragment", 77);
            intent.putExtra("uid", ownerId);
            intent.putExtra("itemID", commentData.a);
            intent.putExtra("type", "comment");
            intent.putExtra("likes", true);
            intent.putExtra("GET_LIKE_USERS", true);

            startActivity(intent);
        }
    }


    /**
     * Each menu entry opens a picker screen for result only while fewer than two items are
     * attached. With two, it shows the limit toast instead. onActivityResult adds the picked item
     * to the grid under the matching request code.
     */
    private void showAttachMenu() {
        PopupMenu attachMenu = new PopupMenu(getActivity(), attachButton);
        MenuInflater inflater = attachMenu.getMenuInflater();
        inflater.inflate(R.menu.attach_menu, attachMenu.getMenu());
        attachMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;
                switch (item.getItemId()) {
                    case R.id.audio:
                        if (attachTotal < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 31);
                            intent.putExtra("new", true);
                            // Tells the audio list to act as a picker rather than a player.
                            intent.putExtra(AudioListFragment2.PICK_KEY, true);
                            startActivityForResult(intent, 3674);
                        } else {
                            Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.video:
                        if (attachTotal < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 11);
                            intent.putExtra("pick", true);
                            startActivityForResult(intent, 33311);
                        } else {
                            Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.choosePic:
                        if (attachTotal < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 29);
                            // The picker gets the current total, the limit of 2, the camera count
                            // and both previous selections, so it can preselect items and hold the
                            // combined count within the limit.
                            intent.putExtra("total_att_count", attachTotal);
                            intent.putExtra("attach_limit", 2);
                            intent.putExtra("temp_images_count", cameraCount);
                            intent.putParcelableArrayListExtra("selected_photos", selectedPhotos);
                            intent.putParcelableArrayListExtra("selected_bucket_items", selectedBucketItems);
                            startActivityForResult(intent, 4444);
                        } else {
                            Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.document:
                        if (attachTotal < 2) {
                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                            intent.putExtra("fragment", 8);
                            intent.putExtra("allowDownload", false);
                            intent.putExtra("can_upload", true);
                            startActivityForResult(intent, 30000);
                        } else {
                            Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        }
                }
                return true;
            }
        });
        attachMenu.show();
    }

    /**
     * Removes the attachment at position after confirmation, undoing the counters that the adding
     * paths incremented. Kinds 0 and 6 lower localImageCount, kind 2 lowers docCount, and every
     * kind lowers attachTotal.
     */
    void showRemoveAttachmentDialog(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_selected_item);
        builder.setPositiveButton(R.string.remove,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each lookup below calls getItem(position) again, so the item must stay
                        // in the adapter until the final remove call.
                        switch (((Attach) attachAdapter.getItem(position)).a) {
                            case 0:
                                localImageCount--;
                                break;
                            case 6:
                                localImageCount--;
                                break;
                            case 2:
                                docCount--;
                                break;
                        }
                        attachTotal--;
                        // Hides the grid when the last item goes, matching clearInput's state.
                        if (attachTotal == 0)
                            attachGrid.setVisibility(View.GONE);
                        // Removes the photo from selectedPhotos so the picker no longer preselects
                        // it. A kind-1 attachment's b holds the photo id copied from the Photo's a
                        // field when it was added.
                        if (selectedPhotos != null && ((Attach) attachAdapter.getItem(position)).a == 1) {
                            for (int i = 0; i < selectedPhotos.size(); i++) {
                                if (selectedPhotos.get(i).a == ((Attach) attachAdapter.getItem(position)).b)
                                    selectedPhotos.remove(selectedPhotos.get(i));
                            }
                        }
                        // Gallery items (kind 0) are matched by MediaStore id, which was stored in
                        // b when the item was added from the picker result.
                        if (selectedBucketItems != null && ((Attach) attachAdapter.getItem(position)).a == 0) {
                            for (int i = 0; i < selectedBucketItems.size(); i++) {
                                if (selectedBucketItems.get(i).id == (int) ((Attach) attachAdapter.getItem(position)).b) {
                                    selectedBucketItems.remove(selectedBucketItems.get(i));
                                }
                            }
                        }
                        // Removed last because the steps above still look the item up by position.
                        attachAdapter.remove(attachAdapter.getItem(position));
                        attachAdapter.notifyDataSetChanged();
                    }
                }
        );
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        builder.show();
    }

    /**
     * Opens the ban dialog for userId in the context of this wall and keeps it in pendingRequest
     * so onCreateView can show it again after recreation.
     */
    public void startPendingRequest(long userId) {
        pendingRequest = new BanUserDialog(getActivity(), Long.valueOf(userId), Long.valueOf(ownerId));
        pendingRequest.show2();
    }

    /**
     * Offers three ways to share: repost to the user's own wall, repost to a community picked on
     * another screen, or send as a message to a picked chat. The last two finish in
     * onActivityResult.
     */
    public void showShareDialog(final long postId, final long ownerId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.share_post));
        String[] items = {getString(R.string.on_my_wall), getString(R.string.to_my_community), getString(R.string.send_via_message)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // A group id of 0 makes RepostTask post to the user's own wall.
                        showRepostDialog(postId, ownerId, false, 0L);
                        break;
                    case 1:
                        // Saved because onActivityResult for requestRepostGroup gets only the
                        // chosen group id back.
                        shareTargetPostId = postId;
                        shareTargetOwnerId = ownerId;
                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 15);
                        intent.putExtra("pick", true);
                        startActivityForResult(intent, requestRepostGroup);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                        intent.putExtra("fragment", 6);
                        intent.putExtra("select", true);
                        startActivityForResult(intent, requestSendMessage);
                        // Built after the picker starts, but it is read only when the result
                        // returns. For owner -5 and post 12 it becomes "wall-5_12".
                        repostTarget = "wall" + String.valueOf(ownerId) + "_" + String.valueOf(postId);
                }
            }
        });
        builder.show();
    }

    /**
     * Runs the task on the shared thread pool so it does not wait behind other tasks on the
     * default serial executor. Callers on older systems use execute() instead.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void executeTask(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Passing false makes the refresh drive the pull-to-refresh indicator instead of the
        // header loading bar.
        new RefreshCommentsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Changes the user's poll answer, then reloads the poll. Arguments are owner id, poll id and
     * answer id, all Longs. success is recorded but not consulted.
     */
    class RevotePollTask extends AsyncTask {
        Boolean success = true;
        private long ownerId;
        long pollId;
        long answerId;
        int result;

        protected Void revotePoll(Object... args) {
            ownerId = (Long) args[0];
            pollId = (Long) args[1];
            answerId = (Long) args[2];
            try {
                // The three-argument overload is used here. VotePollTask calls the five-argument
                // one.
                result = vkApi.a(pollId, answerId, ownerId);
            } catch (Exception ex) {
                Utils.logError("Can't add like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        /**
         * Runs on the main thread after the request. The explicit call to super.onPostExecute
         * keeps the base behaviour, because the override only forwards here.
         */
        protected void onRevoted(Void res) {
            super.onPostExecute(res);
            try {
                // The poll is reloaded whatever the result, as onPreExecute cleared its rows.
                new LoadPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, pollId);
                postViews.spareProgress.setVisibility(View.GONE);
            } catch (Exception ex) {
                // Failures while touching views are logged and otherwise ignored.
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return revotePoll(params);
        }

        @Override
        protected void onPostExecute(Object res) {
            onRevoted((Void) res);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            postViews.spareContainer.removeAllViews();
            postViews.spareProgress.setVisibility(View.VISIBLE);
            postViews.spareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Submits a vote for one answer, then reloads the poll to show results. Arguments are owner
     * id, poll id and answer id.
     */
    class VotePollTask extends AsyncTask {
        Boolean success = true;
        private long ownerId;
        long pollId;
        long answerId;
        int result;

        protected Void votePoll(Object... args) {
            ownerId = (Long) args[0];
            pollId = (Long) args[1];
            answerId = (Long) args[2];
            try {
                result = vkApi.a(pollId, answerId, ownerId, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't add like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onVoted(Void res) {
            super.onPostExecute(res);
            try {
                // Reloaded whatever the outcome, because onPreExecute already removed the answer
                // rows.
                new LoadPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, pollId);
                postViews.spareProgress.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return votePoll(params);
        }

        @Override
        protected void onPostExecute(Object res) {
            onVoted((Void) res);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            postViews.spareContainer.removeAllViews();
            postViews.spareProgress.setVisibility(View.VISIBLE);
            postViews.spareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the user to solve a captcha and retries the comment with the answer. A null captcha
     * does nothing. The image URL is read from c, and d is passed on as the first task argument.
     */
    public void showCaptchaDialog(final com.perm.kate.api.aa captcha, final Boolean fromGroup) {
        if (captcha != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            View alertView = View.inflate(getActivity(), R.layout.captcha, null);
            final EditText input = (EditText) alertView.findViewById(R.id.textView);
            ImageView imageView = (ImageView) alertView.findViewById(R.id.imageView);
            imageLoader.displayImage(captcha.c, imageView);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The retry reads the editor text and attachments again. The failed attempt
                    // put the text back and kept the attachments, so the same comment goes out,
                    // now with the captcha id and answer as args[0] and args[1] of postComment.
                    new AddCommentTask(fromGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, captcha.d, input.getText().toString());
                }
            });
            // Cancelling leaves the restored text and attachments in the composer for a later
            // send.
            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setView(alertView);
            alert.show();
        }
    }

    /**
     * Puts an existing comment into the composer for editing. clearInput runs first so the
     * counters start from zero. Then each attachment of the comment is turned into a grid item
     * with the same kind codes the pickers use: doc 2, photo 1, video 3, audio 7. Other attachment
     * types are skipped.
     */
    public void loadCommentForEdit(com.perm.kate.api.l commentData) {
        clearInput();
        // From here on AddCommentTask edits editingCommentId instead of creating a comment, until
        // resetInput or the TextWatcher clears the flag.
        isEditingComment = true;
        editingCommentId = commentData.a;
        if (commentData.l != null) {
            for (int j = 0; j < commentData.l.size(); j++) {
                attachGrid.setVisibility(View.VISIBLE);
                com.perm.kate.api.d att = commentData.l.get(j);
                if (att.a.equals("doc")) {
                    Attach docAttach = new Attach();
                    docAttach.a = 2;
                    // Kind-2 items carry a title for display in f and an id string in c.
                    // AddCommentTask sends c as it is.
                    docAttach.f = att.j_3.c;
                    docAttach.c = att.j_3.d;
                    attachTotal++;
                    docCount++;
                    attachAdapter.add(docAttach);
                    attachAdapter.notifyDataSetChanged();
                } else if (att.a.equals("photo")) {
                    Attach photoAttach = new Attach();
                    photoAttach.a = 1;
                    photoAttach.b = att.b.a;
                    photoAttach.d = att.b.g;
                    // The c string is the attachment id AddCommentTask sends unchanged for kind 1.
                    // For example, owner 7 and photo 42 give "photo7_42".
                    photoAttach.c = "photo" + String.valueOf(att.b.e) + "_" + String.valueOf(att.b.a);
                    attachTotal++;
                    uploadedPhotoCount++;
                    attachAdapter.add(photoAttach);
                    // Also added to selectedPhotos so the photo picker shows it as selected. Photo
                    // items do not trigger a redraw here, but later items and the setText call
                    // below do.
                    selectedPhotos.add(att.b);
                } else if (att.a.equals("video")) {
                    Attach videoAttach = new Attach();
                    videoAttach.d = att.c.g;
                    // The grid key is the sum of the two ids, not a joined string.
                    videoAttach.b = att.c.a + att.c.b;
                    videoAttach.a = 3;
                    videoAttach.c = "video" + String.valueOf(att.c.b) + "_" + String.valueOf(att.c.a);
                    attachTotal++;
                    attachAdapter.add(videoAttach);
                    attachAdapter.notifyDataSetChanged();
                } else if (att.a.equals("audio")) {
                    Attach audioAttach = new Attach();
                    audioAttach.b = att.d.a + att.d.b;
                    audioAttach.a = 7;
                    // Display text for audio is the two parts joined with " - ".
                    audioAttach.f = att.d.c + " " + "-" + " " + att.d.d;
                    audioAttach.c = "audio" + String.valueOf(att.d.b) + "_" + String.valueOf(att.d.a);
                    attachTotal++;
                    attachAdapter.add(audioAttach);
                    attachAdapter.notifyDataSetChanged();
                }
            }
        }
        commentEdit.setText(commentData.d_3);
        Toast toast = Toast.makeText(getActivity(), getString(R.string.press_back_to_exit_edit), Toast.LENGTH_LONG);
        // Shown near the top, 72dp down, so it does not sit over the composer and keyboard.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPx(72.0F));
        toast.show();
    }

    /**
     * Fetches a poll and builds one row per answer in the header's poll area. Arguments are owner
     * id and poll id. onPollLoaded chooses between a results view with a change-answer button and
     * a voting view with a vote button per row, based on the poll's f flag.
     */
    class LoadPollTask extends AsyncTask {
        Boolean success = true;
        long ownerId;
        long pollId;
        VkPoll poll;

        protected Void loadPoll(Object... args) {
            ownerId = (Long) args[0];
            pollId = (Long) args[1];
            // Logged at error level even though it is only informational.
            Utils.logError("POLL " + String.valueOf(pollId) + " " + String.valueOf(ownerId));
            try {
                poll = vkApi.a(pollId, ownerId);
            } catch (Exception ex) {
                Utils.logError("Can't get poll. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onPollLoaded(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    String publicLabel = getActivity().getResources().getString(R.string.publicPoll);
                    String anonymLabel = getActivity().getResources().getString(R.string.anonymPoll);
                    String peopleCount = getActivity().getResources().getString(R.string.people_voted);
                    // Because of operator precedence, when g is true only the anonymous label is
                    // shown. Otherwise the text is the public label, a newline, the count and the
                    // people-voted string, for example the public label, then "12 " and the
                    // people-voted string.
                    postViews.spareText.setText(poll.g ? anonymLabel : publicLabel + "\n" + String.valueOf(poll.e) + " " + peopleCount);

                    // When f is set, rows show counts and percentages, and the button starts
                    // RevotePollTask with c, a and h as owner, poll and answer ids, in the order
                    // RevotePollTask unpacks them.
                    if (poll.f) {
                        postViews.spareButton.setVisibility(View.VISIBLE);
                        postViews.spareButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                new RevotePollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poll.c, poll.a, poll.h);
                            }
                        });
                    } else
                        postViews.spareButton.setVisibility(View.GONE);
                    // Rows are inflated without a parent and appended to spareContainer. The
                    // container was emptied in onPreExecute, so a reload does not duplicate rows.
                    for (int i = 0; i < poll.i.size(); i++) {
                        View pollItemRow = getActivity().getLayoutInflater().inflate(R.layout.vote_item_view, null);
                        TextView title = (TextView) pollItemRow.findViewById(R.id.title);
                        TextView votersCount = (TextView) pollItemRow.findViewById(R.id.votersCount);
                        TextView percentage = (TextView) pollItemRow.findViewById(R.id.percentage);
                        ProgressBar progressBar = (ProgressBar) pollItemRow.findViewById(R.id.progressBar);
                        RoundedButton voteButton = (RoundedButton) pollItemRow.findViewById(R.id.voteButton);
                        title.setText(poll.i.get(i).c);
                        if (poll.f) {
                            votersCount.setText(String.valueOf(poll.i.get(i).b) + " " + peopleCount);
                            percentage.setText(String.valueOf(poll.i.get(i).d) + "%");
                            // The answer's d value is shown with a percent sign and used directly
                            // as the bar progress.
                            progressBar.setProgress(poll.i.get(i).d);
                            // A voter list opens only when the answer has a nonzero count and g is
                            // false.
                            if (poll.i.get(i).b > 0 && !poll.g) {
                                final int answerIndex = i;
                                pollItemRow.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent;
                                        if (Utils.isTablet()) {
                                            intent = new Intent(getActivity(), FloatingActivity.class);
                                        } else {
                                            intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        }
                                        intent.putExtra("fragment", 77);
                                        // Uses the fragment's ownerId, not the task's own field of
                                        // the same name.
                                        intent.putExtra("uid", PostFragment.this.ownerId);
                                        intent.putExtra("poll_id", pollId);
                                        intent.putExtra("answer_id", poll.i.get(answerIndex).a);
                                        intent.putExtra("LOAD_POLL_VOTERS", true);
                                        startActivity(intent);
                                    }
                                });
                            }
                            // The answer whose id equals the poll's h is drawn in bold.
                            if (poll.h == poll.i.get(i).a) {
                                title.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                        } else {
                            votersCount.setVisibility(View.GONE);
                            percentage.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            voteButton.setVisibility(View.VISIBLE);
                            final int answerIndex = i;
                            voteButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Votes with the id of the row's answer, using the same owner
                                    // and poll arguments as the change-answer button.
                                    new VotePollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, poll.c, poll.a, poll.i.get(answerIndex).a);
                                }
                            });
                        }
                        postViews.spareContainer.addView(pollItemRow);
                    }
                    postViews.spareProgress.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Utils.logDebugLine("lol " + ex.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPoll(params);
        }

        @Override
        protected void onPostExecute(Object res) {
            onPollLoaded((Void) res);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            postViews.spareContainer.removeAllViews();
            postViews.spareProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies text to the system clipboard. This API exists from Honeycomb on, so the copy-link
     * menu uses the older text clipboard on earlier systems.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void copyToClipboard(String string) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", string);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Fetches the post by ownerId and postId when no model was passed in. It resolves the owner,
     * signer and repost-source names from the returned users and groups, then binds with fromNews
     * false. The blocking progress dialog opened in onPreExecute is cancelled in onPostLoaded
     * after success or failure, unless an exception is thrown first.
     */
    class LoadPostTask extends AsyncTask {
        Boolean success = true;
        com.perm.kate.api.bb postData;
        ProgressDialog progress;

        protected Void loadPost(Object... args) {
            try {
                postData = vkApi.b(Long.valueOf(ownerId), postId);
            } catch (Exception ex) {
                Utils.logError("Can't get wall message. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onPostLoaded(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    // Only the first message in the response is used.
                    wallMessage = postData.a.get(0);
                    if (wallMessage.a < 0)
                        wallMessage.F = true;
                    for (int j = 0; j < postData.b.size(); j++) {
                        // One pass over users fills three things: the owner's name and avatar when
                        // the owner is a user, the signer name matched against m, and the repost
                        // source when z is positive.
                        if (!wallMessage.F && wallMessage.a == ((User) postData.b.get(j)).a) {
                            ownerName = ((User) postData.b.get(j)).c;
                            ownerSurname = ((User) postData.b.get(j)).d;
                            photoUrl = ((User) postData.b.get(j)).k;
                        }
                        if (wallMessage.m == ((User) postData.b.get(j)).a) {
                            signerName = ((User) postData.b.get(j)).c + " " + ((User) postData.b.get(j)).d;
                        }
                        if ((wallMessage.z > 0) && (wallMessage.z == ((User) postData.b.get(j)).a)) {
                            copyUserName = ((User) postData.b.get(j)).c + " " + ((User) postData.b.get(j)).d;
                            copyPhotoUrl = ((User) postData.b.get(j)).k;
                        }
                    }
                    for (int j = 0; j < postData.c.size(); j++) {
                        // Groups come back with positive ids, so they are matched against the
                        // negated owner id. Owner -15 matches group 15.
                        if (wallMessage.F && wallMessage.a == -((Group) postData.c.get(j)).a) {
                            Group group = postData.c.get(j);
                            ownerName = ((Group) postData.c.get(j)).b;
                            ownerSurname = "";
                            photoUrl = ((Group) postData.c.get(j)).c;
                            // bindPost overwrites canModerate with groupRole > 0 right away, so
                            // the group's role is the value that decides moderation afterwards.
                            canModerate = group.f;
                            groupRole = group.H;
                        }
                        // A negative z means the reposted item came from a group. Its name and
                        // avatar fill the repost block.
                        if ((wallMessage.z < 0) && (wallMessage.z == -((Group) postData.c.get(j)).a)) {
                            copyGroupName = ((Group) postData.c.get(j)).b;
                            copyPhotoUrl = ((Group) postData.c.get(j)).c;
                        }
                    }
                    fromNews = false;
                    bindPost(false);
                }
                // Cancelled after both success and failure, so the spinner does not stay open.
                progress.cancel();
            } catch (Exception ex) {
                Utils.logError("Error: " + ex.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPost(params);
        }

        @Override
        protected void onPostExecute(Object res) {
            onPostLoaded((Void) res);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progress.show();
        }
    }

    /**
     * Deletes comment commentToDeleteId. The row is removed from the adapter in onPreExecute,
     * before the request, and is not put back if the request fails.
     */
    class DeleteCommentTask extends AsyncTask {
        Boolean success = true;
        Boolean result;

        protected Void deleteComment(Long... args) {
            try {
                result = vkApi.b(Long.valueOf(ownerId), commentToDeleteId.longValue());
            } catch (Exception ex) {
                Utils.logError("Can't set like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onCommentDeleted(Void res) {
            super.onPostExecute(res);
            if (success) {
                // Keeps the paging offset in step with the server, which now has one comment
                // fewer.
                loadedCommentsCount--;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteComment((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentDeleted((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // For tapped list position p, the click handler stores count - p. One is subtracted
            // here to get the adapter index; the comment-click handler has a worked example.
            commentsAdapter.remove(commentsAdapter.getItem(selectedCommentPosition.intValue() - 1));
        }
    }

    /**
     * Removes the user's like from the selected comment. After success the row's o flag is cleared
     * and its n count is lowered, then the list is redrawn.
     */
    class UnlikeCommentTask extends AsyncTask {
        Boolean success = true;

        protected Void unlikeComment(Void... args) {
            try {
                // The argument order differs from LikeCommentTask's call: here the type string
                // comes second.
                vkApi.a(Long.valueOf(ownerId), "comment", selectedCommentId, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't delete like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onCommentUnliked(Void res) {
            super.onPostExecute(res);
            if (success) {
                // The adapter may have changed since the tap, so a failed index lookup is caught
                // and logged.
                try {
                    ((com.perm.kate.api.l) commentsAdapter.getItem(selectedCommentIndex)).o = false;
                    ((com.perm.kate.api.l) commentsAdapter.getItem(selectedCommentIndex)).n--;
                    commentsAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Utils.logDebugLine("lol");
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return unlikeComment((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentUnliked((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Likes the selected comment. After success the row's o flag is set and its n count raised so
     * the list shows the new state without a reload.
     */
    class LikeCommentTask extends AsyncTask {
        Boolean success = true;

        protected Void likeComment(Void... args) {
            try {
                vkApi.a(Long.valueOf(ownerId), selectedCommentId, "comment", null, null);
            } catch (Exception ex) {
                Utils.logError("Can't add like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onCommentLiked(Void res) {
            super.onPostExecute(res);
            if (success)
                try {
                    ((com.perm.kate.api.l) commentsAdapter.getItem(selectedCommentIndex)).o = true;
                    ((com.perm.kate.api.l) commentsAdapter.getItem(selectedCommentIndex)).n++;
                    commentsAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Utils.logDebugLine("lol");
                }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return likeComment((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentLiked((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Likes the post. The button and the counters change in onPreExecute, before the request, and
     * stay changed whatever the outcome. The returned value is stored but not used.
     */
    class LikePostTask extends AsyncTask {
        Boolean success = true;
        Long result;

        protected Void likePost(Long... args) {
            try {
                Utils.logError(String.valueOf(postId));
                result = vkApi.a(Long.valueOf(ownerId), postId, false, null, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't set like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onLiked(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return likePost((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLiked((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The active state uses the theme's overlay color and the tinted bitmap, matching what
            // bindPost shows for a liked post.
            likesButton.setTextColor(Lounge.themeManager.overlayColor);
            likesButton.setImageBitmap(likeBitmapActive);
            // Changes the model selected by fromNews, then updateCounters redraws the number from
            // that model.
            if (!fromNews) {
                wallMessage.p = true;
                wallMessage.o++;
            } else {
                wallPost.t = true;
                wallPost.s++;
            }
            updateCounters();
        }
    }

    /**
     * Removes the user's like from the post. The button and counters change in onPreExecute and
     * stay changed whatever the outcome.
     */
    class UnlikePostTask extends AsyncTask {
        Boolean success = true;
        Long result;

        protected Void unlikePost(Void... args) {
            try {
                Utils.logError(String.valueOf(postId));
                result = vkApi.e(Long.valueOf(ownerId), postId);
            } catch (Exception ex) {
                Utils.logError("Can't delete like. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onUnliked(Void res) {
            super.onPostExecute(res);
            if (success) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return unlikePost((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onUnliked((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The gray 0xFF9C9C9C is the inactive color used throughout this class.
            likesButton.setTextColor(0xFF9C9C9C);
            likesButton.setImageBitmap(likeBitmapInactive);
            if (!fromNews) {
                wallMessage.p = false;
                wallMessage.o--;
            } else {
                wallPost.t = false;
                wallPost.s--;
            }
            updateCounters();
        }
    }


    /**
     * Copies the current post model into the header views and wires all post and comment
     * interactions. With isLoadFromSaved true, the model is first rebuilt from rawJson. The news
     * branch always parses rawJson, even when isLoadFromSaved is false. The two branches mirror
     * each other over different models: wallMessage when fromNews is false, wallPost when it is
     * true. Everything runs inside one try, so an exception at any step skips the steps after it
     * and is only printed.
     */
    public void bindPost(boolean isLoadFromSaved) {
        try {
            // Recomputed on every bind, so it overrides the value LoadPostTask read from the
            // group.
            canModerate = (groupRole > 0);
            JSONObject reclaimedPost;
            // A JSON parse failure leaves reclaimedPost null, and the model parse below then fails
            // and keeps the earlier model.
            if (isLoadFromSaved) {
                try {
                    reclaimedPost = new JSONObject(rawJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    reclaimedPost = null;
                }
            } else {
                reclaimedPost = null;
            }
            if (!fromNews) {
                if (isLoadFromSaved) {
                    try {
                        // Replaces wallMessage only when the parse succeeds. Otherwise the model
                        // LoadPostTask stored stays in use.
                        wallMessage = com.perm.kate.api.ba.a(reclaimedPost);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both texts are kept for the share menu, which prefers the reposted text when it
                // has more than one character.
                copyText = wallMessage.B;
                postText = wallMessage.d;
                // The signer row appears only for signed posts. Its name comes from signerName,
                // which only LoadPostTask fills.
                if (wallMessage.m != 0) {
                    postViews.signerIdLayout.setVisibility(View.VISIBLE);
                    postViews.signerIdText.setText(signerName);
                    postViews.signerIdLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openProfile(wallMessage.m, view);
                        }
                    });
                }
                if (wallMessage.d.length() != 0) {
                    postViews.messageText.setVisibility(View.VISIBLE);
                    postViews.messageText.setText(wallMessage.d);
                    // LinkMovementMethod makes links in the text clickable. The copy menu replaces
                    // it to allow text selection.
                    postViews.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                // With comments present, the first bind creates the adapter and starts loading the
                // first page with the header spinner. A later bind, after the view is recreated,
                // only reattaches the existing adapter and restores the load-more button from
                // hasMoreComments instead of fetching again.
                if (wallMessage.h > 0) {
                    if (commentsAdapter == null) {
                        ArrayList<com.perm.kate.api.l> comments = new ArrayList<com.perm.kate.api.l>();
                        commentsAdapter = new CommentAdapter(getActivity(), comments);
                        commentsLoader = new RefreshCommentsTask(true);
                        // Before Honeycomb, execute() is called directly, because
                        // executeOnExecutor does not exist there.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                            commentsLoader.execute();
                        else
                            executeTask(commentsLoader);
                    } else {
                        if (commentsList.getAdapter() == null)
                            commentsList.setAdapter(commentsAdapter);
                        if (hasMoreComments)
                            loadMoreButton.setVisibility(View.VISIBLE);
                        else
                            loadMoreButton.setVisibility(View.GONE);
                    }
                }
                postViews.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (wallMessage.a > 0) // user(id is positive) or group(id is negative)
                            Utils.openProfile(wallMessage.a, view);
                        else
                            Utils.openGroup(wallMessage.a, view);
                    }
                });
                // The post's c value is a time in seconds, formatted by Utils.formatDateTime.
                postViews.dateText.setText(Utils.formatDateTime(Long.valueOf(wallMessage.c), true));

                if (wallMessage.h > 0)
                    commentsCountLabel.setVisibility(View.VISIBLE);

                // The count text is always set, but the label is only made visible when the count
                // is above zero.
                commentsCountLabel.setText(getActivity().getResources().getString(R.string.comments) + ": " + String.valueOf(wallMessage.h));
                // The like button reflects the model's p flag. The repost button below reflects j.
                if (wallMessage.p) {
                    likesButton.setTextColor(Lounge.themeManager.overlayColor);
                    likesButton.setImageBitmap(likeBitmapActive);
                } else {
                    likesButton.setTextColor(0xFF9C9C9C);
                    likesButton.setImageBitmap(likeBitmapInactive);
                }
                if (wallMessage.j) {
                    repostButton.setTextColor(Lounge.themeManager.overlayColor);
                    repostButton.setImageBitmap(repostBitmapActive);
                } else {
                    repostButton.setTextColor(0xFF9C9C9C);
                    repostButton.setImageBitmap(repostBitmapInactive);
                }
            } else {
                try {
                    // The false argument is passed through to the parser. A parse failure keeps
                    // the previous wallPost.
                    wallPost = com.perm.kate.api.ad.a(reclaimedPost, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The raw JSON is logged at error level on every news bind.
                Utils.logError(rawJson);
                copyText = wallPost.g;
                postText = wallPost.h;
                if (wallPost.i != 0) {
                    postViews.signerIdLayout.setVisibility(View.VISIBLE);
                    postViews.signerIdText.setText(signerName);
                    postViews.signerIdLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openProfile(wallPost.i, view);
                        }
                    });
                }
                if (wallPost.h.length() != 0) {
                    postViews.messageText.setVisibility(View.VISIBLE);
                    postViews.messageText.setText(wallPost.h);
                    postViews.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                if (wallPost.x > 0) {
                    if (commentsAdapter == null) {
                        ArrayList<com.perm.kate.api.l> comments = new ArrayList<com.perm.kate.api.l>();
                        commentsAdapter = new CommentAdapter(getActivity(), comments);
                        commentsLoader = new RefreshCommentsTask(true);
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                            commentsLoader.execute();
                        else
                            executeTask(commentsLoader);
                    } else {
                        if (commentsList.getAdapter() == null)
                            commentsList.setAdapter(commentsAdapter);
                        if (hasMoreComments)
                            loadMoreButton.setVisibility(View.VISIBLE);
                        else
                            loadMoreButton.setVisibility(View.GONE);
                    }
                }
                postViews.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The c id wins over b when it is nonzero. A positive id opens a profile;
                        // otherwise a group page is opened with that id.
                        if (wallPost.b > 0 || wallPost.c > 0) {
                            if (wallPost.c != 0)
                                Utils.openProfile(wallPost.c, view);
                            else
                                Utils.openProfile(wallPost.b, view);
                        } else {
                            if (wallPost.c != 0)
                                Utils.startGroup(wallPost.c);
                            else
                                Utils.startGroup(wallPost.b);
                        }
                    }
                });
                postViews.dateText.setText(Utils.formatDateTime(Long.valueOf(wallPost.d), true));
                if (wallPost.x > 0)
                    commentsCountLabel.setVisibility(View.VISIBLE);
                commentsCountLabel.setText(getActivity().getResources().getString(R.string.comments) + ": " + String.valueOf(wallPost.x));
                if (wallPost.t) {
                    likesButton.setTextColor(Lounge.themeManager.overlayColor);
                    likesButton.setImageBitmap(likeBitmapActive);
                } else {
                    likesButton.setTextColor(0xFF9C9C9C);
                    likesButton.setImageBitmap(likeBitmapInactive);
                }
                if (wallPost.v) {
                    repostButton.setTextColor(Lounge.themeManager.overlayColor);
                    repostButton.setImageBitmap(repostBitmapActive);
                } else {
                    repostButton.setTextColor(0xFF9C9C9C);
                    repostButton.setImageBitmap(repostBitmapInactive);
                }
            }
            // Makes sure the list always has an adapter, even for posts without comments, so the
            // header still shows.
            if (commentsList.getAdapter() == null) {
                if (commentsAdapter == null)
                    commentsAdapter = new CommentAdapter(getActivity(), new ArrayList<com.perm.kate.api.l>());
                commentsList.setAdapter(commentsAdapter);
            }
            imageLoader.displayImage(photoUrl, postViews.avatarImage, Lounge.avatarOptions);
            // Group owners get an empty surname from LoadPostTask, so their name shows with a
            // trailing space.
            if (ownerSurname != null)
                postViews.nameText.setText(ownerName + " " + ownerSurname);
            else
                postViews.nameText.setText(ownerName);
            // The repost block appears when the reposted text B is not empty or when z is nonzero.
            // The sign of z chooses between the group name and the user name that LoadPostTask
            // looked up.
            if (!fromNews) {
                if (wallMessage.B.length() != 0) {
                    postViews.copyText.setText(wallMessage.B);
                    postViews.copyText.setVisibility(View.VISIBLE);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                    postViews.copyText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                if (wallMessage.z < 0) {
                    postViews.copyOwnerText.setText(copyGroupName);
                    postViews.copyDateText.setText(Utils.formatDateTime(Long.valueOf(wallMessage.y), true));
                    imageLoader.displayImage(copyPhotoUrl, postViews.copyImage, Lounge.avatarOptions);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                }
                if (wallMessage.z > 0) {
                    postViews.copyOwnerText.setText(copyUserName);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                    postViews.copyDateText.setText(Utils.formatDateTime(Long.valueOf(wallMessage.y), true));
                    imageLoader.displayImage(copyPhotoUrl, postViews.copyImage, Lounge.avatarOptions);
                }
                if (wallMessage.B.length() != 0) {
                    postViews.copyText.setVisibility(View.VISIBLE);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                }
                // A tap on the repost block opens the source, using the sign convention noted in
                // the handler.
                postViews.copyUserLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (wallMessage.z > 0) // user(id is positive) or group(id is negative)
                            Utils.openProfile(wallMessage.z, view);
                        else
                            Utils.openGroup(wallMessage.z, view);
                    }
                });
                likesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Chooses like or unlike from the model's current p flag. The tasks flip
                        // that flag in their onPreExecute, so quick repeated taps alternate.
                        if (!wallMessage.p) {
                            likePostTask = new LikePostTask();
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                                likePostTask.execute();
                            else
                                executeTask(likePostTask);
                        } else {
                            unlikePostTask = new UnlikePostTask();
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                                unlikePostTask.execute();
                            else
                                executeTask(unlikePostTask);
                        }
                    }
                });
                // The binder returns a count. A negative value replaces the post text with the
                // updated-photo message.
                int numPhotos = photoGridAdapter.bindAttachments(postViews, wallMessage.g, 0, photoWidth);
                if (wallMessage.g != null && wallMessage.g.j_3 != null) {
                    // The poll is fetched separately. j_3.c and j_3.a are passed as the owner and
                    // poll ids LoadPollTask unpacks, and j_3.b is shown as the poll's label.
                    new LoadPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wallMessage.g.j_3.c, wallMessage.g.j_3.a);
                    postViews.spareLabel.setText(wallMessage.g.j_3.b);
                    postViews.spareLayout.setVisibility(View.VISIBLE);
                }
                // The comment bar is hidden when the model's k flag is false.
                if (!wallMessage.k) {
                    bottomBar.setVisibility(View.GONE);
                    bottomBarShown = false;
                }
                if (numPhotos < 0) {
                    postViews.messageText.setText(getString(R.string.updatedPhoto));
                    postViews.messageText.setVisibility(View.VISIBLE);
                }
            } else {
                if (wallPost.g.length() != 0) {
                    postViews.copyText.setText(wallPost.g);
                    postViews.copyText.setVisibility(View.VISIBLE);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                    postViews.copyText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                if (wallPost.f < 0) {
                    postViews.copyOwnerText.setText(copyGroupName);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                    postViews.copyDateText.setText(Utils.formatDateTime(Long.valueOf(wallPost.r), true));
                    imageLoader.displayImage(copyPhotoUrl, postViews.copyImage, Lounge.avatarOptions);
                }
                if (wallPost.f > 0) {
                    postViews.copyOwnerText.setText(copyUserName);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                    postViews.copyDateText.setText(Utils.formatDateTime(Long.valueOf(wallPost.r), true));
                    imageLoader.displayImage(copyPhotoUrl, postViews.copyImage, Lounge.avatarOptions);
                }
                if (wallPost.g.length() != 0) {
                    postViews.copyText.setVisibility(View.VISIBLE);
                    postViews.copyUserLayout.setVisibility(View.VISIBLE);
                }
                postViews.copyUserLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (wallPost.f > 0) // user(id is positive) or group(id is negative)
                            Utils.openProfile(wallPost.f, view);
                        else
                            Utils.openGroup(wallPost.f, view);
                    }
                });
                likesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!wallPost.t) {
                            likePostTask = new LikePostTask();
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                                likePostTask.execute();
                            else
                                executeTask(likePostTask);
                        } else {
                            unlikePostTask = new UnlikePostTask();
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                                unlikePostTask.execute();
                            else
                                executeTask(unlikePostTask);
                        }
                    }
                });
                photoGridAdapter.bindAttachments(postViews, wallPost.Q, 0, photoWidth);
                if (wallPost.Q != null && wallPost.Q.j_3 != null) {
                    new LoadPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wallPost.Q.j_3.c, wallPost.Q.j_3.a);
                    postViews.spareLabel.setText(wallPost.Q.j_3.b);
                    postViews.spareLayout.setVisibility(View.VISIBLE);
                }
                // Both substrings must match for the updated-photo message to replace the text.
                if (wallPost.z.contains("vk")) {
                    if (wallPost.A.contains("profile_photo")) {
                        postViews.messageText.setText(getActivity().getResources().getString(R.string.updatedPhoto));
                        postViews.messageText.setVisibility(View.VISIBLE);
                    }
                }
                // The comment bar is hidden when either of the lists H and G has entries, or when
                // the y flag is false.
                if (wallPost.H.size() > 0 || wallPost.G.size() > 0 || !wallPost.y) {
                    bottomBar.setVisibility(View.GONE);
                    bottomBarShown = false;
                }
            }
            // Draws the like and repost counts for whichever model was bound.
            updateCounters();
            repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The repost button always offers the share dialog for this fragment's postId
                    // and ownerId.
                    showShareDialog(postId.longValue(), ownerId);
                }
            });
            commentsList.setVisibility(View.VISIBLE);
            // The header is list position 0, and comments are addressed from the end. With 5
            // comments the count is 6. Tapping position 1 reads getItemAtPosition(5) and stores
            // position 5 and index 4. DeleteCommentTask removes getItem(5 - 1), and the like tasks
            // update item 4, so all refer to the same comment.
            commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final TextView text = (TextView) view.findViewById(R.id.vkExtendedPostCommentMessage);
                    final com.perm.kate.api.l comment = (com.perm.kate.api.l) commentsList.getItemAtPosition(commentsList.getCount() - i);
                    selectedCommentPosition = commentsList.getCount() - i;
                    selectedCommentId = comment.a;
                    selectedCommentIndex = commentsList.getCount() - i - 1;
                    // Each entry pairs the shown text with an action key. The dialog's index is
                    // turned back into the key with getValue. For link entries, getKey returns the
                    // URL that was passed as the shown text.
                    final StringPairList menu = new StringPairList();

                    menu.add(getActivity().getString(R.string.reply), "reply");
                    menu.add(getActivity().getString(comment.o ? R.string.dislike : R.string.like), "like");
                    menu.add(getActivity().getString(R.string.share), "share");
                    menu.add(getActivity().getString(R.string.copy_text), "copy_text");
                    // Deleting is offered to admins, to the comment's author, to group roles above
                    // 1, and to role 1 when the author id is positive (a user, not a group).
                    if (isAdmin || comment.b == AccountCache.userId || groupRole > 1 || (groupRole == 1 && comment.b > 0))
                        menu.add(getActivity().getString(R.string.delete), "delete");
                    // Banning is offered for other people's comments when the user can moderate
                    // this wall.
                    if (comment.b != AccountCache.userId && canModerate) {
                        menu.add(getString(R.string.ban_user), "ban_user");
                    }
                    // The who-liked entry appears only when the n count is above zero.
                    if (comment.n > 0)
                        menu.add(getActivity().getString(R.string.whoLiked), "who_liked");
                    // current datetime in seconds
                    long nowSeconds = System.currentTimeMillis() / 1000;
                    if ((comment.b == AccountCache.userId || (comment.b < 0 && groupRole > 1)) && (nowSeconds - comment.c <= 86400)) // allow to edit own comments or post comments as admin for last 1 day
                        menu.add(getString(R.string.edit), "edit");
                    menu.add(getString(R.string.report), "report");

                    // Words of the text, after processing by a_2.c, are split on whitespace. Each
                    // word that java.net.URL accepts becomes a link entry. Words without a known
                    // scheme throw MalformedURLException and are skipped after the stack trace is
                    // printed.
                    final ArrayList<String> links = new ArrayList<String>();
                    if (comment.d_3 != null && comment.d_3.length() > 0) {
                        String commentMessage = com.perm.kate.api.a_2.c(comment.d_3.toString());
                        String[] commentWords = commentMessage.split("\\s+");
                        for (String commentWord : commentWords) {
                            try {
                                URL commentUrl = new URL(commentWord);
                                links.add(commentUrl.toString());
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    int linkCount = links.size();
                    if (linkCount > 0) {
                        for (int j = 0; j < linkCount; j++)
                            menu.add(links.get(j), "link");
                    }
                    // The text for share and copy is read from the tapped row's view, not from the
                    // comment model.
                    final String messageText = text.getText().toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(menu.toArray(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String key = menu.getValue(id);
                            if (key == "edit") {
                                loadCommentForEdit(comment);
                            } else if (key == "report") {
                                new ReportDialog(getActivity(), ReportDialog.REASON_INSULT, comment.b, comment.a).showReportDialog();
                            } else if (key == "link") {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(menu.getKey(id)));
                                startActivity(intent);
                            } else if (key == "reply") {
                                // Puts either the c field of the comment's m or the administrator
                                // string in front of the existing text, adds ", ", moves the
                                // cursor to the end, and records the comment as the reply target.
                                // AddCommentTask picks up the target in its constructor.
                                try {
                                    commentEdit.requestFocus();
                                    // Forces the soft keyboard open so the user can keep typing
                                    // the reply.
                                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                    String oldText = commentEdit.getText().toString();
                                    commentEdit.setText(new StringBuilder().append(comment.m != null ? comment.m.c : getString(R.string.administrator)).append(", ").append(oldText).toString());
                                    commentEdit.setSelection(commentEdit.getText().length());
                                    replyToCommentId = comment.a;
                                } catch (Exception e) {
                                    Utils.logError("Error:" + e.getMessage());
                                }
                            } else if (key == "like") {
                                // Like or unlike is chosen from the comment's o flag. Both tasks
                                // act on selectedCommentId and selectedCommentIndex set above.
                                if (!comment.o) {
                                    executeTask(new LikeCommentTask());
                                } else {
                                    executeTask(new UnlikeCommentTask());
                                }
                            } else if (key == "share") {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
                            } else if (key == "copy_text") {
                                copyToClipboard(messageText);
                                Toast.makeText(getActivity(), R.string.textcopied, Toast.LENGTH_SHORT).show();
                            } else if (key == "delete") {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getActivity().getResources().getString(R.string.delete_this_comment));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stored in the field before the task starts, because
                                        // DeleteCommentTask reads the id from there.
                                        commentToDeleteId = comment.a;
                                        new DeleteCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                                    }
                                });
                                builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            } else if (key == "who_liked") {
                                openCommentLikers(comment);
                            } else if (key == "ban_user") {
                                startPendingRequest(comment.b);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            // Menu items are shown only once a model is bound. If the options menu has not been
            // created yet, the outer catch absorbs the failure.
            updateMenuItems();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports false when the emoji keyboard has not been created.
     */
    public boolean isEmojiVisible() {
        return emojiKeyboard != null ? emojiKeyboard.isKeyboardVisible() : false;
    }

    public boolean isEditingCommentState() {
        return isEditingComment;
    }

    /**
     * Returns the composer to its idle state after a send, and leaves edit mode. Clearing focus
     * first lets the soft keyboard close.
     */
    public void resetInput() {
        commentEdit.clearFocus();
        clearInput();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
        isEditingComment = false;
    }

    /**
     * Empties the composer and its attachment state. Setting empty text also fires the
     * TextWatcher, which drops any reply target. cameraCount is not reset.
     */
    void clearInput() {
        this.commentEdit.setText("");
        attachAdapter.clear();
        selectedPhotos.clear();
        selectedBucketItems.clear();
        attachGrid.setVisibility(View.GONE);
        attachTotal = 0;
        localImageCount = 0;
        uploadedPhotoCount = 0;
        videoCount = 0;
        docCount = 0;
    }

    /**
     * Also restores the smile icon that emoButton switches while the keyboard is open.
     */
    public void hideEmojiKeyboard() {
        if (emojiKeyboard != null) {
            emojiKeyboard.hide();
            emoButton.setImageResource(R.drawable.ic_action_smile);
        }
    }


    /**
     * Shows delete and edit menu items for eligible users. wallPost takes priority over
     * wallMessage when both exist. Items are only ever made visible here, never hidden again.
     * Example: with groupRole 1, a positive owner id shows delete, while a negative owner needs
     * the user to be the author or the owner.
     */
    public void updateMenuItems() {
        long ownerId = 0;
        long fromId = 0;
        if (wallPost != null) {
            ownerId = wallPost.b;
            fromId = wallPost.k;
        } else if (wallMessage != null) {
            ownerId = wallMessage.a;
            fromId = wallMessage.E;
        }

        if (fromId == AccountCache.userId || ownerId == AccountCache.userId || groupRole > 1 || (groupRole == 1 && ownerId > 0))
            deleteMenuItem.setVisible(true);
        // Editing is offered on the user's own wall, or to roles above 1 on a group wall (negative
        // owner id).
        if (ownerId == AccountCache.userId || (groupRole > 1 && ownerId < 0))
            editMenuItem.setVisible(true);
    }

    /**
     * Writes the like and repost counts of the selected model onto the buttons. Zero or less shows
     * an empty label rather than "0".
     */
    public void updateCounters() {
        if (!fromNews) {
            if (wallMessage.o > 0)
                likesButton.setText(String.valueOf(wallMessage.o));
            else
                likesButton.setText("");
            if (wallMessage.i > 0)
                repostButton.setText(String.valueOf(wallMessage.i));
            else
                repostButton.setText("");
        } else {
            if (wallPost.s > 0)
                likesButton.setText(String.valueOf(wallPost.s));
            else
                likesButton.setText("");
            if (wallPost.u > 0)
                repostButton.setText(String.valueOf(wallPost.u));
            else
                repostButton.setText("");
        }
    }

    /**
     * Finishes the flows started by the share dialog and by the attachment pickers. Request codes
     * pick the flow. Each picker branch adds one grid item, or for photos rebuilds the photo
     * items, and updates the counters that the two-item limit reads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestSendMessage:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Both ids default to 0. At least one of them must be nonzero for the
                        // message dialog to appear.
                        final long chatId = data.getLongExtra("chat_id", 0);
                        final long userId = data.getLongExtra("user_id", 0);
                        if (chatId != 0 || userId != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.newmessage);
                            LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);
                            final EditText input = new EditText(getActivity());
                            layout.setPadding(20, 20, 20, 5);
                            input.setHint(R.string.composemessage);
                            layout.addView(input);
                            builder.setView(layout);
                            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The argument order matches SendMessageTask.sendMessage:
                                    // text, repost reference, then userId and chatId, which the
                                    // task unpacks as toId and fromId.
                                    new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input.getText().toString(), repostTarget, userId, chatId);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    }
                }
                break;
            case requestRepostGroup:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // 0 means no group came back, and the repost is dropped.
                        final long selectedGroupId = data.getLongExtra("group_id", 0);
                        Utils.logError(String.valueOf(selectedGroupId));
                        if (selectedGroupId != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.reposttitle);
                            LinearLayout layout = new LinearLayout(getActivity());
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);
                            final EditText input = new EditText(getActivity());
                            layout.setPadding(20, 20, 20, 5);
                            input.setHint(R.string.composemessage);
                            layout.addView(input);
                            builder.setView(layout);

                            builder.setPositiveButton(R.string.send,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reposts the post saved by showShareDialog into the
                                            // chosen group, in silent mode like the my-wall
                                            // repost.
                                            new RepostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shareTargetOwnerId, shareTargetPostId, input.getText().toString(), true, selectedGroupId);
                                        }
                                    }
                            );

                            builder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            );
                            builder.show();
                        }
                    }
                }
                break;
            case 3674:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    attachGrid.setVisibility(View.VISIBLE);
                    Audio audio = data.getParcelableExtra("audio");
                    Attach audioAttach = new Attach();
                    // Audio items use the sum of the two ids as their grid key and
                    // "audio<owner>_<id>" as the id that AddCommentTask sends.
                    audioAttach.b = audio.a + audio.b;
                    audioAttach.a = 7;
                    audioAttach.f = audio.c + " " + "-" + " " + audio.d;
                    audioAttach.c = "audio" + String.valueOf(audio.b) + "_" + String.valueOf(audio.a);
                    Utils.logError(audioAttach.c);
                    attachTotal++;
                    attachAdapter.add(audioAttach);
                    attachAdapter.notifyDataSetChanged();
                }
                break;
            // Photo picker results carry their own result codes: 344 returns the full selection
            // and 345 returns one camera shot. The grid is made visible for any non-null data,
            // even when neither code matches.
            case 4444: {
                if (data != null) {
                    attachGrid.setVisibility(View.VISIBLE);
                    switch (resultCode) {
                        case 344: {
                            if (attachAdapter != null) {
                                for (int i = 0; i < attachAdapter.getCount(); i++) {
                                    // Existing photo items (kinds 1 and 0) are dropped before the
                                    // returned selection is added back. The i-- step makes up for
                                    // the shift after each removal. Example: [doc, photo, photo]
                                    // becomes [doc] and attachTotal becomes 1, and two returned
                                    // photos bring it to 3.
                                    if (((Attach) attachAdapter.getItem(i)).a == 1 || ((Attach) attachAdapter.getItem(i)).a == 0) {
                                        attachAdapter.remove(attachAdapter.getItem(i));
                                        i--;
                                    }
                                }
                                attachTotal = attachAdapter.getCount();
                            }
                            // The returned lists replace the stored selections, so the next picker
                            // launch preselects exactly these items.
                            selectedPhotos = data.getParcelableArrayListExtra("selected_photos");
                            if (selectedPhotos != null) {
                                for (int i = 0; i < selectedPhotos.size(); i++) {
                                    Attach selectedPhoto = new Attach();
                                    selectedPhoto.a = 1;
                                    selectedPhoto.b = selectedPhotos.get(i).a;
                                    selectedPhoto.d = selectedPhotos.get(i).A;
                                    selectedPhoto.c = "photo" + String.valueOf(selectedPhotos.get(i).e) + "_" + String.valueOf(selectedPhotos.get(i).a);
                                    attachTotal++;
                                    uploadedPhotoCount++;
                                    attachAdapter.add(selectedPhoto);
                                }
                            }
                            selectedBucketItems = data.getParcelableArrayListExtra("selected_bucket_items");
                            if (selectedBucketItems != null) {
                                for (int i = 0; i < selectedBucketItems.size(); i++) {
                                    BucketItem selectedBucketItem = selectedBucketItems.get(i);
                                    Attach bucketItemAttach = new Attach();
                                    // Gallery items get a micro thumbnail from MediaStore by id. c
                                    // holds the file path that AddCommentTask uploads.
                                    bucketItemAttach.e = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, selectedBucketItem.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                                    bucketItemAttach.a = 0;
                                    bucketItemAttach.c = selectedBucketItem.path;
                                    Utils.logError("URI " + bucketItemAttach.c);
                                    bucketItemAttach.b = selectedBucketItem.id;
                                    attachTotal++;
                                    localImageCount++;
                                    attachAdapter.add(bucketItemAttach);
                                }
                            }
                            attachAdapter.notifyDataSetChanged();
                            break;
                        }
                        case 345:
                            // Counted before loading, so the count rises even when the shot cannot
                            // be read.
                            cameraCount++;
                            try {
                                Uri imageUri = Uri.parse(data.getStringExtra("image_path"));
                                getActivity().getContentResolver().notifyChange(imageUri, null);
                                ContentResolver cr = getActivity().getContentResolver();
                                Bitmap bitmap;
                                bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, imageUri);
                                Attach photoAttach = new Attach();
                                photoAttach.a = 6;
                                // A 100 by 100 copy is kept for the grid. The upload later reads
                                // the file at c.
                                photoAttach.e = Utils.scaleBitmap(bitmap, 100, 100);
                                photoAttach.c = imageUri.getPath();
                                attachTotal++;
                                localImageCount++;
                                attachAdapter.add(photoAttach);
                                attachAdapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
                break;
            }
            case 30000:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    attachGrid.setVisibility(View.VISIBLE);
                    String docPath = data.getStringExtra("document");
                    String docTitle = data.getStringExtra("document_title");
                    Attach docAttach = new Attach();
                    docAttach.a = 2;
                    docAttach.f = docTitle;
                    // The document picker's string is stored in c and sent by AddCommentTask
                    // without upload.
                    docAttach.c = docPath;
                    attachTotal++;
                    docCount++;
                    attachAdapter.add(docAttach);
                    attachAdapter.notifyDataSetChanged();
                }
                break;
            case 33311:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    attachGrid.setVisibility(View.VISIBLE);
                    Video v = data.getParcelableExtra("video");
                    Attach videoAttach = new Attach();
                    videoAttach.d = v.g;
                    // Video items use the sum of the two ids as their grid key and
                    // "video<owner>_<id>" as the attachment id.
                    videoAttach.b = v.a + v.b;
                    videoAttach.a = 3;
                    videoAttach.c = "video" + String.valueOf(v.b) + "_" + String.valueOf(v.a);
                    attachTotal++;
                    attachAdapter.add(videoAttach);
                    attachAdapter.notifyDataSetChanged();
                }

                break;
        }
    }

    /**
     * Retaining the instance keeps adapters, models, counters and pendingRequest across
     * configuration changes. onCreateView and onViewCreated reuse them instead of building them
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        if (AccountCache.token != null)
            vkApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
    }

    /**
     * Creates the post menu and keeps references to the items that updateMenuItems toggles. Edit
     * is enabled only within 86400 seconds (one day) of the post date. With no model bound, the
     * date stays 0, so edit is disabled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vkextendedpost, menu);
        super.onCreateOptionsMenu(menu, inflater);
        deleteMenuItem = menu.findItem(R.id.vkExtendedPostDeleteMenu);
        editMenuItem = menu.findItem(R.id.edit);
        copyMenuItem = menu.findItem(R.id.copy);
        long postDate = 0;
        if (wallPost != null) {
            postDate = wallPost.d;
        } else if (wallMessage != null) {
            postDate = wallMessage.c;
        }
        updateMenuItems();
        // current datetime in seconds
        long nowSeconds = System.currentTimeMillis() / 1000;
        editMenuItem.setEnabled(nowSeconds - postDate <= 86400);

        MenuItem banMenuItem = menu.findItem(R.id.vkExtendedPostBanMenu);
        // Banning the wall owner is offered only to moderators who are not the owner.
        if (canModerate && ownerId != AccountCache.userId) {
            banMenuItem.setVisible(true);
        }
    }

    /**
     * Builds the screen: a comment list with the post header as a non-selectable header view, the
     * attachment grid, the composer with send, attach and emoji controls, and pull-to-refresh from
     * the host activity. Retained adapters and the open ban dialog are reattached. The post itself
     * is bound later, from onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.vk_extended_post_frag, null);
        photoAttachHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_card_photo_attach_height);
        maxPhotoLayoutWidth = getActivity().getResources().getDimension(R.dimen.max_photo_layout_width);
        // The binder fills the header's attachment views. Polls are left to LoadPollTask here, and
        // clicks go to the three listeners defined below.
        photoGridAdapter = new PostAttachmentsBinder(imageLoader.getDiscCache(), photoAttachHeight, getActivity());
        photoGridAdapter.setPollsHidden(true);
        photoGridAdapter.setClickListeners(audioDetailListener, audioPlayListener, photoViewListener);
        this.typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOLOSLAB-REGULAR.TTF");
        commentsList = (ListView) res.findViewById(R.id.vkExtendedPostListView);
        likeBitmapActive = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_heart);
        // Each active bitmap is a tinted version of the freshly decoded inactive one.
        likeBitmapActive = Lounge.themeManager.applyTint(likeBitmapActive);
        likeBitmapInactive = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_heart);
        repostBitmapActive = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_rupor);
        repostBitmapActive = Lounge.themeManager.applyTint(repostBitmapActive);
        repostBitmapInactive = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_rupor);
        contentResolver = getActivity().getContentResolver();


        attachGrid = (TwoWayGridView) res.findViewById(R.id.attachScroll);
        attachGrid.setOnItemClickListener(new TwoWayAdapterView.c() {

            @Override
            public void a(TwoWayAdapterView<?> parent, View view, int position, long id) {
                showRemoveAttachmentDialog(position);
            }
        });
        // The adapter survives recreation with the retained instance. Only the grid is new, and it
        // is shown again when items remain.
        if (attachAdapter == null)
            attachAdapter = new AttachAdapter(getActivity(), attachments);
        if (attachAdapter.getCount() > 0)
            attachGrid.setVisibility(View.VISIBLE);
        attachGrid.setAdapter(attachAdapter);
        attachButton = (ImageButton) res.findViewById(R.id.attachButton);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });
        headerView = getActivity().getLayoutInflater().inflate(R.layout.vk_extended_post_header, null);
        headerView.setLongClickable(false);

        // Registered as non-selectable, which is why comment rows start at list position 1 and why
        // the click and paging code allow for the header.
        commentsList.addHeaderView(headerView, null, false);
        commentsList.setHeaderDividersEnabled(false);
        loadMoreButton = (Button) headerView.findViewById(R.id.vkExtendedPostGetMoreButton);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                    new LoadCommentsPageTask().execute();
                else
                    executeTask(new LoadCommentsPageTask());
            }
        });
        likesButton = (ImageTextButton) headerView.findViewById(R.id.vkExtendedPostLikesButton);
        likesButton.setFocusable(false);
        repostButton = (ImageTextButton) headerView.findViewById(R.id.vkExtendedPostRepostButton);
        repostButton.setFocusable(false);
        loadingBar = (ProgressBar) headerView.findViewById(R.id.vkEtendedPostHeaderPB);

        sendButton = (ImageButton) res.findViewById(R.id.vkExtendedPostSendCommentButton);
        commentEdit = (EditText) res.findViewById(R.id.vkExtendedPostCommentEditText);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends when there is text or at least one attachment. Group roles 2 and 3 choose
                // between posting as themselves or as the group, except while editing, where the
                // author cannot change.
                if (commentEdit.length() > 0 || attachTotal != 0) {
                    if ((groupRole == 2 || groupRole == 3) && !isEditingComment) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String items[] = {getString(R.string.from_me), getString(R.string.from_group)};
                        builder.setTitle(getString(R.string.send));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean fromGroup;
                                switch (which) {
                                    case 0:
                                        fromGroup = false;
                                        break;
                                    case 1:
                                        fromGroup = true;
                                        break;
                                    default:
                                        fromGroup = false;
                                        break;
                                }
                                // Null captcha arguments mean a first attempt with no captcha.
                                new AddCommentTask(fromGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                            }
                        });
                        builder.show();
                    } else
                        new AddCommentTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);

                }

            }
        });
        postViews = new ProfileCardAdapter.ViewHolder();
        postViews.boundPosition = 0;
        postViews.mainLayout = headerView.findViewById(R.id.main_layout);
        postViews.photoNote = (TextView) headerView.findViewById(R.id.photoNote);
        postViews.nameText = (TextView) headerView.findViewById(R.id.vkProfileCardName);
        postViews.dateText = (TextView) headerView.findViewById(R.id.vkProfileCardDate);
        postViews.messageText = (TextView) headerView.findViewById(R.id.vkProfileCardMessage);
        postViews.signerIdText = (TextView) headerView.findViewById(R.id.vkProfileCardSignerID);
        postViews.signerIdLayout = headerView.findViewById(R.id.vkProfileCardSignerIDLayout);
        postViews.copyOwnerText = (TextView) headerView.findViewById(R.id.vkProfileCardCopyOwnerName);
        postViews.copyText = (TextView) headerView.findViewById(R.id.vkProfileCardCopyText);
        postViews.copyDateText = (TextView) headerView.findViewById(R.id.vkProfileCardCopyDate);
        postViews.copyImage = (ImageView) headerView.findViewById(R.id.vkProfileCardCopyImage);
        postViews.avatarImage = (ImageView) headerView.findViewById(R.id.vkProfileCardAvatar);
        postViews.videoAttachment = (ViewGroup) headerView.findViewById(R.id.vkProfileCardVideoAttachment);
        postViews.photoAttachment = (ViewGroup) headerView.findViewById(R.id.vkProfileCardPhotoAttachment);
        postViews.docAttachment = (ViewGroup) headerView.findViewById(R.id.vkProfileCardDocAttachment);
        postViews.linkAttachment = (ViewGroup) headerView.findViewById(R.id.vkProfileCardLinkAttachment);
        postViews.photoAttachmentScroll = headerView.findViewById(R.id.vkProfileCardPhotoAttachmentScrollView);
        postViews.attachmentsLayout = headerView.findViewById(R.id.vkProfileCardAttachmentsLayout);
        postViews.copyUserLayout = headerView.findViewById(R.id.vkProfileCardCopyUSERLayout);
        postViews.onlineText = (TextView) headerView.findViewById(R.id.vkProfileCardOnline);
        postViews.audioAttachment = (ViewGroup) headerView.findViewById(R.id.vkProfileCardAudioAttachment);
        postViews.attachmentsLayout.setFocusable(false);
        postViews.photoAttachmentScroll.setFocusable(false);
        postViews.videoAttachmentScroll = headerView.findViewById(R.id.vkProfileCardVideoAttachmentScrollView);
        postViews.videoAttachmentScroll.setFocusable(false);
        postViews.bottomLayout = headerView.findViewById(R.id.vkProfileCardBottomLayout);
        postViews.commentsLayout = (ViewGroup) headerView.findViewById(R.id.vkProfileCardCommentsLayout);
        postViews.commentsListLayout = (ViewGroup) headerView.findViewById(R.id.vkProfileCardCommentsListLayout);
        postViews.lastCommentsCount = (TextView) headerView.findViewById(R.id.vkProfileCardLastCommentsCount);
        postViews.showMoreText = (TextView) headerView.findViewById(R.id.show_more_text);
        postViews.showMoreText.setTextColor(Lounge.themeManager.overlayColor);
        postViews.spareLayout = (ViewGroup) headerView.findViewById(R.id.vkExtendedPostPollAttachment);
        postViews.spareLabel = (TextView) headerView.findViewById(R.id.vkExtendedPostPollQuestion);
        postViews.spareText = (TextView) headerView.findViewById(R.id.vkExtendedPostPollNote);
        postViews.spareContainer = (ViewGroup) headerView.findViewById(R.id.vkExtendedPostPollItemsLayout);
        postViews.spareButton = (Button) headerView.findViewById(R.id.changeDecisionButton);
        postViews.spareProgress = (ProgressBar) headerView.findViewById(R.id.pollProgressBar);
        commentsCountLabel = (TextView) headerView.findViewById(R.id.vkExtendedPostCommentsCount);
        bottomBar = res.findViewById(R.id.vkExtBot);

        emoContainer = (FrameLayout) res.findViewById(R.id.emo);
        emoButton = (ImageButton) res.findViewById(R.id.emoButton);
        // The emoji keyboard writes into commentEdit and hosts its sticker pages in child
        // fragments.
        emojiKeyboard = new EmojiKeyboard(getActivity(), getChildFragmentManager(), commentEdit, true);
        emoContainer.addView(emojiKeyboard);
        emojiKeyboard.setVisibility(View.GONE);
        commentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the editor closes the emoji keyboard so the soft keyboard can take its
                // place.
                if (emojiKeyboard.isKeyboardVisible())
                    hideEmojiKeyboard();
            }
        });
        emoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emojiKeyboard.getVisibility() == View.GONE) {
                    emojiKeyboard.show();
                    emoButton.setImageResource(R.drawable.ic_action_expand);
                } else {
                    emojiKeyboard.hide();
                    emoButton.setImageResource(R.drawable.ic_action_smile);
                }
            }
        });
        AdapterView.OnItemClickListener stickerItemListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int stickerId = (Integer) emojiKeyboard.getStickersAdapter().getItem(position);
                // Stickers offer the from-me-or-group choice based on canModerate, while the send
                // button checks groupRole 2 or 3.
                if (canModerate && !isEditingComment) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String items[] = {getString(R.string.from_me), getString(R.string.from_group)};
                    builder.setTitle(getString(R.string.send));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean fromGroup;
                            switch (which) {
                                case 0:
                                    fromGroup = false;
                                    break;
                                case 1:
                                    fromGroup = true;
                                    break;
                                default:
                                    fromGroup = false;
                                    break;
                            }
                            new SendStickerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fromGroup, stickerId);
                        }
                    });
                    builder.show();
                } else
                    new SendStickerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, stickerId);
            }
        };
        emojiKeyboard.getStickersGridView().setOnItemClickListener(stickerItemListener);

        setHasOptionsMenu(true);
        attachmentsIndex = 0;
        // Reopens the ban dialog that was open before the view was recreated.
        if (pendingRequest != null && pendingRequest.dialogOpen)
            pendingRequest.show2();

        TextWatcher twa = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // An empty editor drops any reply target. It also leaves edit mode when no
                    // attachments remain, so the next send creates a new comment.
                    if (s.length() == 0) {
                        replyToCommentId = null;
                        if (isEditingComment && attachAdapter.getCount() == 0)
                            isEditingComment = false;
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        commentEdit.addTextChangedListener(twa);
        // The pull-to-refresh attacher comes from whichever of the three host activities is
        // present. With another host, pulls are not handled, and RefreshCommentsTask(false) would
        // have no indicator to drive.
        if (getActivity() instanceof MainActivity) {
            pullToRefresh = ((MainActivity) getActivity()).getPullToRefresh();
        } else if (getActivity() instanceof MainFragmentActivity) {
            pullToRefresh = ((MainFragmentActivity) getActivity()).getPullToRefreshAttacher();
        } else if (getActivity() instanceof FloatingActivity) {
            pullToRefresh = ((FloatingActivity) getActivity()).getPullToRefreshAttacher();
        }
        if (pullToRefresh != null) {
            pullToRefresh.setEnabled(true);
            pullToRefresh.addRefreshableView(commentsList, this);
            pullToRefresh.setRefreshableViewsEnabled(true);
        }
        // Dark theme paints both the header and the root with 0xff303030.
        if (Lounge.darkThemeEnabled) {
            ViewGroup mainLayout = (ViewGroup) headerView.findViewById(R.id.vkExtendedPostMainLayout);
            mainLayout.setBackgroundColor(0xff303030);
            res.setBackgroundColor(0xff303030);
        }
        return res;
    }

    /**
     * Plays the post's audio from the tapped track. The AudioView is two parents above the tapped
     * view. Any failure is ignored.
     */
    View.OnClickListener audioPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ViewParent parentView = v.getParent().getParent();
                if (parentView instanceof AudioView) {
                    int position = ((AudioView) parentView).getPosition();
                    ((AudioView) parentView).getPostPosition();
                    // The audio list comes from whichever model is bound.
                    Utils.playQueue((fromNews ? wallPost.Q : wallMessage.g).c, position);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Handles a tap on the AudioView itself: starts playback from its position, then opens the
     * player screen (fragment 27).
     */
    View.OnClickListener audioDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v instanceof AudioView) {
                    int position = ((AudioView) v).getPosition();
                    ((AudioView) v).getPostPosition();
                    Utils.playQueue((fromNews ? wallPost.Q : wallMessage.g).c, position);
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 27);
                    getActivity().startActivity(intent);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Opens the image viewer on the post's photos. The tapped view's tag carries a PlayCounts
     * whose map holds the start index under key 0. The three parallel lists are rebuilt from the
     * bound model's photos in order, so the index lines up with them.
     */
    View.OnClickListener photoViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (v instanceof ResizableImageView) {
                    HashMap<Integer, Integer> photoIndexes = ((PlayCounts) ((ImageView) v).getTag()).counts;
                    int position = photoIndexes.get(0);
                    photoIndexes.get(1).intValue();
                    photoUrls.clear();
                    photoIds.clear();
                    photoOwnerIds.clear();
                    com.perm.kate.api.e photoAttaches;
                    if (fromNews) {
                        photoAttaches = wallPost.Q;
                    } else {
                        photoAttaches = wallMessage.g;
                    }
                    for (int j = 0; j < photoAttaches.a.size(); j++) {
                        Photo currentPhoto = photoAttaches.a.get(j);
                        // Photo.a turns each photo into the URL string the viewer loads.
                        photoUrls.add(Photo.a(currentPhoto));
                        photoIds.add(String.valueOf(currentPhoto.a));
                        photoOwnerIds.add(String.valueOf(currentPhoto.e));
                    }

                    Intent intent = new Intent(getActivity(), VkImageViewerActivity.class);
                    intent.putExtra("uids", photoOwnerIds);
                    intent.putExtra("pids", photoIds);
                    intent.putExtra("imagesURLs", photoUrls);
                    intent.putExtra("position", position);
                    getActivity().startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Unregisters the receiver registered in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(smileyReceiver);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Navigation items are not handled.
        return false;
    }

    /**
     * Handles the post's menu actions. The edit case has no break, so after launching the editor
     * it continues into default and returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.edit:
                Intent intent;
                if (Utils.isTablet())
                    intent = new Intent(getActivity(), FloatingActivity.class);
                else
                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                // Fragment 3 opens in edit mode with the raw JSON and the source flag, so it can
                // rebuild the same model.
                intent.putExtra("fragment", 3);
                intent.putExtra("edit", true);
                intent.putExtra("wall_message", rawJson);
                intent.putExtra("from_news", fromNews);
                intent.putExtra("owner_id", ownerId);
                startActivityForResult(intent, 5000);
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.report:
                // The report uses the post author field of the bound model and the model's e_3.
                if (fromNews)
                    new ReportDialog(getActivity(), ReportDialog.REASON_DRUGS, wallPost.b, wallPost.e_3).showReportDialog();
                else
                    new ReportDialog(getActivity(), ReportDialog.REASON_DRUGS, wallMessage.E, wallMessage.e_3).showReportDialog();
                result = true;
                break;
            case R.id.vkExtendedPostShareMenu: {
                String shareText;
                String url = (getActivity().getResources().getString(R.string.fullTopicAt)) + " " + "vk.com/wall" + String.valueOf(ownerId) + "_" + String.valueOf(postId);
                // A repost whose text is longer than one character shares that text. Otherwise the
                // post's own text is shared. The full-topic string and the post address follow
                // after a blank line.
                if (this.copyText.length() > 1)
                    shareText = copyText + "\n\n" + getActivity().getResources().getString(R.string.fullTopicAt) + " " + "vk.com/wall" + String.valueOf(ownerId) + "_" + String.valueOf(postId);
                else
                    shareText = postText + "\n\n" + getActivity().getResources().getString(R.string.fullTopicAt) + " " + "vk.com/wall" + String.valueOf(ownerId) + "_" + String.valueOf(postId);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
                result = true;
                break;
            }
            case R.id.vkExtendedPostDeleteMenu: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getString(R.string.areYouSureRemovePost));
                builder.setPositiveButton(getActivity().getResources().getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                new DeletePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                            }
                        });
                builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
                result = true;
                break;
            }
            case R.id.copy:
                // LinkMovementMethod is swapped out for the plain movement method so the text can
                // be selected instead of clicked.
                postViews.messageText.setMovementMethod(new BaseMovementMethod());
                postViews.copyText.setMovementMethod(new BaseMovementMethod());
                postViews.messageText.setTextIsSelectable(true);
                postViews.copyText.setTextIsSelectable(true);
                Toast.makeText(getActivity(), R.string.now_text_is_selectabe, Toast.LENGTH_SHORT).show();
                result = true;
                break;
            case R.id.vkExtendedPostLikersMenu:
                if (Utils.isTablet()) {
                    intent = new Intent(getActivity(), FloatingActivity.class);
                } else {
                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                }
                // Fragment 77 with type "post" and likes true lists likers. The next case uses
                // likes false to list reposters.
                intent.putExtra("fragment", 77);
                intent.putExtra("uid", ownerId);
                intent.putExtra("itemID", postId);
                intent.putExtra("type", "post");
                intent.putExtra("likes", true);
                intent.putExtra("GET_LIKE_USERS", true);
                startActivity(intent);
                result = true;
                break;
            case R.id.vkExtendedPostRepostersMenu: {
                if (Utils.isTablet()) {
                    intent = new Intent(getActivity(), FloatingActivity.class);
                } else {
                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                }
                intent.putExtra("fragment", 77);
                intent.putExtra("uid", ownerId);
                intent.putExtra("itemID", postId);
                intent.putExtra("type", "post");
                intent.putExtra("likes", false);
                intent.putExtra("GET_LIKE_USERS", true);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.vkExtendedPostCopyLinkMenu: {
                String url = ("vk.com/wall") + String.valueOf(ownerId) + "_" + String.valueOf(postId);
                // Before Honeycomb only the older text clipboard exists. Later systems go through
                // copyToClipboard.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(url);
                } else {
                    copyToClipboard(url);
                    Utils.logError(url);
                }
                Toast.makeText(getActivity(), R.string.linkCopied, Toast.LENGTH_SHORT).show();
                result = true;
                break;
            }
            case R.id.vkExtendedPostBanMenu:
                // Bans the post's c author for news posts, or the wall owner a for wall posts, in
                // the context of this wall.
                startPendingRequest(fromNews ? wallPost.c : wallMessage.a);
                result = true;
        }
        return result;
    }

    /**
     * Nothing extra is saved, because state lives on in the retained instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the next 70 comments, starting at loadedCommentsCount, and keeps the list visually in
     * place after they are added. The offset moves forward in the background as soon as the page
     * arrives.
     */
    class LoadCommentsPageTask extends AsyncTask {
        Boolean success = true;
        com.perm.kate.api.m page;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPageLoaded((Void) result);
        }

        protected Void loadPage(Void... args) {
            try {
                page = vkApi.a(Long.valueOf(ownerId), postId, loadedCommentsCount, 70, null);
                loadedCommentsCount += page.b.size();
                // Passes the page's c list to the page's a method before the page is shown.
                page.a(page.c);
            } catch (Exception ex) {
                Utils.logError("Can't get wall comments. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onPageLoaded(Void res) {
            super.onPostExecute(res);
            if (success)
                try {
                    commentsAdapter.addComments(page.b);
                    int offset = page.b.size();
                    // The first visible row moves down by the number of added comments. When the
                    // header is the first visible row, the measured child is row 1 and the
                    // position gains one more. Example: first visible 0 and 70 added gives 71,
                    // aligned to child 1's top.
                    int visPos = commentsList.getFirstVisiblePosition() + offset;
                    View v;
                    Utils.logError(String.valueOf(commentsList.getFirstVisiblePosition()));
                    if (commentsList.getFirstVisiblePosition() == 0) {
                        v = commentsList.getChildAt(1);
                        visPos += 1;
                    } else {
                        v = commentsList.getChildAt(0);
                    }
                    int top = (v == null) ? 0 : v.getTop();
                    commentsAdapter.notifyDataSetChanged();
                    commentsList.setSelectionFromTop(visPos, top);
                    // Paging ends when the offset reaches the total reported by the first page.
                    // Example: total 80, first page 5, then 70 gives 75 and the button stays. A
                    // further 5 gives 80 and the button is hidden.
                    if (loadedCommentsCount == commentsPage.a) {
                        loadMoreButton.setVisibility(View.GONE);
                        hasMoreComments = false;
                    } else {
                        loadMoreButton.setVisibility(View.VISIBLE);
                        hasMoreComments = true;
                    }
                } catch (Exception ex) {
                    Utils.logDebugLine("FUCK!");
                }
            // The loading bar is hidden even when the page fails to load.
            loadingBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadMoreButton.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Posts a sticker as a comment. Arguments are the from-group flag and the sticker id. On
     * success the first page is reloaded and the composer reset. A captcha request is treated as
     * plain failure here.
     */
    class SendStickerTask extends AsyncTask {
        int stickerId;
        boolean sendAsGroup;
        Boolean success = true;
        ProgressDialog progress;

        protected Void sendSticker(Object... args) {
            sendAsGroup = (Boolean) args[0];
            stickerId = (Integer) args[1];
            try {
                vkApi.b(Long.valueOf(ownerId), postId, stickerId, sendAsGroup);
            } catch (NullPointerException ex) {
                Utils.logError("Can't add comment. " + ex.getMessage());
                success = false;
            } catch (com.perm.kate.api.aa ex) {
                ex.printStackTrace();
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

        protected void onStickerSent(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    new RefreshCommentsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    resetInput();
                }
                // The dialog is cancelled after both success and failure.
                progress.cancel();
            } catch (Exception ex) {
                Utils.logDebugLine("FUCK!");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendSticker(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStickerSent((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getString(R.string.plasewait));
            progress.setCancelable(true);
            progress.show();
            hideEmojiKeyboard();
        }
    }


    /**
     * Sends or edits a comment. Gallery and camera images are uploaded first, while already-hosted
     * items are referenced by their id strings. The comment is created, or edited when
     * isEditingComment is set. For simple text comments, onPreExecute adds a placeholder row; the
     * server result then fills in its id or removes it again.
     */
    class AddCommentTask extends AsyncTask {
        com.perm.kate.api.l newCommentEntry;
        Long commentId;
        com.perm.kate.api.aa captchaError;
        String text;
        private Long replyToId;
        Boolean success = true;
        boolean uploading = true;
        ProgressDialog progressDialog;
        ArrayList<String> attachmentIds = new ArrayList<String>();
        int uploadIndex = 1;
        boolean fromGroup;
        boolean uploadOk = true;
        boolean captchaNeeded = false;
        String uploadUrl;

        long contentLength;

        public AddCommentTask(boolean sendAsGroup) {
            this.fromGroup = sendAsGroup;
            // Copies the reply target now, because onPreExecute clears the editor, and the
            // TextWatcher then nulls replyToCommentId.
            replyToId = replyToCommentId;
        }

        /**
         * args[0] and args[1] carry the captcha id and answer from showCaptchaDialog, or nulls on
         * a first attempt.
         */
        protected Void postComment(Object... args) {
            String sid = (String) args[0];
            String key = (String) args[1];
            try {
                for (int i = 0; i < attachments.size(); i++) {
                    HttpClient httpclient = null;
                    try {
                        // Kinds 0 and 6 are local files. Each one gets a fresh upload URL for this
                        // wall and is posted as a multipart "photo" part.
                        if (attachments.get(i).a == 0 || attachments.get(i).a == 6) {
                            uploadUrl = vkApi.d(Long.valueOf(ownerId));
                            httpclient = new DefaultHttpClient();
                            HttpPost httppost = new HttpPost(uploadUrl);
                            ProgressMultipartEntity mpEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                                @Override
                                public void onProgress(long value) {
                                    // Reports bytes written as a percentage of the entity length.
                                    // Example: 512 of 2048 bytes gives 25.
                                    publishProgress(new Integer[]{(int) ((float) value / contentLength * 100.0F)});
                                }
                            });
                            boolean compressImages = AppPreferences.compressImages;
                            File cameraPhoto;
                            if (compressImages) {
                                // When compression is on, a compressed copy is uploaded instead of
                                // the original file.
                                cameraPhoto = new File(UploaderService.compressPhoto(attachments.get(i).c, 1));
                            } else
                                cameraPhoto = new File(attachments.get(i).c);
                            FileBody photo = new FileBody(cameraPhoto, "image/jpeg");
                            mpEntity.addPart("photo", photo);
                            contentLength = mpEntity.getContentLength();
                            httppost.setEntity(mpEntity);
                            HttpResponse response = httpclient.execute(httppost);
                            String stringResponse = EntityUtils.toString(response.getEntity());
                            Utils.logError("Response:" + stringResponse);
                            // The response is one JSON object. Wrapping it in brackets lets it be
                            // read as element 0 of a JSONArray.
                            stringResponse = "[" + stringResponse + "]";
                            JSONArray jsonArray = new JSONArray(stringResponse);
                            JSONObject json = jsonArray.getJSONObject(0);
                            String server = json.getString("server");
                            String hash = json.getString("hash");
                            String photoResponse = json.getString("photo");
                            Utils.logWarning(server);
                            Utils.logWarning(photoResponse);
                            Utils.logWarning(hash);
                            // The server, photo and hash values are exchanged for saved photos.
                            // The first one's id string joins the attachment list.
                            ArrayList<Photo> cameraPhotos = vkApi.a(server, photoResponse, hash, Long.valueOf(ownerId));
                            // Each uploaded id string ends with a comma. Ids of the other kinds
                            // are added without one.
                            attachmentIds.add("photo" + String.valueOf(cameraPhotos.get(0).e) + "_" + String.valueOf(cameraPhotos.get(0).a) + ",");
                            uploadIndex++;
                            // Only compressed copies inside the app's storage directory are
                            // deleted, so originals elsewhere are left alone.
                            if (compressImages && cameraPhoto.getAbsolutePath().toLowerCase().contains(AppConfig.getAppStorageDir().toLowerCase()))
                                cameraPhoto.delete();
                        } else if (attachments.get(i).a == 2 || attachments.get(i).a == 3 || attachments.get(i).a == 1 || attachments.get(i).a == 7) {
                            attachmentIds.add(attachments.get(i).c);
                        }
                    } catch (Exception e) {
                        uploadOk = false;
                    } finally {
                        // The connection manager is shut down after each upload, whether it
                        // succeeded or not.
                        if (httpclient != null) {
                            httpclient.getConnectionManager().shutdown();
                        }
                    }
                }


                // A failed photo upload fails the whole comment, so the photo is not dropped.
                if (!uploadOk)
                    throw new IOException("Can't upload photo.");
                if (!isEditingComment) {
                    // A new comment carries the reply target and the captcha values. An edit
                    // replaces the text and attachments, and its boolean result becomes the task's
                    // success.
                    commentId = vkApi.a(Long.valueOf(ownerId), postId, text, replyToId, attachmentIds, fromGroup, key, sid);
                } else {
                    success = vkApi.a(Long.valueOf(ownerId), Long.valueOf(editingCommentId), text, attachmentIds);
                }
            } catch (NullPointerException ex) {
                Utils.logError("Can't add comment. " + ex.getMessage());
                success = false;
            } catch (com.perm.kate.api.aa ex) {
                ex.printStackTrace();
                success = false;
                captchaNeeded = true;
                captchaError = ex;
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
         * On success, a placeholder comment gets its real id. Comments with attachments, replies
         * or gallery uploads instead trigger a full reload of the first page. On failure, the
         * placeholder is removed and the text put back into the editor so nothing is lost.
         */
        protected void onCommentPosted(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    // uploading stays true only for plain text without attachments or reply. Only
                    // that case, when not editing, creates a placeholder in onPreExecute.
                    if (uploading || isEditingComment) {
                        if (newCommentEntry != null) {
                            newCommentEntry.a = commentId;
                            commentsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        new RefreshCommentsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                    }
                    resetInput();
                } else {
                    if (newCommentEntry != null) {
                        commentsAdapter.comments.remove(newCommentEntry);
                        commentsAdapter.notifyDataSetChanged();
                    }
                    commentEdit.setText(text);
                    Toast.makeText(getActivity(), getString(R.string.smthgoeswrong), Toast.LENGTH_SHORT).show();
                }
                // Shown after the failure path has restored the text, so the retry from the dialog
                // reads it again.
                if (captchaNeeded)
                    showCaptchaDialog(captchaError, fromGroup);
                progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Updates the horizontal progress dialog during uploads. It does nothing for plain
         * comments, where uploading is true. The message shows the upload number against the
         * number of gallery items.
         */
        protected void showUploadProgress(Integer... args) {
            try {
                if (!uploading) {
                    if (!progressDialog.isShowing() && !uploading) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                    }

                    progressDialog.setProgress(args[0]);
                    progressDialog.setMessage("Uploading " + String.valueOf(uploadIndex) + "/" + String.valueOf(selectedBucketItems.size()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postComment(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentPosted((Void) result);
        }

        /**
         * Captures the text and decides what the user sees while sending: a horizontal progress
         * dialog when gallery items are uploaded, a placeholder row when a new comment is posted
         * otherwise, or a spinner when editing without gallery items.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            text = commentEdit.getText().toString();
            // Any attachment or reply marks the send as not plain, which shows the dialog and
            // reloads comments afterwards.
            if (attachments.size() > 0 || replyToId != null)
                uploading = false;
            if (selectedBucketItems != null && selectedBucketItems.size() > 0) {
                uploading = false;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Uploading " + String.valueOf(uploadIndex) + "/" + String.valueOf(selectedBucketItems.size()));
            } else if (!isEditingComment) {
                newCommentEntry = new com.perm.kate.api.l();
                // The placeholder uses the current time in seconds and the sender's cached
                // profile, or the group id when sending as the group, so it reads like a real row
                // until the reload.
                newCommentEntry.c = System.currentTimeMillis() / 1000;
                newCommentEntry.d_3 = text;
                if (fromGroup) {
                    newCommentEntry.b = groupId;
                } else {
                    newCommentEntry.b = AccountCache.userId;
                    newCommentEntry.g = AccountCache.firstName;
                    newCommentEntry.h = AccountCache.lastName;
                    newCommentEntry.i = AccountCache.photoUrl;
                }
                if (replyToId != null)
                    newCommentEntry.f = replyToId;
                if (commentsAdapter != null) {
                    // Inserted at index 0. The click handler counts rows from the end, so the
                    // newest entry is the one at the front of the adapter.
                    commentsAdapter.comments.add(0, newCommentEntry);
                    commentsAdapter.notifyDataSetChanged();
                }
                // Clearing the editor also fires the TextWatcher. The reply target was already
                // copied in the constructor, so it is kept.
                commentEdit.setText("");
            } else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.plasewait));
            }
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            progressDialog.setCancelable(true);
            // Plain new comments show no dialog, because the placeholder row gives the feedback.
            if (!uploading || isEditingComment)
                progressDialog.show();
            hideEmojiKeyboard();
            try {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Forwards the percentages published during uploads.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            showUploadProgress((Integer[]) values);
        }
    }

    /**
     * Registers the sticker-pack broadcast, reattaches the retained adapter, and chooses how the
     * post gets bound. It either binds from rawJson on the first layout that has a width, or, with
     * needsLoad set, fetches the post or binds the model already loaded.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        smileyReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (emojiKeyboard != null) {
                    // Selects the pack id sent in the broadcast, or -2 when the extra is missing.
                    emojiKeyboard.selectPackById(intent.getIntExtra("id", -2));
                }
            }
        };
        try {
            IntentFilter filter;
            filter = new IntentFilter("com.quavoto.inhaler.UPDATE_SMILEYS");
            getActivity().registerReceiver(smileyReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset for each new view, so the layout listener binds once for it.
        contentSet = false;
        if (commentsAdapter != null)
            commentsList.setAdapter(commentsAdapter);
        // The listener stays registered and runs on every layout pass. Only the first pass with a
        // width binds, while photoWidth is updated on each pass.
        commentsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lw = commentsList.getWidth();
                if (lw > 0) {
                    // The list width minus 10dp on each side. Example: 1080px at a density of 3
                    // gives 1080 - 60 = 1020. In landscape it is capped at maxPhotoLayoutWidth.
                    photoWidth = lw - Utils.dpToPx(10.0F) * 2;
                    if (photoWidth > maxPhotoLayoutWidth && Utils.isLandscape())
                        photoWidth = (int) maxPhotoLayoutWidth;
                    if (!contentSet && !needsLoad) {
                        bindPost(true);
                        Utils.logError("SET CONTENT");
                        contentSet = true;
                    }
                }
            }
        });
        if (needsLoad) {
            // Fetches the post only when no model exists yet. A model kept by the retained
            // instance is bound directly.
            if (wallMessage == null) {
                new LoadPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            }
            else {
                bindPost(false);
            }
        }
    }

    /**
     * Sends a direct message that carries the repost reference as its only attachment. Arguments
     * are text, reference and two ids. Only success is reported to the user.
     */
    class SendMessageTask extends AsyncTask {
        String text;
        String wallUrl;
        Long toId;
        Long fromId;
        ArrayList<String> attachments;
        Boolean success = true;

        protected Void sendMessage(Object... args) {
            text = (String) args[0];
            wallUrl = (String) args[1];
            toId = (Long) args[2];
            fromId = (Long) args[3];
            try {
                attachments = new ArrayList<String>();
                attachments.add(wallUrl);
                vkApi.a(toId, fromId, text, null, null, attachments, null, null, null, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't send message. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onMessageSent(Void res) {
            super.onPostExecute(res);
            try {
                if (success)
                    Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendMessage(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onMessageSent((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Reposts a post with an optional message, to the user's wall when the group id is 0 or to a
     * group otherwise. Arguments are owner, post, message, silent flag and group id. Both calls in
     * this class pass true for silent, so onRepostSent leaves the button and counters as they are.
     */
    class RepostTask extends AsyncTask {
        Long result;
        String message;
        boolean silent;
        private Long ownerId;
        private Long postId;
        private Long groupId;
        boolean success = true;

        protected Void sendRepost(Object... args) {
            ownerId = (Long) args[0];
            postId = (Long) args[1];
            message = (String) args[2];
            silent = (Boolean) args[3];
            groupId = (Long) args[4];
            try {
                result = vkApi.a(ownerId, postId, groupId, true, message, null, null);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't send message. " + ex.getMessage());
            }
            return null;
        }

        protected void onRepostSent(Void res) {
            super.onPostExecute(res);
            try {
                // A non-silent success marks the repost button active and raises the repost count
                // of the bound model.
                if (success && !silent) {
                    repostButton.setTextColor(Lounge.themeManager.overlayColor);
                    repostButton.setImageBitmap(repostBitmapActive);
                    if (!fromNews) {
                        wallMessage.j = true;
                        wallMessage.i++;
                    } else {
                        wallPost.v = true;
                        wallPost.u++;
                    }
                    updateCounters();
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRepost(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRepostSent((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Deletes the post behind a non-cancellable spinner. On success the host activity finishes
     * with RESULT_OK so its caller can react; failures are only reported with a toast.
     */
    class DeletePostTask extends AsyncTask {
        Boolean deleted = false;
        ProgressDialog progress;

        protected Void deletePost(Void... args) {
            try {
                // The post id comes before the owner id in this call.
                vkApi.a(postId, ownerId);
                deleted = true;
            } catch (Exception ex) {
            }
            return null;
        }

        protected void onDeleted(Void res) {
            super.onPostExecute(res);
            try {
                progress.cancel();
                if (deleted) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deletePost((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleted((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(getActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progress.setCancelable(false);
            progress.show();
        }
    }


    /**
     * Reloads the first 5 comments, replacing the adapter's contents, and resets paging to
     * continue after them. showLoader picks the header loading bar (true) or the pull-to-refresh
     * indicator (false).
     */
    class RefreshCommentsTask extends AsyncTask {
        Boolean success = true;
        boolean showLoader = true;

        public RefreshCommentsTask(boolean showLoader) {
            this.showLoader = showLoader;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadComments((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentsLoaded((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The false case is used only from onRefreshStarted, where the pull-to-refresh
            // attacher exists.
            if (showLoader) {
                loadingBar.setVisibility(View.VISIBLE);
                loadMoreButton.setVisibility(View.GONE);
            } else
                pullToRefresh.setRefreshing(true);
        }

        protected Void loadComments(Void... args) {
            try {
                commentsPage = vkApi.a(Long.valueOf(ownerId), postId, 0, 5, null);
                // Restarts the paging offset at this page's size, so LoadCommentsPageTask
                // continues after it.
                loadedCommentsCount = commentsPage.b.size();
                wallUsers = commentsPage.c;
                commentsPage.a(wallUsers);
            } catch (Exception ex) {
                Utils.logError("Can't get wall comments. " + ex.getMessage());
                success = false;
            }
            return null;
        }

        protected void onCommentsLoaded(Void res) {
            super.onPostExecute(res);
            try {
                if (success) {
                    commentsAdapter.clear();
                    commentsAdapter.addAll(commentsPage.b);
                    commentsAdapter.notifyDataSetChanged();
                    // Fewer comments than the total a shows the load-more button. Example: 5
                    // loaded out of 12. When everything fits, only the flag is cleared; the button
                    // keeps the visibility it had before.
                    if (commentsPage.b.size() < commentsPage.a) {
                        loadMoreButton.setVisibility(View.VISIBLE);
                        hasMoreComments = true;
                    } else {
                        hasMoreComments = false;
                    }
                }
                // Clears the pull-to-refresh state and the loading bar after both success and
                // failure.
                if (pullToRefresh != null)
                    pullToRefresh.setRefreshComplete();
                loadingBar.setVisibility(View.GONE);
            } catch (Exception ex) {

            }
        }
    }

}
