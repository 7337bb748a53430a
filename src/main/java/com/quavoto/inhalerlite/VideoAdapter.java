package com.quavoto.inhalerlite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a video list. A video whose A is "divider" is a section header (title c; every section
 * but the added videos, r == 1, opens its full list on a tap), one whose A is "album" a video album
 * (cover g, title c); any other is a video: thumbnail g with its duration e, title c and view
 * count s.
 */
public class VideoAdapter extends ArrayAdapter<Video> implements Filterable {
	private final List<Video> videos;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final LayoutInflater inflater;
	private VideoFilter filter;

	/**
	 * Set by VideoListFragment while the list scrolls. The fragment pauses the image loader
	 * itself then, so rows bind the same way in both states.
	 */
	public boolean isScrolling = false;

	public VideoAdapter(Context context, List<Video> videos) {
		super(context, R.layout.video_list_item, videos);
		this.videos = videos;
		inflater = LayoutInflater.from(context);
	}

	static class ViewHolder {
		View header;
		TextView headerTitle;
		View headerMore;
		View content;
		ImageView image;
		TextView duration;
		TextView title;
		TextView note;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_list_item, parent, false);
			holder = new ViewHolder();
			holder.header = convertView.findViewById(R.id.videoItemHeader);
			holder.headerTitle = (TextView) convertView.findViewById(R.id.videoItemHeaderTitle);
			holder.headerMore = convertView.findViewById(R.id.videoItemHeaderMore);
			holder.content = convertView.findViewById(R.id.videoItemContent);
			holder.image = (ImageView) convertView.findViewById(R.id.videoItemImage);
			holder.duration = (TextView) convertView.findViewById(R.id.videoItemDuration);
			holder.title = (TextView) convertView.findViewById(R.id.videoItemTitle);
			holder.note = (TextView) convertView.findViewById(R.id.videoItemNote);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Video video = getItem(position);
		if ("divider".equals(video.A)) {
			holder.header.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.GONE);
			holder.headerTitle.setText(video.c);
			holder.headerMore.setVisibility(video.r != 1 ? View.VISIBLE : View.GONE);
			return convertView;
		}
		holder.header.setVisibility(View.GONE);
		holder.content.setVisibility(View.VISIBLE);
		holder.title.setText(video.c);
		if ("album".equals(video.A)) {
			holder.duration.setVisibility(View.GONE);
			holder.note.setText(R.string.video_album);
		} else {
			holder.duration.setVisibility(View.VISIBLE);
			holder.duration.setText(Utils.formatDuration(video.e));
			holder.note.setText(getContext().getString(R.string.video_views_count, video.s));
		}
		// A recycled row keeps its picture when it already shows this one.
		if (video.g == null || !video.g.equals(holder.image.getTag())) {
			holder.image.setImageDrawable(null);
			if (video.g != null)
				imageLoader.displayImage(video.g, holder.image, Lounge.photoOptions);
			holder.image.setTag(video.g);
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new VideoFilter();
		return filter;
	}

	/**
	 * Keeps the rows whose title contains the query, ignoring case. The full list is taken aside
	 * when filtering starts and put back when the query is emptied again.
	 */
	private class VideoFilter extends Filter {
		private List<Video> allVideos;

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<Video> source;
			synchronized (this) {
				if (allVideos == null)
					allVideos = new ArrayList<Video>(videos);
				source = allVideos;
			}
			if (constraint == null || constraint.length() == 0) {
				results.values = source;
				results.count = source.size();
				return results;
			}
			String query = constraint.toString().toLowerCase();
			List<Video> found = new ArrayList<Video>();
			for (Video video : source)
				if (!"divider".equals(video.A) && video.c != null && video.c.toLowerCase().contains(query))
					found.add(video);
			results.values = found;
			results.count = found.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<Video> shown = new ArrayList<Video>((List<Video>) results.values);
			if (constraint == null || constraint.length() == 0) {
				synchronized (this) {
					allVideos = null;
				}
			}
			setNotifyOnChange(false);
			clear();
			addAll(shown);
			notifyDataSetChanged();
		}
	}
}
