/*
 * Shows the parent WallFragment's documents in a GridView and opens a tapped document either in an
 * in-app web dialog or through an ACTION_VIEW intent. The grid has one column on phones and a
 * resource-defined count on tablets, and that count is also passed to the adapter. Paging works as
 * in the audio tab: scroll-state changes call loadMore, which asks the parent for the next page
 * when the last cell is visible. The parent must be a WallFragment, since its documents list,
 * loadNextPage and tabsHelper are all used.
 */
package com.quavoto.inhalerlite.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import com.quavoto.inhalerlite.DocumentAdapter;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MusicCacheManager;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ScrollCallback;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.WallFragment;
import com.quavoto.views.FloatingActionButton;
import com.perm.kate.api.Document;

public class DocumentsFragment extends Fragment {

	GridView gridView;	
	public DocumentAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	MusicCacheManager documentCache;

	public DocumentsFragment(){
		
	}
	
	/**
	 * Same end check as the audio tab: it runs after layout, and -1 covers a grid that shows no
	 * cells yet.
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
		// Both layouts must contain the grid, swipe_container and newButton ids looked up below.
		View rootView = inflater.inflate(Lounge.adaptiveLayout ? R.layout.documents_fragment_material : R.layout.vk_documents_fragment, null);					  
		
		gridView = (GridView)rootView.findViewById(R.id.vkDocsFragmnetListView);		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	          @Override
	          public void onRefresh() {
	        	  ((WallFragment)getParentFragment()).loadNextPage();
	          }
	        });
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
		refreshLayout.setEnabled(false);
		
		final boolean isTablet = Utils.isTablet();
		int cols = isTablet ? getResources().getInteger(R.integer.groups_col_num) : 1;
		gridView.setNumColumns(cols);
		
		adapter = new DocumentAdapter(getActivity(), ((WallFragment) getParentFragment()).documents, true, cols);
		documentCache = new MusicCacheManager ( getActivity() );
	    
		if (this.adapter != null) {
	        gridView.setAdapter(adapter);
	    }
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	          @Override 
	          public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
	        		// Consumes the long press without any action, so no click follows it.
	        		return true;
	          }
	        });
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	          @Override
	          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	          {
	        	 Document doc = (Document)gridView.getItemAtPosition(position);	        	 
	        	 // Documents whose field f contains "gif" open in an in-app web dialog; all others
	        	 // go to an ACTION_VIEW intent for the URI parsed from field d.
	        	 if ( doc.f.contains("gif") ){
	        		 Utils.showWebDialog(getActivity(), doc.d); 
	        	 } else {
	        		 Intent intent = new Intent(Intent.ACTION_VIEW);
	        	     intent.setData(Uri.parse(doc.d));
	        	     startActivity(intent);	 
	        	 }
	       
	          }
	      });	
		
		FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.newButton);
        // The floating button in the layout has no use here and is hidden.
        button.setVisibility(View.GONE);
		
		int dp = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		// Same side padding rule as the audio tab, but without the phone-only extra 3dp.
		int padding = getResources().getInteger(R.integer.side_small_cards_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
		int top = getResources().getDimensionPixelSize(R.dimen.tabstrip_size) + dp;
		int refreshHeight = Utils.dpToPx(22.0F);
		// Phones place the spinner 22dp below the action bar alone; tablets move the top inset
		// down 22dp and let the spinner scale in from 40dp above that inset to the inset itself.
		if (!Utils.isTablet()){
			refreshLayout.setProgressViewOffset(false, 0, dp + refreshHeight);
		}else{
			top = top + refreshHeight;
			refreshLayout.setProgressViewOffset(true, top - Utils.dpToPx(40.0F),  top);
		}
		
		// Phones get a white grid background; tablets keep the background and use a transparent
		// selector.
		if (!isTablet)
			gridView.setBackgroundColor(Color.WHITE);
		else
			gridView.setSelector(android.R.color.transparent);
    	gridView.setPadding ( padding, top, padding , Utils.dpToPx(48.0F)) ;
    	gridView.setClipToPadding(false);
		((WallFragment)getParentFragment()).tabsHelper.attachListView(gridView, null, true, top, 3, new ScrollCallback() {		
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
