/*
 * Shows a grid of photos from one album, the photos tagged with a user, or all of an owner's
 * photos, and can act as a photo picker that returns a selection to the calling activity. onCreate
 * reads the arguments and the saved sort order, onCreateView builds the views, the fading header
 * and either the picker bar or tap-to-open handling, and onViewCreated starts loading. Loading is
 * either AlbumLoadTask followed by PhotosLoadTask, or PhotosLoadTask alone. Scrolling near the end
 * runs MorePhotosTask, which appends to the shared photoList and advances photosOffset, with the
 * loading flag keeping page loads from overlapping. In picker mode every selection change updates
 * the counters, selectedPhotos and the activity result.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.FloatingActionButton;
import com.quavoto.views.NoDataView;
import com.perm.kate.api.Album;
import com.perm.kate.api.Photo;

import java.util.ArrayList;

public class PhotoAlbumFragment extends Fragment implements  AbsListView.OnScrollListener {
    /**
     * Read from the "attach_limit" argument, defaulting to 1000 when the argument is missing.
     */
    int attachLimit;
    Button acceptButton;
    Button cancelButton;
    ProgressBar progressBar;
    GridView gridView;
    PhotoAdapter adapter;
    /**
     * Created in onCreate only when AccountCache.token is non-null, and called from the tasks'
     * background threads.
     */
    com.perm.kate.api.a_2 apiClient;
    ImageLoader imageLoader;
    /**
     * imageUrls, uidList, pidList and tagList are parallel lists that are rebuilt on each grid tap
     * and sent to the image viewer, so index i in each refers to the same photo.
     */
    ArrayList<String> imageUrls;
	ArrayList<String> uidList;
	ArrayList<String> pidList;
	/**
	 * In picker mode this is replaced by the "selected_photos" argument, which may be null, so the
	 * selection methods recreate it when they find null.
	 */
	ArrayList<Photo> selectedPhotos;
	ArrayList<String> tagList;
	long albumId;
    /**
     * A positive ownerId is sent as a user id and any other value as a group id; see openAddPhoto.
     */
    long ownerId;
	MenuItem reverseItem;
    MenuItem addPhotoItem;
	/**
	 * Stored in default shared preferences under "photos_reverse_order", so the chosen order
	 * carries over to later instances.
	 */
	boolean reverseOrder;
    /**
     * Created lazily and shared by updateResult and the accept button, so the "accepted" flag set
     * on accept stays beside the selection extras.
     */
    Intent resultIntent;
    /**
     * selectedCount starts from "selected_photos_count" and totalAttachCount from
     * "total_att_count". Both go up and down together by one per selection change.
     */
    int selectedCount;
    public int totalAttachCount;
    boolean canUpload;
    ActionBar actionBar;
	Context context;
	/**
	 * True while PhotosLoadTask or MorePhotosTask is running. The scroll callback checks it so it
	 * does not start a second page load.
	 */
	boolean loading;
    int totalCount;
	/**
	 * Result of the last full load. Its list a holds the loaded photos, and b is compared with
	 * that list's size to decide whether more pages remain.
	 */
	com.perm.kate.api.am photoList;
    /**
     * An AsyncTask runs only once, so each reload creates a new instance. Its status is checked
     * first so full loads do not overlap.
     */
    PhotosLoadTask photosTask;
    AlbumLoadTask albumTask;
    /**
     * Number of photos loaded so far, sent as the offset of the next page request.
     */
    int photosOffset;
    boolean isOwnAlbum, photosWithUser, needGetAlbum, showMyPhotoTags, pickPhotos, allPhotos;
	boolean isAdmin;
	String title, description;
    Boolean unusedFlag;
	ImageView coverView;
	String coverUrl;
    ViewGroup topBar;
	TextView titleView;
	TextView subtitleView;
    /**
     * Set in onCreateView and passed to PhotoAdapter so the adapter can call back into this
     * fragment.
     */
    public PhotoAlbumFragment selfRef;
    FloatingActionButton fab;
    View bottomBar;
    /**
     * Used to ignore the first onItemSelected callback, which follows the spinner's
     * setSelection(1) during setup, so that call does not navigate away.
     */
    boolean spinnerInitial;

    Animation moveDownAnim, moveUpAnim, fadeOutAnim, fadeInAnim;
    /**
     * animating is set true when either move animation starts and false when it ends.
     */
    boolean animating, viewCreated;
    boolean showFab;

    NoDataView noDataView;

    /**
     * Builds both tasks up front so the getStatus checks in reloadPhotos, onViewCreated and
     * onOptionsItemSelected never meet a null task.
     */
    public PhotoAlbumFragment(){
        unusedFlag = false;
        isOwnAlbum = false;
        imageLoader = ImageLoader.getInstance();
        totalCount = 0;
        needGetAlbum = false;
        photosTask = new PhotosLoadTask();
        albumTask = new AlbumLoadTask();
        reverseOrder = false;
        selectedCount = 0;
        totalAttachCount = 0;
        canUpload = false;
        photosWithUser = false;
        showMyPhotoTags = false;
        pickPhotos = false;
        photosOffset = 0;
        isAdmin = false;
        imageUrls = new ArrayList<String>();
        uidList = new ArrayList<String>();
        pidList = new ArrayList<String>();
        tagList = new ArrayList<String>();
        selectedPhotos = new ArrayList<Photo>();
        spinnerInitial = true;
        animating = false;
        viewCreated = false;
        showFab = false;
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK reloads the whole grid whatever the request code, which covers a return
		// from the add-photo screen started with request code 6000.
		if (resultCode == Activity.RESULT_OK) {
			photosTask = new PhotosLoadTask();
        	photosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Marks each loaded photo whose a matches a selected photo by setting its K flag, stopping at
     * the first match. This is a nested scan costing loaded times selected comparisons. It never
     * clears K, and any exception, such as a null photoList before the first load, is only logged.
     */
    public void matchSelectedPhotos(){
        try{
            if(selectedPhotos == null){
                selectedPhotos = new ArrayList<Photo>();
            }
            for(int i = 0; i < photoList.a.size(); i++){
                for(int j = 0; j < selectedPhotos.size(); j++){
                    if(photoList.a.get(i).a == selectedPhotos.get(j).a){
                        photoList.a.get(i).K = true;
                        break;
                    }
                }
            }
        }
        catch (Exception ex){
            Utils.logError("Error matching photos");
        }
    }

    /**
     * Counts and the activity result are updated before the photo is appended, and no limit is
     * checked here. Needs the views from onCreateView because updateAttachmentButton writes to
     * acceptButton.
     */
    public void addSelectedPhoto(Photo photo){
        selectedCount++;
        totalAttachCount++;
        updateAttachmentButton();
        updateResult();
        if(selectedPhotos == null){
            selectedPhotos = new ArrayList<Photo>();
        }
        selectedPhotos.add(photo);
    }

    /**
     * Writes the three selection extras and sets result code 1000 on the host activity, so the
     * fragment must be attached when this is called.
     */
    public void updateResult(){
        if(resultIntent == null){
            resultIntent = new Intent();
        }
        resultIntent.putExtra("count", selectedCount);
        resultIntent.putParcelableArrayListExtra("selected_photos", selectedPhotos);
        resultIntent.putExtra("total_att_count", totalAttachCount);
        getActivity().setResult(1000, resultIntent);
    }

    /**
     * Removes only the first entry with the same a. The counters are decremented even when no
     * entry matches.
     */
    public void removeSelectedPhoto(Photo photo){
        selectedCount--;
        totalAttachCount--;
        updateAttachmentButton();
        updateResult();
        if(selectedPhotos == null){
            selectedPhotos = new ArrayList<Photo>();
        }
        for(int i = 0; i < selectedPhotos.size(); i++){
            if(selectedPhotos.get(i).a == photo.a){
                selectedPhotos.remove(i);
                break;
            }
        }
    }

    public void updateAttachmentButton(){
        // With selectedCount 3 the label becomes the attachments string plus " 3" and the button
        // is enabled. At 0 it shows the bare label and is disabled, so an empty selection cannot
        // be accepted.
        if(selectedCount > 0){
            acceptButton.setText(getActivity().getString(R.string.attachments) + " " + String.valueOf(selectedCount));
            acceptButton.setEnabled(true);
        }
        else{
            acceptButton.setText(getActivity().getString(R.string.attachments));
            acceptButton.setEnabled(false);
        }
    }

    /**
     * Opens fragment code 21 in MainFragmentActivity for this album. For example, ownerId 42 is
     * sent as "owner_id", while ownerId -42 is sent unchanged as "group_id".
     */
    public void openAddPhoto(){
        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
        intent.putExtra("fragment", 21);
        intent.putExtra("album_id", albumId);
        if(ownerId > 0)
            intent.putExtra("owner_id", ownerId);
        else
            intent.putExtra("group_id", ownerId);
        startActivityForResult(intent, 6000);
    }

    public void reloadPhotos(){
        // A task that has finished or never started is replaced. A running one is left alone, so
        // repeated taps on the retry action do not stack loads.
        if(photosTask.getStatus() != AsyncTask.Status.RUNNING){
            photosTask = new PhotosLoadTask();
            photosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }
    }

    /**
     * Full reload that replaces photoList, resets photosOffset and builds a new adapter, hiding
     * the grid and the empty view while the request runs.
     */
    class PhotosLoadTask extends AsyncTask<Void, Void, Void>{
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            gridView.setVisibility(View.INVISIBLE);
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            noDataView.hide();
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                // photosWithUser takes priority over allPhotos. The all-photos request uses a page
                // size of 200 with two fixed true flags and ignores reverseOrder, while the other
                // two requests use 1000 and follow reverseOrder.
                if(photosWithUser){
                    photoList = apiClient.a(ownerId, 0, 1000, reverseOrder);
                }
                else{
                    if(allPhotos){
                        photoList = apiClient.a(ownerId, 0, 200, true, true);
                    }
                    else{
                        photoList = apiClient.a(ownerId, albumId, 0, 1000, reverseOrder);
                    }
                }
            } catch (Exception ex) {
                // A null apiClient, when no token was cached, also ends here through the exception
                // it raises, so the user sees the connection-error view.
                success = false;
                Utils.logError("Can't get photos. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if(success){
                    // If 1000 photos come back, the next MorePhotosTask requests from offset 1000.
                    photosOffset = photoList.a.size();
                    adapter = new PhotoAdapter(getActivity(), photoList.a, pickPhotos, selfRef);
                    // Selection flags are set before the adapter is attached, so checked photos
                    // show as checked from the first draw.
                    if(pickPhotos){
                        matchSelectedPhotos();
                    }
                    gridView.setAdapter(adapter);
                    new ListAnimator(getActivity(), gridView).animateDefault();
                    // The header bar is hidden whenever the grid is empty or the load failed, so
                    // the empty or error view is not covered by it.
                    if (adapter.getCount() == 0){
                        noDataView.showEmpty();
                        topBar.setVisibility(View.GONE);
                    }
                    else{
                        topBar.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    noDataView.showConnectionError();
                    topBar.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                Utils.logError("Can't set photos. " + ex.getMessage());
            }
            // Reset outside the try block, so an exception while updating the views does not stop
            // later page loads.
            loading = false;
        }
    }

	
	
	/**
	 * Shows the current title, description and cover. An empty or null description hides the
	 * subtitle. The cover is fetched asynchronously and set only on success, and failures leave
	 * the old image. Called from onViewCreated and again after AlbumLoadTask finds the album.
	 */
	public void loadAlbumInfo() {
		try{
			titleView.setText(title);
			if(this.description != null && this.description.length() > 0){
				subtitleView.setText(description);
			}
			else{
				subtitleView.setVisibility(View.GONE);
			}
			ImageLoader.getInstance().loadImage(this.coverUrl, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
			    @Override
			    public void onLoadingStarted(String imageUri, View view) {
			    }

			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			        coverView.setImageBitmap(loadedImage);
			    }

			    @Override
			    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

			    }

			    @Override
			    public void onLoadingCancelled(String imageUri, View view) {
			    }
			});
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    
    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        // Read before the arguments so the first request already uses the saved order.
        reverseOrder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("photos_reverse_order", false);
		Bundle args = getArguments();
		if (args != null) {
			ownerId = args.getLong("uid");
			albumId = args.getLong("aid");
			title = args.getString("title");
			description = args.getString("description");
			showMyPhotoTags = args.getBoolean("myPhotoTags", false);
			coverUrl = args.getString("cover");
			photosWithUser = args.getBoolean("photosWithUser", false);
			needGetAlbum = args.getBoolean("needGetAlbum", false);
            canUpload = args.getBoolean("can_upload", false);
            pickPhotos = args.getBoolean("pick_photos", false);
            // The album counts as the user's own only when its owner id equals the cached account
            // id.
            isOwnAlbum = ownerId == AccountCache.userId;
            isAdmin = args.getBoolean("is_admin", false);
            selectedCount = args.getInt("selected_photos_count", 0);
            // The incoming selection and attachment total are taken only in picker mode, while
            // "selected_photos_count" is read in every mode.
            if(pickPhotos){
                selectedPhotos = args.getParcelableArrayList("selected_photos");
                totalAttachCount = args.getInt("total_att_count", 0);
            }
            attachLimit = args.getInt("attach_limit", 1000);
            allPhotos = args.getBoolean("all_photos", false);
        }
        // A retained instance keeps adapter and photoList when the view is recreated, and
        // onViewCreated then reuses them instead of fetching again. Tag mode opts out and reloads
        // each time.
        if(!showMyPhotoTags){
            setRetainInstance(true);
        }
        if (AccountCache.token != null){
            apiClient = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        }
        // For example, an own album with albumId 5 outside picker mode shows the add button, while
        // albumId 0 or picker mode hides it.
        if((canUpload || isOwnAlbum) && albumId > 0 && !pickPhotos){
            showFab = true;
        }
    }


    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // Tag mode gets no menu. Elsewhere the reverse item is checked to match the saved order.
        if(!showMyPhotoTags){
            inflater.inflate(R.menu.vk_photo_album, menu);
            reverseItem = menu.findItem(R.id.reverse);
            addPhotoItem = menu.findItem(R.id.addPhoto);
            if(reverseOrder){
                reverseItem.setChecked(true);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vk_photo_album_fragment, null);
        context = getActivity();
        noDataView = (NoDataView) v.findViewById(R.id.no_data_view);
        noDataView.setOnActionClickListener(new NoDataView.ActionListener() {
            @Override
            public void onAction() {
                reloadPhotos();
            }
        });
        ((SwipeRefreshLayout) v.findViewById(R.id.swipe_container)).setEnabled(false);
        selfRef = this;
        gridView = (GridView) v.findViewById(R.id.gridView);
        coverView = ((ImageView) v.findViewById(R.id.image_view));
        // Multiplying by grey 210 scales each colour channel to about 82 percent, darkening the
        // cover under the title text.
        coverView.setColorFilter(Color.rgb(210, 210, 210), PorterDuff.Mode.MULTIPLY);
        titleView = (TextView) v.findViewById(R.id.title);
        subtitleView = ((TextView) v.findViewById(R.id.subtitle));
        topBar = (ViewGroup) v.findViewById(R.id.top_bar);
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        if(fab != null){
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddPhoto();
                }
            });
            fab.setColor(Lounge.themeManager.overlayColor);
        }

        Utils.isTablet();
        int topBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        int headerHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);

        // The host must be an AwesomeActivity, because its container and toolbar form the header
        // that fades in.
        final ViewGroup container = ((AwesomeActivity) getActivity()).getContainer();

        // In album mode the toolbar and container start fully transparent so the cover shows
        // through. The header height becomes the album top padding plus 2dp, and the top bar also
        // covers the status bar on Lollipop and later.
        if(!photosWithUser){
            ((AwesomeActivity) getActivity()).getContainer().setBackgroundColor(Lounge.themeManager.baseColor);
            ((AwesomeActivity) getActivity()).setBusy(false);
            ((AwesomeActivity) getActivity()).getToolbar().getBackground().setAlpha(0);
            ((AwesomeActivity) getActivity()).getContainer().getBackground().setAlpha(0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                topBarHeight += Utils.getStatusBarHeight();

            headerHeight = getResources().getDimensionPixelSize(R.dimen.photo_album_top_padding) +
                    Utils.dpToPx(2);

            container.setBackgroundColor(Lounge.themeManager.baseColor);
        }
        else{
            // In photos-with-user mode the extra status-bar height is added only inside
            // MainFragmentActivity on Lollipop and later, where the status bar is also coloured.
            if (getActivity() instanceof MainFragmentActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                int statusBarHeight = Utils.getStatusBarHeight();
                topBarHeight += statusBarHeight;
                headerHeight += statusBarHeight;
                getActivity().getWindow().setStatusBarColor(Lounge.themeManager.darkColor);
            }

            titleView.setVisibility(View.GONE);
        }

        // With a 300px header, the fade spans the first 200px of scrolling.
        final int startFadeHeight = (int) (headerHeight / 1.5);
        TabScrollHelper tabScrollHelper = new TabScrollHelper(topBar, topBarHeight);
        tabScrollHelper.setScaleFactor(1f);

        final int finalHeaderHeight = headerHeight;
        tabScrollHelper.attachListView(gridView, null, true, headerHeight, 0, new ScrollCallback() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // A page load starts only when scrolling stops within the last three cells, no
                    // load is running, and the total b is larger than the loaded count. The local
                    // task shadows the field, so the field still refers to the full-load task.
                    if (gridView.getLastVisiblePosition()>=(gridView.getCount()-3)) {
                        if(!loading&& photoList.b > photoList.a.size()){
                            MorePhotosTask photosTask = new MorePhotosTask();
                            photosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // headerTop equals the first cell's top minus the header height. With a 300px
                // header and the first cell at 200px, headerTop is -100, which gives 100*100/200 =
                // 50 percent and then 50*255/100 = 127 alpha. A top of 290px or more keeps it
                // transparent, and 100px or less makes it opaque.
                if (!photosWithUser && gridView.getFirstVisiblePosition() == 0) {
                    View firstChild = gridView.getChildAt(0);
                    if (firstChild != null) {
                        int top = firstChild.getTop();
                        int headerTop = -(finalHeaderHeight - top);

                        if(headerTop >= -10){
                            container.getBackground().setAlpha(0);
                        }
                        else if(-headerTop >= startFadeHeight) {
                            container.getBackground().setAlpha(255);
                        }
                        else {
                            int needAlpha = (-headerTop) * 100 / startFadeHeight;
                            needAlpha = needAlpha * 255 / 100;
                            container.getBackground().setAlpha(needAlpha);
                        }
                    }
                }
            }
        }, fab);
        tabScrollHelper.addHeader(container, false, null);

        // The top padding places the first row below the header; the fade arithmetic above depends
        // on this same height.
        gridView.setPadding(0, headerHeight, 0, 0);

        fab.setVisibility(showFab ? View.VISIBLE : View.GONE);

        viewCreated = true;

        moveDownAnim = AnimationUtils.loadAnimation(context, R.anim.move_down_200);

        moveDownAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        moveUpAnim = AnimationUtils.loadAnimation(context, R.anim.move_up_200);

        moveUpAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        setHasOptionsMenu(true);
        bottomBar = v.findViewById(R.id.bottomBar);

        acceptButton = (Button) v.findViewById(R.id.accept);
        // Marks the result as accepted and rewrites the selection extras under result code 1000
        // before closing the activity.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(resultIntent == null){
                    resultIntent = new Intent();
                }
                resultIntent.putExtra("accepted", true);
                updateResult();
                getActivity().finish();
            }
        });
        cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets result code 2000 with no data, so the caller gets no selection.
                getActivity().setResult(2000);
                getActivity().finish();
            }
        });
        // In picker mode taps go to the adapter instead of the viewer. The bottom padding becomes
        // 48dp, and turning off clip-to-padding lets the last row scroll above the bottom bar.
        if(pickPhotos){
            bottomBar.setVisibility(View.VISIBLE);
            gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(),
                    gridView.getPaddingBottom(), Utils.dpToPx(48));
            gridView.setClipToPadding(false);
            updateAttachmentButton();
        }else{
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // All four lists are rebuilt from every loaded photo, so the tapped position
                    // indexes the same photo in each list sent to the viewer.
                    imageUrls.clear();
                    uidList.clear();
                    pidList.clear();
					tagList.clear();
                    for (int i=0; i<photoList.a.size(); i++) {
                        imageUrls.add(Photo.a(photoList.a.get(i)));
                        uidList.add(String.valueOf(photoList.a.get(i).e));
                        pidList.add(String.valueOf(photoList.a.get(i).a));
						if(showMyPhotoTags){
							tagList.add(String.valueOf(photoList.a.get(i).x));
						}
                    }
                    Intent intent = new Intent(getActivity(), VkImageViewerActivity.class);
                    intent.putExtra("imagesURLs", imageUrls);
                    intent.putExtra("uids", uidList);
                    intent.putExtra("pids", pidList);
                    intent.putExtra("position", position);
                    intent.putExtra("is_admin", isAdmin);
                    intent.putExtra("uid", ownerId);
					if(showMyPhotoTags){
						intent.putExtra("showConfirmationControls", true);
						intent.putExtra("tags", tagList);
					}
                    Photo clicked = photoList.a.get(position);
                    // The viewer's first image is E when J is set and E is non-null, A when J is
                    // set and E is null, and f otherwise.
                    intent.putExtra("default_photo", clicked.J ? (clicked.E != null ? clicked.E : clicked.A) : clicked.f);

                    // The viewer grows out of the tapped cell's bounds.
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    getActivity().startActivity(intent, options.toBundle());
                }
            });

            if (photosWithUser){
                AwesomeActivity appa2 = (AwesomeActivity)getActivity();
                actionBar = appa2.getSupportActionBar();
                spinnerInitial = true;
                // Only photos-with-user mode reaches this block; the own-account case swaps the
                // toolbar title for the navigation spinner.
                appa2.setBusy(true);

                if(isOwnAlbum){
                    Spinner spinner = appa2.getSpinner();
                    spinner.setVisibility(View.VISIBLE);
                    actionBar.setDisplayShowTitleEnabled(false);
                    String selections[] = getActivity().getResources().getStringArray(R.array.photos_navigation);
                    spinner.setAdapter(new TypefaceSpinnerAdapter(getActivity(), selections, getActivity().getResources().getString(R.string.messages)));
                    spinner.setSelection(1);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            if(spinnerInitial){
                                spinnerInitial = false;
                            }
                            else{
                                int selected = 0;
                                // Position 0 opens fragment code 18 and position 1 opens 19; any
                                // other position sends 0. MainActivity reads the code under
                                // "fragmentCode" and MainFragmentActivity under "fragment".
                                switch(position){
                                    case 0:
                                        selected = 18;
                                        break;
                                    case 1:
                                        selected = 19;
                                        break;
                                }
                                FragmentActivity activity = getActivity();
                                Bundle b = new Bundle();
                                if(activity instanceof MainActivity){
                                    b.putInt("fragmentCode", selected);
                                    b.putLong("uid", AccountCache.userId);
                                    b.putString("title", context.getResources().getString(R.string.photos_with_user));
                                    b.putBoolean("photosWithUser", true);
                                    ((MainActivity)getActivity()).switchFragment(b, false);
                                }
                                else if(activity instanceof MainFragmentActivity){
                                    b.putInt("fragment", selected);
                                    b.putLong("uid", AccountCache.userId);
                                    b.putBoolean("photosWithUser", true);
                                    b.putString("title", context.getResources().getString(R.string.photos_with_user));
                                    ((MainFragmentActivity)getActivity()).showFragment(b);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                else{
                    actionBar.setTitle(context.getResources().getString(R.string.photo_albums));
                }
                // Inside this block photosWithUser is always true, so this title replaces the one
                // set just above.
                if(photosWithUser){
                    actionBar.setTitle(context.getResources().getString(R.string.photos_with_user));
                }
            }
        }

        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

		return v;
    }

    
    /**
     * Loads the next page from photosOffset with the same request shape as PhotosLoadTask and
     * appends it to photoList.a. On failure nothing is appended and no error view is shown, and
     * since loading is reset, the next idle scroll near the end tries again.
     */
    class MorePhotosTask extends AsyncTask<Void, Void, Void>{
        boolean success = true;
        /**
         * Kept apart from the onPostExecute parameter of the same name, which is why that method
         * reads this.result.
         */
        com.perm.kate.api.am result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(photosWithUser){
                    result = apiClient.a(ownerId, photosOffset, 1000, reverseOrder);
                }
                else if(allPhotos){
                    result = apiClient.a(ownerId, photosOffset, 200, true, true);
                }
                else{
                    result = apiClient.a(ownerId, albumId, photosOffset, 1000, reverseOrder);
                }
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get photos. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if(success){
                    // From offset 1000, a page of 1000 moves the offset to 2000.
                    photosOffset += this.result.a.size();
                    photoList.a.addAll(this.result.a);
                    adapter.notifyDataSetChanged();
                    // Newly appended photos that are already in the selection are marked too.
                    if(pickPhotos){
                        matchSelectedPhotos();
                    }
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                Utils.logError("Can't set photos. " + ex.getMessage());
            }
            loading = false;
        }
    }


    
    /**
     * Fetches the album list for ownerId and albumId so that title, description and cover are
     * known before the photos load. Runs only when "needGetAlbum" was passed.
     */
    class AlbumLoadTask extends AsyncTask<Void, Void, Void>{
        boolean success = true;
        ArrayList<Album> albums;
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                albums = apiClient.a(Long.valueOf(ownerId), Long.valueOf(albumId));
            } catch (Exception ex) {
            	success = false;
            	Utils.logError("Can't get album. "+ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the album whose a equals albumId is used. If none matches, no photo load is
            // started and the empty view is shown; a failed lookup shows the connection error.
            if(success){
            	try{
					for(int i=0; i<albums.size(); ++i){
						if(albumId == albums.get(i).a){
							// Fields d, e and k of the matched album become the title, description
							// and cover URL used by loadAlbumInfo.
							title = albums.get(i).d;
							description = albums.get(i).e;
							coverUrl = albums.get(i).k;
							// Matches onViewCreated, where tag mode also skips the album header.
							if(!showMyPhotoTags){
								loadAlbumInfo();
							}
							photosTask = new PhotosLoadTask();
	        				photosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
							return;
						}
					}
					noDataView.showEmpty();
            	}
            	catch(Exception ex){
            		Utils.logError("Can't set album. "+ex.getMessage());
            	}
            }
            else{
                noDataView.showConnectionError();
            }
            // Reached only after a failure or when no album matched, because a match returns early
            // and leaves these views to PhotosLoadTask.
            topBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        switch (item.getItemId()) {
        	case R.id.reverse:{
                // While a full load is running the toggle is ignored, but the method still returns
                // true, so the tap is consumed without changing anything.
                if(photosTask.getStatus() != AsyncTask.Status.RUNNING){
                    item.setChecked(!item.isChecked());
                    reverseOrder = !reverseOrder;
                    // commit writes the preference synchronously before the reload starts.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("photos_reverse_order", reverseOrder).commit();
                    photosTask = new PhotosLoadTask();
                    photosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                }
        	}
        	return true;
            case R.id.addPhoto:
                openAddPhoto();
                break;
        	case R.id.copyLink:{
        		// The copied text is a fixed prefix followed by ownerId, an underscore and
        		// albumId; for example, ownerId 7 and albumId 12 end in "7_12".
        		String copyString = "vk.com/album"+String.valueOf(ownerId)+"_"+String.valueOf(albumId);
        		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        		ClipData clip = ClipData.newPlainText("Copied Text", copyString);
        		clipboard.setPrimaryClip(clip);
        		Toast.makeText(getActivity(), R.string.linkCopied, Toast.LENGTH_SHORT).show();
            }
            break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == SCROLL_STATE_IDLE){
            if(gridView.getCount() < totalCount && gridView.getLastVisiblePosition() >= (gridView.getCount() - 3)){
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A non-null adapter means a retained instance already holds data, so it is only reattached to
     * the new grid. Otherwise either the album lookup runs first, and it then starts the photo
     * load, or the photos load directly.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(adapter == null){
            if(needGetAlbum){
                if(albumTask.getStatus() != AsyncTask.Status.RUNNING){
                    albumTask = new AlbumLoadTask();
                    albumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }
            else{
                reloadPhotos();
            }
        }else{
            gridView.setAdapter(adapter);

            if (adapter.getCount() == 0){
                noDataView.showEmpty();
                topBar.setVisibility(View.GONE);
            }
            else{
                topBar.setVisibility(View.VISIBLE);
            }
        }

        // When needGetAlbum is set, this first shows the argument values, and the header is filled
        // again after the album lookup succeeds.
        if(!showMyPhotoTags){
            loadAlbumInfo();
        }
    }
}
