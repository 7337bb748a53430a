/*
 * Lets the user pick photos from device buckets, from the account's albums and, when a group id is
 * given, from the group's albums, shown as ViewPager tabs, or take a new photo with the camera.
 * Selection state lives in this fragment. The two selection lists and the counts are filled from
 * arguments or saved state in onCreate, passed to picker activities by startPhotoPicker and
 * startBucketPicker, and replaced from their results in onActivityResult. deliverSelection then
 * either returns the lists to the host activity or, in standalone mode, starts an upload of the
 * first device image through UploaderService. After each change refreshSelectionCounts pushes
 * per-album counts into the child adapters and updates the accept button.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.views.MyViewPager;
import com.perm.kate.api.Album;
import com.perm.kate.api.a_2;
import com.perm.kate.api.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Must be hosted by an AwesomeActivity, because onCreateView casts getActivity() to it for the
 * toolbar, the busy state and the container view.
 */
public class PhotoSelectorFragment extends Fragment {

	AlbumsFragment2 myPhotosFragment;
	AlbumsFragment2 groupPhotosFragment;
	AlbumsFragment devicePhotosFragment;
	MyViewPager viewPager;
	PagerSlidingTabStrip tabStrip;
	PhotoPagerAdapter pagerAdapter;
	Button acceptButton;
	Button cancelButton;
	/**
	 * Photos chosen from online albums. onCreate replaces a null read from arguments or saved
	 * state with an empty list, and each 321 picker result replaces the whole list.
	 */
	public ArrayList<Photo> selectedPhotos;
	/**
	 * Device images chosen from buckets, handled like selectedPhotos, with results coming from the
	 * 111 picker.
	 */
	public ArrayList<BucketItem> selectedBucketItems;
	public int totalAttCount=0;
	/**
	 * Starts as the sum of both list sizes read in onCreate and is later overwritten by the
	 * "count" extra of a picker result; it drives the accept button label.
	 */
	public int selectedCount=0;
	public boolean isAdmin=false;
	/**
	 * Zero means there is no group tab, so the pager has two pages instead of three.
	 */
	long groupId=0;
	public a_2 apiClient;
	View bottomBar;
	Animation fadeOutAnimation;
	Animation fadeInAnimation;
	Boolean spareFlagA=false;
	Boolean spareFlagB=false;
	Context context;
	/**
	 * Where the camera writes its image. It is kept in a field and saved as "output_uri" because
	 * the camera result is handled later, possibly after the fragment was recreated.
	 */
	Uri captureUri;
	/**
	 * Set when the fragment is opened just to take a photo: the camera starts on first creation,
	 * and cancelling it finishes the activity.
	 */
	boolean takePhoto=false;
	protected TabScrollHelper tabHelper;
	Toolbar toolbar;
	ActionBar actionBar;
	/**
	 * Launch CAMERA application
	 */
	private void launchCamera(){
		// The image file goes to external storage, so without a mounted medium only a toast is
		// shown and no camera is started. With tempImagesCount 3 the file is capture3.jpg in the
		// app storage directory.
		String state = Environment.getExternalStorageState();
		if( state.equals( Environment.MEDIA_MOUNTED ) ){
			captureUri = Uri.fromFile(new File( AppConfig.getAppStorageDir(), "capture"+String.valueOf(tempImagesCount)+".jpg" ));
			Intent i=new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			i.putExtra( MediaStore.EXTRA_OUTPUT, captureUri );
			// Request code 20000 routes the outcome to the camera branch of onActivityResult.
			startActivityForResult( i, 20000 );
		}else {
			Toast.makeText( getActivity(), R.string.mediaNotMounted, Toast.LENGTH_SHORT ).show();
		}
	}
	/**
	 * Builds the same tag FragmentPagerAdapter gives the fragments it adds (view id plus item id,
	 * which defaults to the position), so onCreateView can find pages the child FragmentManager
	 * restored. For example, position 1 gives "android:switcher:<pager id>:1".
	 */
	private static String makeFragmentTag(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}	
	
