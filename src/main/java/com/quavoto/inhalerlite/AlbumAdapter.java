/*
 * Binds a list of Album items to list or grid rows, supports case-insensitive text filtering, and
 * exposes a section index for fast scrolling. The constructor copies the incoming list into
 * allAlbums. It also maps each album's d value to a position and sorts the distinct keys into
 * sectionTitles. getView reads from the same list object that the filter clears and refills, so a
 * published filter result changes what the rows show. The filter always searches allAlbums rather
 * than the current list, so both narrowing and widening a query start from the full set.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Album;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AlbumAdapter extends ArrayAdapter<Album> implements Filterable, SectionIndexer {
    public int selectedCount = 0;
    public boolean selectable = false;
    /**
     * Shared singleton loader; each bound row's cover image goes through it.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Copy of the list as it was at construction; clear and add on the backing list leave it
     * untouched, so it stays the full set the filter searches.
     */
    public List<Album> allAlbums;
    AlbumFilter filter;
    /**
     * Maps each album's d value to a position; when several albums share a value the later put
     * wins, so d values "A","B","A" at 0,1,2 give "A"→2 and "B"→1.
     */
    HashMap<String, Integer> sectionIndex;
    String[] sectionTitles;
    /**
     * Formats the photo count text on each row; created with the "photos_" prefix.
     */
    PluralTextHelper cache;
    /**
     * getView reads this fragment's pickPhotos flag to decide whether to update the selection
     * counter.
     */
    AlbumsFragment2 callbacks;
    Animation slideAnimation;
    private Activity activity;
    /**
     * Same list object handed to super, so clear and add in AlbumFilter change it and getView
     * reads the filtered items from it.
     */
    private final List<Album> albums;
    private a_2 api;

    public AlbumAdapter(Activity a, final List<Album> filteredAlbums, AlbumsFragment2 c) {
        super(a, R.layout.vk_video_card, filteredAlbums);
        activity = a;
        albums = filteredAlbums;
        callbacks = c;
        allAlbums = new ArrayList<Album>(albums);
        sectionIndex = new HashMap<String, Integer>();
        int size = albums.size();
        for (int i = 0; i < size; i++) {
            Album album = albums.get(i);
            sectionIndex.put(album.d, i);
        }
        Set<String> keys = sectionIndex.keySet();
        ArrayList<String> keyList = new ArrayList<String>(keys);
        // String natural order is case-sensitive, so titles starting with uppercase letters sort
        // before lowercase ones.
        Collections.sort(keyList);
        sectionTitles = new String[keyList.size()];
        keyList.toArray(sectionTitles);

        api = new a_2(AccountCache.token, AppConfig.appId);
        cache = new PluralTextHelper(activity, "photos_");
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused, so every query goes through one filter instance.
        if (filter == null) filter = new AlbumFilter();
        return filter;
    }


    @Override
    public int getPositionForSection(int p) {
        // p must be a valid index into sectionTitles; the stored Integer is unboxed to the
        // position for that title.
        return sectionIndex.get(sectionTitles[p]);
    }

    @Override
    public int getSectionForPosition(int p) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Child views looked up once per inflated row and stored as the row's tag, so recycled rows
     * skip findViewById.
     */
    static class ViewHolder {
        protected TextView title;
        protected TextView photosCount;
        protected ImageView image;
        protected ImageView secureImage;
        protected ImageView art;
        protected TextView selectionCounter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.top_to_down);


        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Lounge.adaptiveLayout picks between the grid layout and the list layout; inflating
            // with a null parent means the root's XML layout params are not applied.
            view = inflater.inflate(Lounge.adaptiveLayout ? R.layout.photo_album_grid_item_material : R.layout.vk_album_list_item_n, null, false);
            view.setMinimumHeight(55);
            final ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.albumTitle);
            holder.selectionCounter = (TextView) view.findViewById(R.id.selectionCounter);
            holder.photosCount = (TextView) view.findViewById(R.id.photosCount);
            holder.image = (ImageView) view.findViewById(R.id.imageView);
            // MULTIPLY with gray 185 scales each channel by 185/255, so a white pixel (255)
            // becomes 185 and the cover looks dimmed.
            holder.image.setColorFilter(Color.rgb(185, 185, 185), PorterDuff.Mode.MULTIPLY);
            holder.secureImage = (ImageView) view.findViewById(R.id.secureImageView);
            holder.art = (ImageView) view.findViewById(R.id.art);
            view.setTag(holder);

        } else {
            view = convertView;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        Album album = albums.get(position);

        // Both branches set both views because rows are recycled and may carry the other state
        // from a previous album.
        if (album.n) {
            holder.photosCount.setVisibility(View.GONE);
            holder.art.setImageResource(R.drawable.ic_image_photo_library);
            holder.art.setVisibility(View.VISIBLE);
        } else {
            holder.photosCount.setVisibility(View.VISIBLE);
            holder.art.setVisibility(View.GONE);
        }
        holder.title.setText(album.d);

        // The album's h value is cast to int before formatting.
        cache.setFormattedText(holder.photosCount, (int) album.h);


        // The tag holds the last requested k value, so rebinding the same album skips a new load;
        // here the tag is set as soon as the load is requested, not when it finishes.
        if (holder.image.getTag() == null || !(holder.image.getTag().equals(album.k))) {

            imageLoader.displayImage(album.k, holder.image, Lounge.photoOptions);
            holder.image.setTag(album.k);

        }

        // Any nonzero i shows the secure marker; zero hides it.
        if (album.i != 0) {
            holder.secureImage.setVisibility(View.VISIBLE);
        } else
            holder.secureImage.setVisibility(View.GONE);


        // When pickPhotos is false the counter's visibility is not changed here. With l = 3 the
        // counter reads the selected string followed by ": 3".
        if (callbacks.pickPhotos) {
            if (album.l > 0) {
                holder.selectionCounter.setVisibility(View.VISIBLE);
                holder.selectionCounter.setText(activity.getString(R.string.selected) + ": " + String.valueOf(album.l));
            } else {
                holder.selectionCounter.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private class AlbumFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercased with the default locale so matching ignores case.
            if (constraint != null) constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty query yields the full list.
            if (constraint != null && constraint.toString().length() > 0) {
                List<Album> filteredItems = new ArrayList<Album>();
                for (Album album : allAlbums) {
                    // Substring match, so "sum" matches an album titled "Summer trip".
                    if (album.d.toLowerCase().contains(constraint)) {
                        filteredItems.add(album);
                    }
                }
                result.values = filteredItems;
                result.count = filteredItems.size();
            } else {
                // Returns allAlbums itself rather than a copy; publishResults copies its items
                // into the backing list, which is a different object.
                result.values = allAlbums;
                result.count = allAlbums.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // sectionIndex and sectionTitles are not rebuilt here, so section positions keep
            // referring to the list seen by the constructor.
            clear();
            for (Album c : (List<Album>) results.values) {
                add(c);
            }
            notifyDataSetChanged();
        }
    }


}
