/*
 * Backs a list of Last.fm tracks with row views, text filtering and section indexing. The
 * constructor keeps a full copy in allTracks and builds sorted section labels from upper-cased
 * titles. TrackFilter searches that copy and replaces the adapter's visible contents with the
 * matches. getView renders whichever tracks currently sit in trackList, the same list handed to
 * ArrayAdapter, numbering rows from 1 and hiding a zero duration or upload time.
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
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Track;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class TrackAdapter extends ArrayAdapter<Track> implements Filterable,
		SectionIndexer {
	private Activity activity;
	/**
	 * The list ArrayAdapter itself mutates, so after filtering it holds only the matches.
	 */
	private final List<Track> trackList;
	private LayoutInflater inflater = null;
	HashMap<String, Integer> sectionIndex;
	String[] sections;
	/**
	 * Unfiltered copy; filtering always searches this, never the shrinking trackList.
	 */
	public ArrayList<Track> allTracks;
	TrackFilter filter;
	a_2 kateApi;
	MemoryCache cache = new MemoryCache();

	boolean isFiltering = false;

	Typeface typeface;
	int textColor;
	int accentColor;

	public ImageLoader imageLoader = ImageLoader.getInstance();

	public TrackAdapter(Activity activity, List<Track> trackList) {
		super(activity, R.layout.vk_group_list_item, trackList);

		this.activity = activity;
		this.trackList = trackList;

		allTracks = new ArrayList<Track>(trackList);

		this.sectionIndex = new HashMap<String, Integer>();
		int size = trackList.size();

		if (AccountCache.token != null)
			kateApi = new a_2(AccountCache.token, AppConfig.appId);

		// Keys are whole upper-cased titles and a repeated title keeps its last position: titles
		// b, a, B give B to 2 and A to 1, sorted into sections A, B.
		for (int x = 0; x < size; x++) {
			String mLabel = trackList.get(x).title.toUpperCase();
			sectionIndex.put(mLabel, x);
		}

		Set<String> sectionLetters = sectionIndex.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		typeface = Typeface.createFromAsset(activity.getAssets(),
				"fonts/ROBOTO-LIGHT.TTF");

		textColor = activity.getResources().getColor(R.color.text_primary_light);
		accentColor = activity.getResources().getColor(R.color.orange);
	}

	static class ViewHolder {
		protected TextView artistView;
		protected TextView titleView;
		protected TextView durationView;
		protected TextView counterView;
		protected TextView dateView;
		protected ImageView dragView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new TrackFilter();

		return filter;
	}

	@Override
	public int getPositionForSection(int section) {
		// Maps a section back to the last row carrying that title; a section outside the array
		// throws.
		return sectionIndex.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	private class TrackFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Case-insensitive: the constraint and each title and artist name are lower-cased
			// before the substring test.
			constraint = constraint == null ? null : constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();

			// A null or empty constraint returns the full copy, restoring every track.
			if (constraint != null && constraint.toString().length() > 0) {
				List<Track> filteredItems = new ArrayList<Track>();

				for (int i = 0, l = allTracks.size(); i < l; i++) {
					Track track = allTracks.get(i);

					if (track.title.toLowerCase().contains(constraint)
							|| track.artist.name.toLowerCase().contains(
									constraint))
						filteredItems.add(track);
				}
				result.values = filteredItems;
				result.count = filteredItems.size();
			} else {
				result.values = allTracks;
				result.count = allTracks.size();
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Clearing and re-adding writes into trackList, which getView reads, while allTracks
			// stays untouched.
			clear();

			for (Track track : (List<Track>) results.values) {
				add(track);
			}
			notifyDataSetChanged();
		}

	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		// Rows are inflated once and reused; the holder caches the view lookups in the row's tag.
		if (convertView == null) {

			convertView = activity.getLayoutInflater().inflate(
					R.layout.auido_view_big, null, false);
			convertView.setMinimumHeight(60);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.artistView = (TextView) convertView
					.findViewById(R.id.artistTextView);
			viewHolder.titleView = (TextView) convertView
					.findViewById(R.id.titleTextView);

			viewHolder.counterView = (TextView) convertView
					.findViewById(R.id.counter);

			viewHolder.dragView = (ImageView) convertView
					.findViewById(R.id.drag);

			viewHolder.durationView = (TextView) convertView
					.findViewById(R.id.durationTextView);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.date_text_view);

			convertView.setTag(viewHolder);

		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		final Track track = trackList.get(pos);

		holder.artistView.setText(track.artist.name);
		holder.titleView.setText(track.title);
		holder.durationView
				.setText(Utils.formatDuration((long) track.duration));
		// The counter is 1-based: position 0 shows 1.
		holder.counterView.setText(String.valueOf(pos + 1));

		// Both visibility branches are set because a recycled row may carry the previous track's
		// state.
		if (track.duration == 0) {
			holder.durationView.setVisibility(View.GONE);

		} else {
			holder.durationView.setVisibility(View.VISIBLE);

		}

		// A zero upload time means no date, so the date view is hidden.
		if (track.uploadTime != 0) {
			holder.dateView.setVisibility(View.VISIBLE);
			holder.dateView.setText(Utils.formatDateTime(Long.valueOf(track.uploadTime),
					true));
		} else {
			holder.dateView.setVisibility(View.GONE);
		}

		return convertView;

	}

}