	private int tempImagesCount=0;
	boolean standalone=false;
	/**
	 * With 3 selected, the button shows the attachments label followed by " 3" and is enabled;
	 * with 0 it shows the bare label and is disabled.
	 */
	public void updateAttachButton(){
		if (selectedCount>0)
		{
			acceptButton.setText(getActivity().getString( R.string.attachments)+" "+String.valueOf(selectedCount));
			acceptButton.setEnabled(true);
		} else
		{
			acceptButton.setText(getActivity().getString( R.string.attachments));
			acceptButton.setEnabled(false);
		}
	}
	/**
	 * Hands the picker the current totals, the selected photo list and the limit; its answer comes
	 * back with request code 321.
	 */
	public void startPhotoPicker(Intent i)
	{
		i.putExtra("total_att_count", totalAttCount);
    	i.putExtra("selected_photos_count", selectedCount);
    	i.putParcelableArrayListExtra("selected_photos", selectedPhotos);
    	i.putExtra("attach_limit", attachLimit);
		startActivityForResult( i, 321);
	}
	boolean onlyGallery=false;
	int  attachLimit=1000;
	
	@Override
	public void onAttach( Activity activity ){
		super.onAttach( activity );
	}
	
	/**
	 * Recomputes, for every row, how many selected items belong to it. Each Album's l is reset to
	 * 0, then incremented once per selected Photo whose b equals the album's a, so an album with a
	 * 5 and selections with b 5, 5 and 7 ends at 2. Each row costs one pass over the selection,
	 * and either adapter may be null to skip that half.
	 */
	public void updateAlbumCounts(AlbumAdapter adapter, AlbumListAdapter adapter2)
	{
		if (adapter!=null && selectedPhotos!=null)
		{
			for (int i=0;i<adapter.getCount();i++)
	    	{
	    		((Album)adapter.getItem(i)).l=0;
	    		for (int j=0;j<selectedPhotos.size();j++)
	    		{
	    			if (((Album)adapter.getItem(i)).a==selectedPhotos.get(j).b)
	    			{
	    				((Album)adapter.getItem(i)).l++;
	    			}
	    		}
	    	}
	    	adapter.notifyDataSetChanged();
		}
		if (adapter2!=null && selectedBucketItems!=null)
		{
			for (int i=0;i<adapter2.getCount();i++)
	    	{
	    		((ListItem)adapter2.getItem(i)).state=0;
	    		for (int j=0;j<selectedBucketItems.size();j++)
	    		{
	    			if (((ListItem)adapter2.getItem(i)).url.equals(selectedBucketItems.get(j).bucketId)) 
	    			{
	    				((ListItem)adapter2.getItem(i)).state++;
	    			}
	    		}
	    	}
	    	adapter2.notifyDataSetChanged();
		}
	}
	/**
	 * Child pages may not exist yet, so each is null-checked; the button is refreshed in every
	 * case.
	 */
	public void refreshSelectionCounts()
	{
		if (selectedPhotos!=null)
		{
			if (myPhotosFragment!=null) updateAlbumCounts(myPhotosFragment.albumsAdapter,null);
			if (groupPhotosFragment!=null) updateAlbumCounts(groupPhotosFragment.albumsAdapter,null);
		}
		if (selectedBucketItems!=null)
		{
			if (devicePhotosFragment!=null) updateAlbumCounts(null,devicePhotosFragment.adapter);
		}
		updateAttachButton();
	}
	
	/**
	 * Works like startPhotoPicker but for device buckets, and also passes only_gallery; the answer
	 * returns with request code 111.
	 */
	public void startBucketPicker(Intent i)
	{
		i.putExtra("total_att_count", totalAttCount);
    	i.putExtra("selected_photos_count", selectedCount);
    	i.putParcelableArrayListExtra("selected_photos", selectedBucketItems);
    	i.putExtra("attach_limit", attachLimit);
    	i.putExtra("only_gallery", onlyGallery);
		startActivityForResult( i, 111);
	}
	
