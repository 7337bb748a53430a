/*
 * A fragment that lists videos for the signed-in account, another user or a community, either as
 * one page of sections with dividers or as a single section, album or album list, depending on the
 * mode it is given. onCreate reads the mode, owner id and flags from the arguments and then from
 * saved state. onCreateView wires the list, swipe refresh, search and add button, and
 * onViewCreated fills the list from cached data. When that cache is empty, onViewCreated starts a
 * first load once layout has run. LoadVideosTask fetches one page, refills the shared AccountCache
 * lists for the account's own videos or this fragment's own section lists for anyone else, and
 * rebuilds the flat row list. Long-press actions run separate tasks to add, share, edit or delete
 * a video.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.FloatingActionButton;
import com.quavoto.views.NoDataView;
import com.perm.kate.api.Video;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ay;
import com.perm.utils.Attach;

import java.util.ArrayList;

/**
 * Each row is a Video whose A field is "normal", "divider" or "album", and click handling branches
 * on that field. The mode field picks what is shown: 1 is the sectioned overview, and 2 to 5 are
 * the single lists a divider or album row opens, titled in onActivityCreated.
 */
public class VideoListFragment extends Fragment implements OnScrollListener{

	boolean pickMode;
	/**
	 * Defaults to 1 when no arguments give a mode. LoadVideosTask has fetch branches only for 1,
	 * 3, 4 and 5, so mode 2 always shows the list passed in its arguments.
	 */
	private int mode = 1;
	ListView listView;
	/**
	 * Compared with AccountCache.userId to decide ownership. A negative id, together with isAdmin,
	 * unlocks the admin long-press menu, and a positive id that is not the account's hides the add
	 * menu item.
	 */
	Long userId;
	Boolean hasPendingLoad = false;
	/**
	 * Only ever set true in mode 1. It decides whether data goes through the shared AccountCache
	 * lists or through the notMy lists held by this fragment.
	 */
	Boolean isOwnVideos = false;
	ImageLoader imageLoader = ImageLoader.getInstance();
	a_2 api;
	ArrayList<Video> videos;
	SwipeRefreshLayout refreshLayout;
	VideoAdapter adapter;
	Context context;
	/**
	 * The server's total for the main list, taken from each successful response. It stays 0 until
	 * the first load, which loadVideos treats as unknown.
	 */
	int totalCount = 0;
	boolean isAdmin = false;
	VideoEditDialog editDialog;
	final int messageRequestCode = 1000;
	/**
	 * Number of main-list items already loaded, used as the paging start for the next request. It
	 * is reset by a refresh, advanced by each page and lowered by one delete from the own cache.
	 */
	int offset = 0;
	Video videoToSend;
	ProgressBar progressBar;
	/**
	 * -2 unless an album was opened. Mode 5 sends it as the album to fetch, and delete requests
	 * always pass it.
	 */
	Long albumId = -2l;
	VideoUploadDialog uploadTask;
	/**
	 * Set in LoadVideosTask.onPreExecute and cleared when its result is handled, so loadVideos
	 * drops calls made while a page is in flight.
	 */
	boolean loading = false;
	/**
	 * The four notMy lists hold the sections for someone else's videos and are saved across
	 * recreation. In mode 2, notMyVideos instead holds the album list handed over in the
	 * arguments.
	 */
	ArrayList<Video> notMyVideos = new ArrayList<Video>();
	ArrayList<Video> notMyAlbums = new ArrayList<Video>();
	ArrayList<Video> notMyTags = new ArrayList<Video>();
	ArrayList<Video> notMyUploaded = new ArrayList<Video>();
	/**
	 * Request code for nested video lists and search. A successful result is passed straight up,
	 * so a pick made several screens deep reaches the first caller.
	 */
	final int videoRequestCode = 12121;
	Animation fadeOutAnimation;
	Animation fadeInAnimation;
	Toolbar toolbar;
	ActionBar actionBar;
	NoDataView noDataView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Mode 1 keeps the title set in onCreateView. The other modes overwrite it here, and mode
		// 5 uses the album title its opener put in the arguments.
		switch(mode){
		case 2:
			((AwesomeActivity)getActivity()).getToolbar().setTitle(getString(R.string.albums));
		break;
		case 3:
			((AwesomeActivity)getActivity()).getToolbar().setTitle(getString(R.string.uploaded_videos));
		break;
		case 4:
			((AwesomeActivity)getActivity()).getToolbar().setTitle(getString(R.string.videos_with_user));
		break;
		case 5:
			Bundle b = getArguments();
			if(b != null)
				((AwesomeActivity)getActivity()).getToolbar().setTitle(b.getString("album_title"));
		break;
		}

	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);    	
    	
    	switch(requestCode){
    	// A nested list or search returned a picked video. This screen forwards the same data and
    	// closes.
    	case videoRequestCode:
    		if(resultCode == Activity.RESULT_OK){
    			getActivity().setResult(Activity.RESULT_OK, data);
    			getActivity().finish();
    		}
    		break;
    	// The recipient chooser returns "uid". A dialog then collects the message text, and Send
    	// passes the text, videoToSend and the uid, in that order, to SendVideoMessageTask.
    	case messageRequestCode:
    		if (resultCode == Activity.RESULT_OK && data !=  null){
    			final Long uid = data.getLongExtra("uid", 0);
    			// getLongExtra yields 0 when "uid" is missing, and in that case no dialog is
    			// shown.
    			if (uid == 0) break;	
    			final EditText messageInput = new EditText(getActivity());
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    			builder.setTitle(R.string.newmessage);
    			LinearLayout l = new LinearLayout(getActivity());
    			l.setOrientation(LinearLayout.VERTICAL);
    			l.setGravity(Gravity.CENTER_HORIZONTAL);
    			l.setPadding(20,20,20,5);
    			messageInput.setHint(R.string.composemessage);
    			l.addView(messageInput);
    			builder.setView(l);
    			builder.setPositiveButton(R.string.send, new Dialog.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    		    		new SendVideoMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageInput.getText().toString(), videoToSend, uid);
    		    	}
    			});
    			builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    		    		dialog.cancel();
    		    	}
    			});
    			builder.show();
    		}
    		break;
    	// Result of the gallery picker started by showAddVideoDialog. The chosen content URI is
    	// turned into a file path, and the upload dialog opens only if a path was found.
    	case 102:
    		if(resultCode == Activity.RESULT_OK){
        		String selectedVideoPath = getPathFromUri(data.getData());
        		
        		if (selectedVideoPath != null) {
        			uploadTask = new VideoUploadDialog(getActivity(), userId, false, selectedVideoPath);
        			uploadTask.show();
        		}
    		}
    		break;
    	}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActivity().invalidateOptionsMenu();
		
		Bundle b = getArguments();
		
		// Arguments are read first and saved state after, so after recreation the saved values win
		// for every key both hold.
		if(b != null){
			// Passing AccountCache.userId as the default makes a missing uid count as the
			// account's own videos.
			userId = b.getLong("uid", AccountCache.userId); // the attach pickers send no uid: they pick from my videos
			isAdmin = b.getBoolean("is_admin");
			mode = b.getInt("mode", 1);
			// The ownership test runs only in mode 1. Any other mode keeps isOwnVideos false and
			// uses the notMy lists, even for the account's own data.
			if (mode == 1)
				isOwnVideos = (userId.longValue() == AccountCache.userId ? true : false);
			pickMode = b.getBoolean("pick");
			albumId = b.getLong("album_id", -2l);
			
			// The opener of an album list passes the albums here. buildOtherVideoList then adds
			// them without a divider because the mode is not 1.
			if (mode == 2)
				notMyVideos = b.getParcelableArrayList("albums");
		}
				
		if (savedInstanceState != null){
			userId = savedInstanceState.getLong("uid");
			isAdmin = savedInstanceState.getBoolean("is_admin");
			mode = savedInstanceState.getInt("mode", 1);
			
			if (mode == 1)
				isOwnVideos = (userId.longValue() == AccountCache.userId ? true : false);
			pickMode = savedInstanceState.getBoolean("pick");
			// The restored list is cleared and refilled by the list builders in onViewCreated, so
			// only the notMy lists restored below carry data across.
			videos = savedInstanceState.getParcelableArrayList("videos");
			notMyVideos = savedInstanceState.getParcelableArrayList("not_my_videos");
			// Each restored list falls back to an empty list, because the builders and the result
			// handler call size, clear and addAll on these lists without null checks.
			if (notMyVideos == null) notMyVideos = new ArrayList<Video>();
			notMyAlbums = savedInstanceState.getParcelableArrayList("not_my_albums");
			if (notMyAlbums == null) notMyAlbums = new ArrayList<Video>();
			notMyTags = savedInstanceState.getParcelableArrayList("not_my_tags");
			if (notMyTags == null) notMyTags = new ArrayList<Video>();
			notMyUploaded = savedInstanceState.getParcelableArrayList("not_my_uploaded");
			if (notMyUploaded == null) notMyUploaded = new ArrayList<Video>();
			
			albumId = savedInstanceState.getLong("album_id", -2l);
		}
		
		// The API client is built only when a token is cached.
		if(AccountCache.token !=null){
			api = new a_2(AccountCache.token, AppConfig.appId);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vk_videos, menu);
		super.onCreateOptionsMenu(menu, inflater);

		final SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		
		SearchView searchView = (SearchView)menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(((AwesomeActivity)getActivity()).getComponentName()));
        // Typing filters the rows already loaded, through the adapter's filter. Submitting opens a
        // separate search screen.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				if (adapter != null) adapter.getFilter().filter(newText);
				return true;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent;
				    	   
		    	intent = new Intent(getActivity(), MainFragmentActivity.class);
		    	intent.putExtra("fragment", 10);
		    	intent.putExtra("query", query);
		    	intent.putExtra("tabCode", 4);
		    	intent.putExtra("pick", pickMode);
		    	
		    	// Started for a result with videoRequestCode, so a video picked in search results
		    	// comes back through onActivityResult and closes this screen too.
		    	startActivityForResult(intent, videoRequestCode);
		    			    	
				return true;
			}
		});
		
        MenuItem item = menu.findItem(R.id.vkVideosAddMenu);
        // Adding is offered for the account's own videos and for any non-positive id. It is hidden
        // only when browsing another positive user id.
        if (!isOwnVideos && (userId > 0)){
        	item.setVisible(false);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(Lounge.adaptiveLayout ? R.layout.videos_fragment_material : R.layout.vk_videos_fragment, null);	
		context = getActivity();
		listView = (ListView) v.findViewById(R.id.videosListView);
		progressBar = (ProgressBar) v.findViewById(R.id.videosProgressBar);
		final AwesomeActivity activity = (AwesomeActivity) getActivity();
		noDataView = (NoDataView) v.findViewById(R.id.no_data_view);
		noDataView.setOnActionClickListener(new NoDataView.ActionListener() {
			@Override
			public void onAction() {
				loadVideos(true);
			}
		});
		
		setHasOptionsMenu(true);

		// Normal rows open the player screen, or in pick mode return the video to the caller.
		// Divider rows open the matching section list, and album rows open that album in mode 5.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	
		    	Video video = (Video) listView.getItemAtPosition(position);
		    	Intent intent;
		    	    		    	
		    	if (video.A.equals("normal")){
		    		if (!pickMode){	   
		    			// Tablets show the player in a floating activity, and phones use the
		    			// regular container.
		    			if (!Utils.isTablet())
	    		    		intent = new Intent(getActivity(), MainFragmentActivity.class);
	    		    	else
	    		    		intent = new Intent(getActivity(), FloatingActivity.class);	    		    	
	    		    	intent.putExtra("fragment", 14);
	    		    	intent.putExtra("uid", userId);
	    		    	intent.putExtra("is_admin", isAdmin);
	    		    	intent.putExtra("video", (Parcelable) video);
	    		    	
	    		    	startActivity(intent);		 		    	
		    		}else{
		    			intent = new Intent();
			    		intent.putExtra("video", (Parcelable) video);
		    			getActivity().setResult(Activity.RESULT_OK, intent);
		    			getActivity().finish();
		    		}	    	
		    	}else if (video.A.equals("divider")){
		    		// The divider with r set to 1 heads the added-videos section, which this list
		    		// already pages in full, so tapping it does nothing. Other dividers carry the
		    		// mode the child list should open in.
		    		if (video.r != 1){
			    		intent = new Intent(getActivity(), MainFragmentActivity.class);
			    		intent.putExtra("fragment", 11);
			    		intent.putExtra("uid", userId);
			    		intent.putExtra("mode", video.r);
			    		if (video.r == 2)
			    			intent.putParcelableArrayListExtra("albums", isOwnVideos ? AccountCache.trendingVideos : notMyAlbums);
			    		if (pickMode)
			    			intent.putExtra("pick", pickMode);
			    		
			    		startActivityForResult(intent, videoRequestCode);
		    		}		    		
		    	}else if (video.A.equals("album")){
		    		intent = new Intent(getActivity(), MainFragmentActivity.class);
		    		intent.putExtra("fragment", 11);
		    		intent.putExtra("uid", userId);
		    		intent.putExtra("mode", 5);
		    		intent.putExtra("album_title", video.c);
		    		intent.putExtra("album_id", video.a);
		    		if (pickMode)
		    			intent.putExtra("pick", pickMode);
		    		
		    		startActivityForResult(intent, videoRequestCode);
		    	}
		    	
		    }
		});
		
		// Only normal rows get a menu, and the event is consumed for every row. The menu depends
		// on who owns the list: the account gets send, edit and delete; a community admin viewing
		// a negative id gets add, send, edit and delete; anyone else gets add and send.
		listView.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Video video = adapter.getItem(position);
				if (video.A.equals("normal")){
					AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
					
					if (isOwnVideos){
					// The index passed to onClick is the position in this string array, so the
					// switch cases must follow the array order.
					b.setItems(new String[]{context.getString(R.string.send_to_friend), context.getString(R.string.edit), context.getString(R.string.delete)}, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
			                switch (which) {
		                    case 0: 
		                    	shareVideo(video);
		                    	break;		                    	
		                    case 1: 
		                    	editVideo(video);
		                    	break;		                    	
		                    case 2: 
		                    	confirmDelete(video);
		                    	break;		                    	
		                    default: 
		                        break;
		                    }							
						}
					});
					}else if (isAdmin && (userId < 0)){
						b.setItems(new String[]{context.getString(R.string.add), context.getString(R.string.send_to_friend), context.getString(R.string.edit), context.getString(R.string.delete)}, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
				                switch (which) {
			                    case 0: 
			                    	new AddVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video);
			                    	break;
			                    case 1: 
			                    	shareVideo(video);
			                    	break;			                    	
			                    case 2: 
			                    	editVideo(video);
			                    	break;		                    	
			                    case 3: 
			                    	confirmDelete(video);
			                    	break;			                    	
			                    default: 
			                        break;
			                    }							
							}
						});
					}else{
					b.setItems(new String[]{context.getString(R.string.add), context.getString(R.string.send_to_friend)}, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
			                switch (which) {
		                    case 0: 
		                    	new AddVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video);
		                    	break;
		                    case 1: 
		                    	shareVideo(video);
		                    	break;		                    	
		                    default: 
		                        break;
		                    }							
						}
					});		
					}
					b.show();
				}
				return true;
			}
			
		});
		
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		
		// Image loading pauses during touch scrolling and flinging and resumes when the list goes
		// idle. The adapter's isScrolling flag is true for every state except idle.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				if (scrollState == SCROLL_STATE_IDLE
		                && listView.getCount() < totalCount
		                && listView.getLastVisiblePosition() >= listView.getCount() - 3) {
				}
				
				adapter.isScrolling = true;
				
                switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    imageLoader.resume();                    
                    adapter.isScrolling = false;
                    break;
                case SCROLL_STATE_FLING:
                    imageLoader.pause();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    imageLoader.pause();
                    break;
                }
				
			}
		};
		
		listView.setOnScrollListener(listener);
				
		refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);		
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadVideos(true);
			}
		});
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
		
		// Mode 2 has no fetch branch, so pull-to-refresh is switched off and the scroll helper
		// below gets no refresh layout.
		if (mode == 2)
			refreshLayout.setEnabled(false);
		
		// If the fragment outlives its view, a dialog that was showing is shown again on the new
		// view, using the dialog objects kept in these fields.
		if (editDialog != null && editDialog.isShowing)
			editDialog.showEditDialog();
		
		if (uploadTask != null && uploadTask.dialogShowing)
			uploadTask.show();
		
		// set up material design stuff
		toolbar = activity.getToolbar();
		activity.setBusy(true);
		actionBar = activity.getSupportActionBar();
		actionBar.setTitle(getString(R.string.videos));
		
		View topBar = v.findViewById(R.id.top_bar);
		topBar.setBackgroundColor(Lounge.themeManager.baseColor);
		
		// The spinner is offset by 1.5 toolbar heights and the side padding is a third of the
		// toolbar height times a resource multiplier. For example, a 168px toolbar gives an offset
		// of 252 and a side padding of 56 times the multiplier.
		int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		refreshLayout.setProgressViewOffset(true, 0, (int)(toolbarHeight * 1.5));
		int padding = toolbarHeight / 3;
		padding *= getResources().getInteger(R.integer.side_card_padding_multiplier);
		// Top padding equal to the toolbar height starts the first row below the overlaid top bar.
		// The 56dp bottom padding keeps the last row clear of the floating button, and turning off
		// clipping lets rows scroll under both.
		listView.setPadding(padding, toolbarHeight, padding, Utils.dpToPx(56.0F));
		listView.setClipToPadding(false);
		
		FloatingActionButton addButton = (FloatingActionButton) v.findViewById(R.id.newButton);
		addButton.setColor(Lounge.themeManager.overlayColor);
		// The button is made visible only for the account's own videos. For anyone else it keeps
		// the visibility from the layout.
		if (isOwnVideos)
			addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				showAddVideoDialog();
			}
		});
		
		TabScrollHelper tsh = new TabScrollHelper(topBar, (int) toolbarHeight);
		// A further page is requested when scrolling changes state while the last adapter row is
		// visible. Mode 2 is excluded because it has nothing to fetch.
		tsh.attachListView(listView, (mode == 2) ? null : refreshLayout, true, toolbarHeight, 0, new ScrollCallback() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load more
				if ((mode != 2) && (adapter != null)
		                && listView.getLastVisiblePosition() == adapter.getCount() - 1)
					loadVideos(false);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		}, addButton);
		
		tsh.addHeader(((AwesomeActivity) getActivity()).getContainer(), false, null);
	    
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.vkVideosAddMenu:
			showAddVideoDialog();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Writes every key onCreate reads back from saved state. userId is unboxed here, so it must
	 * have been set in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("videos", videos);
		outState.putLong("uid", userId);
		outState.putBoolean("pick", pickMode);
		outState.putBoolean("is_admin", isAdmin);
		outState.putParcelableArrayList("not_my_videos", notMyVideos);
		outState.putParcelableArrayList("not_my_albums", notMyAlbums);
		outState.putParcelableArrayList("not_my_tags", notMyTags);
		outState.putParcelableArrayList("not_my_uploaded", notMyUploaded);
		outState.putInt("mode", mode);
		outState.putLong("album_id", albumId);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE
                && listView.getCount() < totalCount
                && listView.getLastVisiblePosition() >= listView.getCount() - 3) {
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Cached content is shown at once. A network load is scheduled only when the main list is
		// still empty: the shared AccountCache.videos for the account, or notMyVideos for anyone
		// else.
		if (isOwnVideos){
			buildOwnVideoList();
			adapter = new VideoAdapter(getActivity(), videos);
			listView.setAdapter(adapter);
			if (AccountCache.videos.size() == 0)
				loadAfterLayout(false);	
		}else{
			buildOtherVideoList();
			adapter = new VideoAdapter(getActivity(), videos);
			listView.setAdapter(adapter);
			if (notMyVideos == null || notMyVideos.size() == 0)
				loadAfterLayout(false);
		}
				
		// The empty view shows only when the built list has no rows, for example when both cache
		// and sections are empty and a load is still to come.
		if (adapter != null)
		if (adapter.getCount() == 0){
			noDataView.showEmpty();
		}
		
	}
		
	/**
	 * Sections go in a fixed order: albums, videos with the user, uploaded, then added videos.
	 * Each section has a divider whose r field is the mode its child list opens in. A section with
	 * no items gets no divider.
	 */
	private void buildOwnVideoList(){
		if (videos == null) videos = new ArrayList<Video>();
		else videos.clear();
		
		if (AccountCache.trendingVideos.size() > 0){
			Video v = new Video();
			v.A = "divider";
			v.r = 2;
			v.c = getString(R.string.albums);
			v.s = 1;
			videos.add(v);
			
			// Only the first three albums are shown inline. With five cached albums, the loop adds
			// indices 0, 1 and 2 and breaks, and the divider leads to the full list.
			for (int i=0; i<AccountCache.trendingVideos.size(); i++){
				videos.add(AccountCache.trendingVideos.get(i));
				if (i == 2) break;
			}
		}
		
		if (AccountCache.recommendedVideos.size() > 0){
			Video v = new Video();
			v.A = "divider";
			v.c = getString(R.string.videos_with_user);
			v.s = 1;
			v.r = 4;
			videos.add(v);
			videos.addAll(AccountCache.recommendedVideos);
		}
			
		if (AccountCache.watchLaterVideos.size() > 0){
			Video v = new Video();
			v.A = "divider";
			v.c = getString(R.string.uploaded_videos);
			v.r = 3;
			v.s = 1;
			videos.add(v);
			videos.addAll(AccountCache.watchLaterVideos);
		}
		
		// The added-videos divider uses r set to 1, which the click handler ignores, and its rows
		// are the paged main list that loadVideos extends.
		if (AccountCache.videos.size() > 0){						
			Video v = new Video();						
			v.A = "divider";
			v.c = getString(R.string.added_videos);
			v.r = 1;
			videos.add(v);
			videos.addAll(AccountCache.videos);
		}

	}
	
	/**
	 * Mirrors buildOwnVideoList, using this fragment's own lists instead of the shared cache.
	 * Outside mode 1 only notMyVideos is shown, with no dividers.
	 */
	private void buildOtherVideoList(){
		if (videos == null) videos = new ArrayList<Video>();
		else videos.clear();
		
		if (mode == 1){
			if (notMyAlbums.size() > 0){
				Video v = new Video();
				v.A = "divider";
				v.c = getString(R.string.albums);
				// Unlike the own list, this divider's s field holds the album count rather than 1.
				v.s = notMyAlbums.size();
				v.r = 2;
				videos.add(v);
				
				for (int i=0; i<notMyAlbums.size(); i++){
					videos.add(notMyAlbums.get(i));
					if (i == 2) break; // upto 3
				}
			}
			
			if (notMyTags.size() > 0){
				Video v = new Video();
				v.A = "divider";
				v.c = getString(R.string.videos_with_user);
				v.s = 1;
				v.r = 4;
				videos.add(v);
				videos.addAll(notMyTags);
			}
			
			if (notMyUploaded.size() > 0){
				Video v = new Video();
				v.A = "divider";
				v.c = getString(R.string.uploaded_videos);
				v.r = 3;
				v.s = 1;
				videos.add(v);
				
				videos.addAll(notMyUploaded);
			}
		}
		
		if (notMyVideos.size() > 0){
			if (mode == 1){
				Video v = new Video();						
				v.A = "divider";
				v.r = 1;
				v.c = getString(R.string.added_videos);
				videos.add(v);
			}
			videos.addAll(notMyVideos);
		}
			
	}
	
	/**
	 * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
	 * row. The result is null when the column is not offered (IllegalArgumentException) or when no
	 * row matches. The cursor is closed in every case.
	 */
	public String getPathFromUri(Uri contentUri) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		String result = null;
		
		Cursor cursor = null;
		try { 
		    cursor = getActivity().getContentResolver().query(contentUri, proj,  null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		    if (cursor.moveToFirst())
		        result = cursor.getString(column_index);
		} catch (IllegalArgumentException e) {
		    result = null;
		} finally {
		    if (cursor != null) {
		        cursor.close();
		    }
		}
		return result;
	}
	
	public void showAddVideoDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		// The first option opens a gallery picker for videos, and its result arrives as request
		// 102. The second opens the upload dialog with the flag set to true and no path, whereas
		// the picker result passes false and a file path.
		builder.setItems(new String[]{context.getString(R.string.choose_video), context.getString(R.string.upload_url)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0: 	
                	Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            		intent.setType("video/*");
            		
            		try { 		    	
            			startActivityForResult(intent, 102);
            		}catch (ActivityNotFoundException ex) {
            		    Toast.makeText(getActivity(), "No application found!", Toast.LENGTH_LONG).show();
            		}
                	break;
                case 1: 
                	uploadTask = new VideoUploadDialog(getActivity(), userId, true, null);
                	uploadTask.show();
                	break;
                default: 
                    break;
                }
            }
		});
		builder.show();
	}
	
	/**
	 * Builds an attachment whose id has the form "video<b>_<a>". For example, b = -20 and a = 456
	 * gives "video-20_456". It then opens the recipient chooser with that attachment to share.
	 */
	public void shareVideo(Video video){
		Attach attach = new Attach();
    	attach.a = 3;
    	attach.c = "video" + String.valueOf(video.b) + "_" + String.valueOf(video.a);
    	attach.d = video.g;
    	Intent intent = new Intent(getActivity().getApplicationContext(), MainFragmentActivity.class);
    	intent.putExtra("fragment", 6);
    	intent.putExtra("select", true);
    	intent.putExtra("share_attach", attach);
    	intent.putExtra("pickUser", true);
    	startActivity(intent);	
	}
	
	/**
	 * Single entry point for pull-to-refresh, the empty-view retry, the first load and load-more.
	 * A refresh restarts paging at 0, and any other call continues from offset.
	 */
	public void loadVideos(boolean refresh){
		if (loading) return;
		if (refresh) offset = 0;
		// Own videos reused from the shared cache continue paging after the cached items.
		else if (offset == 0 && isOwnVideos) offset = AccountCache.videos.size();
		
		// Pages are fetched while offset is below the server total, or before the total is known,
		// or for a refresh. For example, a total of 230 with offset 200 fetches again; offset 230
		// stops. Before any load, totalCount is 0, so the totalCount == 0 case lets the first
		// request through.
		if (offset < totalCount || totalCount == 0 || refresh)
			new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}
	
	/**
	 * isAdmin is passed as the hidePrivacy flag, so an admin edit shows only title and
	 * description. The dialog is kept in editDialog so onCreateView can show it again.
	 */
	public void editVideo(Video video){
		editDialog = new VideoEditDialog(context, video, isAdmin);
		editDialog.showEditDialog();
	}
	
	/**
	 * A null video opens no dialog. Confirming starts DeleteVideoTask, and cancelling does
	 * nothing.
	 */
	public void confirmDelete(final Video video){
		if (video != null){
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setMessage(context.getString(R.string.video_delete_confirm));
			alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  			
			new DeleteVideoTask(video).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);			
			}});  
			alert.setNegativeButton(context.getString(R.string.cancel),  
			new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {}  
			});
			alert.show();	
		}
	}
	
	/**
	 * Defers loadVideos to the first global layout pass of the refresh layout. The listener
	 * removes itself after running, so the load happens once per call.
	 */
	private void loadAfterLayout(final boolean refresh){
		refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
	    {
	           @Override
	           public void onGlobalLayout() {
	        	   loadVideos(refresh);
	        	   refreshLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	           }
	    });
	}
	
    /**
     * Fetches one page for the current mode and rebuilds the rows from the updated lists. State
     * shared with the fragment: loading, offset, totalCount and the cache lists.
     */
    class LoadVideosTask extends AsyncTask<Void, Void, Void> {
    	boolean success = true;
    	ay response;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is hidden only when it has no rows yet. During load-more, the rows already
			// shown stay visible under the spinner.
			if (adapter == null || ((adapter != null) && (adapter.getCount() == 0))){
				listView.setVisibility(View.INVISIBLE);
			}	
			refreshLayout.setRefreshing(true);
			loading = true;
			noDataView.hide();
		}

    	@Override
        protected Void doInBackground(Void... args) {
    		try {
    			// Mode 1 pages from offset, and mode 4 takes only the owner id. Modes 3 and 5 use
    			// the same call and differ only in the album argument, -1 for mode 3 and albumId
    			// for mode 5. Mode 2 has no branch and leaves response null.
    			switch (mode){
    			case 1:
    				response = api.a((String) null, userId, Long.valueOf(offset), (String) null);
    			break;
    			case 4:
    				response = api.c(userId);
    			break;
    			case 3:
    				response = api.b(null, userId, Long.valueOf(-1), "320", Long.valueOf(200), Long.valueOf(offset), null);
    			break;
    			case 5:
    				response = api.b(null, userId, albumId, "320", Long.valueOf(200), Long.valueOf(offset), null);
    			break;
    			}

    		} catch (Exception ex) {
				success = false;
				Utils.logError("Can't get wall messages. "+ex.getMessage());
			}
            return null;
        }

    	@Override
    	protected void onPostExecute(Void result) {
    		onVideosLoaded(result);
    	}
        
        protected void onVideosLoaded(Void result) {
        	super.onPostExecute(result);
        	try{
        		loading = false;
        		if (success){
        			// The rows are rebuilt in full from the lists below rather than appended, so
        			// the section dividers stay in place after every page.
        			if(videos != null)
        				videos.clear();
        		
        			if (isOwnVideos){
        				// An offset of 0 means a first page or a refresh, which replaces the main
        				// list. Any later page is appended to it.
        				if (offset == 0) AccountCache.videos.clear();
        				AccountCache.videos.addAll(response.b);
        				
        				// Section lists are replaced only when the response has items for them, so
        				// a later page with empty section lists keeps the sections already shown.
        				if (response.c.size() > 0) {
        					AccountCache.trendingVideos.clear();
        					AccountCache.trendingVideos.addAll(response.c);
        				}
    					if (response.d.size() > 0) {
    						AccountCache.watchLaterVideos.clear();
    						AccountCache.watchLaterVideos.addAll(response.d);
    					}
        				if (response.e.size() > 0) {
        					AccountCache.recommendedVideos.clear();
        					AccountCache.recommendedVideos.addAll(response.e);
        				}
        				
        				buildOwnVideoList();
        			}else{
        				if (offset == 0) notMyVideos.clear();
        				notMyVideos.addAll(response.b);
        				
        				if (response.c.size() > 0){
        					notMyAlbums.clear();
        					notMyAlbums.addAll(response.c);
        				}
    					
    					if (response.e.size() > 0){
    						notMyTags.clear();
    						notMyTags.addAll(response.e);
    					}
    					
    					if (response.d.size() > 0){
    						notMyUploaded.clear();						
        					notMyUploaded.addAll(response.d);
        				}
    					
    					buildOtherVideoList();
        			}
        			
					// The adapter normally exists from onViewCreated, and this branch covers a
					// load that finishes without one.
					if(adapter == null){
						adapter = new VideoAdapter(getActivity(), videos);
						listView.setAdapter(adapter);
					}else adapter.notifyDataSetChanged();
					
					// Rows are animated in only for a first page or a refresh, not when a page is
					// appended.
					if (offset == 0)
						new ListAnimator(getActivity(), listView).animateWithDelay(50);
					
					if (adapter.getCount() == 0){
						noDataView.showEmpty();
					}
					
					// For example, starting at offset 0, a page of 100 items moves offset to 100,
					// and the server total then decides in loadVideos whether another page is
					// fetched.
					offset += response.b.size();
					totalCount = response.a;
					
        		}else
        			noDataView.showConnectionError();
				refreshLayout.setRefreshing(false);
        	} catch (Exception e) {
    			Utils.logError("Can't set wall messages. "+e.getMessage());
    			refreshLayout.setRefreshing(false);
    			listView.setVisibility(View.VISIBLE);
    		}
        }
    }
    
    
    /**
     * Adds the given video to the account's videos. The only argument is the Video, and only a
     * positive result from the call counts as success.
     */
    class AddVideoTask extends AsyncTask<Object, Void, Void> {
    	boolean success = true;
    	Video video;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

    	@Override
        protected Void doInBackground(Object... args) {
    		video = (Video) args[0];
    		long result;
    		
    		try {
				result = api.g(Long.valueOf(video.a), Long.valueOf(video.b));
				success = result > 0;
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't get wall messages. "+ex.getMessage());
			}
            return null;
        }

    	@Override
    	protected void onPostExecute(Void result) {
    		onVideoAdded(result);
    	}
        
        protected void onVideoAdded(Void result) {
        	super.onPostExecute(result);
        	try{
        		if (success){
        			// The toast inserts the video's c field into the video_added string. A failure
        			// shows nothing and is only logged.
        			Toast.makeText(context, String.format(context.getString(R.string.video_added), video.c), Toast.LENGTH_SHORT).show();
        		}
        	} catch (Exception e) {
    			Utils.logError("Can't set wall messages. "+e.getMessage());
    		}
        }
    }
    
    class DeleteVideoTask extends AsyncTask<Void, Void, Void> {
    	boolean success = true;
    	Video video;
    	
    	public DeleteVideoTask(Video video){
    		this.video = video;
    	}
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The row leaves the adapter and the shared cache before the request runs. If the
			// request fails, it is only logged and no row is put back.
			adapter.remove(video);
			if (isOwnVideos){
				AccountCache.recommendedVideos.remove(video);
				AccountCache.watchLaterVideos.remove(video);
				// The offset drops only when the video was in the cached main list. For example,
				// with 100 loaded, deleting one leaves offset at 99, so the next page does not
				// skip the item that moves up on the server.
				if (AccountCache.videos.remove(video) && offset > 0) offset--;
			}
		}

    	@Override
        protected Void doInBackground(Void... args) {
    		try {
    			// The request sends the video's a and b fields, the current albumId and the owner
    			// id, and a failure only sets success to false.
    			api.a(Long.valueOf(video.a), Long.valueOf(video.b), albumId, userId);
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't get wall messages. "+ex.getMessage());
			}
            return null;
        }

    	@Override
    	protected void onPostExecute(Void result) {
    		onVideoDeleted(result);
    	}
        
        protected void onVideoDeleted(Void result) {
        	super.onPostExecute(result);
        	try{
        		if (success){
        			Toast.makeText(context, String.format(context.getString(R.string.video_deleted), video.c), Toast.LENGTH_LONG).show();
        		}
        	} catch (Exception e) {
    			Utils.logError("Can't set wall messages. "+e.getMessage());
    		}
        }
    }
    
    /**
     * Sends a message with the video attached. The arguments must be, in order, the text, the
     * Video and the recipient id, matching the call in onActivityResult.
     */
    class SendVideoMessageTask extends AsyncTask<Object, Void, Void> {
    	boolean success = true;
    	Video video;
    	String message;
    	Long uid;
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

    	@Override
        protected Void doInBackground(Object... args) {
    		message = (String) args[0]; 
    		video = (Video) args[1];
    		uid = (Long) args[2];
    		
    		try {
    			ArrayList<String> attachments = new ArrayList<String>();
    			// Same "video<b>_<a>" attachment format as shareVideo.
    			attachments.add("video" + String.valueOf(video.b) + "_" + String.valueOf(video.a));
    			api.a(uid, 0l, message, null, null, attachments, null, null, null, null, null);
			} catch (Exception ex) {
				success = false;
				Utils.logError("Can't get wall messages. "+ex.getMessage());
			}
            return null;
        }

    	@Override
    	protected void onPostExecute(Void result) {
    		onMessageSent(result);
    	}
        
        protected void onMessageSent(Void result) {
        	super.onPostExecute(result);
        	try{
        		if (success){
        			Toast.makeText(context, context.getString (R.string.messagesent), Toast.LENGTH_SHORT).show();
        		}
        	} catch (Exception e) {
    			Utils.logError("Can't set wall messages. "+e.getMessage());
    		}
        }
    }
    
    /**
     * Static, so it holds no reference to the fragment, only the context it was given. It copies
     * the video's editable fields into working fields, lets the views change those copies, and
     * writes them back to the Video object only after a successful save.
     */
    private static class VideoEditDialog{
		Context context;
		Video video;
		a_2 api;
		String title;
		String description;
		int privacy;
		int commentPrivacy;
		boolean autoReplay;
		boolean hidePrivacy = false;
		/**
		 * True while the dialog is up. It is cleared by OK or cancel and read by onCreateView to
		 * decide whether to rebuild the dialog on a new view.
		 */
		public boolean isShowing;
		
		public VideoEditDialog(Context context, Video video, boolean hidePrivacy){
			this.context = context;
			this.video = video;
			this.hidePrivacy = hidePrivacy;
			api = new a_2(AccountCache.token, AppConfig.appId);
			title = video.c;
			description = video.d;
			privacy = video.t;
			commentPrivacy = video.u;
			// The working copies start from the video. When hidePrivacy is set, only title and
			// description can change, and the other three are sent back unchanged.
			autoReplay = video.w;
		}
		
		public void showEditDialog(){
			isShowing = true;
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(context.getResources().getString(R.string.edit));
            
            ScrollView s = new ScrollView(context);
            LinearLayout l = new LinearLayout(context);
            int padding = Utils.dpToPx(10.0F);
            l.setPadding(padding, padding, padding, padding);
            l.setOrientation(LinearLayout.VERTICAL);
                        
            final EditText titleEdit = new EditText(context);
            titleEdit.setHint(context.getResources().getString(R.string.title));
            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            titleEdit.setLayoutParams(params);
            l.addView(titleEdit);
            // The text is set before the watcher is added, so setting it does not fire the
            // watcher. The title field changes only through user edits.
            titleEdit.setText(video.c);
            
            titleEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try{
						title = s.toString();
					}catch (Exception e){}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
            
            final EditText descEdit = new EditText(context);
            descEdit.setHint(context.getResources().getString(R.string.description));
            descEdit.setMinLines(4);
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            descEdit.setLayoutParams(params);
            descEdit.setGravity(Gravity.TOP);
            l.addView(descEdit);
            descEdit.setText(video.d);
            
            descEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try{
						description = s.toString();
					}catch (Exception e){}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
            
            LinearLayout lp = new LinearLayout(context);
        	lp.setOrientation(LinearLayout.VERTICAL);
           	TextView tp = new TextView(context);
           	tp.setTextSize(14);
           	tp.setText(context.getResources().getString(R.string.privacy)+":");
           	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
           	tp.setLayoutParams(p);
           	tp.setPadding(0, Utils.dpToPx(10.0F), 0, 0);
            
            // Admin edits skip every control in this block, so the privacy label, both spinners
            // and the auto-replay box are never added.
            if (!hidePrivacy){            
            	
    	            final String privacyArray[] = context.getResources().getStringArray(R.array.privacy);
    	            final Spinner pic_privacySpinner = new Spinner(context);        
    	            
    	            lp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	            pic_privacySpinner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	            pic_privacySpinner.setPrompt(context.getResources().getString(R.string.privacy));
    	            
    	            ArrayAdapter<String> privacyAdapter = new ArrayAdapter<String>(context,
    	                            android.R.layout.simple_spinner_item,
    	                            privacyArray);
    	         
    	            privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	         
    	            // Both spinners use the same privacy string array, so privacy and
    	            // commentPrivacy are positions in that array.
    	            pic_privacySpinner.setAdapter(privacyAdapter);
    	            pic_privacySpinner.setSelection(0);
    	            pic_privacySpinner.setPadding(Utils.dpToPx(4.0F), 0, Utils.dpToPx(4.0F), 0);                 
    	            
    	            lp.addView(tp);
    	            lp.addView(pic_privacySpinner);
    	                                
    	            pic_privacySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
    	               @Override
    	               public void onItemSelected(AdapterView<?> parent,
    	                                  View view, int position, long id) {                        
    	                privacy = position;
    	               }        
    	                                
    	               @Override
    	               public void onNothingSelected(AdapterView<?> arg0) {
    	               }
    	            });
    	            
    	            // Selecting the video's stored position after the listener is attached keeps
    	            // privacy tied to the spinner from the start. A value outside the array's
    	            // range would not match any entry.
    	            pic_privacySpinner.setSelection(video.t);
            
            
    	            l.addView(lp);
    	            
    	            LinearLayout lc = new LinearLayout(context);
    	            lc.setOrientation(LinearLayout.VERTICAL);
    	           	TextView tc = new TextView(context);
    	           	tc.setTextSize(14);
    	           	tc.setText(context.getResources().getString(R.string.comment_privacy)+":");
    	           	LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    	           	tc.setLayoutParams(cp);
    	           	tc.setPadding(0, Utils.dpToPx(10.0F), 0, 0);
    	            
	    	        final Spinner pic_commentSpinner = new Spinner(context);        
	    	            
	    	        lc.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    	        pic_commentSpinner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    	        pic_commentSpinner.setPrompt(context.getResources().getString(R.string.comment_privacy));
	    	            
	    	         ArrayAdapter<String> privacyAdapter2 = new ArrayAdapter<String>(context,
	    	                            android.R.layout.simple_spinner_item,
	    	                            privacyArray);
	    	         
	    	         privacyAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	         
	    	         pic_commentSpinner.setAdapter(privacyAdapter2);
	    	         pic_commentSpinner.setSelection(0);
	    	         pic_commentSpinner.setPadding(Utils.dpToPx(4.0F), 0, Utils.dpToPx(4.0F), 0);
	    	         
	    	         lc.addView(tc);
	    	         lc.addView(pic_commentSpinner);
	    	                                
		    	        pic_commentSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			    	               @Override
			    	               public void onItemSelected(AdapterView<?> parent,
			    	                                  View view, int position, long id) {                        
			    	                commentPrivacy = position;
			    	               }        
			    	                                
			    	               @Override
			    	               public void onNothingSelected(AdapterView<?> arg0) {
			    	               }
		    	        });
	    	            
		    	        pic_commentSpinner.setSelection(video.u);
	    	            
		    	        l.addView(lc);
	    	            
		    	        CheckBox c = new CheckBox(context);
		    	        c.setText(context.getString(R.string.autoreplay_video));
		    	        // The listener is attached before setChecked, so the box's starting state
		    	        // is also written into autoReplay.
		    	        c.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								autoReplay = isChecked;
							}
						});
	    	            
		    	        c.setChecked(autoReplay);
	    	                  
		    	        l.addView(c);
            }
                                    
            s.addView(l);
            b.setView(s);
            b.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            	@Override
				public void onClick(DialogInterface dialog, int which) {
            		// Saving runs in the background with the working copies. The dialog closes and
            		// isShowing is cleared immediately, whatever the outcome.
            		new SaveVideoEditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            		isShowing = false;
            	}
            });
            
			b.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			
			// Cancel calls dialog.cancel, which reaches this listener. Since the dialog cannot be
			// cancelled any other way, OK and Cancel are the only paths that clear isShowing.
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isShowing = false;
				}
			});
			b.setCancelable(false);
			b.show();
		}
		
		private class SaveVideoEditTask extends AsyncTask<Void, Void, Void> {
			boolean success = true;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Sends all working values in one call, and its boolean result becomes
					// success.
					success = api.a(video.a, Long.valueOf(video.b), title, privacy, commentPrivacy, description, autoReplay);
				} catch (Exception ex) {
					success = false;
					Utils.logError("Can't get wall messages. "+ex.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onVideoEdited(result);
			}
			
			protected void onVideoEdited(Void result) {
	        	super.onPostExecute(result);
	        	try{
	        		// The edited values are copied onto the same Video object the list holds, so
	        		// the row shows them the next time it is drawn. On failure the video is left
	        		// untouched.
	        		if (success){
                		video.c = title;
	        			video.d = description;
	        			video.t = privacy;
	        			video.u = commentPrivacy;
	        			video.w = autoReplay;
	        			Toast.makeText(context, context.getString(R.string.done), Toast.LENGTH_SHORT).show();
                	}
	        	} catch (Exception e) {
	    			Utils.logError("Can't set wall messages. "+e.getMessage());
	    		}
	        }

		}
	}
}
