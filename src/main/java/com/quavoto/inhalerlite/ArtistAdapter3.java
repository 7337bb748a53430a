/*
 * Binds a list of s items to rows that show Utils.getGenreName of each item's field a, its count
 * b, a badge with the name's first letter and two theme-tinted circles whose opacity moves with
 * the row's position. The constructor builds a section index over the uppercased names for fast
 * scrolling. ArtistFilter matches the query against items and publishes through ArrayAdapter's
 * clear and add, which act on the list handed to super; that list is originalItems, so getView
 * sees the filtered rows.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Lists items of type s by the text Utils.getGenreName returns for their field a. Text filtering
 * always searches the full copy in items, while getView reads originalItems.
 */
public class ArtistAdapter3 extends ArrayAdapter<s> implements Filterable,SectionIndexer {
		MemoryCache cache=new MemoryCache();
		/**
		 * When true, getView gives each row a background chosen by its place in the list; set
		 * through setShadowed.
		 */
		boolean shadowed=false;
		public ImageLoader imageLoader;
	    private Activity activity;
	    private LayoutInflater inflater=null;
	    public List<s> items;//all artists
	    /**
	     * The same list object passed to super, so ArrayAdapter's clear and add in publishResults
	     * rewrite it in place.
	     */
	    private final ArrayList<s> originalItems;// artists on current page
	    /**
	     * Maps each uppercased name to a row index; built once in the constructor and not rebuilt
	     * after filtering.
	     */
	    HashMap<String, Integer> sectionPositions;
	    ArtistFilter filter;
	    String[] sectionTitles;
	    Typeface typeface;
	    
	    public ArtistAdapter3(Activity a, ArrayList<s> d) {
	        super(a, R.layout.vk_group_list_item,d);
	        activity = a; 
	        originalItems=d;
	        items = new ArrayList<s>(d);
	        imageLoader = ImageLoader.getInstance();
	        sectionPositions = new HashMap<String, Integer>();
	        int count=d.size();
			String key;
	        for (int i = 0; i < count; i++) {
	        	// put overwrites, so a name that occurs twice keeps its last index: names Rock at
	        	// 0 and rock at 3 both give key ROCK, which ends up mapped to 3.
	        	key=Utils.getGenreName(d.get(i).a).toUpperCase();
	        	sectionPositions.put(key, i);
	        }

	        // Section titles are the distinct keys in natural String order, so the index
	        // getPositionForSection receives refers to this sorted array.
	        Set<String> set = sectionPositions.keySet();                                   
	        ArrayList<String> list = new ArrayList<String>(set);                              
	        Collections.sort(list);                                                               
	        sectionTitles = new String[list.size()];                                                                            
	        list.toArray(sectionTitles); 
	        
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        typeface=Typeface.createFromAsset(a.getAssets(),"fonts/ROBOTO-LIGHT.TTF");
	    }
	    public void setShadowed(boolean v){
	    	shadowed=v;
	    }
	    
	    @Override
	    public Filter getFilter() {
	        if(filter == null){
	            filter = new ArtistFilter();
	        }
	         
	        return filter;
	    }
	    @Override
	    public int getPositionForSection(int section) {
	        // Looks up the title at that index, so section must lie within 0 to
	        // sectionTitles.length - 1; the row returned comes from the order at construction.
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
	    	  protected ViewGroup containerView;
	    	  protected View roundView;
	    	  protected View secondRoundView;
		        protected TextView nameView;
		        protected TextView titleView;
		        protected TextView counterView;
		   
		      }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View vi=convertView;
	    	// A fresh row is inflated only when no recycled view is offered; its child views are
	    	// found once and kept in a ViewHolder in the tag, which later calls reuse.
	    	if(convertView==null){
				vi = activity.getLayoutInflater().inflate(R.layout.artist_view, null, false);
				vi.setMinimumHeight(60);
				
				ViewHolder holder = new ViewHolder();
				holder.nameView = (TextView) vi.findViewById(R.id.name);
				holder.counterView = (TextView) vi.findViewById(R.id.counter);
				holder.containerView = (ViewGroup) vi.findViewById(R.id.main);
				holder.titleView = (TextView) vi.findViewById(R.id.title);
				holder.roundView= vi.findViewById(R.id.round);
				holder.secondRoundView= vi.findViewById(R.id.round2);
				
				vi.setTag(holder);
			}
			
