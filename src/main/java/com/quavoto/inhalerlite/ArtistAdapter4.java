/*
 * Shows AudioAlbum items as rows with a first-letter badge and two theme-tinted round backgrounds
 * whose opacities shift from the first row to the last. When enabled, it also draws top, middle,
 * bottom or single card backgrounds. The constructor copies the list into allAlbums, maps each
 * uppercased c value to a position, sorts the keys into sectionTitles and loads a Roboto Light
 * font from assets. ArtistFilter always searches allAlbums and refills the backing list that
 * getView reads, so filtering and row drawing share that one list.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.AudioAlbum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ArtistAdapter4 extends ArrayAdapter<AudioAlbum> implements Filterable, SectionIndexer {
    /**
     * Full copy taken at construction; the filter's source, unaffected by clear and add on the
     * backing list.
     */
    public List<AudioAlbum> allAlbums;
    public ImageLoader imageLoader;
    MemoryCache stateHelper = new MemoryCache();
    ArtistFilter filter;
    HashMap<String, Integer> sectionIndex;
    String[] sectionTitles;
    /**
     * Off by default; rows already on screen keep their background until they are bound again
     * after setShowBackground.
     */
    boolean showBackground = false;
    Typeface font;
    private Activity activity;
    /**
     * Same list object passed to super, so the filter's clear and add change it and getView and
     * the position-based backgrounds use its current size.
     */
    private final ArrayList<AudioAlbum> audioAlbums;
    private LayoutInflater layoutInflater = null;

    public void setShowBackground(boolean show) {
        showBackground = show;
    }

    public ArtistAdapter4(Activity a, final ArrayList<AudioAlbum> filteredAlbums) {
        super(a, R.layout.vk_group_list_item, filteredAlbums);
        activity = a;
        audioAlbums = filteredAlbums;
        allAlbums = new ArrayList<AudioAlbum>(audioAlbums);
        sectionIndex = new HashMap<String, Integer>();
        imageLoader = ImageLoader.getInstance();

        int size = audioAlbums.size();
        for (int i = 0; i < size; i++) {
            // The whole c value is the key, not just its first letter, so "Adele" becomes "ADELE";
            // names equal after uppercasing keep the last position.
            String currentLetter = audioAlbums.get(i).c.toUpperCase();
            sectionIndex.put(currentLetter, i);
        }
        Set<String> keys = sectionIndex.keySet();
        ArrayList<String> keyList = new ArrayList<String>(keys);
        // Sorted in String natural order, so keys starting with digits come before letters.
        Collections.sort(keyList);
        sectionTitles = new String[keyList.size()];
        keyList.toArray(sectionTitles);

        layoutInflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // createFromAsset fails with a runtime exception if the asset cannot be loaded, so the
        // font file must ship under assets/fonts.
        font = Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-LIGHT.TTF");

    }

    @Override
    public Filter getFilter() {
        // Created once on first request and reused for every query.
        if (filter == null) filter = new ArtistFilter();
        return filter;
    }


    @Override
    public int getPositionForSection(int p) {
        // p must index sectionTitles; the stored Integer is unboxed to a row position.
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
     * Child views found once per inflated row and kept as the row's tag for recycled rows.
     */
    static class ViewHolder {
        protected TextView title;
        protected TextView name;
        protected TextView counter;
        protected ViewGroup main;
        protected View backgroundRound;
        protected View backgroundRound2;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.artist_view, null, false);
            view.setMinimumHeight(60);
            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.counter = (TextView) view.findViewById(R.id.counter);
            // Hidden once when the row is created; nothing else in this class shows it.
            holder.counter.setVisibility(View.GONE);
            holder.main = (ViewGroup) view.findViewById(R.id.main);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.backgroundRound = (View) view.findViewById(R.id.round);
            holder.backgroundRound2 = (View) view.findViewById(R.id.round2);

            view.setTag(holder);
        } else
            view = convertView;


        final ViewHolder holder = (ViewHolder) view.getTag();
        final AudioAlbum audioAlbum = audioAlbums.get(position);


        holder.name.setText(audioAlbum.c);

        // position in the list as a percentage, used to blend the two round backgrounds
        int progress = (position + 1) * 100 / audioAlbums.size();

        // With 4 items, position 0 gives progress 25, i = 15 and alpha 45 for the first
        // background; the last position gives progress 100 and alpha 0, so the base-colored circle
        // fades out down the list.
        Drawable background = holder.backgroundRound.getBackground();
        background.setColorFilter(Lounge.themeManager.baseColor, PorterDuff.Mode.MULTIPLY);
        int i = 60 * progress / 100;
        background.setAlpha(60 - i);

        Drawable background2 = holder.backgroundRound2.getBackground();
        background2.setColorFilter(Lounge.themeManager.overlayColor, PorterDuff.Mode.MULTIPLY);
        // The overlay circle fades in by the same amount: progress 25 gives alpha 15 and progress
        // 100 gives 60, so the two alphas together stay near 60. With 3 items, position 0 gives
        // progress 33, alphas 41 and 19 after integer truncation.
        i = progress * 60 / 100;
        background2.setAlpha(i);


        // The badge shows the first character of c; a null or empty name shows "#".
        if (audioAlbum.c != null && audioAlbum.c.length() > 0)
            holder.title.setText(audioAlbum.c.substring(0, 1));
        else
            holder.title.setText("#");
        if (showBackground) {

            // A single row gets the full card; otherwise position 0 gets the top piece, the last
            // position the bottom piece and the rest the middle piece, so consecutive rows read as
            // one card.
            if (audioAlbums.size() == 1) {


                holder.main.setBackgroundResource(R.drawable.shadowed_listitem_background_full_i);

            } else {

                if (position == 0) {

                    holder.main.setBackgroundResource(R.drawable.shadowed_listitem_background_top_i);
                } else if (position == audioAlbums.size() - 1) {
                    holder.main.setBackgroundResource(R.drawable.shadowed_listitem_background_bottom_i);

                } else {

                    holder.main.setBackgroundResource(R.drawable.shadowed_listitem_background_middle_i);
                }
            }
        }


        return view;
    }

    private class ArtistFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lowercased with the default locale so matching ignores case; a null query stays
            // null.
            constraint = constraint == null ? null : constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty query returns allAlbums itself; otherwise only items whose c
            // contains the query as a substring are kept.
            if (constraint != null && constraint.toString().length() > 0) {
                List<AudioAlbum> filteredItems = new ArrayList<AudioAlbum>();
                for (int i = 0, l = allAlbums.size(); i < l; i++) {
                    AudioAlbum album = allAlbums.get(i);
                    if (album.c.toLowerCase().contains(constraint))
                        filteredItems.add(album);
                }
                result.values = filteredItems;
                result.count = filteredItems.size();
            } else {
                result.values = allAlbums;
                result.count = allAlbums.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Replaces the backing list's contents with the result and notifies listeners so
            // visible rows rebind; sectionIndex is not rebuilt.
            clear();
            for (AudioAlbum c : (List<AudioAlbum>) results.values) {
                add(c);
            }
            notifyDataSetChanged();
        }
    }
}
