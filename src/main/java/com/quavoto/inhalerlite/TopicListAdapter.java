/*
 * Adapts a list of topics to list rows with text search and fast-scroll sections. The constructor
 * uses the given list as the displayed data, copies it into allTopics as the search source, and
 * builds sectionTitles from the sorted, upper-cased first letters of each topic's c. TopicFilter
 * searches allTopics and refills the displayed list, which getView and getPositionForSection then
 * read through topics. getView reuses rows through a ViewHolder.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TopicListAdapter extends ArrayAdapter<com.perm.kate.api.x> implements Filterable, SectionIndexer{

	com.perm.kate.api.a_2 api;
	public List<com.perm.kate.api.x> allTopics;
	MemoryCache cache = new MemoryCache();
	private long pendingId=1;
	public ImageLoader imageLoader=ImageLoader.getInstance();
	private LayoutInflater inflater=null;
	TopicFilter filter;
	HashMap<String, Integer> sectionIndex;
	String[] sectionTitles;
	private Activity activity;
	/**
	 * This is the same list object the ArrayAdapter superclass holds. clear and add in
	 * publishResults change it, so getView sees the filtered rows.
	 */
	private final List<com.perm.kate.api.x> topics;
    
	public Filter getFilter() {
	    if (filter == null)
	      filter = new TopicFilter();
	    return filter;
    }
    public int getPositionForSection(int section) {
    // Maps a section from the sorted titles to the first position in the current list whose
    // letter is that section or a later one.
    for (int s = section; s < sectionTitles.length; s++)
      for (int x = 0; x < topics.size(); x++)
        if (topics.get(x).c.substring(0, 1).toUpperCase().equals(sectionTitles[s]))
          return x;
    // Reached when no section from the requested one onward has a row, for example after
    // filtering. With titles {A, C, M} and only rows starting with A, section 1 lands here. The
    // result is the last row, or 0 for an empty list.
    return Math.max(0, topics.size() - 1);
  }

  public int getSectionForPosition(int position) {
    return 1;
  }

  public Object[] getSections() {
    return sectionTitles;
  }
	
	/**
	 * Sections are computed once, from the initial list; filtering does not rebuild sectionTitles.
	 * Every topic needs a non-empty c, because substring(0, 1) throws on an empty string.
	 */
	public TopicListAdapter(Activity activity, List<com.perm.kate.api.x> topics){
		   super(activity, R.layout.vk_topic_listitem, topics);
		   this.activity=activity;
		   this.topics=topics;
		   allTopics=new ArrayList<com.perm.kate.api.x>(topics);
		   this.sectionIndex = new HashMap<String, Integer>();
	        int count = topics.size();

	         // Without a token, api stays null.
	         if(AccountCache.token!=null)
	                           api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
	         for (int x = 0; x < count; x++)
	         {
	            String ch = topics.get(x).c.substring(0, 1);
	            ch = ch.toUpperCase();

	            // Keeps the first index for each letter. For example, titles Beta, apple, Bravo
	            // give B->0 and A->1.
	            if (!sectionIndex.containsKey(ch))
	                sectionIndex.put(ch, x);
	         }

	         Set<String> sectionLetters = this.sectionIndex.keySet();

	         // create a list from the set to sort
	         ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

	         // String order sorts the upper-cased single letters alphabetically, giving the order
	         // returned by getSections.
	         java.util.Collections.sort(sectionList);

	         this.sectionTitles = new String[sectionList.size()];

	         sectionList.toArray(sectionTitles);
	         inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	private class TopicFilter extends Filter {

	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {
	        // NOTE: this function is *always* called from a background thread,
	        // and
	        // not the UI thread.
	    	constraint = constraint == null ? null : constraint.toString().toLowerCase();
	        FilterResults result = new FilterResults();
	        
	        
	        
	        
	        
	        // Both the constraint and the titles are lowercased, so "nEw" matches "New topics". A
	        // null or empty constraint brings back every topic.
	        if (constraint != null && constraint.toString().length() > 0) {
	            List<com.perm.kate.api.x> filt = new ArrayList<com.perm.kate.api.x>();
	            for(com.perm.kate.api.x topic:allTopics){
	                if(	topic.c.toLowerCase().contains(constraint))
	                		filt.add(topic);
	                
	            	
	            }
	            

	            result.values = filt;
	            result.count = filt.size();}

	        else {
	            // Returns allTopics itself rather than a copy; publishResults only reads it.
	            result.values = allTopics;
	            result.count = allTopics.size();
	        }
	        return result;

	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    protected void publishResults(CharSequence constraint,
	            FilterResults results) {
	        // Runs on the main thread after performFiltering and refills the shared list in place.
	        clear();
	        for (com.perm.kate.api.x topic : (List<com.perm.kate.api.x>) results.values) {
	            add(topic);
	        }
	        notifyDataSetChanged();
	    }

	}
   @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A row is inflated only when no recycled view is given, and the holder stored in its tag
        // saves repeated child lookups.
        if(convertView==null){
        	vi=activity.getLayoutInflater().inflate(R.layout.vk_topic_listitem, null, false);
        	vi.setMinimumHeight(55);
            ViewHolder wrapper=new ViewHolder();
                wrapper.titleView=(TextView)vi.findViewById(R.id.topicTitle);
                wrapper.userMessageView=(TextView)vi.findViewById(R.id.topicUserMessage);
                wrapper.userNameView=(TextView)vi.findViewById(R.id.topicUserName);
                wrapper.updatedTimeView=(TextView)vi.findViewById(R.id.topicUpdatedTime);
                wrapper.noteView=(TextView)vi.findViewById(R.id.topicNote);
                wrapper.avatarView=(ImageView)vi.findViewById(R.id.topicAvatar);
                wrapper.pinView=(ImageView)vi.findViewById(R.id.topicPin);
                vi.setTag(wrapper);
               
            }
            ViewHolder holder=(ViewHolder)vi.getTag();
            
            
            com.perm.kate.api.x item = topics.get(position);
            pendingId=1;
            holder.titleView.setText(item.c);
            holder.noteView.setText(String.valueOf(item.j) + " "+activity.getResources().getString(R.string.posts));
            // When h is 1, the topicIsClosed text is appended after the item.j count in the note.
            if(item.h==1)
               holder.noteView.setText(holder.noteView.getText().toString()+", "+activity.getResources().getString(R.string.topicIsClosed)); 
            holder.userMessageView.setText(com.perm.kate.api.a_2.b(item.n));
            String userName=item.k+" "+item.l;
            // If either name part is null, the administrator string replaces the whole name.
            if(item.k==null || item.l==null)
                userName=activity.getString(R.string.administrator);
            holder.userNameView.setText(userName);

            holder.updatedTimeView.setText(Utils.formatDateTime(item.f, true));
            // Both branches set an image because a recycled row would otherwise keep the previous
            // topic's avatar.
            if(item.m!=null){
            	imageLoader.displayImage(item.m,holder.avatarView, Lounge.avatarOptions);
            }
            else{
            	holder.avatarView.setImageResource(R.drawable.user_thumb);
            }
            // Visibility is set both ways for the same reason: recycled rows keep their old pin
            // state.
            if(item.i==1){
               holder.pinView.setVisibility(View.VISIBLE);
            }
            else{
               holder.pinView.setVisibility(View.GONE);
            }
          
           
            return vi;
    }
   /**
    * Holds one row's child views so getView can refill a recycled row without finding them again.
    */
   static class ViewHolder{
        protected TextView titleView, noteView, userNameView, userMessageView, updatedTimeView;
        protected ImageView avatarView, pinView;
        
    }
}
