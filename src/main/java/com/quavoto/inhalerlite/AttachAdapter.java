/*
 * Shows a list of Attach items, one row each, and picks for each row whether to show an image,
 * text or both from the integer field a. The constructor builds a first-letter index over field c
 * once. getSections and getPositionForSection therefore describe the list as it was then, unless
 * generateSections runs again. Rows are recycled through a ViewHolder kept in the view tag.
 * setRemovable flips the delete button for every row and asks the list to rebind.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.SquareImageView;
import com.perm.utils.Attach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

//Адаптер для списка прикрепляемых файлов
public class AttachAdapter extends ArrayAdapter<Attach> implements Filterable, SectionIndexer{
	/**
	 * Holds the child views of one row, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		protected TextView text;
		protected SquareImageView image;
		protected ImageView remove;
	}

	/**
	 * This is the same list handed to super, and getView reads items from it by position.
	 */
	private final List<Attach> attachments;
	private Activity activity;
	MemoryCache helper = new MemoryCache();
	private boolean removable=true;//показывать кнопку удаления
	public ImageLoader imageLoader = ImageLoader.getInstance();

	public AttachAdapter(Activity activity, List<Attach> values) {
		// getView inflates attach_view itself, so this resource id does not shape the rows it
		// returns.
		super(activity, R.layout.vk_photo_upload_view, values);
		this.activity = activity;
		this.attachments = values;
		// Runs during construction, so every item's c must already be non-empty here.
		generateSections();
	}
	
	public void setRemovable(boolean v){
		removable=v;
		notifyDataSetChanged();
	}

    /**
     * Maps each upper-cased first letter to the lowest position whose c starts with it.
     */
    HashMap<String, Integer> sectionIndex;
    /**
     * The sorted keys of sectionIndex. A section number is an index into this array.
     */
    String[] sections;

    // Sections are the upper-cased first letters, mapped to the first position starting with each
    void generateSections() {
        sectionIndex = new HashMap<String, Integer>();
        int size = attachments.size();
        for (int i=0; i<size; i++) {
            // Each c must be non-null and non-empty, or substring(0,1) throws. Example: "ant",
            // "Axe", "bee" give sections {"A","B"}, with A→0 and B→2.
            String s = attachments.get(i).c.substring(0,1).toUpperCase();
            if (!sectionIndex.containsKey(s)) sectionIndex.put(s, i);
        }
        Set<String> keys = sectionIndex.keySet();
        ArrayList<String> keyList = new ArrayList<String>(keys);
        // Sorting puts letters in alphabetical order whatever the list order. If the list is
        // unsorted, section positions need not increase with section number.
        Collections.sort(keyList);
        sections = new String[keyList.size()];
        keyList.toArray(sections);
    }
	
	@Override 
	public int getPositionForSection(int section) {
       // section must be in 0..sections.length-1. The result is the first position for that letter.
       return sectionIndex.get(sections[section]);
	}
	
	@Override 
	public int getSectionForPosition(int position) {
	       return 1;
	}
	 
	@Override 
	public Object [] getSections() {
	       return sections;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// Inflating with a null parent means the layout_ attributes on the XML root are not
			// applied.
			rowView = inflater.inflate(R.layout.attach_view, null, false);
			// setMinimumHeight takes pixels, not dp.
			rowView.setMinimumHeight(55);

			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.text = (TextView) rowView.findViewById(R.id.text);

			viewHolder.image = (SquareImageView) rowView.findViewById(R.id.image);
			viewHolder.remove=(ImageView) rowView.findViewById(R.id.remove);
			// Remove-button visibility is set again on every bind below, so a recycled row follows
			// the current setting.
			if (!removable) viewHolder.remove.setVisibility(View.GONE);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.remove.setVisibility(removable ? View.VISIBLE : View.GONE);
		Attach a=attachments.get(position);
		// Values 0 and 1 show only the image: 0 from e and 1 loaded from d. Values 2, 7 and 8 show
		// only f as text, and 3 shows both a video label and the image from d.
		switch (a.a){
		case 0:
			holder.image.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.GONE);
			holder.image.setImageBitmap(a.e);
			break;
		case 1:
			holder.image.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.GONE);
			// ImageLoader fills the view asynchronously from d, so the image may appear after the
			// row is returned.
			imageLoader.displayImage(a.d, holder.image);
			break;
		case 2:
			holder.image.setVisibility(View.GONE);
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(a.f);
			break;
		case 7:
			holder.image.setVisibility(View.GONE);
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(a.f);
			break;
		case 5:
			holder.image.setVisibility(View.GONE);
			holder.text.setVisibility(View.VISIBLE);
			// For example, an f of "Lunch?" becomes "Lunch?<br/><small>…poll…</small>", which
			// renders as two lines with a smaller second line. Any markup in f is interpreted as
			// well.
			String text=a.f+"<br/><small>"+activity.getResources().getString(R.string.poll)+"</small>";
			holder.text.setText(Html.fromHtml(text));
			break;
		case 8:
			holder.image.setVisibility(View.GONE);
			holder.text.setVisibility(View.VISIBLE);
			String aa=a.f;
			holder.text.setText(aa);
			break;
		case 3:
			holder.image.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(activity.getResources().getString(R.string.video));
			imageLoader.displayImage(a.d, holder.image);
			break;
		default: holder.image.setImageBitmap(a.e);
		}
		return rowView;
	}
}
