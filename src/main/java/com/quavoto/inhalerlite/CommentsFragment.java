/*
 * Shows a photo's comment thread and lets the user reply, edit, like, report and attach media.
 * onCreate reads the photo and owner ids from the fragment arguments. onCreateView builds the list
 * header, composer, attachment grid and emoji keyboard, and onViewCreated then creates the api
 * client and adapter and starts the first load. All network work runs in inner AsyncTask classes,
 * whose onPostExecute updates commentAdapter, the attachment grid or the dialogs on the main
 * thread. The composer's state (attachAdapter, the attachment counters, selectedPhotos,
 * selectedBuckets, replyToId and editMode) is shared by the picker results, the comment menu and
 * UploadCommentTask, and clearComposer resets it.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavoto.views.EmojiKeyboard;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;
import com.perm.kate.api.Video;
import com.perm.utils.Attach;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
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
 * Registers itself with the host's pull-to-refresh attacher in onCreateView, so a pull on the
 * comment list calls onRefreshStarted and reloads the first page.
 */
public class CommentsFragment extends Fragment implements uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

    /**
     * Read from the "owner_id" argument. It is compared with AccountCache.userId to set isOwner,
     * and the tasks pass it to every api call they make.
     */
    public long ownerId;
    /**
     * Read from the "photo_id" argument; every load, post and sticker call sends it together with
     * ownerId to address this photo's thread.
     */
    long photoId;

    EditText commentEdit;
    ImageButton sendButton;
    ImageButton attachButton;
    View headerView;
    ContentResolver contentResolver;

    ProgressBar moreProgressBar;
    Button loadMoreButton;
    Animation fadeIn;

    /**
     * Value from the "date" argument, formatted by Utils.formatDateTime into the header's date
     * line.
     */
    long date;
    String url;

    TextView dateView;
    TextView messageView;

    ListView commentList;
    TwoWayGridView attachGrid;


    Context context;

    /**
     * Both adapters are created once and survive view recreation because the instance is retained;
     * commentAdapter is set on the list again in each onViewCreated.
     */
    CommentAdapter commentAdapter;
    AttachAdapter attachAdapter;
    com.perm.kate.api.a_2 api;
    ArrayList<User> users;
    /**
     * Replaced by every LoadCommentsTask. Its a value is compared with the adapter count to decide
     * whether the load-more button shows, including in LoadMoreCommentsTask, which keeps its own
     * page separately.
     */
    com.perm.kate.api.m commentsPage;

    /**
     * Header text from the "message" argument; the message view is made visible only when this is
     * non-null and non-empty.
     */
    CharSequence message = null;

    /**
     * Offset for the next LoadMoreCommentsTask request. LoadCommentsTask resets it to the size of
     * the first page, each load-more page adds its size, and each removal in SetLikeTask subtracts
     * one; a first page of 5 followed by one page of 30 gives 35.
     */
    int commentsLoaded = 0;
    /**
     * Rows asked for per load-more request; the initial load in LoadCommentsTask asks for 5
     * instead.
     */
    int pageSize = 30;
    /**
     * Guards for the retained instance: when the view is rebuilt, onViewCreated skips creating a
     * fresh adapter once adapterReady is set, and skips the initial load once commentsFetched is
     * set.
     */
    boolean adapterReady = false;
    boolean commentsFetched = false;
    /**
     * True when the photo belongs to the signed-in account; it unlocks the extended comment menu
     * and the delete option for other people's comments.
     */
    boolean isOwner = false;

    //loading bar
    ProgressBar loadingBar;



    //pull to refresh
    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefreshAttacher;


    EmojiKeyboard emojiKeyboard;
    /**
     * Created and registered in onViewCreated and unregistered in onDestroyView; it switches the
     * emoji keyboard's pack when a smiley update broadcast arrives.
     */
    BroadcastReceiver smileyReceiver;
    FrameLayout emojiContainer;
    ImageButton emojiButton;



    final int requestLimit = 1000;
    /**
     * The same list is handed to AttachAdapter in onCreateView and walked by UploadCommentTask
     * when the comment is sent.
     */
    ArrayList<Attach> attachments = new ArrayList<Attach>();
    /**
     * Composer attachment total. Every add in onActivityResult or editComment raises it, the 344
     * picker branch recounts it, removeAttachment lowers it and clearComposer zeroes it. Each
     * attach menu entry opens its picker only while it is below 2.
     */
    Integer attachCount = 0;
    Integer bucketCount = 0;
    Integer photoCount = 0;
    Integer extraCount = 0;
    Integer docCount = 0;
    /**
     * Count of single images added by path (picker result 345); it is passed to the photo picker
     * as temp_images_count.
     */
    private int tempImagesCount = 0;

    //attach items
    ArrayList<Photo> selectedPhotos = new ArrayList<Photo>();
    /**
     * Current picker selections. They are sent to the picker on its next launch, replaced by its
     * result, trimmed by removeAttachment and emptied by clearComposer; the size of the bucket
     * list also drives the upload progress text.
     */
    ArrayList<BucketItem> selectedBuckets = new ArrayList<BucketItem>();


    /**
     * Set by the Reply menu item to the tapped comment's id and sent with a new comment; cleared
     * whenever the edit text becomes empty.
     */
    Long replyToId = null;

    /**
     * From the "can_comment" argument, default true; when it is false onCreateView hides the whole
     * bottom composer bar.
     */
    boolean canComment=true;
    /**
     * While true, UploadCommentTask sends the text and attachments as a change to editCommentId
     * instead of posting a new comment.
     */
    boolean editMode=false;
    long editCommentId;

    /**
     * Pops the attach menu anchored to the attach button. Each entry starts MainFragmentActivity
     * for a result with its own request code, and onActivityResult uses that code to turn the
     * returned extra into an Attach row.
     */
    private void showAttachMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), attachButton);
        popupMenu.getMenuInflater().inflate(R.menu.attach_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.audio:
                        // Limit of two attachments: at two or more the picker does not open and a
                        // toast is shown instead.
                        if (attachCount<2) {
                            //pick audio
                            Intent audio = new Intent(getActivity(), MainFragmentActivity.class);
                            audio.putExtra("fragment", 31);
                            audio.putExtra("new", true);
                            audio.putExtra(AudioListFragment2.PICK_KEY, true);
                            // Request code 3674 is matched by the audio branch of
                            // onActivityResult.
                            startActivityForResult(audio, 3674);
                        } else Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.video:
                        if (attachCount<2){
                            Intent video = new Intent(getActivity(), MainFragmentActivity.class);
                            video.putExtra("fragment", 11);
                            video.putExtra("pick", true);
                            startActivityForResult(video, 33311);
                        } else
                            Toast.makeText(getActivity(), R.string.maxattach, Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.choosePic:
                        if (attachCount<2) {
                            Intent choosePic = new Intent(getActivity(), MainFragmentActivity.class);
                            choosePic.putExtra("fragment", 29);
                            // The photo picker gets the current count, the limit and both
                            // selection lists, and its result replaces the existing photo and
                            // bucket rows rather than adding to them.
                            choosePic.putExtra("total_att_count", attachCount);
                            choosePic.putExtra("attach_limit", 2);
                            choosePic.putExtra("temp_images_count", tempImagesCount);
                            choosePic.putParcelableArrayListExtra("selected_photos", selectedPhotos);
                            choosePic.putParcelableArrayListExtra("selected_bucket_items", selectedBuckets);
                            startActivityForResult(choosePic, 4444);
                        } else Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        break;

                    case R.id.document:
                        if(attachCount<2){
                            Intent document = new Intent(getActivity(), MainFragmentActivity.class);
                            document.putExtra("fragment", 8);
                            document.putExtra("allowDownload", false);
                            document.putExtra("can_upload", true);
                            // Request code 30000 is matched by the document branch, which accepts
                            // only RESULT_OK with data.
                            startActivityForResult(document, 30000);

                        } else Toast.makeText(getActivity(), R.string.max_attach_2, Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * Asks for confirmation, then drops the tapped grid row and undoes its bookkeeping: the type
     * counter, attachCount and, for photo or bucket rows, the matching entry in selectedPhotos or
     * selectedBuckets, so the next picker launch no longer carries it.
     */
    void removeAttachment(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_selected_item);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {


                // Type tags as set by the adders: 0 for a bucket image, 2 for a document, 6 for an
                // image by path. Photo (1), video (3) and audio (7) rows change no per-type
                // counter here.
                switch(attachAdapter.getItem(position).a){
                    case 0:
                        bucketCount--;
                        break;
                    case 2:
                        docCount--;
                        break;
                    case 6:
                        bucketCount--;
                        break;
                }

                attachCount--;

                // When the last row goes, the grid is hidden, which is the same state
                // clearComposer leaves.
                if(attachCount==0){

                    attachGrid.setVisibility(View.GONE);

                }

                //if photo, remove from selectedPhotos;
                if(selectedPhotos!=null) if(attachAdapter.getItem(position).a==1){

                    // A photo row's b holds the photo's a value, so that value is the key matched
                    // here.
                    for(int i=0; i<selectedPhotos.size(); i++){
                        if(selectedPhotos.get(i).a == attachAdapter.getItem(position).b)
                            selectedPhotos.remove(selectedPhotos.get(i));

                    }
                }
                //if bucket, remove from bucket
                if(selectedBuckets!=null) if(attachAdapter.getItem(position).a == 0){

                    // Bucket rows store the bucket id in b as a long; it is cast back to int to
                    // compare with BucketItem.id.
                    for(int i=0; i<selectedBuckets.size(); i++){
                            if (selectedBuckets.get(i).id == (int)attachAdapter.getItem(position).b)
                                selectedBuckets.remove(selectedBuckets.get(i));
                    }
                }

                // Removal happens last because the branches above still read the row at position.
                attachAdapter.remove(attachAdapter.getItem(position));
                attachAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void onRefreshStarted(View view) {
        // Passes no parameters; LoadCommentsTask reads photoId and ownerId from the fragment
        // fields.
        new LoadCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }



    //edit a comment
    public void editComment(com.perm.kate.api.l comment){
        // Starts from an empty composer so the counters below count only this comment's
        // attachments.
        clearComposer();

        editMode = true;


        //get id
        editCommentId = comment.a;

        //add attachments
        if(comment.l!=null)
        for(int i=0; i<comment.l.size(); i++){
            attachGrid.setVisibility(View.VISIBLE);

            com.perm.kate.api.d att = comment.l.get(i);

            // Each attachment is rebuilt into the same Attach shape the pickers produce. Its c
            // field holds the identifier string that UploadCommentTask passes through for types 1,
            // 2, 3 and 7, so an unchanged edit resends the same attachments.
            if(att.a.equals("doc")){

                Attach attach = new Attach();
                attach.a = 2;
                attach.f = att.j_3.c;
                attach.c = att.j_3.d;

                attachCount++;
                docCount++;

                attachAdapter.add(attach);
                attachAdapter.notifyDataSetChanged();

            } else if(att.a.equals("photo")){

                Attach attach = new Attach();
                attach.a = 1;
                attach.b = att.b.a;
                attach.d = att.b.g;
                attach.c = "photo" + String.valueOf(att.b.e) + "_" + String.valueOf(att.b.a);

                attachCount++;
                photoCount++;

                attachAdapter.add(attach);

                // Added to selectedPhotos so the photo picker receives it and removeAttachment can
                // find it.
                selectedPhotos.add(att.b);


            } else if(att.a.equals("video")){

                Attach attach = new Attach();
                attach.d = att.c.g;
                attach.b = att.c.a + att.c.b;
                attach.a = 3;
                attach.c = "video" + String.valueOf(att.c.b) + "_" + String.valueOf(att.c.a);

                attachCount++;

                attachAdapter.add(attach);
                attachAdapter.notifyDataSetChanged();


            } else if(att.a.equals("audio")){

                Attach attach = new Attach();
                attach.b = att.d.a + att.d.b;
                attach.a = 7;
                attach.f = att.d.c + " - " + att.d.d;
                attach.c = "audio" + String.valueOf(att.d.b) + "_" + String.valueOf(att.d.a);

                attachCount++;

                attachAdapter.add(attach);
                attachAdapter.notifyDataSetChanged();

            }




        }


        // The text goes in after the attachments, so when the TextWatcher sees an empty text it
        // ends edit mode only if the comment had no attachments.
        commentEdit.setText(comment.d_3);

        Toast toast = Toast.makeText(getActivity(), getString(R.string.press_back_to_exit_edit), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPx(55));
        toast.show();

    }



    /**
     * The toast in editComment tells the user that back leaves edit mode; this getter and
     * cancelEdit expose that state to callers.
     */
    public boolean isEditing(){
        return editMode;
    }



    /**
     * Used both to leave edit mode and, by the send tasks, to reset the composer after a
     * successful post.
     */
    public void cancelEdit(){
        commentEdit.clearFocus();

        clearComposer();

        //hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);



        editMode = false;
    }





    /**
     * Resets every piece of composer state to its empty values. It does not touch replyToId
     * directly, but setting the text to empty makes the TextWatcher clear it.
     */
    void clearComposer(){
        commentEdit.setText("");
        attachAdapter.clear();
        selectedPhotos.clear();
        selectedBuckets.clear();

        attachGrid.setVisibility(View.GONE);
        attachCount = 0;

        bucketCount = 0;
        photoCount = 0;
        extraCount = 0;
        docCount = 0;
    }

    public boolean isEmojiShown(){
        // Returns false when the keyboard has not been built yet, so callers may ask before
        // onCreateView has run.
        return emojiKeyboard!=null?emojiKeyboard.isKeyboardVisible():false;
    }


    /**
     * Also swaps the toggle icon back to the smile so it matches the hidden state.
     */
    public void hideEmojiKeyboard(){
        if(emojiKeyboard!=null) {

            emojiKeyboard.hide();
            emojiButton.setImageResource(R.drawable.ic_action_smile);
        }
    }

    /**
     * Turns picker results into Attach rows. Any exception in a branch, such as a missing extra,
     * lands in the outer catch and shows a generic error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {

                case 3674:
                    // The audio picker must report RESULT_OK with data; a cancelled pick adds
                    // nothing.
                    if (resultCode == Activity.RESULT_OK && data!=null){
                        attachGrid.setVisibility(View.VISIBLE);

                        Audio audio = (Audio) data.getParcelableExtra("audio");

                        Attach attach = new Attach();
                        attach.b = audio.a + audio.b;
                        attach.a = 7;
                        attach.f = audio.c + " - " + audio.d;
                        attach.c = "audio" + String.valueOf(audio.b) + "_" + String.valueOf(audio.a);

                        Utils.logDebug(attach.c);

                        attachCount++;

                        attachAdapter.add(attach);
                        attachAdapter.notifyDataSetChanged();
                    }

                    break;

                case 4444:
                    // The photo picker answers with its own result codes, 344 for a set of
                    // selections and 345 for one image path, so only data is checked here.
                    if (data != null) {
                        attachGrid.setVisibility(View.VISIBLE);

                        switch (resultCode) {
                            case 344: //picked photos
                                if(attachAdapter!=null) {
                                    // Photo (1) and bucket (0) rows are removed first because the
                                    // picker returns its full selection, not only the additions.
                                    // For example, [document, photo, bucket] shrinks to
                                    // [document], attachCount becomes 1, and one returned photo
                                    // brings it to 2.
                                    for(int i=0; i<attachAdapter.getCount(); i++){
                                        if(attachAdapter.getItem(i).a == 1 || attachAdapter.getItem(i).a == 0) {
                                            attachAdapter.remove(attachAdapter.getItem(i));
                                            // Steps back so the row that slid into index i is
                                            // checked too.
                                            i--;
                                        }
                                    }
                                    attachCount = attachAdapter.getCount();
                                }

                                //photos
                                selectedPhotos = data.getParcelableArrayListExtra("selected_photos");
                                if (selectedPhotos != null) {
                                    for (int i = 0; i < selectedPhotos.size(); i++) {
                                        Attach attach = new Attach();
                                        attach.a = 1;
                                        attach.b = selectedPhotos.get(i).a;
                                        attach.d = selectedPhotos.get(i).A;
                                        attach.c = "photo" + String.valueOf(selectedPhotos.get(i).e) + "_" + String.valueOf(selectedPhotos.get(i).a);

                                        attachCount++;
                                        photoCount++;

                                        attachAdapter.add(attach);
                                    }
                                }

                                selectedBuckets = data.getParcelableArrayListExtra("selected_bucket_items");
                                if (selectedBuckets != null) {
                                    for (int i = 0; i < selectedBuckets.size(); i++) {

                                        BucketItem selectedBucket = selectedBuckets.get(i);
                                        Attach attach = new Attach();

                                        // The grid thumbnail comes from the media store's micro
                                        // thumbnail for the image id; the upload later reads the
                                        // full file at c.
                                        attach.e = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, selectedBucket.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                                        attach.a = 0;
                                        attach.c = selectedBucket.path;
                                        Utils.logDebug("URI " + attach.c);

                                        attach.b = selectedBucket.id;

                                        attachCount++;
                                        bucketCount++;

                                        attachAdapter.add(attach);
                                    }
                                }

                                attachAdapter.notifyDataSetChanged();
                                break;

                            case 345: //single image by path

                                // Counted before the load, so a failed load below still raises it.
                                tempImagesCount++;
                                try {
                                    String ImageDecode = data.getStringExtra("image_path");
                                    Uri selectedImageUri = Uri.parse(ImageDecode);
                                    getActivity().getContentResolver().notifyChange(selectedImageUri, null);
                                    ContentResolver cr = getActivity().getContentResolver();
                                    Bitmap b;

                                    b = MediaStore.Images.Media.getBitmap(cr, selectedImageUri);

                                    Attach attach = new Attach();
                                    attach.a = 6;
                                    // The full bitmap is shrunk to 100 by 100 for the grid. c
                                    // keeps the URI path, which UploadCommentTask opens as a file.
                                    attach.e = Utils.scaleBitmap(b, 100, 100);
                                    attach.c = selectedImageUri.getPath();

                                    attachCount++;
                                    bucketCount++;
                                    attachAdapter.add(attach);
                                    attachAdapter.notifyDataSetChanged();

                                } catch (Exception e){
                                    Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                    break;


                case 30000:
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        // A document row stores the returned identifier in c and the title in f;
                        // only RESULT_OK with data gets here.
                        attachGrid.setVisibility(View.VISIBLE);

                        String doc = data.getStringExtra("document");
                        String title = data.getStringExtra("document_title");

                        Attach attach = new Attach();
                        attach.a = 2;
                        attach.f = title;
                        attach.c = doc;

                        attachCount++;
                        docCount++;

                        attachAdapter.add(attach);
                        attachAdapter.notifyDataSetChanged();
                    }
                    break;


                case 33311:
                    if (resultCode == Activity.RESULT_OK && data!=null){
                        attachGrid.setVisibility(View.VISIBLE);

                        Video video = (Video) data.getParcelableExtra("video");

                        Attach attach = new Attach();
                        attach.d = video.g;
                        attach.b = video.a + video.b;
                        attach.a = 3;
                        attach.c = "video" + String.valueOf(video.b) + "_" + String.valueOf(video.a);

                        attachCount++;

                        attachAdapter.add(attach);
                        attachAdapter.notifyDataSetChanged();
                    }
                    break;




            }
        } catch (Exception e) {
            // Reached by any branch's failure, including a cast or null extra; the attachment is
            // simply not added.
            Utils.logDebug("Error " + e.getMessage());
            Toast.makeText(getActivity(), getString(R.string.smthgoeswrong), Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and all its composer and paging fields across activity recreation,
        // which is why onViewCreated checks adapterReady and commentsFetched.
        setRetainInstance(true);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            ownerId = bundle.getLong("owner_id");
            photoId = bundle.getLong("photo_id");
            date = bundle.getLong("date");

            message = bundle.getCharSequence("message");
            url = bundle.getString("url");

            canComment = bundle.getBoolean("can_comment", true);

            // Owner check against the signed-in account's id.
            isOwner = ownerId == AccountCache.userId;
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.vk_extended_post_frag, null);

        context = getActivity();
        contentResolver = getActivity().getContentResolver();

        commentList = (ListView) v.findViewById(R.id.vkExtendedPostListView);


        // The attacher is taken from whichever of the three host activities this is; with any
        // other host it stays null and the list gets no pull-to-refresh.
        if(getActivity() instanceof MainActivity)
            pullToRefreshAttacher = ((MainActivity)getActivity()).getPullToRefresh();
        else if(getActivity() instanceof MainFragmentActivity)
            pullToRefreshAttacher = ((MainFragmentActivity)getActivity()).getPullToRefreshAttacher();
        else if(getActivity() instanceof FloatingActivity)
            pullToRefreshAttacher = ((FloatingActivity)getActivity()).getPullToRefreshAttacher();

        if(pullToRefreshAttacher!=null) {
            pullToRefreshAttacher.setEnabled(true);
            pullToRefreshAttacher.addRefreshableView(commentList, this);
            pullToRefreshAttacher.setRefreshableViewsEnabled(true);

        }

        commentList.setHeaderDividersEnabled(false);

        // The header holds the date, the message and the load-more controls. It is added as a
        // non-selectable first row, so list positions are one more than adapter indexes.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.comments_header, null);
        headerView.setLongClickable(false);
        commentList.setLongClickable(true);

        dateView=(TextView)headerView.findViewById(R.id.date);
        messageView = (TextView) headerView.findViewById(R.id.message);
        // Lets links inside the message text be tapped.
        messageView.setMovementMethod(LinkMovementMethod.getInstance()); //linkify


        commentEdit = (EditText)v.findViewById(R.id.vkExtendedPostCommentEditText);
        moreProgressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
        loadMoreButton= (Button) headerView.findViewById(R.id.getMoreButton);


        attachGrid = (TwoWayGridView) v.findViewById(R.id.attachScroll);

        attachGrid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {

                removeAttachment(position);

            }
        });

        // Reused when the instance is retained, and the grid is shown straight away if it still
        // holds attachments.
        if(attachAdapter == null) attachAdapter = new AttachAdapter(getActivity(), attachments);
        if(attachAdapter.getCount()>0) attachGrid.setVisibility(View.VISIBLE);

        attachGrid.setAdapter(attachAdapter);

        attachButton = (ImageButton)v.findViewById(R.id.attachButton);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachMenu();
            }
        });



        loadingBar = (ProgressBar) v.findViewById(R.id.progressBar);

        sendButton = (ImageButton)v.findViewById(R.id.vkExtendedPostSendCommentButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentEdit.getText().toString();
                // The task reads these three values as ownerId, peerId and message, so photoId is
                // what it sends as peerId.
                new UploadCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId, comment);
            }
        });


        // The header goes on before onViewCreated sets the adapter; on older Android versions,
        // adding a header after setAdapter throws.
        commentList.addHeaderView(headerView, null, false);
        if(message!=null && message.length()>0) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        dateView.setText(getActivity().getResources().getString(R.string.added) + " " + Utils.formatDateTime(date, false));

        setHasOptionsMenu(true);
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);


        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Emptying the text drops any pending reply target, and also ends edit mode
                    // when no attachments remain.
                    if (s.length() == 0){
                        replyToId = null;

                        if(editMode && attachAdapter.getCount()==0){
                            editMode=false;
                        }

                    }
                } catch (Exception e){

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        commentEdit.addTextChangedListener(watcher);

        //init emoji
        emojiContainer = (FrameLayout) v.findViewById(R.id.emo);
        emojiButton = (ImageButton) v.findViewById(R.id.emoButton);

        // The keyboard writes into commentEdit and stays hidden until the emoji button is pressed.
        emojiKeyboard = new EmojiKeyboard(getActivity(), getChildFragmentManager(),commentEdit, true);
        emojiContainer.addView(emojiKeyboard);

        emojiKeyboard.setVisibility(View.GONE);

        commentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text field while the emoji panel is open closes the panel and resets
                // the icon.
                if(emojiKeyboard.isKeyboardVisible()) hideEmojiKeyboard();
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is keyed on the view's visibility; the icon flips between expand and
                // smile to show the next action.
                if(emojiKeyboard.getVisibility() == View.GONE) {
                    emojiKeyboard.show();
                    emojiButton.setImageResource(R.drawable.ic_action_expand);
                } else{
                    emojiKeyboard.hide();
                    emojiButton.setImageResource(R.drawable.ic_action_smile);
                }

            }
        });

        emojiKeyboard.getStickersGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                // A sticker tap posts a sticker comment straight away, without the composer text
                // or attachments.
                final int stickerId = (Integer) emojiKeyboard.getStickersAdapter().getItem(position);
                new AddStickerCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stickerId);
            }
        });



        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if(commentList.getAdapter() != null) {
                    // When the user has scrolled to the last row, ALWAYS_SCROLL makes the list
                    // follow rows added later; anywhere else NORMAL stops that forced scrolling.
                    if(commentList.getLastVisiblePosition() == commentList.getAdapter().getCount() -1)
                        commentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    else
                        commentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }
            }
        });

        ViewGroup botLayout = (ViewGroup)v.findViewById(R.id.vkExtBot);

        if(!canComment){

            botLayout.setVisibility(View.GONE);

        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call at the end of onViewCreated, so each view lifetime
        // registers the receiver once.
        super.onDestroyView();

        // Unregisters the receiver registered in onViewCreated, from the activity of that view.
        getActivity().unregisterReceiver(smileyReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a token api stays null; the tasks then fail inside their try blocks and report
        // failure.
        if(AccountCache.token!= null)
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);

        // First run only: creates the adapter over the empty page's list.
        if(!adapterReady) {
            users = new ArrayList<User>();

            commentsPage = new com.perm.kate.api.m();
            commentAdapter = new CommentAdapter(
                    getActivity(), commentsPage.b);

            adapterReady = true;

        }
        // Skipped once any load has finished, so recreating the retained fragment does not
        // refetch.
        if(!commentsFetched){

            new LoadCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId);

        }

        //Adapter
        commentList.setAdapter(commentAdapter);

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadMoreCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId);
            }
        });

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {


                try{
                final TextView commentMessageView = (TextView) view.findViewById(R.id.vkExtendedPostCommentMessage);
                // The header shifts list positions by one. This reads list position getCount() -
                // pos, which is adapter index getCount() - pos - 1. likePos names that index
                // directly, and delPos is one higher because SetLikeTask subtracts one; with 6
                // rows and pos 2, all three resolve to adapter index 3.
                com.perm.kate.api.l comment = (com.perm.kate.api.l) commentList.getItemAtPosition(commentList.getCount() - pos);
                final long commentId= comment.a;
                final int likePos = commentList.getCount() - pos-1;
                final int delPos = commentList.getCount() - pos;

                String menu[];

                // Own comments, and every comment when the user owns the photo, get the extended
                // menu; the arrays ending in _like are chosen when the comment's n is above 0.
                if(comment.b==AccountCache.userId || isOwner) {
                    if(comment.n>0) menu = getResources().getStringArray(R.array.vk_extended_post_comment_menu_extended_like); //extended menu for own comments or for the owner
                    else menu = getResources().getStringArray(R.array.vk_extended_post_comment_menu_extended); //extended menu for own comments or for the owner
                } else{
                    if(comment.n>0) menu = getResources().getStringArray(R.array.vk_extended_post_comment_menu_normal_like); //normal menu for OTHER comments
                    else  menu = getResources().getStringArray(R.array.vk_extended_post_comment_menu_normal); //normal menu for OTHER comments
                }


                // The current time in seconds, the unit used for the comment's c value it is
                // compared with.
                long now = System.currentTimeMillis()/1000;

                final int edit;

                // 86400 is the number of seconds in that window. Items are appended by copying
                // into a longer array, so base indexes stay fixed and edit takes the next slot: if
                // the base array has 5 entries, edit is 5, report is 6 and links start at 7.
                if(comment.b==AccountCache.userId && now - comment.c <= 86400){ //own comments are editable within a day
                    edit = menu.length;


                    String[] combined = new String[menu.length+1];
                    for(int i=0; i<menu.length; i++) combined[i] = menu[i];

                    combined[edit] = getString(R.string.edit);

                    menu = combined;
                } else edit = -1;

                // Report always follows edit, or the base items when there is no edit slot.
                final int complain = menu.length;
                String[] withReport = new String[menu.length+1];
                for(int i=0; i<menu.length; i++) withReport[i] = menu[i];
                withReport[complain] = getString(R.string.report);

                menu = withReport;


                // Index 1 is the like entry handled by case 1 below; it reads dislike when comm.o
                // is already true.
                if(comment.o){
                    menu[1] = getResources().getString(R.string.dislike);
                }


                //add related links to menu
                ArrayList<String> links = new ArrayList<String>();
                if (comment.d_3 != null && comment.d_3.length()> 0) {
                    // The text is split on whitespace and each token is kept only if java.net.URL
                    // accepts it; tokens that throw MalformedURLException are dropped, so plain
                    // words never become menu items.
                    String[] result = com.perm.kate.api.a_2.c(comment.d_3.toString()).split("\\s+");
                    for (int x = 0; x<result.length; x++) {
                        try {
                            links.add(new URL(result[x]).toString());
                        } catch (MalformedURLException e) {}
                    }
                }

                // Link entries follow report, so their indexes begin at complain + 1.
                int linksCount = links.size();
                if(linksCount>0){
                    String[] combined = new String[menu.length + linksCount];
                    for(int i=0; i<menu.length; i++) combined[i] = menu[i]; //copy main menu

                    for(int i=menu.length, j=0; i<menu.length+linksCount; i++, j++) combined[i] = links.get(j); //copy links

                    menu = combined;
                }



                final String finalMenu[] = menu;


                final com.perm.kate.api.l comm = comment;
                final String commentText = commentMessageView.getText().toString();

                //show dialog
                Utils.logDebugLine(commentText);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setItems(menu, new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        // edit is -1 when there is no edit slot, so this branch then never
                        // matches; edit and report are checked before the link test.
                        if(which==edit){
                            editComment(comm);
                        } else if(which == complain) {
                            new ReportDialog(getActivity(), ReportDialog.REASON_EXTREMISM, comm.b, comm.a).showReportDialog();
                        } else {
                            // Only entries starting with http or ftp are treated as links;
                            // anything else falls through to the fixed actions by index.
                            if (finalMenu[which].startsWith("http") || finalMenu[which].startsWith("ftp")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(finalMenu[which]));
                                startActivity(intent);
                            } else {
                                switch (which) {

                                    case 0:
                                        //reply to comment
                                        String currMsg = commentEdit.getText().toString();

                                        // Prefixes the current draft with the author's name, or a
                                        // generic administrator label when comm.m is null, plus a
                                        // comma; the comment id is kept for the post call.
                                        String reply = (comm.m!=null?comm.m.c:getString(R.string.administrator)) + ", " + currMsg;

                                        commentEdit.setText(reply);
                                        replyToId = comm.a;

                                        break;

                                    case 1:
                                        //Like or dislike comment

                                        if(!comm.o) {
                                            // The comment's o value chooses between adding and
                                            // removing the like; both tasks update adapter row
                                            // likePos on success.
                                            new AddLikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId, likePos);
                                        } else new RemoveLikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId, likePos);
                                        break;

                                    case 2:
                                        //share
                                        Intent sharingIntent = new Intent();
                                        sharingIntent.setAction(Intent.ACTION_SEND);
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, commentText);
                                        sharingIntent.setType("text/plain");
                                        startActivity(Intent.createChooser(sharingIntent,
                                                getResources().getText(R.string.share)));

                                        break;
                                    case 3:
                                        //copy text
                                        android.content.ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Copied Text", commentText);
                                        clipboard.setPrimaryClip(clip);

                                        Toast.makeText(getActivity(), R.string.textcopied, Toast.LENGTH_SHORT).show();
                                        break;



                                    case 4:
                                       //delete comment or show likes
                                        if (comm.b == AccountCache.userId || isOwner) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                            builder.setMessage(getActivity().getResources().getString(R.string.delete_this_comment));
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The removal runs through SetLikeTask, which on
                                                    // success drops the row at delPos - 1.
                                                    new SetLikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId, delPos);
                                                }
                                            });

                                            builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id){
                                                    dialog.cancel();
                                                }
                                            });
                                            builder.show();

                                        } else {
                                            // Opens the like list for this comment, keyed by the
                                            // photo owner, the comment id and the photo_comment
                                            // type.
                                            Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                            intent.putExtra("fragment", 77);
                                            intent.putExtra("uid", ownerId);
                                            intent.putExtra("itemID", comm.a);
                                            intent.putExtra("type", "photo_comment");
                                            intent.putExtra("likes", true);
                                            intent.putExtra("GET_LIKE_USERS", true);
                                            startActivity(intent);
                                        }

                                        break;


                                    case 5:
                                        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                        intent.putExtra("fragment", 77);
                                        intent.putExtra("uid", ownerId);
                                        intent.putExtra("itemID", comm.a);
                                        intent.putExtra("type", "photo_comment");
                                        intent.putExtra("likes", true);
                                        intent.putExtra("GET_LIKE_USERS", true);
                                        startActivity(intent);

                                        break;


                                }


                            }
                        }
                    }

                });


                AlertDialog dialog = builder.create();


                dialog.show();


                }catch(Exception e){}

            }
        });

        // Switches the emoji keyboard to the pack id in the broadcast; -2 is passed when the id
        // extra is missing.
        smileyReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                if(emojiKeyboard != null) emojiKeyboard.selectPackById(intent.getIntExtra("id", -2));

            }
        };
        IntentFilter filter = new IntentFilter("com.quavoto.inhaler.UPDATE_SMILEYS");
        getActivity().registerReceiver(smileyReceiver, filter);
    }





    /**
     * Runs the removal call for commentId. Only if it does not throw does it remove the adapter
     * row and lower commentsLoaded, so the next load-more offset shrinks with it.
     */
    class SetLikeTask extends AsyncTask<Object, Void, Void> {
        Boolean success = true;
        long commentId;
        Boolean result;

        int position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Object... params) {
            commentId=(Long)params[0];
            position = (Integer)params[1];
            try {
                // result is stored, but success depends only on whether the call throws.
                result = api.a(photoId, Long.valueOf(ownerId), commentId);
            } catch (Exception e) {
                Utils.logDebug("Can't set like. " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (success){

                // position arrives as a list position (delPos), so one is subtracted for the
                // header row.
                commentAdapter.remove(commentAdapter.getItem(position-1));

                commentsLoaded--;

            }


        }
    }

    /**
     * Removes the user's like from commentId and, on success, clears the row's o flag and lowers
     * its n count in place before redrawing.
     */
    class RemoveLikeTask extends AsyncTask<Object, Void, Void> {
        Boolean success = true;
        long commentId;

        int position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Object... params) {
            commentId = (Long) params[0];
            position = (Integer) params[1];
            try {
                api.a(Long.valueOf(ownerId), "photo_comment", Long.valueOf(commentId), null, null);
            } catch (Exception e) {
                Utils.logDebug("Can't delete like. " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (success) {
                try{
                    ((com.perm.kate.api.l) commentAdapter.getItem(position)).o = false;
                    ((com.perm.kate.api.l) commentAdapter.getItem(position)).n--;

                    commentAdapter.notifyDataSetChanged();
                } catch(Exception e){Utils.logDebugLine("lol");}

            }


        }
    }


    /**
     * Mirror of RemoveLikeTask: on success it sets o, raises n on the row at position, and
     * redraws.
     */
    class AddLikeTask extends AsyncTask<Object, Void, Void> {
        Boolean success = true;
        long commentId;

        int position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Object... params) {
            commentId=(Long)params[0];
            position = (Integer)params[1];
            try {
                api.a(Long.valueOf(ownerId), Long.valueOf(commentId), "photo_comment", null, null);
            } catch (Exception e) {
                Utils.logDebug("Can't add like. " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (success){
                try{
                    ((com.perm.kate.api.l) commentAdapter.getItem(position)).o = true;
                    ((com.perm.kate.api.l) commentAdapter.getItem(position)).n++;
                    commentAdapter.notifyDataSetChanged();
                } catch(Exception e){Utils.logDebugLine("lol");}




            }


        }
    }



    /**
     * Sends the composer. doInBackground uploads each bucket or by-path image and gathers
     * identifiers, then posts a new comment or, in edit mode, edits editCommentId. Any failure
     * leaves success false, and the composer is kept for another try.
     */
    class UploadCommentTask extends AsyncTask<Object, Integer, Void> {
        Boolean success = true;
        long commentId;

        long ownerId;
        long peerId;
        String message;

        String serverUrl;
        ProgressDialog progressDialog;
        boolean indeterminate = true;
        /**
         * Identifier strings collected per attachment in composer order and passed to the post or
         * edit call.
         */
        ArrayList<String> attachmentIds = new ArrayList<String>();
        /**
         * The 1-based number of the image being uploaded, shown in the progress message as
         * uploadIndex/total.
         */
        int uploadIndex = 1;

        boolean allUploaded = true;

        long contentLength;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());

            // A horizontal bar with counts is used only when bucket images are selected; otherwise
            // a spinner is shown.
            if (selectedBuckets != null && selectedBuckets.size() > 0) {
                indeterminate = false;

                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage("Uploading " + String.valueOf(uploadIndex) + "/" +  String.valueOf(selectedBuckets.size()));
            }else
            {progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Please wait...");
            }

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            // Cancelling only dismisses the dialog; the listener is empty and the task keeps
            // running.
            progressDialog.setCancelable(true);
            progressDialog.show();

            hideEmojiKeyboard();
        }

        @Override
        protected Void doInBackground(Object... params) {
            ownerId = (Long)params[0];
            peerId = (Long)params[1];
            message = (String)params[2];

            try{


                for(int i=0; i<attachments.size(); i++){
                    // Each attachment has its own try block. One failed upload clears allUploaded
                    // and drops that id; the loop continues, and the comment is then not posted.
                    HttpClient client = null;
                    try {
                        // Types 0 and 6 are local files and get uploaded; types 1, 2, 3 and 7
                        // already carry an identifier in c and are passed through.
                        if (attachments.get(i).a == 0 || attachments.get(i).a == 6) {

                            // A fresh upload address is requested for each image.
                            serverUrl = api.d(Long.valueOf(ownerId));
                            //upload photo
                            client = new DefaultHttpClient();
                            HttpPost post = new HttpPost(serverUrl);


                            ProgressMultipartEntity mpEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {

                                @Override
                                public void onProgress(long progress) {
                                    // Percent of bytes written: 512000 of 2048000 gives 25.
                                    // contentLength is set below before the request runs, so the
                                    // first callback already sees it.
                                    publishProgress((int) ((progress / (float) contentLength) * 100));
                                }
                            });

                            boolean useSmallImage = AppPreferences.compressImages;
                            // With compression on, the file sent is the compressed copy returned
                            // by UploaderService.compressPhoto instead of the original at c.
                            File mImageFile = new File(useSmallImage ? UploaderService.compressPhoto(attachments.get(i).c, 1) : attachments.get(i).c);

                            FileBody fb = new FileBody(mImageFile, "image/jpeg");
                            mpEntity.addPart("photo", fb);
                            contentLength = mpEntity.getContentLength();
                            post.setEntity(mpEntity);

                            HttpResponse response = client.execute(post);
                            HttpEntity resEntity = response.getEntity();

                            String responseString = EntityUtils.toString(resEntity);
                            Utils.logDebug("Response:" + responseString);

                            // Wrapping the body in brackets parses it as a one-element JSON array,
                            // so index 0 is the response object holding server, photo and hash.
                            JSONArray jsonArray = new JSONArray("[" + responseString + "]");

                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            String server = jsonObject.getString("server");
                            String hash = jsonObject.getString("hash");
                            String photo = jsonObject.getString("photo");

                            Utils.logWarning(server);
                            Utils.logWarning(photo);
                            Utils.logWarning(hash);

                            // The server, photo and hash values go to the api; the first returned
                            // Photo's e and a form the identifier.
                            ArrayList<Photo> photos = api.a(server, photo, hash, Long.valueOf(ownerId));

                            attachmentIds.add("photo" + String.valueOf(photos.get(0).e) + "_" + String.valueOf(photos.get(0).a) + ",");

                            uploadIndex++;

                            // Deletes the file only when it lies under the app storage directory
                            // (case-insensitive match), so an original outside it is never
                            // removed.
                            if (useSmallImage && mImageFile.getAbsolutePath().toLowerCase().contains(AppConfig.getAppStorageDir().toLowerCase())) mImageFile.delete();

                        } else if (attachments.get(i).a == 2 || attachments.get(i).a == 3 || attachments.get(i).a == 1 || attachments.get(i).a == 7)
                            attachmentIds.add(attachments.get(i).c);
                    } catch (final Exception e){

                        allUploaded=false;
                    } finally {
                        if (client != null) {
                            // Runs for each attachment, whether it succeeded or not, and releases
                            // the per-upload client's connections.
                            client.getConnectionManager().shutdown();
                        }
                    }


                }



                if (!allUploaded)
                    throw new IOException("Can't upload photo.");
                // A new post takes the reply target; an edit sends no reply id and takes success
                // from the call's return value.
                if(!editMode) commentId = api.a(Long.valueOf(peerId), Long.valueOf(ownerId), message, attachmentIds, replyToId, null, null);
                else success = api.a(Long.valueOf(ownerId), Long.valueOf(editCommentId), message, attachmentIds, null, null);


            } catch (Exception e) {
                Utils.logDebug("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress shows only in horizontal mode. If the user has dismissed the dialog, a new
            // one is created and shown so progress stays visible.
            if (!indeterminate) {
                if(!progressDialog.isShowing()){
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();
                }
                progressDialog.setProgress(progress[0]);
                progressDialog.setMessage("Uploading " + String.valueOf(uploadIndex) + "/" +  String.valueOf(selectedBuckets.size()));
            }
        }



        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                // On success the thread is reloaded from the first page and the composer is reset
                // through cancelEdit; on failure the text and attachments stay.
                if(success) {
                    new LoadCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

                    cancelEdit();

                }
                progressDialog.cancel();

                // Marks the thread as fetched, so recreating the retained view skips the initial
                // load.
                commentsFetched = true;

            }catch(Exception e){Utils.logDebugLine("lol");}


        }
    }



    /**
     * Fetches the next pageSize comments starting at commentsLoaded, adds them to the adapter and
     * restores the scroll position. The load-more button is hidden while this runs and shown again
     * only while commentsPage.a exceeds the adapter count.
     */
    class LoadMoreCommentsTask extends AsyncTask<Object, Void, Void> {
        Boolean success = true;
        com.perm.kate.api.m page;

        long ownerId;
        long postId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadMoreButton.setVisibility(View.GONE);
            moreProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Object... params) {
            ownerId = (Long)params[0];
            postId = (Long)params[1];
            try {
                // The offset is commentsLoaded and the count is pageSize; after a first page of 5,
                // this asks for 30 starting at 5.
                page = api.a(Long.valueOf(postId), Long.valueOf(ownerId), commentsLoaded, pageSize);

                commentsLoaded += page.b.size();
                page.a(page.c);
            } catch (Exception e) {
                Utils.logDebug("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                if(success) {
                    commentAdapter.addComments(page.b);

                    int loadedCount = page.b.size();

                    // change listview position
                    int index = commentList.getFirstVisiblePosition() + loadedCount;

                    int top = 0;


                    Utils.logDebug(String.valueOf(commentList.getFirstVisiblePosition()));

                    View v;

                    // Position 0 is the header row, so the first comment row is child 1 and the
                    // index moves one further to account for it.
                    if(commentList.getFirstVisiblePosition() == 0){
                        v = commentList.getChildAt(1);
                        index+=1;
                    }else v = commentList.getChildAt(0);

                    // Pixel offset of that row from the list top, reapplied below with
                    // setSelectionFromTop.
                    if(v != null) top = v.getTop();

                    commentAdapter.notifyDataSetChanged();

                    // The selection moves down by the rows just added: first visible 3 and 30
                    // loaded gives index 33, shown at the old row's top offset.
                    commentList.setSelectionFromTop(index, top);


                }



                commentsFetched = true;


                // Compares against the a value of the first page held in commentsPage, not the
                // page just loaded.
                if (commentsPage.a > commentAdapter.getCount()){
                    loadMoreButton.setVisibility(View.VISIBLE);
                } else loadMoreButton.setVisibility(View.GONE);

                moreProgressBar.setVisibility(View.GONE);

            }catch(Exception e){Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();Utils.logDebugLine("lol");}




        }
    }


    /**
     * Loads the first five comments into a new commentsPage, replaces the adapter contents with
     * them and resets commentsLoaded. It serves the first load, pull-to-refresh, and the reload
     * after each successful post.
     */
    class LoadCommentsTask extends AsyncTask<Object, Void, Void> {
        Boolean success = true;
        String errorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh indicator for every load, including loads not started by a pull.
            pullToRefreshAttacher.setRefreshing(true);

        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // Reads photoId and ownerId from the fragment, so any executor parameters passed
                // by callers are ignored.
                commentsPage = api.a(Long.valueOf(photoId), Long.valueOf(ownerId), 0, 5);

                users = commentsPage.c;
                commentsLoaded = commentsPage.b.size();
                commentsPage.a(commentsPage.c);
            } catch (Exception e) {
                Utils.logDebug("Can't get comments " + e.getMessage());
                errorMessage = "Can't get comments. " + e.getMessage();
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                // The adapter is cleared first so a refresh replaces the rows rather than
                // appending; the list then fades in and the loading bar is hidden.
                if (success && commentAdapter != null) {
                    commentAdapter.clear();

                    commentAdapter.addComments(commentsPage.b);
                    commentAdapter.notifyDataSetChanged();

                    commentList.setVisibility(View.VISIBLE);

                    commentList.startAnimation(fadeIn);
                    loadingBar.setVisibility(View.GONE);
                    // Load-more is only ever shown here, never hidden; LoadMoreCommentsTask hides
                    // it when nothing remains.
                    if (commentsPage.a > commentAdapter.getCount()){
                        loadMoreButton.setVisibility(View.VISIBLE);
                    }
                }

                // Set even on failure, so a later view recreation does not retry automatically;
                // pulling to refresh still can.
                commentsFetched = true;
                pullToRefreshAttacher.setRefreshComplete();
            }catch(Exception e){Utils.logDebugLine("lol");}


        }
    }



    /**
     * Posts stickerId as a comment on this photo and reloads the thread on success, with the same
     * spinner dialog handling as UploadCommentTask.
     */
    class AddStickerCommentTask extends AsyncTask<Object, Void, Void> {
        Boolean success = true;
        int stickerId;

        ProgressDialog progressDialog;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog= new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.plasewait));
            progressDialog.setCancelable(true);
            progressDialog.show();

            hideEmojiKeyboard();
        }


        @Override
        protected Void doInBackground(Object... params) {
            stickerId = (Integer) params[0];
            try {
                api.a(Long.valueOf(photoId), Long.valueOf(ownerId), stickerId);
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
            } catch (NullPointerException e){
                Utils.logDebug("Can't add comment. " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                // cancelEdit also clears any draft text and attachments, not only edit mode.
                if(success) {
                    new LoadCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

                    cancelEdit();

                }
                progressDialog.cancel();

            }catch(Exception e){Utils.logDebugLine("FUCK!");}


        }




    }
}
