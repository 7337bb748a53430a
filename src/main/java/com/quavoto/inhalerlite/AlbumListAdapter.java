/*
 * Shows albums as rows with a cover, a title and an optional selected-count label, and narrows
 * them by title through a Filter. The constructor snapshots the incoming list, so the adapter's
 * own list can be cleared and refilled by the filter while the snapshot stays whole. The filter
 * searches that snapshot, and publishResults copies the matches back into the adapter's list.
 * Section titles for fast scrolling are the sorted distinct titles of the initial data, and
 * getPositionForSection looks each one up in whatever list is currently shown.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AlbumListAdapter extends ArrayAdapter<ListItem> implements Filterable, SectionIndexer {
    private final List<ListItem> items;
    public static List<ListItem> allItems;
    private final List<ListItem> originalItems;
    private Activity activity;
    Animation rowAnimation;
    /**
     * Keys are the distinct album titles, and for a duplicate title the later index overwrites the
     * earlier one. Only the key set is read, to build sectionTitles.
     */
    HashMap<String, Integer> sectionIndexMap;
    public int selectedPosition = 0;
    public boolean selectionMode = false;
    AlbumFilter filter;
    /**
     * Sorted distinct titles from the data given to the constructor; they are not rebuilt when the
     * filter changes the shown list.
     */
    String[] sectionTitles;
    private com.perm.kate.api.a_2 api;
    ContentResolver contentResolver;

    public AlbumListAdapter(Activity activity, List<ListItem> data) {
        super(activity, R.layout.vk_video_card, data);
        this.activity = activity;
        this.items = data;
        // A separate copy is needed because items is the list ArrayAdapter itself holds, and
        // publishResults clears and refills it. Each instance's filter keeps its own reference,
        // so a new adapter replacing the static field does not affect it.
        allItems = new ArrayList<ListItem>(items);
        originalItems = allItems;
        sectionIndexMap = new HashMap<String, Integer>();
        // For example, titles [Trip, Home, Trip] give the map {Trip=2, Home=1} and sectionTitles
        // [Home, Trip].
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ListItem item = items.get(i);
            sectionIndexMap.put(item.title, i);
        }
        Set<String> sectionIndexKeys = sectionIndexMap.keySet();
        ArrayList<String> sectionIndexList = new ArrayList<String>(sectionIndexKeys);
        Collections.sort(sectionIndexList);
        sectionTitles = new String[sectionIndexList.size()];
        sectionIndexList.toArray(sectionTitles);
        api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        contentResolver = this.activity.getContentResolver();
    }

    @Override
    public Filter getFilter() {
        // Created on the first request and then reused, so every caller gets the same filter for
        // this adapter.
        if (filter == null) {
            filter = new AlbumFilter();
        }

        return filter;
    }

    @Override
    public int getPositionForSection(int section) {
        // Scanning from the end returns the last shown row with this title. When filtering has
        // hidden every such row, the method falls back to position 0, and a section index outside
        // sectionTitles throws.
        String title = sectionTitles[section];
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).title.equals(title)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    // Filters albums by title
    private class AlbumFilter extends Filter {
        /**
         * Runs on the filter's worker thread and only reads originalItems, leaving the shown list
         * untouched until publishResults runs on the UI thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint is lowercased, and so is each title below, which makes the match
            // case-insensitive: "Sum" becomes "sum" and matches "Summer Trip". A null or empty
            // constraint takes the else branch.
            String upperCaseConstraint = constraint == null ? null : constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(upperCaseConstraint != null && upperCaseConstraint.toString().length() > 0) {
                // Keep the albums whose title contains the constraint
                List <ListItem> foundItems = new ArrayList<ListItem>();
                for (ListItem item : originalItems){
                    if (item.title.toLowerCase().contains(upperCaseConstraint)){
                        foundItems.add(item);
                    }
                }
                result.values = foundItems;
                result.count = foundItems.size();
            } else {
                // No constraint: show all albums
                result.values = originalItems;
                result.count = originalItems.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear() empties items, the list the adapter was built on. Iterating the results
            // afterwards still works because they hold either the snapshot or a fresh list, never
            // items itself.
            clear();
            //noinspection unchecked
            for (ListItem item : ((List<ListItem>) results.values)) {
                add(item);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        rowAnimation = AnimationUtils.loadAnimation(activity, R.anim.top_to_down);
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The material grid layout or the classic list layout is chosen by
            // Lounge.adaptiveLayout. Recycled rows reuse the holder stored in their tag, so the
            // findViewById lookups run only once per inflated row.
            convertView = inflater.inflate(Lounge.adaptiveLayout ? R.layout.photo_album_grid_item_material : R.layout.vk_album_list_item_n, null, false);
            convertView.setMinimumHeight(55);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.albumTitle);
            viewHolder.selectionCounterView = (TextView) convertView.findViewById(R.id.selectionCounter);

            viewHolder.photosCountView = (TextView) convertView.findViewById(R.id.photosCount);
            viewHolder.photosCountView.setVisibility(View.GONE);


            viewHolder.coverView = (ImageView) convertView.findViewById(R.id.imageView);
            // Multiplying by gray 185 darkens every cover to about 73% brightness (185/255), so a
            // white pixel of 255 becomes 185.
            viewHolder.coverView.setColorFilter(Color.rgb(185, 185, 185), PorterDuff.Mode.MULTIPLY);
            viewHolder.secureIconView = (ImageView) convertView.findViewById(R.id.secureImageView);
            viewHolder.secureIconView.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // Recycled views keep the settings made when they were inflated, so only the title, cover
        // and counter are rewritten for each position.
        viewHolder.position = position;
        final ListItem currentItem = items.get(position);
        viewHolder.titleView.setText(currentItem.title);

        viewHolder.coverView.setImageBitmap(currentItem.icon);
        // A positive state is shown as a count, so state 3 gives the selected string followed by
        // ": 3". Zero or a negative value hides the label, which has to be reset because the row
        // may be recycled.
        if (currentItem.state > 0) {
            viewHolder.selectionCounterView.setVisibility(View.VISIBLE);
            viewHolder.selectionCounterView.setText(activity.getString(R.string.selected) + ": " + String.valueOf(currentItem.state));
        } else {
            viewHolder.selectionCounterView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches a row's child views in its tag, and position records the row it was last bound to.
     */
    static class ViewHolder {
        protected int position;
        protected TextView titleView;
        protected TextView selectionCounterView;

        protected TextView photosCountView;
        protected ImageView coverView;
        protected ImageView secureIconView;

    }
}
