/*
 * Binds a list of Group objects to rows showing a name, a type note, an avatar and a checkbox
 * whose state is written back into each Group's N. Rows are recycled through a ViewHolder kept in
 * the view tag, and the avatar is reloaded through the shared ImageLoader only when the row's
 * image view last showed a different URI. The class also declares section-index methods that read
 * sectionPositions and sections.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupAdapter extends ArrayAdapter<Group> implements Filterable, SectionIndexer {
	private long version = 1;
	private Context context;
	//A reference to all the groups.
    private final List<Group> groups;
    //Copy of the groups list
    public List<Group> filteredGroups;
    private LayoutInflater inflater=null;
    
    // Section index state
    HashMap<String, Integer> sectionPositions;
	String[] sections;

    public ImageLoader imageLoader=ImageLoader.getInstance();
    
    public GroupAdapter(Context context, List<Group> myobjects) {
        super(context, R.layout.vk_group_list_item_material, myobjects);
        this.context = context;
        groups = myobjects;
        // filteredGroups is a separate list of the same items, while groups refers to the caller's
        // list itself.
        filteredGroups = new ArrayList<Group>(myobjects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getPositionForSection(int section) {
        // sectionPositions and sections must both be filled before fast scroll calls this.
        return sectionPositions.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
        	// Inflated with no parent; the 55 px minimum height is applied on the row itself.
        	rowView = ((Activity)context).getLayoutInflater().inflate(R.layout.group_list_item_checkboxed, null, false);
        	rowView.setMinimumHeight(55);
        		
            // Cache row views in a holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.vkGroupName);
            viewHolder.noteView = (TextView) rowView.findViewById(R.id.vkGroupNote);
            // The note view is made visible once, when the row is first inflated.
            viewHolder.noteView.setVisibility(View.VISIBLE);
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.vkGroupImage);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
            viewHolder.checkBox.setFocusable(false);
            rowView.setTag(viewHolder);			
        }
        
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // Items come from groups, so rows follow the order of the list passed to the constructor.
        final Group item = groups.get(position);
        holder.nameView.setText(item.b);
        // The note is set only for the types "group" and "page"; any other value leaves the note
        // text as it was.
        if (item.i.equals("group")) {
        	holder.noteView.setText(this.context.getResources().getString(R.string.group));
        } else if (item.i.equals("page")) {
        	holder.noteView.setText(this.context.getResources().getString(R.string.publicpage));
        }
        
        // The image view's tag holds the last URI loaded into it, so a recycled row already
        // showing this avatar skips another displayImage call.
        if (holder.imageView.getTag() == null || !holder.imageView.getTag().equals(item.k)) {
            imageLoader.displayImage(item.k, holder.imageView, Lounge.avatarOptions);
            holder.imageView.setTag(item.k);
        }
        
        // Detaching first stops setChecked from firing the listener left by the row's previous
        // item, which would overwrite that other Group's N.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.N);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.N = isChecked;
			}       	
        });
        return rowView;
    }
    
    /**
     * Holds the views of a row.
     */
    class ViewHolder {
        protected TextView nameView;
	protected TextView noteView;
        protected ImageView imageView;
        protected CheckBox checkBox;
    }
}
