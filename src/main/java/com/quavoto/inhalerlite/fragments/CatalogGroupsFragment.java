/*
 * Loads the groups of one catalog through the a_2 API, shows them in a list and returns the ones
 * with N set to the calling activity as a result. Catalog id, token, group list and the
 * joined-state snapshot are static, so they outlive the fragment and are shared by every instance.
 * onCreate resets them only when a different catalog id arrives or the fragment starts without
 * saved state, and onCreateView loads only when the list is empty. Pressing done compares each
 * group's N flag with the snapshot taken at load time to decide whether to set a result. A
 * broadcast carrying a random window id makes any other open instance finish its activity.
 */
package com.quavoto.inhalerlite.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.AwesomeActivity;
import com.quavoto.inhalerlite.BaseFragment;
import com.quavoto.inhalerlite.GroupAdapter;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ThemeColors;
import com.quavoto.inhalerlite.Utils;
import com.perm.kate.api.Group;
import com.perm.kate.api.a_2;
import com.perm.kate.api.at;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogGroupsFragment extends BaseFragment {

	/**
	 * Compared with the incoming id in onCreate to decide whether the static state must be reset.
	 */
	public static int catalogId = 0;
	public static String accessToken = "";
	public static ArrayList<Group> groups = new ArrayList<Group>();
	
	/**
	 * Maps each group's a value to its N flag as of the last load, so the done handler can tell
	 * whether any flag has changed since then.
	 */
	public static HashMap<Long, Boolean> joinedGroups = new HashMap<Long, Boolean>();
	
	public GroupAdapter adapter;
	public ListView listView;
	/**
	 * A new random value each time the view is created; carried in the broadcast so an instance
	 * can recognise its own message.
	 */
	public int windowId;			// идентификатор окна
	BroadcastReceiver sectorReceiver;
	SwipeRefreshLayout refreshLayout;
	
	public CatalogGroupsFragment(){
	}
	
	/**
	 * Requests catalogId with accessToken. The a() override shows the refresh spinner and b()
	 * hides it, an error is ignored, and a(JSONObject) rebuilds the static lists from the
	 * response.
	 */
	public void loadGroups(){
		a_2 api = new a_2(AccountCache.token, AppConfig.appId);
		api.a(catalogId, true, false, null, null, Lounge.defaultFontSize, accessToken).a(new at()
		{
	    	@Override public void a(){
    			refreshLayout.setRefreshing(true);
	    	}
	    	@Override public void b(){
    			refreshLayout.setRefreshing(false);
	    	}
	    	@Override public void a(VolleyError error){
	    	}
	        @Override public void a(JSONObject resp){
	        	try{
	        		JSONObject response = resp.getJSONObject("response");
	        		
	        		Object groupsJsArr = response.get ( "groups" );
	        		// If groups is not a JSON array the response is dropped and the current lists
	        		// stay as they are.
	        		if ( !(groupsJsArr instanceof JSONArray) ){
	        			return;
	        		}
	        		
	        		ArrayList<Group> unsorted_groups = Group.a ( response.getJSONArray ( "groups" ) );
	        		Collections.sort(unsorted_groups, new Comparator<Group>() {
						@Override
						public int compare(Group o1, Group o2) {
							// Sorts by field b ignoring case, so "alpha" sorts before "Beta".
							return o1.b.compareToIgnoreCase(o2.b);
						}
					});
	        		
	        		// my_ids is comma-separated and each entry is negated before comparing with
	        		// group.a, so "12,34" gives -12 and -34 and sets N on groups whose a equals
	        		// either. Entries that fail to parse are logged and skipped.
	        		String my_ids = response.optString("my_ids");
	        		if ( my_ids != null && my_ids.length() > 0 ){
	                    if (my_ids != null) {
	                        List<String> list = Arrays.asList(my_ids.split(","));
	                        ArrayList<Long> lMy_ids =new ArrayList<Long>();
	                        if (list != null)
	                            for (int i=0; i < list.size(); i++) {
	                                try{
	                                    lMy_ids.add(-Long.parseLong(list.get(i)));
	                                } catch (Exception ex) {
	                                    Utils.logError("Error:" + ex.getMessage());
	                                }
	                            }
	
	                        for (int i=0; i  < unsorted_groups.size(); i++) {
	                            Group group = unsorted_groups.get(i);
	                            if (lMy_ids.contains(group.a))
	                                group.N = true;
	                            else
	                                group.N = false;
	                        }
	                    }
	        		} else {
	        			// When my_ids is absent or empty, every group starts with N set to true.
	        			for (Group g : unsorted_groups){
	        				g.N = true;
	        			}
	        		}
	        		
	        		// Taken after N is set and before the list is shown, so it records the state
	        		// the user starts from.
	        		joinedGroups.clear();
                    for (int i=0; i  < unsorted_groups.size(); i++) {
                    	Group group = unsorted_groups.get(i);
                    	joinedGroups.put(group.a, group.N);
                    }
	        		
	        		// Refilled in place rather than replaced, so the static list handed to
	        		// GroupAdapter stays the same object.
	        		groups.clear();
	     			groups.addAll(unsorted_groups);
	     			Utils.logError("Items count: " + String.valueOf(groups.size()));
	     			adapter.notifyDataSetChanged();
	     					        		
	        	}catch (Exception ex){
	        		Utils.logError(ex.getMessage());
	        	}
	        }		    	
		});	
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		activity = (AwesomeActivity) getActivity();
		
		Bundle bundle = getArguments();
		if (bundle != null){
			String title = bundle.getString("title", "");
			activity.getToolbar().setTitle(title);
			// A color of 0 means no override; otherwise the toolbar takes it and, on API 21 and
			// later, the status bar takes a darker shade of it.
			int color = bundle.getInt("color", 0);
			if (color != 0){
				activity.getToolbar().setBackgroundColor(color);
				if (Build.VERSION.SDK_INT >= 21){
					((MainFragmentActivity)activity).setStatusBarColor(ThemeColors.darkenColor(color));
				}
			}
		}
							    	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		if (bundle != null){
			int newCatalogId = bundle.getInt("id", 0);
			// Resets on a new catalog id or a fresh start; on recreation with the same id the
			// earlier groups are kept. The entry written in onSaveInstanceState is what makes
			// savedInstanceState non-null here.
			if (newCatalogId != catalogId || savedInstanceState == null){
				accessToken = bundle.getString("lit");
				catalogId = newCatalogId;
				groups.clear();
				joinedGroups.clear();
			}						
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
        case R.id.done:
        	
        	// отправим результат
        	if ( groups.size() > 0 ){
        		// done stays true only if every group has N set, and changed becomes true if any N
        		// differs from the snapshot. A result is set when either holds; groups with a =
        		// -12 and -34 that are both marked give ids 12 and 34 for a_2.a.
        		boolean done = true;
        		boolean changed = false;
        		ArrayList<Long> ids = new ArrayList<Long>();
        		
        		for ( int i = 0; i < groups.size(); i++ ){
        			Group group = groups.get(i);
        			
        			if ( joinedGroups.get(group.a).booleanValue() != group.N )
        				changed = true;
        			
        			if ( group.N )
        				ids.add(-group.a);
        			else
        				done = false;
        		}
        		
        		if ( done || changed ){
        			
        			String result = a_2.a(ids);
        			Intent intent = new Intent();
    	            intent.putExtra("result", result);
    	            getActivity().setResult(Activity.RESULT_OK, intent);	            
        		}
        	    
        	}
			     
        	// The activity finishes in every case, without a result when the list is empty or
        	// neither condition held.
        	getActivity().finish();
            
            break;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.catalog_groups_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState)
	{	
		View rootView = inflater.inflate(R.layout.vk_friends_page, null);
		
		listView = (ListView)rootView.findViewById(R.id.lvContacts);		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);		
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	          @Override
	          public void onRefresh() {
	    			loadGroups();
	          }
	        });
		refreshLayout.setColorSchemeResources(AppConfig.spinnerColors);
			
		int offset = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        // The spinner offset is one and a half action bar heights, so a 168px bar puts it at
        // 252px.
        refreshLayout.setProgressViewOffset(false, 0,  (int) (offset * 1.5));
		refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
		    public void onGlobalLayout() {
		    	refreshLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    }
		});
		
		((AwesomeActivity)getActivity()).setBusy(true);
		((AwesomeActivity)getActivity()).getToolbar().setTitle ( getString ( R.string.catalog ) );
		
		int padding = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		listView.setPadding(0, padding, 0, 0);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}				
		});		
		
		adapter = new GroupAdapter(getActivity(), groups);
	    listView.setAdapter(adapter);
	    	    
	    // Replaces the empty listener set above, since a ListView keeps one item click listener; a
	    // tap opens the group by its a value.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				long gid = ((Group)adapter.getItem(position)).a;
				Utils.startGroup(gid);
			}
		});
	    
	    // Only loads when the static list is empty, so reopening the same catalog reuses the
	    // earlier result.
	    if ( groups.size() == 0 )
	    	loadGroups();

		return rootView;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setHasOptionsMenu(true);
		
		windowId = Utils.randomInt(-90000, 90000);
		// Unregisters a receiver left from an earlier view, so this fragment has at most one
		// registered.
		if (this.sectorReceiver != null){
			getActivity().unregisterReceiver(this.sectorReceiver);
		}
		this.sectorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// This fragment's own broadcast carries its own windowId and is therefore ignored.
				int windowId = intent.getIntExtra("window_id", 0);
				// если вдруг получим оповещение о смене каталога из другого окна, закроем это окно
				if (windowId != CatalogGroupsFragment.this.windowId){
					getActivity().finish();
				}					
			} 
		};
		IntentFilter filter = new IntentFilter("com.quavoto.inhaler.receiver.catalog.sectors");
		getActivity().registerReceiver(sectorReceiver, filter);
		
		// Sent after this fragment's receiver is registered, so every other instance listening on
		// this action finishes its activity and this one remains.
		Intent intent = new Intent("com.quavoto.inhaler.receiver.catalog.sectors");
    	intent.putExtra("window_id", windowId);
		getActivity().sendBroadcast(intent);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Any entry makes savedInstanceState non-null on recreation, which onCreate relies on to
		// keep the static state.
		outState.putBoolean("something", true);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onViewCreated.
		getActivity().unregisterReceiver(this.sectorReceiver);
	}
}
