/*
 * Backs a list of contacts of type ab, each with a name, an optional note and an avatar, plus a
 * delete button. When that button is enabled and the owning fragment is a GroupLinksFragment, a
 * click opens that fragment's item dialog for the row. The constructor keeps the passed list as
 * items, copies it into sourceItems, and builds sorted section labels from the uppercased first
 * letter of each name. FriendsFilter searches sourceItems by name and republishes the matches
 * through clear and add, while getView and the section lookups read items by position. Drag and
 * delete visibility are applied only when a row view is first inflated.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.fragments.GroupLinksFragment;
import com.perm.kate.api.ab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class VkFriendsAdapter extends ArrayAdapter<ab> implements Filterable, SectionIndexer
{
	Fragment fragment;
	MemoryCache viewState = new MemoryCache();
	boolean sectionsEnabled = false;
	private final List<ab> items;
	boolean dragEnabled = false;
	boolean deleteEnabled = false;

	private long idBase = 1;

	/**
	 * A copy made at construction that the filter always searches, so clearing the query restores
	 * every original contact.
	 */
	public List<ab> sourceItems;

	private LayoutInflater inflater = null;
	public ImageLoader imageLoader = ImageLoader.getInstance();

	com.perm.kate.api.i currentItem;

	static class ViewHolder {
		protected TextView nameView;
		protected ImageView avatarView;
		protected TextView noteView;
		protected ImageButton chatButton;
		protected ImageButton deleteButton;
		protected CheckBox checkBox;
		protected View backView;
		protected ImageView onlineView;
		protected ImageView dragView;
	}

	/**
	 * Maps each section letter to the last index where it occurs in the initial list; only its key
	 * set is used, to build sectionLabels.
	 */
	HashMap<String, Integer> sectionIndex;
	com.perm.kate.api.a_2 api;
	String[] sectionLabels;

	Typeface font;

	public VkFriendsAdapter(Activity a, List<ab> items) {
		super(a, R.layout.list_item_vk_contacts, items);
		activity = a;
		this.items = items;
		sourceItems = new ArrayList<ab>(items);
		if (this.currentItem != null)
		{
			this.currentItem = this.currentItem;
		}
		this.sectionIndex = new HashMap<String, Integer>();
		int count = items.size();
		if (AccountCache.token != null)
		{
			this.api = new com.perm.kate.api.a_2(AccountCache.token,AppConfig.appId);
		}

		for (int x = 0; x < count; x++) {
			ab item = (ab) items.get(x);
			// Null names and names shorter than two characters fall into the " " section: "anna"
			// gives "A", while "z" gives " ". A space sorts before letters, so " " comes first in
			// sectionLabels.
			String section = " ";
			if (item.b != null)
			{
				if (item.b.length() > 1)
				{
					section = item.b.substring(0, 1);
				}
			}
			section = section.toUpperCase();
			sectionIndex.put(section, x);
		}

		Set<String> setStrings = sectionIndex.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(setStrings);
		Collections.sort(sectionList);
		sectionLabels = new String[sectionList.size()];
		sectionList.toArray(sectionLabels);

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		font = Typeface.createFromAsset(activity.getAssets(),"fonts/ROBOTO-LIGHT.TTF");
	}
	private Activity activity;
	FriendsFilter filter;
	public void setFragment(Fragment fragment)
	{
		this.fragment = fragment;
	}


	public void setDragEnabled(boolean dragEnabled)
	{
		this.dragEnabled = dragEnabled;
	}

	public void setDeleteEnabled(boolean deleteEnabled)
	{
		this.deleteEnabled = deleteEnabled;
	}


	@Override
	public Filter getFilter() {
		if (filter == null)
		{
			filter = new  FriendsFilter();
		}
		return filter;
	}
	private class FriendsFilter extends Filter
	{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Lowercased once; a null or empty query publishes sourceItems whole.
			constraint = constraint == null ? null : constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if(constraint != null && constraint.toString().length() > 0)
			{
				List<com.perm.kate.api.ab> filteredItems = new ArrayList<ab>();

				for(int i = 0, l = sourceItems.size(); i < l; i++)
				{
					com.perm.kate.api.ab obj = sourceItems.get(i);
					// Null names never match; the query "an" keeps both "Anna" and "Ivan".
					if (obj.b != null && obj.b.toLowerCase().contains(constraint))
						filteredItems.add(obj);
				}
				result.values = filteredItems;
				result.count = filteredItems.size();
			}
			else
			{

				result.values = sourceItems;
				result.count = sourceItems.size();
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; replaces the adapter's contents with the results, then
			// notifies once.
			VkFriendsAdapter.this.clear();
			for (com.perm.kate.api.ab c:(List<com.perm.kate.api.ab>)results.values)
				VkFriendsAdapter.this.add(c);	
			notifyDataSetChanged();
		}

	}

	/**
	 * section must lie in 0..sectionLabels.length-1. The result is the first shown position with
	 * that label.
	 */
	public int getPositionForSection(int section) {

		// Walks back from the requested section until a label has a row. With labels [" ", "A",
		// "M"] and no row starting with M, section 2 returns the first A row; if no label matches
		// at all, the result is 0.
		for (int s = section; s >= 0; s--)
		{
			int position = firstPositionFor(sectionLabels[s]);
			if (position >= 0)
				return position;
		}
		return 0;
	}

	private int firstPositionFor(String label) {
		// A linear scan that applies the constructor's section rule, so the computed letters
		// compare exactly with the labels.
		for (int x = 0; x < items.size(); x++) {
			ab item = items.get(x);
			String section = " ";
			if (item.b != null && item.b.length() > 1)
				section = item.b.substring(0, 1);
			if (section.toUpperCase().equals(label))
				return x;
		}
		return -1;
	}

	public int getSectionForPosition(int position) {
		return 1;
	}

	public Object[] getSections() {

		return sectionLabels;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		View v = convertView;

		if (v == null) {


			v=inflater.inflate(R.layout.list_item_vk_contacts_material, null,false);
			v.setMinimumHeight(55);
			//This is optimization 
			ViewHolder holder = new ViewHolder();

			holder.nameView = (TextView)v.findViewById(R.id.vkFriendsName);
			holder.noteView = (TextView)v.findViewById(R.id.vkFriendsNote);
			holder.avatarView = (ImageView)v.findViewById(R.id.vkprofileimage);
			holder.chatButton = (ImageButton)v.findViewById(R.id.vkFriendsChatButton);
			holder.deleteButton = (ImageButton)v.findViewById(R.id.vkFriendsDeleteButton);
			// The buttons and checkbox are made non-focusable so a tap on the row still reaches
			// the list's item click.
			holder.chatButton.setFocusable(false);
			holder.dragView = (ImageView)v.findViewById(R.id.drag);
			// Drag and delete controls are set up only at inflation, so a setter called later
			// affects only newly inflated rows.
			if (dragEnabled)
				holder.dragView.setVisibility(View.VISIBLE);
			if (deleteEnabled)
			{
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setImageResource(R.drawable.ic_action_settings);
			}


			holder.checkBox = (CheckBox)v.findViewById(R.id.vkFriendsItemCheckbox);
			if (holder.checkBox != null)
				holder.checkBox.setFocusable(false);

			holder.backView = (View)v.findViewById(R.id.vkFriendsItemBack);
			holder.onlineView = (ImageView)v.findViewById(R.id.online_image);

			v.setTag(holder);



			// The chat button, checkbox and online marker are always hidden in this adapter.
			holder.chatButton.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
			holder.onlineView.setVisibility(View.GONE);


		}

		ViewHolder holder = (ViewHolder)v.getTag();

		com.perm.kate.api.ab item = items.get(position);

		/////set textview string
		holder.nameView.setText(item.b);


		// Note visibility is set both ways on every bind, because a recycled row may still show a
		// previous note.
		if (item.c != null && item.c.length() > 0)
		{
			holder.noteView.setText(item.c);
			holder.noteView.setVisibility(View.VISIBLE);
		}
		else
			holder.noteView.setVisibility(View.GONE);

		//Set avatars
		imageLoader.displayImage(item.d, holder.avatarView, Lounge.avatarOptions);

		if (deleteEnabled)
		{

			// The listener is replaced on every bind so that it captures the current position; a
			// recycled row never opens the dialog for the row it showed before.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks do nothing unless setFragment supplied a GroupLinksFragment.
					if (VkFriendsAdapter.this.fragment != null && VkFriendsAdapter.this.fragment instanceof GroupLinksFragment)
					{
						((GroupLinksFragment)VkFriendsAdapter.this.fragment).showItemDialog(position);
					}
				}
			});
		}



		return v;
	}

}
