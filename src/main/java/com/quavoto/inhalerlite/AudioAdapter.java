/*
 * Backs a list of Audio tracks. Each row shows a counter, artist, title, duration and a pin
 * marker, and can also highlight the selected row and use rounded-background drawables chosen by
 * the row's place in the list. The constructor keeps the passed list as allAudios and copies it
 * into audios. It also builds an index from each Audio to its position in allAudios, and a sorted
 * array of section labels from the uppercased titles. getView reads rows from allAudios by
 * position, and getItemId maps an item back through the position index. AudioFilter matches title
 * or artist against audios and republishes the matches through the adapter's clear and add.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.perm.kate.api.Audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AudioAdapter extends ArrayAdapter<Audio> implements Filterable, SectionIndexer
{

	MemoryCache viewState = new MemoryCache();
	boolean dragEnabled = false;
	boolean highlightEnabled = false;
	final int noPosition = -1;
	/**
	 * Row index drawn in playingColor when highlightEnabled is set; it is compared with the
	 * position getView receives.
	 */
	public int selectedPosition;
	/**
	 * The same list instance handed to the superclass; getView and the rounded-background choice
	 * read from it by position.
	 */
	final ArrayList<Audio> allAudios;
	/**
	 * A separate copy made at construction that the filter always searches, so a shorter query can
	 * widen the results again.
	 */
	public ArrayList<Audio> audios;
	/**
	 * Maps each Audio to its index in allAudios, with equality as Audio defines it; filled by
	 * buildPositionIndex and read by getItemId.
	 */
	HashMap<Audio,Integer> positionByAudio = new HashMap<Audio, Integer>();
	View.OnTouchListener touchListener;

	private LayoutInflater inflater = null;
	public ImageLoader imageLoader = ImageLoader.getInstance();

	static class ViewHolder {
		protected TextView artistView;
		protected TextView titleView;
		protected TextView counterView;
		protected ImageView dragView;
		protected ImageView pinView;
		protected TextView durationView;
		protected View mainLayout;
	}

	/**
	 * Keys are whole uppercased titles; each maps to the last index where that title occurs,
	 * because a later put overwrites an earlier one.
	 */
	HashMap<String, Integer> sectionPositions;
	com.perm.kate.api.a_2 api;
	String[] sectionLabels;

	Typeface font;

	boolean roundedBackground = false;
	
	/**
	 * Colors applied by getView only when highlightEnabled: playingColor for the selected row, the
	 * primary and secondary colors for the others.
	 */
	int textPrimaryColor;
	int secondaryColor;
	int playingColor;
	int whiteColor;

	/**
	 * A duplicated Audio keeps its last index. Calling this again after allAudios changes adds or
	 * updates entries but never removes ones that are gone.
	 */
	public void buildPositionIndex()
	{
		for (int i=0;i<allAudios.size();i++)
		{
			positionByAudio.put(allAudios.get(i),i);
		}
	}

	public AudioAdapter(Activity a, ArrayList<Audio> values, boolean highlightEnabled) {
		super(a, R.layout.vk_group_list_item, values);
		activity = a;
		this.allAudios = values;
		this.audios = new ArrayList<Audio>(values);
		this.highlightEnabled= highlightEnabled;
		this.sectionPositions = new HashMap<String, Integer>();
		int count = values.size();
		// Without a cached token, api stays null.
		if (AccountCache.token != null)
		{
			this.api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
		}

		for (int x = 0; x < count; x++) {
			Audio item = values.get(x);

			// Items with a null d add no section. For example, titles "rock", "Pop", "rock" at 0,
			// 1, 2 give {ROCK=2, POP=1} and labels [POP, ROCK].
			String section = item.d;
			if (section != null)
				section = item.d.toUpperCase();

			if (section != null)
				sectionPositions.put(section, x);
		}
		buildPositionIndex();

		Set<String> setStrings = sectionPositions.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(setStrings);
		Collections.sort(sectionList);
		sectionLabels = new String[sectionList.size()];
		sectionList.toArray(sectionLabels);

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		font = Typeface.createFromAsset(activity.getAssets(),"fonts/ROBOTO-LIGHT.TTF");

		textPrimaryColor = activity.getResources().getColor(R.color.text_primary_light);
		secondaryColor = activity.getResources().getColor(R.color.text_secondary);
		// Read once here, so a theme change after construction does not recolor this adapter's
		// rows.
		playingColor = Lounge.themeManager.overlayColor;
		whiteColor = Color.parseColor("#ffffff");
	}
	private Activity activity;
	AudioFilter filter;
	public void setTouchListener(View.OnTouchListener _touchListener)
	{
		touchListener = _touchListener;
	}
	public void setShadowedBackground(boolean roundedBackground)
	{
		this.roundedBackground = roundedBackground;
	}


	@Override
	public Filter getFilter() {
		// Created lazily and then reused, so one filter instance serves every query.
		if (filter == null)
		{
			filter = new  AudioFilter();
		}
		return filter;
	}

	@Override
	public long getItemId(int position) {
		// Returns the item's index in allAudios. It returns -1 when position is outside 0 to map
		// size minus 1, and 0 when the lookup throws, for example when the item is missing and
		// unboxing null fails.
		long i = -1;
		try
		{
			if (position >= 0 && position< positionByAudio.size())
			{
				Audio item = getItem(position);
				i = positionByAudio.get(item);
			}
		}
		catch (Exception ex)
		{
			i=0;
		}
		return i;
	}

	private class AudioFilter extends Filter
	{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Lowercased once; a null or empty query takes the else branch and restores the whole
			// copy.
			constraint = constraint == null ? null : constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if(constraint != null && constraint.toString().length() > 0)
			{
				List<Audio> filteredItems = new ArrayList<Audio>();

				for(int i = 0, l = audios.size(); i < l; i++)
				{
					Audio obj = audios.get(i);
					// Keeps an item if the lowercased title d or artist c contains the query; "lo"
					// keeps both a title "Hello" and an artist "Slow".
					if (obj.d.toLowerCase().contains(constraint) || obj.c.toLowerCase().contains(constraint))
						filteredItems.add(obj);
				}
				result.values = filteredItems;
				result.count = filteredItems.size();
			}
			else
			{

				result.values = AudioAdapter.this.audios;
				result.count = AudioAdapter.this.audios.size();
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; the contents are replaced by the result list one add at a
			// time, followed by a single notify.
			AudioAdapter.this.clear();
			for (Audio c:(List<Audio>)results.values)
				AudioAdapter.this.add(c);	
			notifyDataSetChanged();
		}

	}

	public int getPositionForSection(int section) {
		// Looks up the label's stored index; a section beyond the labels array leaves the default
		// of 1.
		int pos = 1;
		try {
			pos = sectionPositions.get(sectionLabels[section]);
		} catch(ArrayIndexOutOfBoundsException ex) {}

		return pos;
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


			v=activity.getLayoutInflater().inflate(R.layout.auido_view_big, null,false);
			v.setMinimumHeight(60);
			//This is optimization 
			ViewHolder holder = new ViewHolder();

			holder.artistView = (TextView)v.findViewById(R.id.artistTextView);
			holder.titleView = (TextView)v.findViewById(R.id.titleTextView);
			holder.counterView = (TextView)v.findViewById(R.id.counter);
			holder.dragView = (ImageView)v.findViewById(R.id.drag);
			holder.pinView = (ImageView)v.findViewById(R.id.pin);
			holder.durationView = (TextView)v.findViewById(R.id.durationTextView);
			holder.mainLayout = v.findViewById(R.id.mainLayout);
			// The drag handle is made visible only when a row is first inflated, so recycled rows
			// keep the state they were inflated with.
			if (dragEnabled || highlightEnabled)
				holder.dragView.setVisibility(View.VISIBLE);

			v.setTag(holder);

		}
		try {
			ViewHolder holder = (ViewHolder)v.getTag();

			Audio item = allAudios.get(position);


			//Fill data

			//set textview string and color
			if (roundedBackground)
			{
				// A single item gets the full shape, otherwise the first row gets top, the last
				// bottom and the rest middle; with three items, positions 0, 1, 2 get top, middle,
				// bottom.
				if (allAudios.size() == 1)
					holder.mainLayout.setBackgroundResource(R.drawable.shadowed_listitem_background_full_i);
				else if (position == 0)
					holder.mainLayout.setBackgroundResource(R.drawable.shadowed_listitem_background_top_i);
				else if (position == allAudios.size() - 1)
					holder.mainLayout.setBackgroundResource(R.drawable.shadowed_listitem_background_bottom_i);
				else
					holder.mainLayout.setBackgroundResource(R.drawable.shadowed_listitem_background_middle_i);
			}

			// The counter is one-based: position 0 shows "1".
			holder.counterView.setText(String.valueOf(position+1));
			holder.artistView.setText(item.c);
			holder.titleView.setText(item.d);
			holder.durationView.setText(Utils.formatDuration(item.e));
			// Non-selected rows are reset explicitly, because a recycled view may still carry the
			// playing color.
			if (highlightEnabled)
			{
				if (position == selectedPosition)
				{
					holder.titleView.setTextColor(playingColor);
					holder.artistView.setTextColor(playingColor);
				}
				else
				{
					holder.titleView.setTextColor(textPrimaryColor);
					holder.artistView.setTextColor(secondaryColor);
				}
			}

			// Pin visibility is set both ways on every bind for the same recycling reason.
			if (item.r == true)
				holder.pinView.setVisibility(View.VISIBLE);
			else holder.pinView.setVisibility(View.GONE);

		}catch (Exception ex)
		{
			// A failure while binding is logged, and the view is returned as it is, possibly still
			// showing an earlier row's content.
			Utils.logError("Error "+ex.getMessage());
		}
		return v;
	}
	

	@Override
	public boolean hasStableIds() {
		// The ids come from getItemId, which ties each row to its index in allAudios.
		return true;
	}

}
