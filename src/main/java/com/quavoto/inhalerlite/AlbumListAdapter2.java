/*
 * An Android list adapter that shows albums as rows with a title, an optional artist subtitle and
 * a cover image, and supports letter-style fast scrolling and live text filtering. The constructor
 * keeps a separate copy of the starting album list and builds a sorted index of upper-cased
 * titles, which the SectionIndexer methods read. getView fills rows from the adapter's list, using
 * a ViewHolder kept in each row's tag. The inner filter searches the saved copy off the UI thread,
 * then replaces the adapter's contents with the matches and asks the list to redraw.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.LastfmApi.Album;
import com.quavoto.views.SquareImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AlbumListAdapter2 extends ArrayAdapter<Album> implements Filterable, SectionIndexer {

    private Activity activity;
    private final List<Album> albums;
    private LayoutInflater inflater = null;
    MemoryCache cache = new MemoryCache();
    boolean showSubtitle = false;
    private Boolean pendingFlag;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private long viewToken = 1;
    AlbumFilter filter;
    /**
     * Copy of the starting list that filtering always searches, so each new query starts from the
     * full set rather than from the previous query's matches.
     */
    public List<Album> filteredAlbums;
    boolean sectionsReady;
    /**
     * Maps each upper-cased title to a row position; when two albums share a title, the later
     * position overwrites the earlier one.
     */
    HashMap<String, Integer> sectionIndex;
    /**
     * Sorted keys of sectionIndex, used both as the section labels and to turn a section number
     * back into a position.
     */
    String[] sectionTitles;
    com.perm.kate.api.a_2 apiClient;
    Typeface typeface;

    public AlbumListAdapter2(Activity a, List<Album> _albums, boolean showSubtitle) {
        super(a, R.layout.vk_group_list_item,_albums );
        activity = a;
        albums = _albums;
        pendingFlag = pendingFlag;
        filteredAlbums = new ArrayList<Album>(_albums);
        sectionsReady = sectionsReady;
        this.showSubtitle = showSubtitle;
        sectionIndex = new HashMap<String, Integer>();
        int count = _albums.size();


        // The API client is built only when an account token is present, so it stays null for
        // signed-out users.
        if (AccountCache.token != null)
            apiClient = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);

        // Example: titles "b", "A", "b" give keys "B"→2 and "A"→1; after sorting, sectionTitles is
        // {"A", "B"}.
        for (int i = 0; i < count; i++)
        {
            String str = albums.get(i).title.toUpperCase();
            sectionIndex.put(str, i);

        }

        Set<String> sectionLetters = sectionIndex.keySet();

        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);


        Collections.sort(sectionList);

        sectionTitles = new String[sectionList.size()];

        sectionList.toArray(sectionTitles);


        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The font is read from the app's assets once per adapter instead of once per row.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-LIGHT.TTF");
    }


    /**
     * Holds the row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder{
        protected TextView title;
        protected TextView subtitle;
        protected SquareImageView cover;
        protected View background;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AlbumFilter();
        }
        return filter;
    }


    @Override
    public int getPositionForSection(int section) {
        // Section 1 of the example above resolves to "B" and then to position 2.
        return sectionIndex.get(sectionTitles[section]);
    }

    @Override
    public int getSectionForPosition(int position) {

        return 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {


            // The row layout depends on the global Lounge.adaptiveLayout switch, which is read
            // only when a new row is inflated.
            view = inflater.inflate(Lounge.adaptiveLayout?R.layout.artist_lastfm_view_material:R.layout.artist_lastfm_view
                    , null, false);

            view.setMinimumHeight(55);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.textView);
            viewHolder.subtitle = (TextView) view.findViewById(R.id.textView2);

            // The subtitle is only switched to visible here; rows never hide it again, since
            // showSubtitle is fixed for the adapter.
            if (showSubtitle) {
                viewHolder.subtitle.setVisibility(View.VISIBLE);

            }

            viewHolder.cover = (SquareImageView) view.findViewById(R.id.imageView);
            viewHolder.background = view.findViewById(R.id.tile_background);




            view.setTag(viewHolder);

        }

        // Both new and recycled rows carry their ViewHolder in the tag, so this cast finds one on
        // every path.
        ViewHolder holder = (ViewHolder) view.getTag();



        final Album album = albums.get(position);


        viewToken = 1;

        holder.title.setText(album.title);
        if (showSubtitle){
            holder.subtitle.setText(album.artist.name);
           }




        // Prefers the extra-large cover, then the large one; when both are null the empty string
        // routes the row to the default artwork below.
        String url = album.imageExtraLarge!=null?album.imageExtraLarge:album.imageLarge!=null?album.imageLarge:"";
        if (url.length() > 0)
        {

            // Every recycled row gets a new image or the default drawable, so a cover from an
            // earlier album is always replaced.
            imageLoader.displayImage(url,holder.cover, Lounge.photoOptions);

        }

        else {
            holder.cover.setImageResource(R.drawable.album_art_default);
        }



        return view;
    }


    private class AlbumFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lower-casing both the query and each title makes the match case-insensitive: "ab"
            // matches "Abbey Road".
            if (constraint != null) constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(constraint != null && constraint.toString().length() > 0)
            {
                List<Album> filt = new ArrayList<Album>();
                // Because this reads the constructor copy rather than the adapter's current
                // contents, narrowing and then widening a query still finds every album.
                List<Album> lItems = filteredAlbums;
                for(int i = 0, l = lItems.size(); i < l; i++)
                {
                    Album m = lItems.get(i);
                    if(m.title.toLowerCase().contains(constraint)) {
                        filt.add(m);
                    }
                 }
                result.count = filt.size();
                result.values = filt;
            }
            else
            {
                // A null or empty query restores the complete starting list.
                result.values = filteredAlbums;
                result.count = filteredAlbums.size();
            }
            return result;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; the clear, the adds and the final notify together swap the
            // visible rows for the filter result.
            clear();
            for (Album item : (List<Album>) results.values) {
                add(item);
            }
            notifyDataSetChanged();
        }
    }

}
