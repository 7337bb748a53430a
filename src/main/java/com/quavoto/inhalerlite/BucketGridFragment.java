/*
 * Shows the images of one media-store bucket in a grid and lets the user pick some of them as
 * attachments. The arguments, or saved state when there is some, supply the bucket, the earlier
 * picks and the limits. onCreateView builds the view, creates BucketGridAdapter over the shared
 * buckets list and starts BucketLoadTask, which queries the media store off the UI thread and
 * appends the matching rows. The adapter calls addSelected and removeSelected on taps, and both
 * publish the activity result again so it matches the current picks. Accept adds an accepted flag
 * and finishes; Cancel finishes with result code 2000.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;

public class BucketGridFragment extends Fragment implements
		AbsListView.OnScrollListener {

	GridView gridView;
	BucketGridAdapter adapter;
	ProgressBar progressBar;
	Animation fadeOut, fadeIn;
	MenuItem reverseItem;
	int pendingLoads=0;
	/**
	 * Shared with the adapter as its backing list, so items appended here, or an in-place
	 * reversal, appear after notifyDataSetChanged.
	 */
	ArrayList<BucketItem> buckets=new ArrayList<BucketItem>();
	boolean reverseOrder=false;
	BucketGridFragment self;
	Context context;
	/**
	 * Counts the picks made on this screen; totalAttachCount starts from the caller's
	 * total_att_count and changes along with it, and the adapter checks both against attachLimit.
	 */
	int selectedCount=0;
	int attachLimit;
	public int totalAttachCount=0;
	String bucketId;
	String bucketName;
	
	View bottomBar;
	Button acceptButton;
	Button cancelButton;
	Intent resultIntent;
	
	public void updateAcceptButton()
	{
		// With at least one pick, the button shows the label followed by the count (for example
		// the label and 3 for three picks) and is enabled; with none it shows only the label and
		// is disabled.
		if(selectedCount>0)
		{
			acceptButton.setText(getActivity().getString(R.string.attachments)+ " " + String.valueOf(selectedCount) );
			acceptButton.setEnabled(true);
		}
		else
		{
			acceptButton.setText(getActivity().getString(R.string.attachments));
			acceptButton.setEnabled(false);
		}
	}
	
	/**
	 * Both counters and the published result are updated first. The list is created here if
	 * restoring arguments or state left it null.
	 */
	public void addSelected(BucketItem b) {
		selectedCount++;
		totalAttachCount++;

		updateAcceptButton();
		publishResult();

		if(selectedPhotos==null)
			selectedPhotos=new ArrayList<BucketItem>();
		
		selectedPhotos.add(b);
	}
	
	/**
	 * Flags each loaded item whose id appears in selectedPhotos so the adapter draws its check
	 * mark. The loaded items are new objects, so they are matched by id, and the inner loop stops
	 * at the first match.
	 */
	public void markSelected() {
		try {
			if(selectedPhotos==null)
				selectedPhotos=new ArrayList<BucketItem>();
			
			for(int i=0;i<buckets.size();i++) {
				for(int j=0;j<selectedPhotos.size();j++) {
					
					if(buckets.get(i).id==selectedPhotos.get(j).id) {
						buckets.get(i).selected=true;
						break;
					}
				}
					
				
			}
			
		}
		catch(Exception e) {
			Utils.logError("Error matching photos");
		}
	}
	
	/**
	 * Removes only the first selected entry with the same id.
	 */
	public void removeSelected(BucketItem b) {
		selectedCount--;
		totalAttachCount--;

		updateAcceptButton();
		publishResult();

		
		if(selectedPhotos==null)
			selectedPhotos=new ArrayList<BucketItem>();
		
		for(int i=0;i<selectedPhotos.size();i++)
		{
			if(selectedPhotos.get(i).id==b.id){
				selectedPhotos.remove(i);
				break;
			}
		}
		
	}
	
	ArrayList<BucketItem> selectedPhotos=new ArrayList<BucketItem>();
	
	
	/**
	 * Result code 1000 carries the number of picks, the picked items and the overall attachment
	 * count. The same intent is reused, so an accepted flag set on it earlier stays in it.
	 */
	public void publishResult()
	{
		if(resultIntent==null)
			resultIntent=new Intent();
		
		
		resultIntent.putExtra("count", selectedCount);
		resultIntent.putParcelableArrayListExtra("selected_photos", selectedPhotos);
		resultIntent.putExtra("total_att_count", totalAttachCount);
		
		getActivity().setResult(1000, resultIntent);
	}
	
	public void loadBuckets() {

		
		
		// Runs on the thread pool so the query cannot hold up the UI thread.
		new BucketLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		
	}

	class BucketLoadTask extends AsyncTask<Object, Object, String>
	{
		/**
		 * Filled on the background thread and added to buckets only in onPostExecute, so the
		 * adapter's list is changed on the UI thread.
		 */
		ArrayList<BucketItem> loaded=new ArrayList<BucketItem>();

        @Override
        protected String doInBackground(Object... params) {
        	
        	
        	try {
        	
        	 context.getContentResolver();
        	 
        	String[] projection = new String[] { "bucket_id", "_id", "_data"};
        	// the selection closes the WHERE clause early to inject a GROUP BY
    		String selection = "1) GROUP BY 1,(3";
    		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    		ContentResolver resolver = getActivity().getContentResolver();
    		// With the selection placed inside WHERE (…), rows are grouped by the first and third
    		// projected columns, bucket_id and _data, which gives one row per file in each bucket,
    		// with the groups having the newest datetaken first.
    		Cursor cursor = resolver.query(uri, projection, selection, null, "MAX(datetaken) DESC");
    		String[] thumbnailProjection = new String[] {
    		    MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID
    		};

    		if (cursor.moveToFirst()) {
    		    // The _id column supplies the item id and _data supplies the full file path.
    		    final int bucketColumn = cursor.getColumnIndex("_id");
    		    final int bucketIdColumn = cursor.getColumnIndex("bucket_id");
    		    final int fullImageIdColumn = cursor.getColumnIndex("_data");

    		    do {
    		    	String bucketId = cursor.getString(bucketIdColumn);
    		    	// Rows from other buckets, or without a bucket id, are skipped.
    		    	if(bucketId==null || !bucketId.equals(BucketGridFragment.this.bucketId)) {
    		    		continue;
    		    	}
    		    	
    		    	BucketItem temp=new BucketItem();
    		    	temp.bucketId=cursor.getString(bucketIdColumn);
    		    	temp.id=cursor.getInt(bucketColumn);
    		    	temp.path=cursor.getString(fullImageIdColumn);
    		    	// thumbPath starts empty; ThumbLoadTask fills it from a media-store thumbnail
    		    	// or a generated file.
    		    	temp.thumbPath="";
    		    	loaded.add(temp);

    		    } while (cursor.moveToNext());
    		}
    		cursor.close();

        	}
        	catch(Exception e) {
        		e.printStackTrace();
        	}
        	
			return null;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            try {
            	
            	// Rows are appended, the grid is redrawn, earlier picks are flagged and the scroll
            	// position saved in topItem is restored.
            	buckets.addAll(loaded);
            	adapter.notifyDataSetChanged();
            	markSelected();
            	gridView.setSelection(topItem);
			            
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
          
            
        }


        @Override
        protected void onPreExecute () {
          super.onPreExecute ();
        }
    }
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle b=getArguments();
		if(b!=null) {
			
			selectedCount=b.getInt("selected_photos_count", 0);
			
			selectedPhotos=b.getParcelableArrayList("selected_photos");
			
			totalAttachCount=b.getInt("total_att_count", 0);
			
			bucketId=b.getString("bucket_id");
			
			bucketName=b.getString("bucket_name");
			
			onlyGallery=b.getBoolean("only_gallery", false);
			
			// With arguments present and no attach_limit given, the limit defaults to 1000.
			attachLimit=b.getInt("attach_limit", 1000);
		}
		
		if(savedInstanceState!=null) {
			
			// Saved state is read second and overrides the arguments; topItem is restored only
			// from saved state.
			selectedCount=savedInstanceState.getInt("selected_photos_count", 0);
			selectedPhotos=savedInstanceState.getParcelableArrayList("selected_photos");
			totalAttachCount=savedInstanceState.getInt("total_att_count", 0);
			bucketId=savedInstanceState.getString("bucket_id");
			bucketName=savedInstanceState.getString("bucket_name");
			onlyGallery=savedInstanceState.getBoolean("only_gallery", false);
			attachLimit=savedInstanceState.getInt("attach_limit", 1000);
			topItem=savedInstanceState.getInt("top_item", 0);
			
			// Publishing again after a restore keeps the activity result in line with the restored
			// picks even if the user changes nothing.
			publishResult();
		
		}
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.vk_photo_album, menu);

		reverseItem=menu.findItem(R.id.reverse);
		// reverseOrder restores the check mark when the menu is rebuilt.
		if(reverseOrder){
			reverseItem.setChecked(true);
		}
		
		menu.findItem(R.id.copyLink).setVisible(false);
	}
	
	int topItem=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.vk_photo_album_fragment, null);
		context=getActivity();
		
		gridView = (GridView) v.findViewById(R.id.gridView);
		progressBar = (ProgressBar) v
				.findViewById(R.id.progressBar);

		
		setHasOptionsMenu(true);

		
		self = this;
		
		
		// On API 23 and later, the storage permission is requested from the activity with code
		// 1234 if it has not been granted yet.
		if (Build.VERSION.SDK_INT >= 23) {
	        // storage access needs a runtime permission from API 23 on
			if (getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                1234);
		    }
		}
		
		((AwesomeActivity)getActivity()).getSupportActionBar().setTitle(bucketName);		
		
		
		bottomBar = v.findViewById(R.id.bottomBar);
		bottomBar.setVisibility(View.VISIBLE);
		acceptButton = (Button)v.findViewById(R.id.accept);
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(resultIntent==null)
					resultIntent=new Intent();
				
				// The accepted flag goes into the same intent that publishResult sends, so the
				// caller receives it with result code 1000.
				resultIntent.putExtra("accepted", true);
				publishResult();
				
				getActivity().finish();

			}
		});
		
		cancelButton = (Button)v.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Result code 2000 is set with no intent, unlike the 1000 that publishResult sets.
				getActivity().setResult(2000);
				getActivity().finish();
				
			}
		});
		
		((AwesomeActivity)getActivity()).setBusy(true);
		
		TabScrollHelper helper = new TabScrollHelper(
				null, getResources().getDimensionPixelSize(R.dimen.actionbar_size));

		int paddingTop=getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		
		helper.attachListView(gridView, null, true, paddingTop, 0,
				new ScrollCallback() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						
						// Image loading pauses during touch scrolling and flings. When scrolling
						// stops, loading resumes and the redraw binds the visible cells again,
						// loading the images they missed.
						switch(scrollState) {
							case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
								adapter.loadImages=false;
								break;
							
							case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
								adapter.loadImages=true;
								adapter.notifyDataSetChanged();
								break;
						}
						
					}

					@Override
					public void onScroll(AbsListView listView, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {

					}
				});
		
		helper.addHeader(((AwesomeActivity) getActivity()).getContainer(), false,
				null);
		
		// Top padding equals the action bar height and bottom padding is 48dp; with clipToPadding
		// off, cells can scroll through both padded areas.
		gridView.setPadding(0, paddingTop, 0, Utils.dpToPx(48.0F));
		gridView.setClipToPadding(false);
		
		updateAcceptButton();
		
		fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		
		// The adapter must exist before loadBuckets runs, because BucketLoadTask's onPostExecute
		// notifies it.
		adapter=new BucketGridAdapter(getActivity(), buckets, self);
		
		gridView.setAdapter(adapter);
		
		loadBuckets();
		
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	    case R.id.reverse:
	    	if(adapter!=null) {
	    		// Reverses the shared list in place; reverseOrder follows the checked state so
	    		// onCreateOptionsMenu can restore it.
	    		Collections.reverse(buckets);
	    		adapter.notifyDataSetChanged();
	    		item.setChecked(!item.isChecked());
	    		reverseOrder=!reverseOrder;
	    	}
	    	break;
	    	
	    default:
	      result = super.onOptionsItemSelected(item);
	    }
	    return result;	  
	    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	boolean onlyGallery=false;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// Saves the keys that onCreate reads, plus top_item, the first visible position, which
		// BucketLoadTask scrolls back to after loading.
		bundle.putParcelableArrayList("selected_photos", selectedPhotos);
		bundle.putInt("selected_photos_count", selectedCount);
		bundle.putInt("total_att_count", totalAttachCount);
		bundle.putString("bucket_id", bucketId);
		bundle.putString("bucket_name", bucketName);
		bundle.putBoolean("only_gallery", onlyGallery);
		bundle.putInt("attach_limit", attachLimit);
		bundle.putInt("top_item", gridView.getFirstVisiblePosition());
		
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
}
