/*
 * Shows the parent WallFragment's photos in a GridView and opens VkImageViewerActivity when one is
 * tapped. Paging works as in the other wall tabs: scroll-state changes call loadMore, which asks
 * the parent for the next page when the last cell is visible. On each tap four parallel string
 * lists are rebuilt from every adapter item, so the viewer receives the whole loaded set and
 * starts at the tapped position.
 */
package com.quavoto.inhalerlite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.PhotoAdapter;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ScrollCallback;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.VkImageViewerActivity;
import com.quavoto.inhalerlite.WallFragment;
import com.perm.kate.api.Photo;

import java.util.ArrayList;

public class PhotosFragment extends Fragment {

	public GridView gridView;	
	public PhotoAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Parallel lists: index i in each belongs to adapter item i. They are kept as fields and
	 * refilled on every tap.
	 */
	ArrayList<String> imageUrls = new ArrayList<String>();
	ArrayList<String> userIds = new ArrayList<String>();
	ArrayList<String> photoIds = new ArrayList<String>();
	ArrayList<String> accessTokens = new ArrayList<String>();
	
	public PhotosFragment(){
		
	}
	
	/**
	 * Runs after layout; a last visible position of -1 means no cell is shown, which also triggers
	 * a page request.
	 */
	public void loadMore(){
		try{
			gridView.post(new Runnable() {
			     @Override
			     public void run() {
			          if ( (gridView.getLastVisiblePosition() == gridView.getAdapter().getCount()-1) || (gridView.getLastVisiblePosition() == -1) ){
			        	  ((WallFragment)getParentFragment()).loadNextPage();				            
			          }
			     }    
			});	
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Utils.logError ( "ON CREATE VIEW" );
		
		View rootView = inflater.inflate(R.layout.vk_photo_album_fragment, null);					  
		
		gridView = (GridView)rootView.findViewById(R.id.gridView);		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	          @Override
	          public void onRefresh() {
	        	  ((WallFragment)getParentFragment()).loadNextPage();
	          }
	        });
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
		refreshLayout.setEnabled(false);
		
		this.adapter = new PhotoAdapter(getActivity(), ((WallFragment) getParentFragment()).photos, false, null);
	    gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	          @Override
	          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	          {	        	  
	        	  // Cleared first so that repeated taps do not append to the previous set.
	        	  imageUrls.clear();
	        	  userIds.clear();
	        	  photoIds.clear();
	        	  accessTokens.clear();
	        	  for (int i=0; i<adapter.getCount(); i++) {
	                  // Entry i of each list comes from adapter item i: Photo.a of the item, then
	                  // fields e, a and u.
	                  imageUrls.add(Photo.a((Photo) adapter.getItem(i)));
	                  userIds.add(String.valueOf(((Photo) adapter.getItem(i)).e));
	                  photoIds.add(String.valueOf(((Photo) adapter.getItem(i)).a));
	                  accessTokens.add(((Photo) adapter.getItem(i)).u);
	            }
	        	  
	        	  Intent intent = new Intent(getActivity(), VkImageViewerActivity.class);
                  intent.putExtra("imagesURLs", imageUrls);
                  intent.putExtra("uids", userIds);
                  intent.putExtra("pids", photoIds);
                  intent.putExtra("tokens", accessTokens);
                  // This grid has no header rows, so position indexes the lists directly.
                  intent.putExtra("position", position);
                  
                  getActivity().startActivity(intent);
	       
	          }
	      });	
		
		// Top inset is the action bar plus the tab strip, and the spinner rests 22dp below it.
		int dp = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
		int refreshHeight = Utils.dpToPx(22.0F);
		refreshLayout.setProgressViewOffset(false, 0, refreshHeight + dp);

    	// Full-width grid with no side padding; the bottom 56dp lets the last row scroll clear of
    	// the screen edge.
    	gridView.setPadding ( 0,  dp, 0 , Utils.dpToPx(56.0F)) ;
    	gridView.setClipToPadding(false);
		((WallFragment)getParentFragment()).tabsHelper.attachListView(gridView, null, true, dp, 0, new ScrollCallback() {		
			// Each scroll-state change rechecks whether the last cell is visible.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				loadMore();
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});	
		
		return rootView;	
	}
}
