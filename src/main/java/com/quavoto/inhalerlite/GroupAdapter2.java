/*
 * Shows Group items as list or grid cells with name, an optional type or event-date note, member
 * count and an image loaded through ImageLoader. A copy of the groups at construction is kept in
 * allGroups; filterFriends and GroupFilter both rebuild the shown rows from that copy with
 * ArrayAdapter's clear and add, which act on groups, the same list getView reads. The layout of
 * each new cell depends on gridView's column count, and the constructor builds a section index
 * over the uppercased names.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GroupAdapter2 extends ArrayAdapter<Group> implements Filterable, SectionIndexer {
    MemoryCache imageCache=new MemoryCache();
    /**
     * Set when a cell is inflated for a gridView: true for one column. It is adapter-wide, so the
     * last inflated cell decides the image options for all rows; without a gridView it stays
     * false.
     */
    boolean listMode=false;
	
    private long lastId = 1;
	GridView gridView;
	public ImageLoader imageLoader; 
    private Activity activity;
    private LayoutInflater inflater=null;
    /**
     * Snapshot taken at construction; both filters read it, and clear and add never change it.
     */
    public List<Group> allGroups;
    /**
     * The list passed to super, so clear, add and addAll replace its contents.
     */
    private final List<Group> groups;//groups on page;
    HashMap<String, Integer> sectionPositions;
    GroupFilter filter;
    String[] sectionTitles;
    Typeface typeface;
    private Boolean showType;
    com.perm.kate.api.a_2 api;
    boolean searchMode;
    public GroupAdapter2(Activity a, List<Group> g, boolean withTypeController, boolean searchMode, GridView gridView) {
        super(a, R.layout.vk_group_list_item, g);
        activity = a;
        groups=g;
        showType=withTypeController;
        allGroups=new ArrayList<Group>(g);
        this.searchMode=searchMode;
        this.gridView=gridView;
        imageLoader=ImageLoader.getInstance();
        sectionPositions = new HashMap<String, Integer>();
        int count=g.size();
		String key;
		if(AccountCache.token!=null)api=new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        for (int i = 0; i < count; i++) {
        	// Keys are uppercased names, each mapped to its last index, as duplicates overwrite
        	// earlier ones.
        	key=g.get(i).b.toUpperCase();
        	sectionPositions.put(key, i);
        }

        Set<String> set = sectionPositions.keySet();                                   
        ArrayList<String> list = new ArrayList<String>(set);                              
        Collections.sort(list);                                                               
        sectionTitles = new String[list.size()];                                                                            
        list.toArray(sectionTitles);   
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        typeface=Typeface.createFromAsset(a.getAssets(),"fonts/ROBOTO-LIGHT.TTF");
    }
    /**
     * true keeps only groups whose f is set, false restores all of allGroups; either way it
     * replaces the current rows, including any text filter result.
     */
    public void filterFriends(boolean state){
    	List<Group> filteredGroups = new ArrayList<Group>();
    	if(state){
    		for (Group g : allGroups){
    			if(g.f)filteredGroups.add(g);
    		}
			clear();
			addAll(filteredGroups);
            notifyDataSetChanged();
    	}else{
			clear();
			addAll(allGroups);
            notifyDataSetChanged();
    	}
    }
    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new GroupFilter();
        }
         
        return filter;
    }
    @Override
    public int getPositionForSection(int section) {
        // section must be a valid index into sectionTitles; positions come from construction
        // order.
        return sectionPositions.get(sectionTitles[section]);
    }

    @Override
    public int getSectionForPosition(int arg0) {
        return 1;
    }
    @Override
    public Object[] getSections() {
        return sectionTitles; 
    }
    
    static class ViewHolder {
	    protected TextView nameView;
	    protected TextView noteView;
	    protected ImageView imageView;
	    protected TextView membersCountView;

	  }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View vi=convertView;
    	if(convertView==null){
    		
    		// A one-column grid gets the list row, the material variant when Lounge.adaptiveLayout
    		// is set; more columns, or no gridView, get the grid cell.
    		if(gridView!=null){
    			if(gridView.getNumColumns()==1){
    				vi = inflater.inflate(Lounge.adaptiveLayout?R.layout.vk_group_list_item_material:R.layout.vk_group_list_item, null, false);
    				listMode=true;
    			}else{
    				vi = inflater.inflate(R.layout.vk_group_grid_item_n, null, false);
    				listMode=false;
    			}
    		}else{
    			vi = inflater.inflate(R.layout.vk_group_grid_item_n, null, false);
    		}
			ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView) vi.findViewById(R.id.vkGroupName);
			holder.noteView = (TextView) vi.findViewById(R.id.vkGroupNote);
			holder.imageView = (ImageView) vi.findViewById(R.id.vkGroupImage);
			holder.membersCountView = (TextView) vi.findViewById(R.id.vkGroupMembersCount);
			// With type shown, the note is held to exactly one line.
			if(showType){
	        	holder.noteView.setMaxLines(1);
				holder.noteView.setMinLines(1);
	        }
			vi.setTag(holder);
    		
    	}
		final ViewHolder holder = (ViewHolder) vi.getTag();
		
		final Group group=groups.get(position);
		
		lastId = 1;
		
		holder.nameView.setText(group.b);
		// With showType the note names the type, adding the start date from o_3 for events;
		// without it only events show the note, holding just the date.
		if(showType){
			holder.noteView.setVisibility(View.VISIBLE);
			if(group.i.equals("event")){
				holder.noteView.setText(activity.getResources().getString(R.string.event)+" "+Utils.formatDateTime(group.o_3, true));
			}else{
	        	if(group.i.equals("group")){
	        		holder.noteView.setText(activity.getResources().getString(R.string.group));
	        	}else{
	        		if(group.i.equals("page")){
	        			holder.noteView.setText(activity.getResources().getString(R.string.publicpage));
	        		}
	        	}
			}
		}else{
			if(group.i.equals("event")){
				holder.noteView.setVisibility(View.VISIBLE);
				holder.noteView.setText(Utils.formatDateTime(group.o_3, true));
			}else{
				holder.noteView.setVisibility(View.GONE);
			}
		}
		holder.membersCountView.setText(String.valueOf(group.x)+" "+activity.getResources().getString(R.string.members).toLowerCase());
		
		//Load image
		if(holder.imageView.getTag()==null || !(holder.imageView.getTag().equals(group.k))){
			if(!listMode){
				imageLoader.displayImage(group.k, holder.imageView, Lounge.photoOptions);
			}else{
				// List rows use avatar options when AppPreferences.appearanceFlag is set; grid
				// cells always use photo options.
				imageLoader.displayImage(group.k, holder.imageView, AppPreferences.appearanceFlag ? Lounge.avatarOptions : Lounge.photoOptions);
			}
			holder.imageView.setTag(group.k);
		}
    	return vi;
        
    }
    private class GroupFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence filter) {
			// A null query stays null and falls to the else branch, returning every group.
			if(filter != null) filter = filter.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(filter != null && filter.toString().length() > 0) {
                    List<Group> filteredItems = new ArrayList<Group>();
                    Group g;
                    for(int i = 0, l = allGroups.size(); i < l; i++){
                    	g = allGroups.get(i);
                        // Case-insensitive substring match on the group name.
                        if(g.b.toLowerCase().contains(filter))
                             filteredItems.add(g);
                    }
                    result.values = filteredItems;
                    result.count = filteredItems.size();
            }else{
                    result.values = allGroups;
                    result.count = allGroups.size();
            }
            return result;
    }

		@Override
		protected void publishResults(CharSequence contraint,
				FilterResults results) {
			// Replaces the shown rows with the result and redraws.
			clear();
			for(Group item: (List<Group>) results.values)
				 add(item);
            notifyDataSetChanged();
		}
    	
    }


                
}