	/**
	 * Outside standalone mode, both lists go back to the host with result code 344 and the
	 * activity closes. In standalone mode, only the first selected device image is uploaded before
	 * the activity closes. With no device image selected, nothing happens and the screen stays
	 * open.
	 */
	public void deliverSelection()
	{
		if (!standalone)
		{
			Intent data = new Intent();
			data.putParcelableArrayListExtra("selected_photos", selectedPhotos);
			data.putParcelableArrayListExtra("selected_bucket_items", selectedBucketItems);
			getActivity().setResult(344,data);
			getActivity().finish();
		} else
		{
			if (selectedBucketItems!=null && selectedBucketItems.size()>0)
			{
				BucketItem bi = selectedBucketItems.get(0);
				Intent intent = new Intent( context,UploaderService.class );

		        // The upload request is task 7 with the image path and the cached user id as
		        // owner, the same extras a standalone camera capture sends.
		        intent.putExtra("task", 7);
		        intent.putExtra("path",bi.path);
		        intent.putExtra("owner_id", AccountCache.userId);
		        getActivity().startService(intent);
		        getActivity().finish();
			} 
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		case 111:
		        // Result code 1000 carries the picker's whole new selection, which replaces the
		        // local list rather than merging with it; result code 2000 closes this screen as
		        // well.
		        if (data != null && resultCode == 1000) {
		        	selectedCount=data.getIntExtra("count", 0);
		        	selectedBucketItems=data.getParcelableArrayListExtra("selected_photos");
	        		boolean terminate=data.getBooleanExtra("accepted", false);
		        	totalAttCount=data.getIntExtra("total_att_count", 0);
		        	// When the picker reports acceptance, the selection is delivered at once. The
		        	// refresh below still runs afterwards, since deliverSelection does not finish
		        	// in every case.
		        	if (terminate)
		        	{
		        		deliverSelection();
		        	}
		        	refreshSelectionCounts();
		        	updateAttachButton();
		        } else if (resultCode==2000)
		        {
		        	getActivity().finish();
		        }
		        break;
		case 321: 
	        if (data != null && resultCode == 1000)
	        {
	        	selectedCount=data.getIntExtra("count", 0);
	        	// Same handling as the bucket result, applied to the online photo list.
	        	selectedPhotos=data.getParcelableArrayListExtra("selected_photos");
        		boolean terminate=data.getBooleanExtra("accepted", false);
	        	totalAttCount=data.getIntExtra("total_att_count", 0);
	        	if (terminate)
	        	{
	        		deliverSelection();
	        	}
	        	refreshSelectionCounts();
	        	updateAttachButton();
	        } else if (resultCode==2000)
	        {
	        	getActivity().finish();
	        }
	        break;
		case 20000:
			// A cancelled capture leaves the selector open unless it was opened only for the
			// camera.
			if (resultCode == Activity.RESULT_OK) {
				if (!standalone)
				{
					Intent data2 = new Intent();
		        	// The file URI is returned as a string with result code 345, distinct from the
		        	// 344 that deliverSelection uses for lists.
		        	data2.putExtra("image_path", captureUri.toString());
		    		getActivity().setResult(345,data2);
		    		getActivity().finish();
	    		} else
	    		{
	    			Uri selectedImage = Uri.parse(captureUri.toString());
	                // Notifies observers of that URI that its content changed before the file path
	                // is handed to UploaderService.
	                getActivity().getContentResolver().notifyChange(selectedImage, null);
	                Intent intent = new Intent( context,UploaderService.class );
	                intent.putExtra("task", 7);
	                intent.putExtra("path",selectedImage.getPath());
	                intent.putExtra("owner_id", AccountCache.userId);
	                getActivity().startService(intent);
	    			getActivity().finish();
	    		}
	        }
			else if (takePhoto)
			{
				getActivity().finish();
			}
	        break;	
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read first and saved state second, so after recreation the saved values
		// win. attachLimit falls back to 10 when a bundle lacks it, but stays 1000 when there are
		// no arguments at all. selectedCount starts as the list sizes: 2 photos and 1 bucket item
		// give 3.
		Bundle bundle = getArguments();
		if (bundle!=null)
		{
			onlyGallery = bundle.getBoolean("only_gallery", false);
			attachLimit = bundle.getInt("attach_limit", 10);
			selectedPhotos = bundle.getParcelableArrayList("selected_photos");
			if (selectedPhotos!=null) 
			{
				selectedCount=selectedPhotos.size();		
			}
			else selectedPhotos=new ArrayList<Photo>();
			selectedBucketItems = bundle.getParcelableArrayList("selected_bucket_items");
			if (selectedBucketItems!=null) 
			{
				selectedCount+=selectedBucketItems.size();		
			}
			else selectedBucketItems=new ArrayList<BucketItem>();
			totalAttCount = bundle.getInt("total_att_count",0);
			isAdmin = bundle.getBoolean("is_admin",false);
			groupId = bundle.getLong("group_id",0);
			tempImagesCount=bundle.getInt("temp_images_count",0);
			standalone = bundle.getBoolean("standalone",false);
			takePhoto = bundle.getBoolean("take_photo",false);
		}
		if (savedInstanceState != null) {
			onlyGallery = savedInstanceState.getBoolean("only_gallery");
			attachLimit = savedInstanceState.getInt("attach_limit", 10);
			selectedPhotos = savedInstanceState.getParcelableArrayList("selected_photos");
			if (selectedPhotos!=null) 
			{
				selectedCount=selectedPhotos.size();		
			}
			else selectedPhotos=new ArrayList<Photo>();
			selectedBucketItems = savedInstanceState.getParcelableArrayList("selected_bucket_items");
			if (selectedBucketItems!=null) 
			{
				selectedCount+=selectedBucketItems.size();		
			}
			else selectedBucketItems=new ArrayList<BucketItem>();
			totalAttCount = savedInstanceState.getInt("total_att_count",0);
			isAdmin = savedInstanceState.getBoolean("is_admin",false);
			groupId = savedInstanceState.getLong("group_id",0);
			tempImagesCount = savedInstanceState.getInt("temp_images_count",0);
			// Restores the pending camera target, so a capture that finishes while the fragment is
			// recreated still finds its file.
			String imageCapturePath = savedInstanceState.getString("output_uri");
	        if (imageCapturePath != null) {
	            captureUri = Uri.parse(imageCapturePath);

	        }
	        standalone = savedInstanceState.getBoolean("standalone");
		}
		// The API client is built only when a token is cached; otherwise apiClient stays null.
		if (AccountCache.token != null) {
			apiClient = new a_2( AccountCache.token,AppConfig.appId );
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ){
		super.onCreateOptionsMenu( menu, inflater );
		inflater.inflate( R.menu.photo_selector, menu );
	}
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		// Inflated without a parent, so layout params from the container are not applied.
		View v = inflater.inflate( R.layout.photo_selector_fragment, null );
		context = getActivity();
		viewPager = (MyViewPager)v.findViewById( R.id.vkGroupsViewPager );
		tabStrip = (PagerSlidingTabStrip)v.findViewById( R.id.vkGroupsTabStrip );
		bottomBar = v.findViewById(R.id.bottomBar);
		acceptButton = (Button) v.findViewById(R.id.accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	deliverSelection();
		    }
        });
        cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().setResult(0);
    		getActivity().finish();
		    }
        });
        setHasOptionsMenu(true);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        List<Fragment> fragments = new Vector<Fragment>();
		devicePhotosFragment = new AlbumsFragment();
		fragments.add(devicePhotosFragment);
		
		// setBusy follows onlyGallery, and the title is always the select-photo string.
		AwesomeActivity aAct = (AwesomeActivity) getActivity();
		toolbar = aAct.getToolbar();
		if (onlyGallery) aAct.setBusy(true); else aAct.setBusy(false);
		actionBar = aAct.getSupportActionBar();	
		actionBar.setTitle(context.getResources().getString(R.string.select_photo));
			int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
	        View tabBar = v.findViewById(R.id.tabs_layout);
	        View shadowView = v.findViewById(R.id.tabs_shadow);
	        // From API 21 the tab bar casts a real elevation shadow; earlier versions show a
	        // separate shadow view instead.
	        if (Build.VERSION.SDK_INT>=21) {
    	        tabBar.setBackgroundColor(0xffffffff);
    	        tabBar.setElevation(7);
	        } else {
	        	shadowView.setVisibility(View.VISIBLE);
	        }
	        // Both the tab bar and the activity container are registered as headers, and the page
	        // listener below keeps the helper's current index in step with the tab strip.
	        tabHelper = new TabScrollHelper(null, tabBarHeight);
	        tabHelper.addHeader(tabBar, false, shadowView);
	        tabHelper.addHeader( ((AwesomeActivity) getActivity()).getContainer(), false, null);
	      
		   tabStrip.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}
	
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
	
				@Override
				public void onPageSelected(int position) {
					tabHelper.setCurrentIndex(position);
				}
			});
		if (!onlyGallery)
		{
		myPhotosFragment = new AlbumsFragment2();
		fragments.add(myPhotosFragment);
		if (groupId!=0) {
			groupPhotosFragment= new AlbumsFragment2();
			fragments.add(groupPhotosFragment);
		}
        }
        // Pages kept by the child FragmentManager across recreation are reused by tag. New ones
        // are built only when missing, and only new ones get arguments, since restored fragments
        // keep their own. Position 0 is the device page, 1 the user's albums and 2 the group's
        // albums.
        FragmentManager fm = getChildFragmentManager();
        devicePhotosFragment = (AlbumsFragment)fm.findFragmentByTag(makeFragmentTag(viewPager.getId(), 0));
        if (devicePhotosFragment==null) devicePhotosFragment = new AlbumsFragment();
        myPhotosFragment = (AlbumsFragment2)fm.findFragmentByTag(makeFragmentTag(viewPager.getId(), 1));
        if (myPhotosFragment==null) {
        	myPhotosFragment = new AlbumsFragment2();
        	Bundle args = new Bundle();
        	args.putBoolean("myPhotoTags", true);
        	// The user's albums are listed by the cached user id; the group page uses groupId
        	// instead and also passes is_admin.
        	args.putLong("uid", AccountCache.userId);
        	args.putLong("aid", 0);
        	args.putBoolean("pick_photos", true);
        	args.putParcelableArrayList("selected_photos", selectedPhotos);
        	args.putInt("total_att_count", totalAttCount);
        	myPhotosFragment.setArguments(args);
        }
        if (groupId!=0) {
        	
        	groupPhotosFragment = (AlbumsFragment2)fm.findFragmentByTag(makeFragmentTag(viewPager.getId(), 2));
        	if (groupPhotosFragment==null) {
        		groupPhotosFragment= new AlbumsFragment2();
        		Bundle args = new Bundle();
	        	args.putBoolean("myPhotoTags", true);
	        	args.putLong("uid", groupId);
	        	args.putLong("aid", 0);
	        	args.putBoolean("pick_photos", true);
	        	args.putParcelableArrayList("selected_photos", selectedPhotos);
	        	args.putInt("total_att_count", totalAttCount);
	        	args.putBoolean("is_admin", isAdmin);
	        	groupPhotosFragment.setArguments(args);
        	}
        }
		pagerAdapter = new PhotoPagerAdapter( fm );
		// In gallery-only mode the tab strip is hidden and swiping is turned off, so the user
		// stays on the device page.
		if (!onlyGallery)
		{
		if (groupId!=0) {
		}
		} else 
		{
			tabStrip.setVisibility(View.GONE);
			viewPager.setSwipable(false);
		}
		
		updateAttachButton();
		viewPager.setAdapter( pagerAdapter );
		// A limit of 3 makes the pager create and keep every page, at most three, so their
		// adapters exist for refreshSelectionCounts.
		viewPager.setOffscreenPageLimit(3);
		tabStrip.setViewPager( viewPager);
		
		// Adaptive layout styles the tabs through Utils and may show an extra shadow; otherwise
		// the theme manager's indicator and background colours are applied.
		if (Lounge.adaptiveLayout) {
	        Utils.styleTabs(tabStrip, true);
	        View shadow = v.findViewById(R.id.shadow);
	        if (Lounge.legacyEffects && shadow !=null) shadow.setVisibility(View.VISIBLE);
	        
		} else {
	        tabStrip.setIndicatorColor(Lounge.themeManager.indicatorColor);
	        tabStrip.setTabBackgroundColor(Lounge.themeManager.overlayAlpha);
        }
		// The camera is launched only on first creation, so recreating the fragment while the
		// camera is open does not start it again.
		if (takePhoto && savedInstanceState == null) launchCamera();
		return v;
	}
	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		boolean ret = false;
		switch( item.getItemId() ){
			case R.id.takePhoto:
				launchCamera();
				ret=true;
				break;
			default:
				ret = super.onOptionsItemSelected( item );
		}
		return ret;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArrayList("selected_photos", selectedPhotos);
        savedInstanceState.putInt("selected_photos_count", selectedCount);
        savedInstanceState.putInt("total_att_count", totalAttCount);
        savedInstanceState.putParcelableArrayList("selected_bucket_items", selectedBucketItems);
        savedInstanceState.putBoolean("is_admin", isAdmin);
        savedInstanceState.putLong("group_id",groupId);
        savedInstanceState.putBoolean("only_gallery", onlyGallery);
        savedInstanceState.putInt("attach_limit", attachLimit);
        savedInstanceState.putInt("temp_images_count", tempImagesCount);
        if (captureUri != null) {
        	savedInstanceState.putString("output_uri", captureUri.toString());

        }
        savedInstanceState.putBoolean("standalone",standalone);
	}
	public class PhotoPagerAdapter extends FragmentPagerAdapter {
		public PhotoPagerAdapter( FragmentManager fm ){ super( fm ); }
		
		@Override
		public Fragment getItem( int item ){
			// The group page is position 2 and exists only with a nonzero groupId; positions 0 and
			// 1 are always the device and user pages.
			if (groupId!=0 && item==2)
			{
				return groupPhotosFragment;
			}
			switch( item ){
			case 0:
				return devicePhotosFragment;
			case 1:
				return myPhotosFragment;
			}
			// never runs here

			return null;
		}
		
		@Override
		public int getCount() { 
			if (groupId==0)
			{
				return 2;
			}
			else
			{
				return 3;				
			}
		}
		
		/**
		 * Titles are upper-cased resource strings read through getActivity, so they need an
		 * attached fragment.
		 */
		public String titleForPosition( int position ){
			switch( position ){
			case 0:
				return getActivity().getResources().getString( R.string.on_device).toUpperCase();
			case 1:
				return getActivity().getResources().getString( R.string.my_albums).toUpperCase();
			case 2:
				return getActivity().getResources().getString( R.string.group_albums).toUpperCase();
			}
			// never runs here
			
			return null;
		}
		
		@Override
		public CharSequence getPageTitle( int pos )
		{
			return titleForPosition(pos);
		}
	}
}
