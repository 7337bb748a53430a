/*
 * Shows a swipeable full-screen viewer over a list of Photo objects built from parallel argument
 * lists, one ViewPager page per entry through PhotoPagerAdapter. showPhoto keeps the caption,
 * counter buttons, action bar title, like icon and menu items in step with the current page, and
 * is called on page changes, menu creation and after removals. Each page, when first built, starts
 * a LoadPhotoTask that copies more fields into its Photo and refreshes the controls if that page
 * is still shown. Menu items, buttons and dialogs start AsyncTask subclasses that call api on the
 * thread pool and then update photos, the pager and the activity result on the main thread. The
 * photos list and the pager's current item are the state they all share, and setHasOptionsMenu is
 * requested last so menu setup runs after the pager exists.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.MyViewPager;
import com.perm.kate.api.Album;
import com.perm.kate.api.Photo;
import com.perm.utils.Attach;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment state lives in plain fields that onCreate, onCreateView and onViewCreated fill in that
 * lifecycle order. The inner AsyncTask classes are non-static, so each one reads and changes these
 * fields (photos, photoPager, adapter, the buttons) directly from onPreExecute or onPostExecute,
 * which run on the main thread.
 */
public class PhotoViewerFragment extends Fragment {
    boolean enabled = true;
    /**
     * Filled from the "uid" argument, 0 when that key is absent. AlbumPickerTask reads this field,
     * not the photo's own e, when it asks for the album list. onOptionsItemSelected declares a
     * local of the same name that hides this field inside that method.
     */
    long ownerId;
    Context context;
    /**
     * Created in onViewCreated. The removal paths call notifyDataSetChanged and then set it on the
     * pager again, so every page is rebuilt from the shortened photos list.
     */
    PhotoPagerAdapter adapter;
    MyViewPager photoPager;
    /**
     * Holds the "imagesURLs" argument. Its size decides how many Photo entries onCreate builds,
     * and the "pids", "uids", "tags" and "tokens" lists are read at the same index, so each of
     * them must be at least as long.
     */
    ArrayList<String> imageUrls;
    Drawable likedIcon;
    Drawable unlikedIcon;
    /**
     * ImageLoader.getInstance returns the library's process-wide singleton, so its configuration
     * and memory cache are shared with the rest of the app.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Backing list for the pager: page index i always shows photos.get(i). The tag, move and
     * delete tasks remove entries, after which every index above the removed one shifts down by
     * one.
     */
    ArrayList<Photo> photos = new ArrayList<Photo>();
    /**
     * Created in onCreate only when AccountCache.token is set. With no token it stays null, each
     * task's call then throws inside its try block, and the task records a failure.
     */
    com.perm.kate.api.a_2 api;
    View.OnTouchListener touchListener;
    /**
     * Page to open first, taken from the "position" argument. Bundle.getInt yields 0 when the key
     * is missing.
     */
    int startPosition = 0;

    /**
     * onActivityResult acts only on results that carry this request code.
     */
    int chatRequestCode = 1000;
    Animation fadeOutAnim;
    Animation fadeInAnim;
    Animation slideUpAnim;
    TextView noteText;
    Button likesButton;
    Button commentsButton;
    Button usersButton;
    Button confirmButton;
    Button dismissButton;
    View controlsLayout;
    View confirmationLayout;
    MenuItem goToAlbumItem;
    MenuItem ownerItem;
    MenuItem editItem;
    MenuItem moveToAlbumItem;
    MenuItem deleteItem;
    MenuItem setCoverItem;
    /**
     * Comes from the "is_admin" argument. When true, the edit, delete, move and cover items are
     * offered even for photos whose e differs from AccountCache.userId.
     */
    boolean isAdmin = false;
    /**
     * Comes from the "showConfirmationControls" argument. confirmationLayout is shown or hidden
     * together with the other controls only while this is true.
     */
    boolean showConfirmation = false;
    /**
     * Set by the share action from the current page's drawable, then compressed into a JPEG file.
     */
    Bitmap currentBitmap;
    ImageView shareImage;

    /**
     * Shared by all pages. It is true until the first full-size image finishes loading; while it
     * is true, a loading page is neither hidden nor faded in, so the placeholder stays visible
     * under the spinner.
     */
    private boolean firstImage = true;
    /**
     * Set as soon as any page's full image completes. The placeholder callback checks it, so a
     * placeholder that arrives late never replaces a real image.
     */
    private boolean imageLoaded = false;
    /**
     * Set at the end of the first instantiateItem call, so only the first page built ever requests
     * defaultPhoto.
     */
    private boolean loadingStarted = false;

