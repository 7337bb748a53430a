/*
 * Shows the parent WallFragment's audio list in a ListView and drives paging and per-track actions
 * from it. The parent must be a WallFragment, because its audios list backs the adapter, its
 * loadNextPage fetches more rows and its tabsHelper receives the list for scroll handling.
 * Scroll-state changes call loadMore, which asks the parent for the next page once the last row is
 * on screen. A tap queues the whole list from the tapped row and starts MainFragmentActivity with
 * fragment code 27. A long press opens a dialog whose entries start other screens, change the
 * track's cache state through MusicCacheManager or enqueue it.
 */
package com.quavoto.inhalerlite.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.AudioAdapter;
import com.quavoto.inhalerlite.AudioDatabase;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.MusicCacheManager;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ScrollCallback;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.WallFragment;
import com.perm.kate.api.Audio;

public class AudioListFragment extends Fragment {
	
	ListView listView;
	public AudioAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	MusicCacheManager audioCache;

	public AudioListFragment(){
		
	}
	
	/**
	 * Posts the check to the list's message queue so it runs after the current layout pass, when
	 * visible positions are up to date. The next page is requested when the last visible position
	 * is the adapter's last index, or -1 when no row is laid out yet. With 20 items the request
	 * fires once position 19 is visible.
	 */
	public void loadMore(){
		try{
			listView.post(new Runnable() {
			     @Override
			     public void run() {
			          if ( (listView.getLastVisiblePosition() == listView.getAdapter().getCount()-1) || (listView.getLastVisiblePosition() == -1) ){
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
		View rootView = inflater.inflate(R.layout.vk_friends_page, null);					  
		
		listView = (ListView)rootView.findViewById(R.id.lvContacts);		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	          @Override
	          public void onRefresh() {
	        	  ((WallFragment)getParentFragment()).loadNextPage();
	          }
	        });
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
		// The swipe gesture is turned off, so the refresh listener above stays idle unless the
		// layout is enabled again.
		refreshLayout.setEnabled(false);
		
		// getParentFragment must return a WallFragment here and in every listener below, or the
		// cast throws ClassCastException.
		adapter = new AudioAdapter(getActivity(), ((WallFragment) getParentFragment()).audios, false);
		audioCache = new MusicCacheManager ( getActivity() );
	    
		if (this.adapter != null) {
	        listView.setAdapter(adapter);
	    }
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	          @Override 
	          public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
	        	        	  
	        	  final Audio audio = (Audio) adapter.getItem(position);
				  
	        	  AudioDatabase db = new AudioDatabase ( getActivity() );
	        	  // Read once per long press; has_audio sets the label of the fourth menu entry
	        	  // and also decides which branch case 3 takes.
	        	  final boolean has_audio = db.hasAudio(audio.a, audio.b);
	        	  
	        	  // Order matters: the switch in the click handler maps indexes 0 to 4 onto these
	        	  // entries in exactly this order.
	        	  String[] contextMenu = new String[]{
	        			  getString(R.string.performer_info),
	        			  getString(R.string.goToSearch),
	        			  getString(R.string.similar_tracks),
		            	  getString(has_audio ? R.string.remove_from_cache : R.string.cache_it),
		            	  getString(R.string.add_to_queue)
		            	  
		              };
	              AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	              builder.setItems ( contextMenu , new DialogInterface.OnClickListener(){
	        			public void onClick ( DialogInterface d, int i ){
	        				if (audio == null)
								return;
	        				
	        				Intent newIntent;
	        				
	        				switch ( i ){
	        				
	        					case 0:
	        						newIntent = new Intent(getActivity(), MainFragmentActivity.class);
		        					newIntent.putExtra("fragment", 33);
		        					newIntent.putExtra("name", audio.c);
		        					getActivity().startActivity(newIntent);		        				
	        						
	        					break;
	        					
	        					case 1:
	        						newIntent = new Intent(getActivity(), MainFragmentActivity.class);
		        					newIntent.putExtra("fragment", 10);
		        					newIntent.putExtra("query", audio.c);
		        					newIntent.putExtra("tabCode", 3);
		        					getActivity().startActivity(newIntent);		        					
	        					break;
	        					
	        					case 2:
	        						
	        						// On tablets the same fragment code 39 opens in
	        						// FloatingActivity instead of MainFragmentActivity.
	        						if (!Utils.isTablet()){
		        						newIntent = new Intent(getActivity(), MainFragmentActivity.class);
		        					}else{
		        						newIntent = new Intent(getActivity(), FloatingActivity.class);
		        					}
		        					newIntent.putExtra("fragment", 39);
		        					newIntent.putExtra("new", true);
		        					// Joins field b, an underscore and field a, so b = 5 and a = 7
		        					// give "5_7".
		        					newIntent.putExtra("target", String.valueOf(audio.b) + "_" + String.valueOf(audio.a));
		        					newIntent.putExtra("title", audio.c + " - " + audio.d);
		        					getActivity().startActivity(newIntent);	  			        					
	        					break;
	        					
	        					case 3:
	        						// Uses has_audio as it was when the menu was built, not a
	        						// fresh database lookup.
	        						if (!has_audio)
	        							audioCache.uploadAudio(audio);
	        						else {
	        							// Only a successful removal clears the item's r flag and
	        							// redraws the list; if removal fails the row is left as it
	        							// was.
	        							if ( audioCache.removeAudio(audio) ){
	        								audio.r = false;
	        								adapter.notifyDataSetChanged();
	    	        					}
	        						}
	        					break;
	        					
	        					case 4:
	        						Utils.enqueueAudio(audio);
	        				}
	        				
	        			}
	        		});
	              builder.setTitle ( audio.c + " - " + audio.d );
	              
	              
	              builder.show();
	              
	        	  
				  return true;
	          }
	        });
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	          @Override
	          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	          {
	           if(adapter != null){
	               WallFragment fragment = ((WallFragment) getParentFragment());
	               
	            	// Header rows are counted in position, so subtracting them gives the index
	            	// into fragment.audios; with one header, tapping position 3 starts the queue
	            	// at index 2.
	            	Utils.playQueue( fragment.audios, ( position - listView.getHeaderViewsCount() ) );

			    	Intent newIntent = new Intent (getActivity().getApplicationContext(), MainFragmentActivity.class);
			    	newIntent.putExtra("fragment", 27);
			    	startActivity ( newIntent );
	           }
	       
	          }
	      });	
		
		// Side padding is the resource multiplier times a third of the action bar height, plus 3dp
		// on phones only; a multiplier of 2 and a 168px bar give 2 * 56 = 112px before that extra.
		int padding = getResources().getInteger(R.integer.side_small_cards_padding_multiplier) * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3) + (Utils.isTablet() ? 0 : Utils.dpToPx(3.0F));
		// Top inset is the action bar plus the tab strip, so the first row starts below both.
		int dp = getResources().getDimensionPixelSize(R.dimen.actionbar_size) + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
		int refreshHeight = Utils.dpToPx(22.0F);  // высота индикатора загрузки
		// The spinner comes to rest 22dp below that top inset, so it shows under the bars rather
		// than behind them.
		refreshLayout.setProgressViewOffset(false, 0,  dp + refreshHeight);

    	listView.setPadding ( padding, dp, padding , Utils.dpToPx(56.0F)) ;
    	// Lets rows scroll through the padded areas instead of being cut off at the padding edge.
    	listView.setClipToPadding(false);
		((WallFragment)getParentFragment()).tabsHelper.attachListView(listView, null, true, dp, 2, new ScrollCallback() {		
			// Each scroll-state change, including returning to idle, rechecks whether the end of
			// the list has been reached.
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
