/*
 * Binds a list of h items to rows for a list or grid, and answers section queries for fast
 * scrolling. getView reuses recycled row views through a ViewHolder kept in the view tag. It then
 * puts b in the title and passes f to a PluralTextHelper built with the "sources_count_" prefix
 * for the note. It applies g as the background colour when nonzero and asks the shared ImageLoader
 * to fetch c into the image. Section queries read sectionTitles and sectionIndexMap, which must be
 * filled before those queries run.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter<h> implements Filterable, SectionIndexer  {
	
	private Context context;
	private final List<h> items;
	private long stableId = 1;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader=ImageLoader.getInstance();
	PluralTextHelper sourcesCounter;
	public List<h> filteredItems;
	
	public ContactsAdapter(Context context, List<h> source) {
		super(context, R.layout.list_item_vk_contacts, source);
		this.context = context;
        this.items = source;
        filteredItems = new ArrayList<h>(source);
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sourcesCounter=new PluralTextHelper(this.context, "sources_count_");
	}
	@Override
	public int getPositionForSection(int section) {
	        // Finds the first row of a section by taking the title at that index and looking it up
	        // in sectionIndexMap; a title missing from the map makes the Integer unboxing throw.
	        return sectionIndexMap.get(sectionTitles[section]);
	    }

	    @Override
	    public int getSectionForPosition(int position) {
	        return 1;
	    }

	    @Override
	    public Object[] getSections() {
	        return sectionTitles;
	    }
	    
	    String[] sectionTitles;
		HashMap<String,Integer> sectionIndexMap;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
        ViewHolder holder;
        // Only a fresh row needs inflating and its child views looked up; a recycled row already
        // carries its holder in the tag.
        if (convertView == null) {
         	vi = ((Activity) context).getLayoutInflater().inflate (R.layout.catalog_category_griditem, null,false);
	        vi.setMinimumHeight(55);
	         holder=new ViewHolder();
	         holder.title=(TextView)vi.findViewById(R.id.title);
	         holder.note=(TextView)vi.findViewById(R.id.note);
	         holder.note.setVisibility(View.VISIBLE);
	         holder.image=(ImageView)vi.findViewById(R.id.imageView);
	         holder.background=(ViewGroup)vi.findViewById(R.id.b);
	        vi.setTag(holder);
        }
        else
        	holder=(ViewHolder) vi.getTag();
        
        final h source = items.get(position);
        
        holder.title.setText(source.b);
        sourcesCounter.setFormattedText(holder.note,source.f);
        // A value of 0 skips the call, leaving whatever background the row view already has.
        if (source.g!=0)
        	holder.background.setBackgroundColor(source.g);
        
        imageLoader.displayImage(source.c, holder.image, Lounge.photoOptions);
       
        return vi;
	}
	
	class ViewHolder
	{
		protected TextView title;
		protected TextView note;
		protected ImageView image;
		protected ViewGroup background;
	}


}