    /**
     * The action bar's visibility is the single source of truth here. Bar, controls row and
     * caption flip together, and the confirmation row joins them only when showConfirmation is
     * set. Each tap listener and onCreateView calls this, so two calls in a row bring the screen
     * back to where it started.
     */
    public void toggleControls() {
        if (((AwesomeActivity) getActivity()).getSupportActionBar().isShowing()) {
            ((AwesomeActivity) getActivity()).getSupportActionBar().hide();
            controlsLayout.setVisibility(View.GONE);
            // This guard means toggling never reveals or touches the confirmation row unless the
            // arguments asked for it.
            if (showConfirmation)
                confirmationLayout.setVisibility(View.GONE);
            noteText.setVisibility(View.GONE);

        } else {
            ((AwesomeActivity) getActivity()).getSupportActionBar().show();
            controlsLayout.setVisibility(View.VISIBLE);
            noteText.setVisibility(View.VISIBLE);
            if (showConfirmation)
                confirmationLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Copies the Photo at position into the caption, the three counter buttons, the like icon and
     * the menu items, then moves the pager to that index. Fields that LoadPhotoTask has not filled
     * yet show whatever the Photo holds. Any exception is printed and skips the remaining updates;
     * this includes a menu item that is still unassigned because onCreateOptionsMenu has not run.
     */
    void showPhoto(int position) {
        try {
            noteText.setText(photos.get(position).l
            );
            likesButton.setText(String.valueOf(photos.get(position).n));
            commentsButton.setText(String.valueOf(photos.get(position).q));
            usersButton.setText(String.valueOf(photos.get(position).o));

            // The title is built from the pager's current item, not from position, and before
            // setCurrentItem below runs. With ten photos and the pager on index 2, the title reads
            // the photo string, "3", the of string and "10".
            String sizeString = getActivity().getResources().getString(R.string.photo)
                    + " "
                    + String.valueOf(photoPager.getCurrentItem() + 1)
                    + " "
                    + getActivity().getResources().getString(R.string.of)
                    + " " + String.valueOf(photos.size());
            ((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(sizeString);

            // The flag p chooses between the tinted and plain heart. The like and unlike tasks
            // keep p and n in step after each successful request.
            if (photos.get(position).p) {
                likesButton.setCompoundDrawablesWithIntrinsicBounds(likedIcon, null, null, null);
            } else {
                likesButton.setCompoundDrawablesWithIntrinsicBounds(unlikedIcon, null, null, null);
            }

            // The album item needs a positive b and a photo whose e is not the signed-in user's
            // id, so it stays hidden for the user's own photos.
            if (photos.get(position).b > 0 && photos.get(position).e != AccountCache.userId) {
                goToAlbumItem.setVisible(true);
            } else {
                goToAlbumItem.setVisible(false);
            }

            // For another owner's photo, when the user is not admin, only the owner item is
            // offered. For the user's own photos, or any photo for an admin, edit and delete are
            // offered; move and set-cover are offered only when b is positive.
            if (photos.get(position).e != AccountCache.userId && !isAdmin) {
                moveToAlbumItem.setVisible(false);
                editItem.setVisible(false);
                deleteItem.setVisible(false);
                ownerItem.setVisible(true);
                setCoverItem.setVisible(false);
            } else {
                moveToAlbumItem.setVisible(photos.get(position).b > 0);
                setCoverItem.setVisible(photos.get(position).b > 0);
                editItem.setVisible(true);
                deleteItem.setVisible(true);
                ownerItem.setVisible(false);
            }

            // When called from onPageSelected, the pager is already on this index. After a
            // removal, this call moves the pager to the requested index.
            photoPager.setCurrentItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Comes from the "from_dialog" argument. onCreateView hides the comments and users buttons
     * when it is set.
     */
    boolean fromDialog = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == chatRequestCode) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (data != null) {
                    final long chat_id = data.getLongExtra("chat_id", 0);
                    final long user_id = data.getLongExtra("user_id", 0);
                    // Missing extras read as 0. An intent carrying neither id leaves both at zero,
                    // and no dialog appears.
                    if (chat_id != 0 || user_id != 0) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.newmessage);
                        final LinearLayout linearLayout = new LinearLayout(getActivity());
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        final EditText input = new EditText(getActivity());
                        linearLayout.setPadding(20, 20, 20, 5);
                        input.setHint(R.string.composemessage);
                        linearLayout.addView(input);
                        alert.setView(linearLayout);
                        alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Example: e = 5, a = 42 and a null u give "photo5_42"; with u =
                                // "k1" the string becomes "photo5_42_k1".
                                String photo_attachment = "photo"
                                        + String.valueOf(photos.get(photoPager.getCurrentItem()).e)
                                        + "_" + String.valueOf(photos.get(photoPager.getCurrentItem()).a);

                                if (photos.get(photoPager.getCurrentItem()).u != null) {
                                    photo_attachment += "_" + photos.get(photoPager.getCurrentItem()).u;
                                }

                                String message = input.getText().toString();

                                // The two ids are long values that varargs boxes to Long, which
                                // matches the (Long) casts in SendPhotoMessageTask.doWork. The
                                // order must stay message, attachment, user id, chat id.
                                new SendPhotoMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        message, photo_attachment, user_id, chat_id);
                            }
                        });

                        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        alert.show();
                    }
                }
            }
        }
        // Called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listener behind gestureDetector. A confirmed single tap toggles the controls, and a mostly
     * vertical fling in either direction closes the activity.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets GestureDetector go on to report taps and
            // flings for the rest of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleControls();
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // Horizontal travel over 250 px counts as a page swipe and is left to the pager.
                // Otherwise, vertical travel above 180 px in either direction, with a vertical
                // speed above 200 px/s, finishes the activity. Example: down at y 600, up at y
                // 380, x drift 30, velocityY -900; 220 > 180, so the first branch closes it.
                if (Math.abs(e1.getX() - e2.getX()) > 250) {
                    return false;
                }else {
                    if(e1.getY() - e2.getY() > 180 && Math.abs(velocityY) > 200){
                        // overridePendingTransition is called right after finish so the given
                        // animations apply to this exit.
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                    }else if(e2.getY() - e1.getY() > 180 && Math.abs(velocityY) > 200){
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                    }
                }



            } catch (Exception e) {
                // nothing
            }
            // Always false, so the fling is never reported as consumed, even when the activity
            // closes.
            return false;
        }

    }

    private GestureDetector gestureDetector;


    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        likedIcon = new BitmapDrawable(getResources(), Lounge.themeManager.applyTint(
                BitmapFactory.decodeResource(
                                getActivity().getResources(),
                                R.drawable.ic_heart_white
                        )
        )
        );

        unlikedIcon = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(
                        getActivity().getResources(),
                        R.drawable.ic_heart_white
                )
        );

        // GestureDetector is built with the activity as context, which requires the fragment to be
        // attached. touchListener forwards every touch event it receives to this detector.
        gestureDetector = new GestureDetector(getActivity(), new SwipeGestureListener());
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        // Without arguments, photos stays empty and the pager gets zero pages. The showPhoto calls
        // then throw on photos.get and are caught there.
        Bundle args = getArguments();
        if (args != null) {

            imageUrls = args.getStringArrayList("imagesURLs");
            showConfirmation = args.getBoolean("showConfirmationControls", false);

            ArrayList<String> uids = args.getStringArrayList("uids");
            ArrayList<String> pids = args.getStringArrayList("pids");
            ArrayList<String> taggedPids = args.getStringArrayList("tags");
            fromDialog = args.getBoolean("from_dialog", false);
            ArrayList<String> tokens = args.getStringArrayList("tokens");

            startPosition = args.getInt("position");
            // Each index i builds one Photo from the i-th entry of every list. pids and uids must
            // hold decimal numbers, because Long.parseLong throws NumberFormatException otherwise
            // and onCreate fails.
            for (int i = 0; i < imageUrls.size(); i++) {
                Photo pho = new Photo();
                pho.f = imageUrls.get(i);
                pho.a = Long.parseLong(pids.get(i));
                pho.e = Long.parseLong(uids.get(i));
                if (taggedPids != null) {
                    // The "tags" list is optional. When present, its i-th number goes into x,
                    // which the confirm and dismiss buttons later send to ConfirmTagTask.
                    pho.x = Long.parseLong(taggedPids.get(i));
                }
                // A false t marks this page's details as not yet requested. instantiateItem sets
                // it to true before it starts LoadPhotoTask.
                pho.t = false;
                // Tokens are used only when the list is non-empty. Wherever u is null, attachment
                // strings and LoadPhotoTask's id string get no third part.
                if (tokens != null && tokens.size() > 0) {
                    pho.u = tokens.get(i);
                }
                photos.add(pho);
            }
            isAdmin = args.getBoolean("is_admin", false);
            ownerId = args.getLong("uid", 0);
            // Bundle.getString returns null when "default_photo" is absent. instantiateItem passes
            // this value to loadImage for the first page's placeholder.
            defaultPhoto = args.getString("default_photo");
        }

        if (AccountCache.token != null) {
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.vk_photo_viewer, menu);
        goToAlbumItem = menu.findItem(R.id.photoViewerGoToAlbum);
        ownerItem = menu.findItem(R.id.photoViewerPhotoOwner);
        editItem = menu.findItem(R.id.photoViewerEdit);
        moveToAlbumItem = menu.findItem(R.id.photoViewerMoveToAlbum);
        deleteItem = menu.findItem(R.id.photoViewerDelete);
        setCoverItem = menu.findItem(R.id.photoSetAsAlbumCover);

        showPhoto(photoPager.getCurrentItem());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params that need a container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.vk_photo_viewer_fragment, null);
        // Captured for AlbumPickerTask, which builds its dialog and list adapter with this
        // context.
        context = getActivity();

        photoPager = (MyViewPager) view.findViewById(R.id.photoPager);
        noteText = (TextView) view.findViewById(R.id.noteText);
        likesButton = (Button) view.findViewById(R.id.likesButton);
        commentsButton = (Button) view.findViewById(R.id.commentsButton);
        confirmButton = (Button) view.findViewById(R.id.confirmButtom);
        dismissButton = (Button) view.findViewById(R.id.dismissButton);
        usersButton = (Button) view.findViewById(R.id.usersButton);
        controlsLayout = view.findViewById(R.id.linearLayout);
        confirmationLayout = view.findViewById(R.id.confirmationLayout);

        // Photos opened from a dialog get no comments or users buttons.
        if (fromDialog) {
            commentsButton.setVisibility(View.GONE);
            usersButton.setVisibility(View.GONE);
        }

        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        slideUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.down_to_top);


        // Opens fragment code 20 with the current page's e, a, l, f, m and y: in FloatingActivity
        // on tablets, otherwise in MainFragmentActivity. The values are read at click time, so l,
        // m and y may still be Photo defaults if LoadPhotoTask has not finished for this page.
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long photo_owner_id = photos.get(photoPager.getCurrentItem()).e;
                long photo_id = photos.get(photoPager.getCurrentItem()).a;
                long timestamp = photos.get(photoPager.getCurrentItem()).m;
                CharSequence message = photos.get(photoPager.getCurrentItem()).l;
                Intent intent;
                if (Utils.isTablet()) {
                    intent = new Intent(getActivity(), FloatingActivity.class);
                } else {
                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                }
                intent.putExtra("fragment", 20);
                intent.putExtra("owner_id", photo_owner_id);
                intent.putExtra("photo_id", photo_id);
                intent.putExtra("can_comment", photos.get(photoPager.getCurrentItem()).y);
                intent.putExtra("message", message);
                intent.putExtra("url", photos.get(photoPager.getCurrentItem()).f);
                intent.putExtra("date", timestamp);
                getActivity().startActivity(intent);
            }
        });

        // Does nothing while o is zero or negative. Otherwise it opens fragment code 77 for this
        // photo with LOAD_PHOTO_TAGS set.
        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photos.get(photoPager.getCurrentItem()).o > 0) {
                    Intent intent;
                    if (Utils.isTablet()) {
                        intent = new Intent(getActivity(), FloatingActivity.class);
                    } else {
                        intent = new Intent(getActivity(), MainFragmentActivity.class);
                    }
                    intent.putExtra("fragment", 77);
                    intent.putExtra("uid", photos.get(photoPager.getCurrentItem()).e);
                    intent.putExtra("photo_id", photos.get(photoPager.getCurrentItem()).a);
                    intent.putExtra("LOAD_PHOTO_TAGS", true);
                    startActivity(intent);
                }
            }
        });

        // Shows the confirmation row before the first toggle, so from then on its visibility
        // follows the rest of the controls.
        if (showConfirmation)
            confirmationLayout.setVisibility(View.VISIBLE);
        // If the action bar is showing at this point, this first call hides everything. The viewer
        // then opens with its controls hidden, and a tap reveals them.
        toggleControls();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads a, e and c of the current page once into finals; this ownerId hides the field. Dialog
     * callbacks that use these finals act on the page shown when the item was chosen, while
     * callbacks that call getCurrentItem again act on the page shown when OK is pressed. Cases
     * that end in break fall through to super.onOptionsItemSelected; the other cases report the
     * item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final long photoId = photos.get(photoPager.getCurrentItem()).a;
        final long ownerId = photos.get(photoPager.getCurrentItem()).e;
        final long actorId = photos.get(photoPager.getCurrentItem()).c;

        switch (item.getItemId()) {
            case R.id.report:
                // Passes the dialog a fixed reason constant together with the photo's e and a.
                ReportDialog reportDialog = new ReportDialog(getActivity(), ReportDialog.REASON_CHILD_PORN, photos.get(photoPager.getCurrentItem()).e, photos.get(photoPager.getCurrentItem()).a);
                reportDialog.showReportDialog();
                break;

            case R.id.photoViewerShare:
                try
                {
                    // Each PhotoView's tag is its page index, set in instantiateItem, and
                    // findViewWithTag compares with equals, so the boxed int matches. If the page
                    // is not built, or its drawable is not a BitmapDrawable, the null or cast
                    // exception lands in the outer catch and shows the wait-until-loaded toast.
                    shareImage = (ImageView) photoPager.findViewWithTag(photoPager.getCurrentItem());
                    currentBitmap = ((BitmapDrawable)shareImage.getDrawable()).getBitmap();

                    // PASS THE PATH OF THE FILE TO BE HANDED OVER IN THE SHARE INTENT
                    File sFolder = new File(AppConfig.getAppStorageDir());
                    // FilenameUtils.getName keeps the part after the last separator; a url ending
                    // in "/c/x_1.jpg" gives "x_1.jpg". An existing file with that name is deleted
                    // first, so the new JPEG replaces it.
                    String image_name = org.apache.commons.io.FilenameUtils.getName(photos.get(photoPager.getCurrentItem()).f);
                    File file = new File(sFolder, image_name);
                    if (file.exists()) {
                        file.delete();
                    }

                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        // A write failure shows an error toast and nothing is shared.
                        currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // Logs the path of the written file through the error log.
                    Utils.logError(file.getPath());
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The stream extra is a file Uri pointing at the JPEG just written to the app
                    // storage directory.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    share.setType("image/jpg");
                    startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
                }
                catch (Exception e)
                {
                    Toast.makeText(getActivity(), R.string.wait_until_image_loads, Toast.LENGTH_SHORT).show();
                }



                return true;

            // Hands the download to the system DownloadManager. The file is saved under the public
            // Pictures directory, in a fixed subfolder, using the url's file name. Only
            // SecurityException is caught here and reported with a toast.
            case R.id.photoViewerDownload:

                try {

                    String url = photos.get(photoPager.getCurrentItem()).f;

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    String filename = org.apache.commons.io.FilenameUtils.getName(url);
                    request.setDescription(filename);
                    request.setTitle(getActivity().getResources().getString(R.string.photo));

                    // Media scanning and the completion notification are set only on HONEYCOMB and
                    // later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }

                    File path = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                    + File.separator
                                    + "Lynt"
                    );
                    // Creates the subfolder beforehand; setDestinationInExternalPublicDir then
                    // names the file inside it.
                    path.mkdirs();

                    request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_PICTURES,
                            "Lynt" + File.separator + filename
                    );

                    // get download service and enqueue file
                    DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    manager.enqueue(request);
                }
                catch (SecurityException ex) {
                    Utils.logError("Security exception: " + ex.getMessage());
                    Toast.makeText(getActivity(), getString(R.string.smthgoeswrong), Toast.LENGTH_SHORT).show();
                }


                return true;

            // Opens fragment code 6 in picking mode. The Attach it passes carries the same
            // "photo<e>_<a>" string as the message dialog, with a "_<u>" suffix when u is set,
            // plus the photo's url f.
            case R.id.photoViewerSendToFriend: {
                Attach attach = new Attach();
                attach.a = 1;
                String attachment = "photo" + String.valueOf(photos.get(photoPager.getCurrentItem()).e) + "_" + String.valueOf(photos.get(photoPager.getCurrentItem()).a);
                if (photos.get(photoPager.getCurrentItem()).u != null)
                    attachment += "_" + photos.get(photoPager.getCurrentItem()).u;
                attach.c = attachment;
                attach.d = photos.get(photoPager.getCurrentItem()).f;
                Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
                intent.putExtra("fragment", 6);
                intent.putExtra("select", true);
                intent.putExtra("share_attach", attach);
                intent.putExtra("pickUser", true);
                startActivity(intent);
                return true;
            }

            // Asks for post text. On Post, the attachment uses the owner and photo ids captured
            // when the item was chosen and, unlike the message attachment, gets no u suffix.
            case R.id.photoViewerPostOnWall: {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.newpost);
                final LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                final EditText input = new EditText(getActivity());
                linearLayout.setPadding(20, 20, 20, 5);
                input.setHint(R.string.composemessage);
                linearLayout.addView(input);
                alert.setView(linearLayout);
                alert.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String photo_attachment = "photo" + String.valueOf(ownerId) + "_" + String.valueOf(photoId);
                        String message = input.getText().toString();

                        new PostToWallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                message, photo_attachment);
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alert.show();

                return true;
            }



            // Opens fragment code 19 for album b of the current page, using the captured owner id,
            // with needGetAlbum set.
            case R.id.photoViewerGoToAlbum: {
                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                intent.putExtra("fragment", 19);
                intent.putExtra("uid", ownerId);
                intent.putExtra("aid", photos.get(photoPager.getCurrentItem()).b);
                intent.putExtra("needGetAlbum", true);
                startActivity(intent);
                break;
            }
            case R.id.photoViewerPhotoOwner: {
                // c is used unless it is 0 or 100; otherwise e is used, where a positive id opens
                // a profile and a negative one a group. Example: c = 0 and e = -30 give
                // startGroup(-30); c = 0 and e = 0 do nothing.
                if (actorId != 0 && actorId != 100) {
                    Utils.startProfile(actorId);
                } else {
                    if (ownerId != 0) {
                        if (ownerId > 0) {
                            Utils.startProfile(ownerId);
                        } else {
                            Utils.startGroup(ownerId);
                        }
                    }
                }

                return true;
            }
            // On OK, CopyPhotoTask receives the captured owner and photo ids plus the u of
            // whichever page is current at that moment.
            case R.id.photoViewerAddToAlbum: {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(getActivity().getResources().getString(R.string.copy_photo_question));
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new CopyPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId, photos.get(photoPager.getCurrentItem()).u);
                    }
                });
                alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
                break;
            }
            // AlbumPickerTask first fetches the albums; the move itself starts only after the user
            // picks one from its dialog.
            case R.id.photoViewerMoveToAlbum: {
                new AlbumPickerTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId, photoPager.getCurrentItem(), moveAction);
                break;
            }
            // The field is prefilled with the current caption l when that is set. OK sends the
            // typed text together with the page index read at that moment.
            case R.id.photoViewerEdit: {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getActivity().getResources().getString(R.string.edit_photo));
                final EditText text = new EditText(getActivity());
                text.setHint(getActivity().getResources().getString(R.string.description));
                final LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.setPadding(20, 20, 20, 5);
                linearLayout.addView(text);
                if (photos.get(photoPager.getCurrentItem()).l != null)
                    text.setText(photos.get(photoPager.getCurrentItem()).l);


                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newText = text.getText().toString();
                        new EditDescriptionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId, photoPager.getCurrentItem(), newText);
                    }
                });

                alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

                alert.setView(linearLayout);
                alert.show();
                break;
            }


            // The page index is read when OK is pressed, while the ids were captured when the menu
            // item was chosen.
            case R.id.photoViewerDelete: {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(getActivity().getResources().getString(R.string.delete_selected_item));
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new DeletePhotoTask(ownerId, photoId, photoPager.getCurrentItem()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }

                });
                alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                alert.show();
                break;
            }
            case R.id.photoSetAsAlbumCover: {
                // The album id is read now, from the same page the captured ids came from, so all
                // three values match one photo.
                final long albumId = photos.get(photoPager.getCurrentItem()).b;
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(getActivity().getResources().getString(R.string.set_as_cover_question));
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SetCoverTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId, photoPager.getCurrentItem(), albumId);
                    }
                });
                alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
                break;
            }

            // Copies the photo url f to the clipboard as plain text under a fixed label.
            case R.id.photoViewerCopyLink: {
                String url = photos.get(photoPager.getCurrentItem()).f;

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                        Context.CLIPBOARD_SERVICE
                );

                ClipData snipp = ClipData.newPlainText("Copied Text", url);
                clipboard.setPrimaryClip(snipp);

                Toast.makeText(
                        getActivity(),
                        R.string.linkCopied,
                        Toast.LENGTH_SHORT
                ).show();


                return true;
            }
        }
        // Reached by the cases that end in break and by any item not listed above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (adapter == null) ;
        adapter = new PhotoPagerAdapter(getActivity());
        photoPager.setAdapter(adapter);

        photoPager.setCurrentItem(startPosition);
        String sizeString = getActivity().getResources().getString(R.string.photo)
                + " "
                + String.valueOf(photoPager.getCurrentItem() + 1)
                + " "
                + getActivity().getResources().getString(R.string.of)
                + " " + String.valueOf(photos.size());

        ((AwesomeActivity) getActivity()).getSupportActionBar().setTitle(sizeString);

        // With reverse drawing order, pages to the left are drawn over pages to the right, so the
        // sliding page covers the one that ZoomOutPageTransformer holds in place and fades.
        photoPager.setPageTransformer(true, new ZoomOutPageTransformer());


        photoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Refreshes labels, title and menu items for the newly shown index.
                showPhoto(i);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Starts LikePhotoTask when p is false and UnlikePhotoTask when it is true. The page index
        // travels with the task, so the button is repainted only if that page is still shown when
        // the reply arrives.
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final long ownerId = photos.get(photoPager.getCurrentItem()).e;
                final long photoId = photos.get(photoPager.getCurrentItem()).a;
                final String accessKey = photos.get(photoPager.getCurrentItem()).u;
                if (!photos.get(photoPager.getCurrentItem()).p) {
                    // ownerId and photoId box to Long and the index boxes to Integer;
                    // LikePhotoTask unboxes them with casts in the same order.
                    new LikePhotoTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            ownerId,
                            photoId,
                            photoPager.getCurrentItem(),
                            accessKey
                    );
                } else {
                    new UnlikePhotoTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            ownerId,
                            photoId,
                            photoPager.getCurrentItem()
                    );
                }
            }
        });

        likesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Opens fragment code 77 with GET_LIKE_USERS set, but only when n is positive.
                if (photos.get(photoPager.getCurrentItem()).n > 0) {
                    Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 77);
                    intent.putExtra("uid", photos.get(photoPager.getCurrentItem()).e);
                    intent.putExtra("itemID", photos.get(photoPager.getCurrentItem()).a);
                    intent.putExtra("type", "photo");
                    intent.putExtra("likes", true);
                    intent.putExtra("GET_LIKE_USERS", true);
                    startActivity(intent);
                }

                // Returning true consumes the long press, so releasing it doesn't run the click
                // listener above.
                return true;
            }
        });

        // Confirm and dismiss differ only in the boolean passed to ConfirmTagTask. Both send x,
        // which came from the "tags" argument, in the user id slot.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final long photoId = photos.get(photoPager.getCurrentItem()).a;
                final long userId = photos.get(photoPager.getCurrentItem()).x;
                final long ownerId = photos.get(photoPager.getCurrentItem()).e;
                final int position = photoPager.getCurrentItem();
                new ConfirmTagTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        userId,
                        photoId,
                        true,
                        position,
                        ownerId
                );
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final long photoId = photos.get(photoPager.getCurrentItem()).a;
                final long userId = photos.get(photoPager.getCurrentItem()).x;
                final long ownerId = photos.get(photoPager.getCurrentItem()).e;
                final int position = photoPager.getCurrentItem();
                new ConfirmTagTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        userId,
                        photoId,
                        false,
                        position,
                        ownerId
                );
            }
        });

        // Requested last, so the menu, and the showPhoto call in onCreateOptionsMenu, run only
        // after the pager and its adapter exist.
        setHasOptionsMenu(true);
    }

    /**
     * Raw AsyncTask whose doInBackground and onPostExecute forward to doWork and showResult.
     * Params must be message, attachment, Long user id and Long chat id, in that order. success
     * starts true and only an exception clears it; a failure is only logged, with no toast.
     */
    class SendPhotoMessageTask extends AsyncTask {
        String message;
        String attachment;
        Long userId;
        Long chatId;
        ArrayList<String> attachments;
        Boolean success = true;

        protected Void doWork(Object... params) {
            message = (String) params[0];
            attachment = (String) params[1];
            userId = (Long) params[2];
            chatId = (Long) params[3];
            try {
                attachments = new ArrayList<String>();
                attachments.add(attachment);
                api.a(userId, chatId, message, null, null, attachments, null, null, null, null, null);
            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            // getActivity returns null once the fragment is detached, and building the Toast then
            // throws; this catch keeps that from ending the app.
            try
            {
            if (success) {
                Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
            }
            }
            catch (Exception ex)
            {
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            // Forwards the raw Object[] params to doWork, whose casts fix the expected order.
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Follows the same pattern as SendPhotoMessageTask, with params message and attachment. The
     * request always passes AccountCache.userId as its first argument, and only success shows a
     * toast.
     */
    class PostToWallTask extends AsyncTask {
        String message;
        String attachment;
        ArrayList<String> attachments;
        Boolean success = true;

        protected Void doWork(Object... params) {
            message = (String) params[0];
            attachment = (String) params[1];
            try {
                attachments = new ArrayList<String>();
                attachments.add(attachment);
                api.a(AccountCache.userId, message, attachments, null, null, null, null);
            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try
            {
                if (success) {
                    Toast.makeText(getActivity(), R.string.postaddedsuccess, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {

            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * One page per photos entry. Each page is a RelativeLayout holding a full-size PhotoView and a
     * centred ProgressBar. That layout is the page's key object: isViewFromObject compares it by
     * identity and destroyItem removes it.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        /**
         * Context used to create each page's views.
         */
        private Activity activity;

        public PhotoPagerAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // Read fresh on each call, so the pager sees removals after notifyDataSetChanged or a
            // new setAdapter.
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            RelativeLayout container_layout = new RelativeLayout(activity);
            container_layout.setGravity(Gravity.CENTER);
            final PhotoView photoView = new PhotoView(activity);
            final Animation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(200);
            final ProgressBar progressBar = new ProgressBar(activity);

            container_layout.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container_layout.addView(progressBar);

            // Lets the share action find this page with findViewWithTag(getCurrentItem()).
            photoView.setTag(position);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(params);

            // Tint lists need API 21; on older versions the spinner keeps its default colours.
            if (Build.VERSION.SDK_INT >= 21) {
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Lounge.themeManager.overlayColor));
                progressBar.setProgressTintList(ColorStateList.valueOf(Lounge.themeManager.overlayColor));
            }

            final long ownerId = photos.get(position).e;
            final long photoId = photos.get(position).a;
            // Full photo details are requested only once per page
            if (!photos.get(position).t) {
                // Set before the task starts, so rebuilding pages after setAdapter does not
                // request the same photo again.
                photos.get(position).t = true;
                new LoadPhotoTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        ownerId,
                        photoId,
                        position,
                        photos.get(position).u
                );
            }

            // Taps on the photo, taps beside it and clicks on the container all toggle the
            // controls.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    toggleControls();
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    toggleControls();
                }
            });

            container_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleControls();
                }
            });

            // Loads the full image f into the PhotoView; the listener drives the spinner and the
            // fragment-wide image flags.
            imageLoader.displayImage(photos.get(position).f,
                    photoView,
                    new com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(View.VISIBLE);
                            // On pages after the first image, the view is hidden while loading, so
                            // only the spinner shows; it fades in over 200 ms once the image is
                            // ready.
                            if (!firstImage) {
                                photoView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);

                            if (!firstImage) {
                                photoView.startAnimation(fadeInAnim);
                            }
                            // Cleared on the first completion, whichever page that happens on.
                            firstImage = false;

                            imageLoaded = true;
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            // Maps the library's failure type to a log text; a type not listed
                            // leaves message null. The spinner is hidden, but the PhotoView keeps
                            // whatever visibility onLoadingStarted gave it.
                            String message = null;
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            Utils.logError(message);
                            progressBar.setVisibility(View.GONE);
                        }
                    });

            // Shows the default photo as a placeholder until the first full image arrives
            if (!imageLoaded && !loadingStarted) {
                // Runs only for the first page built, because loadingStarted is set right after.
                // When it completes, the placeholder is applied only if no full image has finished
                // by then.
                imageLoader.loadImage(
                        defaultPhoto,
                        new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Checked when the callback fires, not when the request is made,
                                // since either load can finish first.
                                if (!imageLoaded)
                                    photoView.setImageBitmap(loadedImage);
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                            }
                        }
                );

            }
            // Set for every page, so after the first call the placeholder branch never runs again
            // for this fragment instance.
            loadingStarted = true;

            // The same layout is added to the container and returned, and isViewFromObject relies
            // on that identity.
            container.addView(container_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return container_layout;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null, together with the empty restoreState, means the adapter keeps no
            // state across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

    }

    /**
     * Mode codes passed to AlbumPickerTask. The mode picks the dialog title, and moveAction also
     * starts MovePhotoTask when an album is chosen.
     */
    private final int moveAction = 1;
    private final int addAction = 2;

    // Loads the albums and lets the user pick the target one
    class AlbumPickerTask extends AsyncTask {
        /**
         * Params arrive as Long owner, Long photo, Integer page index and Integer mode.
         * onPreExecute shows a spinner dialog, doWork fetches the albums, and showResult lists
         * album names d; picking one starts MovePhotoTask with that album's a and d.
         */
        long ownerId;
        long photoId;
        int position;
        int mode;
        ProgressDialog pb;
        ArrayList<Album> albums;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (Long) params[0];
            photoId = (Long) params[1];
            position = (Integer) params[2];
            mode = (Integer) params[3];
            try {

                // The album list is requested for the fragment's ownerId from the "uid" argument.
                // The ownerId passed in params is only forwarded to MovePhotoTask.
                albums = api.a(Long.valueOf(PhotoViewerFragment.this.ownerId), (Long) null);

            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success && albums != null) {
                    ArrayList<String> albumNames = new ArrayList<String>();
                    for (int i = 0; i < albums.size(); i++) {
                        // Names are listed in albums order, so the clicked row index which maps
                        // straight back to albums.get(which).
                        albumNames.add(albums.get(i).d);
                    }

                    String title = null;
                    switch (mode) {
                        case moveAction:
                            title = getActivity().getResources().getString(R.string.move_to_album);
                            break;
                        case addAction:
                            title = getActivity().getResources().getString(R.string.add_to_album);
                            break;
                    }

                    // Uses the context captured in onCreateView for both the dialog and its list
                    // adapter.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setTitle(title)
                            .setAdapter(
                                    new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, albumNames),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            long albumId = albums.get(which).a;
                                            String albumName = albums.get(which).d;
                                            switch (mode) {
                                                case moveAction:
                                                    new MovePhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, photoId, albumId, position, albumName);
                                                    break;
                                            }


                                        }
                                    }
                            );

                    builder.create();

                    builder.show();
                }
                // The progress dialog is cancelled whether or not albums were loaded, after any
                // picker has been shown.
                pb.cancel();

            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }

        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb = new ProgressDialog(getActivity());
            pb.setMessage(getActivity().getResources().getString(R.string.plasewait));
            pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            pb.show();
        }
    }

    /**
     * Sends x, a, the confirm flag, the page index and e. The flag chooses api.d or api.e, and
     * only an int result of exactly 1 counts. Confirming and dismissing then both remove the photo
     * from the viewer.
     */
    class ConfirmTagTask extends AsyncTask {
        long userId;
        long photoId;
        int result;
        boolean confirm;
        Boolean success = true;
        int position;
        long ownerId;

        protected Void doWork(Object... params) {
            // Casting an Object to long unboxes a Long. Params must therefore be Long, Long,
            // Boolean, Integer and Long in this order, or a cast throws before the try block is
            // reached.
            userId = (long) params[0];
            photoId = (long) params[1];
            confirm = (boolean) params[2];
            position = (int) params[3];
            ownerId = (long) params[4];

            try {
                if (confirm) {
                    result = api.d(Long.valueOf(ownerId), Long.valueOf(photoId), Long.valueOf(userId));
                } else {
                    result = api.e(Long.valueOf(ownerId), Long.valueOf(photoId), Long.valueOf(userId));
                }

            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                // A true success is not enough on its own; the returned int must also equal 1.
                if (success && this.result == 1) {
                    Toast.makeText(
                            getActivity(),
                            getActivity().getResources().getString(R.string.done),
                            Toast.LENGTH_SHORT
                    ).show();
                    Intent returnIntent = new Intent();
                    // Reports the removed index to the activity's result before dropping the
                    // entry.
                    returnIntent.putExtra("position", position);
                    getActivity().setResult(android.app.Activity.RESULT_OK, returnIntent);
                    photos.remove(position);
                    adapter.notifyDataSetChanged();
                    if (photos.size() > 0) {
                        // PagerAdapter's default getItemPosition keeps existing pages, so
                        // notifyDataSetChanged alone would leave the old views in place; setting
                        // the adapter again rebuilds them from the shortened list. Example:
                        // removing index 3 of 5 leaves 4 pages, and showPhoto(0) opens the first.
                        photoPager.setAdapter(adapter);
                        showPhoto(0);
                    } else {
                        // With no photos left, the activity closes.
                        getActivity().finish();
                    }
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Params arrive as Long owner, Long photo, Integer page index and String text. On success the
     * cached caption l at that index is replaced, and the visible caption changes only if that
     * page is still shown; a failure shows a toast.
     */
    class EditDescriptionTask extends AsyncTask {
        long ownerId;
        long photoId;
        int position;
        String newText;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (Long) params[0];
            photoId = (Long) params[1];
            position = (Integer) params[2];
            newText = (String) params[3];
            try {

                api.a(Long.valueOf(ownerId), photoId, newText);

            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    photos.get(position).l = newText;
                    if (position == photoPager.getCurrentItem()) {
                        noteText.setText(newText);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }


        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    class DeletePhotoTask extends AsyncTask {
        /**
         * A failed request only shows a toast; nothing adds the entry back to photos.
         */
        Boolean success = true;
        long ownerId;
        long photoId;
        int position;

        /**
         * Values arrive through the constructor because onPreExecute needs the index, and the task
         * is executed with null params.
         */
        public DeletePhotoTask(long ownerId, long photoId, int position) {
            this.ownerId = ownerId;
            this.photoId = photoId;
            this.position = position;
        }

        protected Void doWork(Object... params) {

            try {

                api.i(Long.valueOf(ownerId), Long.valueOf(photoId));

            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (!success) {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }

        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            // The photo is removed from the pager before the request is sent
            Intent returnIntent = new Intent();
            returnIntent.putExtra("position", position);
            // Reports the deleted index to the activity's result before the entry is removed.
            getActivity().setResult(android.app.Activity.RESULT_OK, returnIntent);
            photos.remove(position);
            adapter.notifyDataSetChanged();
            photoPager.setAdapter(adapter);
            if (photos.size() > 0) {
                // Moves to the previous photo. Deleting index 3 of 5 leaves 4 and opens index 2;
                // deleting index 0 gives -1, which the check turns into 0.
                int newPos = position - 1;
                if (newPos >= photos.size() || newPos < 0) {
                    newPos = 0;
                }
                showPhoto(newPos);
                Utils.logInfo("PAAAAAAAAAAAAGE " + String.valueOf(newPos));
            } else {
                getActivity().finish();
            }

            super.onPreExecute();
        }
    }

    /**
     * Params arrive as Long owner, Long photo, Integer page index and Long album. success takes
     * the Boolean result of api.c, or false on an exception, and the outcome only shows a toast.
     */
    class SetCoverTask extends AsyncTask {
        long ownerId;
        long photoId;
        long albumId;
        int position;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (Long) params[0];
            photoId = (Long) params[1];
            position = (Integer) params[2];
            albumId = (Long) params[3];
            try {

                success = api.c(ownerId, photoId, albumId);

            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Toast.makeText(
                            getActivity(),
                            getActivity().getResources().getString(R.string.set_as_cover_success),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            }


        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Params arrive as long owner, long photo, int page index and String key. On success, the
     * visible counter rises by one only if that page is still shown, while n and p in the model
     * always change.
     */
    class LikePhotoTask extends AsyncTask {
        long ownerId;
        long photoId;
        int position;
        String accessKey;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (long) params[0];
            photoId = (long) params[1];
            position = (int) params[2];
            accessKey = (String) params[3];
            try {
                api.a(Long.valueOf(ownerId), Long.valueOf(photoId), accessKey, "photo", null, null);
            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    if (position == photoPager.getCurrentItem()) {
                        // The count is parsed from the button text, so "7" becomes "8".
                        // Non-numeric text throws here, and the catch then skips the model update
                        // below as well.
                        int counter = Integer.parseInt(likesButton.getText().toString()) + 1;
                        likesButton.setText(String.valueOf(counter));
                        likesButton.setCompoundDrawablesWithIntrinsicBounds(likedIcon, null, null, null);
                    }
                    photos.get(position).n++;
                    photos.get(position).p = true;
                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex)
            {

            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Params are owner, photo and access key u. A copied toast appears on success, and the error
     * toast otherwise.
     */
    class CopyPhotoTask extends AsyncTask {
        long ownerId;
        long photoId;
        String accessKey;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (long) params[0];
            photoId = (long) params[1];
            accessKey = (String) params[2];
            try {
                api.a(ownerId, photoId, accessKey);
            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {

                    Toast.makeText(
                            getActivity(),
                            getActivity().getResources().getString(R.string.photo_copied),
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Mirrors LikePhotoTask without an access key. On success the counter text and n drop by one
     * and p becomes false; params are Long, Long, Integer.
     */
    class UnlikePhotoTask extends AsyncTask {
        long ownerId;
        long photoId;
        int position;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (Long) params[0];
            photoId = (Long) params[1];
            position = (Integer) params[2];
            try {

                api.a(Long.valueOf(ownerId), Long.valueOf(photoId), "photo");

            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    if (position == photoPager.getCurrentItem()) {
                        // "8" becomes "7"; the same parsing rule as in the like task applies.
                        int counter = Integer.parseInt(likesButton.getText().toString()) - 1;
                        likesButton.setText(String.valueOf(counter));
                        likesButton.setCompoundDrawablesWithIntrinsicBounds(unlikedIcon, null, null, null);
                    }
                    photos.get(position).n--;
                    photos.get(position).p = false;
                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }


        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches the full record for one page and copies it into the stored Photo; instantiateItem
     * starts it once per page. Params arrive as long owner, long photo, int page index and String
     * key.
     */
    class LoadPhotoTask extends AsyncTask {
        long ownerId;
        long photoId;
        int position;
        String accessKey;
        ArrayList<Photo> loadedPhotos;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (long) params[0];
            photoId = (long) params[1];
            position = (int) params[2];
            accessKey = (String) params[3];
            try {
                // Example: owner 5, photo 42 and key "k1" give "5_42_k1"; without a key the string
                // is "5_42".
                String photoPid = String.valueOf(ownerId) + "_" + String.valueOf(photoId);
                if (accessKey != null)
                    photoPid += "_" + accessKey;

                loadedPhotos = api.f(photoPid);
            } catch (Exception e) {
                Utils.logError("Can't get GGGG. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);

            Utils.logError(String.valueOf(photoPager.getCurrentItem()) + " " + String.valueOf(position));
            try {
                Photo photo = photos.get(position);
                // Read before the success check. If the request failed, loadedPhotos is null, this
                // line throws, and the catch skips the UI refresh, leaving the Photo unchanged.
                Photo loadedPhoto = loadedPhotos.get(0);
                if (success) {
                    // Nine fields are copied; f, a, e, u, x and t keep the values set in onCreate.
                    photo.q = loadedPhoto.q;
                    photo.n = loadedPhoto.n;
                    photo.p = loadedPhoto.p;
                    photo.m = loadedPhoto.m;
                    photo.l = loadedPhoto.l;
                    photo.b = loadedPhoto.b;
                    photo.y = loadedPhoto.y;
                    photo.o = loadedPhoto.o;
                    photo.c = loadedPhoto.c;
                }
                // Controls are refreshed only while the user is still on this page. Otherwise
                // showPhoto picks up the copied values on the next page change.
                if (photoPager.getCurrentItem() == position) {
                    noteText.setText(photo.l);
                    likesButton.setText(String.valueOf(photo.n));
                    commentsButton.setText(String.valueOf(photo.q));
                    usersButton.setText(String.valueOf(photo.o));
                    if (photo.p) {
                        likesButton.setCompoundDrawablesWithIntrinsicBounds(likedIcon, null, null, null);
                    } else {
                        likesButton.setCompoundDrawablesWithIntrinsicBounds(unlikedIcon, null, null, null);
                    }

                    // Uses the loaded record's b and e. Items are only switched on here; hiding
                    // them is left to showPhoto.
                    if (loadedPhoto.b > 0 && loadedPhoto.e != AccountCache.userId) {
                        goToAlbumItem.setVisible(true);
                    }

                    if (loadedPhoto.e != AccountCache.userId && !isAdmin) {
                        moveToAlbumItem.setVisible(false);
                        editItem.setVisible(false);
                        deleteItem.setVisible(false);
                        ownerItem.setVisible(true);
                        setCoverItem.setVisible(false);
                    } else {
                        if (loadedPhoto.b > 0) {
                            moveToAlbumItem.setVisible(true);
                            setCoverItem.setVisible(true);
                        }
                        editItem.setVisible(true);
                        deleteItem.setVisible(true);
                        ownerItem.setVisible(false);
                    }
                }
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * URL of the placeholder image, replaced in onCreate by the "default_photo" argument.
     */
    protected String defaultPhoto = "";

    /**
     * Pages left of centre slide normally, while the page coming from the right stays in place,
     * fading and shrinking toward minScale.
     */
    public static class ZoomOutPageTransformer
            implements ViewPager.PageTransformer {
        private static float minScale = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from centre in page widths: 0 is centred, -1 is one
            // page to the left, 1 is one page to the right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between minScale and 1)
                float scaleFactor = minScale
                        + (1 - minScale) * (1 - Math.abs(position));
                // Example: position 0.5 gives alpha 0.5, a translation of half a page width back
                // toward centre, and scale 0.75 + 0.25 × 0.5 = 0.875. At position 1 the scale
                // reaches 0.75 and alpha reaches 0.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Params arrive as Long owner, Long photo, Long album, Integer page index and String album
     * title. On success the photo leaves the viewer, the activity result receives its index, and a
     * toast names the album in quotes. An exception inside showResult also shows the error toast.
     */
    class MovePhotoTask extends AsyncTask {
        long ownerId;
        long photoId;
        long albumId;
        int position;
        String albumTitle;
        Boolean success = true;

        protected Void doWork(Object... params) {
            ownerId = (Long) params[0];
            photoId = (Long) params[1];
            albumId = (Long) params[2];
            position = (Integer) params[3];
            albumTitle = (String) params[4];
            try {

                // success takes the Boolean result of api.c.
                success = api.c(Long.valueOf(ownerId), Long.valueOf(photoId), Long.valueOf(albumId));

            } catch (Exception e) {
                Utils.logError("Can't send message. " + e.getMessage());
                success = false;
            }
            return null;
        }

        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("position", position);
                    getActivity().setResult(android.app.Activity.RESULT_OK, returnIntent);
                    photos.remove(position);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(
                            getActivity(),
                            getActivity().getResources().getString(R.string.photo_moved_success) + " \"" + albumTitle + "\"",
                            Toast.LENGTH_SHORT
                    ).show();
                    if (photos.size() > 0) {
                        // Rebuilds the pager the same way ConfirmTagTask does: sets the adapter
                        // again and opens index 0, or closes the activity when no photos remain.
                        photoPager.setAdapter(adapter);
                        showPhoto(0);
                    } else {
                        getActivity().finish();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                Utils.logDebugLine("lol");
            }


        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return doWork(voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Void) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


}