			final ViewHolder holder = (ViewHolder) vi.getTag();
			
			final s artist=originalItems.get(position);
			

			holder.nameView.setText(Utils.getGenreName(artist.a));
			// Zero hides the counter; any other count shows it with the lowercased songs label,
			// and a recycled row whose counter was hidden is made visible again.
			if(artist.b!=0){
				holder.counterView.setText(String.valueOf(artist.b)+" "+activity.getString(R.string.songs).toLowerCase());
				if(holder.counterView.getVisibility()==View.GONE){
					holder.counterView.setVisibility(View.VISIBLE);
				}
			}else{
				holder.counterView.setVisibility(View.GONE);
			}
			// The badge letter is the first character of the name, so the name must not be empty.
			holder.titleView.setText(Utils.getGenreName(artist.a).substring(0, 1));
			// p is the row's position as a whole percent of the list: with 4 rows, position 1
			// gives 2*100/4 = 50, so the first circle's alpha is 60 - 60*50/100 = 30 and the
			// second's 30; the last row gives p = 100, alpha 0 and 60. The first circle thus fades
			// toward the end of the list while the second darkens.
			final int p=(position+1)*100/originalItems.size();
			int eightyPercentInPixels = 60*p/100;
			holder.roundView.getBackground().setColorFilter(Lounge.themeManager.baseColor, PorterDuff.Mode.MULTIPLY);
			holder.roundView.getBackground().setAlpha(60-eightyPercentInPixels);
			
			eightyPercentInPixels = p*60/100;
			holder.secondRoundView.getBackground().setColorFilter(Lounge.themeManager.overlayColor, PorterDuff.Mode.MULTIPLY);
			holder.secondRoundView.getBackground().setAlpha(eightyPercentInPixels);
			
			// A single row gets the full background, then first, last and middle rows their own;
			// when shadowed is false the container background is not touched.
			if(shadowed){
				if(originalItems.size()==1){
					holder.containerView.setBackgroundResource(R.drawable.shadowed_listitem_background_full_i);
				}else if(position==0){
					holder.containerView.setBackgroundResource(R.drawable.shadowed_listitem_background_top_i);
				}else if(position==originalItems.size()-1){
					holder.containerView.setBackgroundResource(R.drawable.shadowed_listitem_background_bottom_i);
				}else{
					holder.containerView.setBackgroundResource(R.drawable.shadowed_listitem_background_middle_i);
				}
			}
			
			
			
	    	return vi;
	        
	    }
	    private class ArtistFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence filter) {
				// Matching is a case-insensitive substring test, since both the query and each
				// name are lowercased.
				filter = filter.toString().toLowerCase();
	            FilterResults result = new FilterResults();
	            if(filter != null && filter.toString().length() > 0) {
	                    List<s> filteredItems = new ArrayList<s>();
	                    s g;
	                    for(int i = 0, l = items.size(); i < l; i++){
	                    	g = items.get(i);
	                        if(Utils.getGenreName(g.a).toLowerCase().contains(filter))
	                             filteredItems.add(g);
	                    }
	                    result.values = filteredItems;
	                    result.count = filteredItems.size();
	            }else{
	                    // An empty query publishes items itself, restoring every row held at
	                    // construction.
	                    result.values = items;
	                    result.count = items.size();
	            }
	            return result;
	    }

		@Override
		protected void publishResults(CharSequence contraint,
				FilterResults results) {
			// Clears and refills the list shared with getView, then redraws.
			clear();
			for(s item: (List<s>) results.values)
				 add(item);
            notifyDataSetChanged();
		}
	    	
	    }


                
}
