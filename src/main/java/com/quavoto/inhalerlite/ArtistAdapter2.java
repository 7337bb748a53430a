/*
 * Binds a list of c items into artist rows, each showing the item's a text, its b count followed
 * by the lower-cased songs string, the first character of a as a badge, and two tinted round
 * backgrounds whose opacity shifts with the row's position. ArtistFilter narrows the shown rows by
 * a case-insensitive substring match against allArtists, the copy taken at construction, and
 * republishes them through clear and add. The sorted section arrays built in the constructor feed
 * the SectionIndexer methods.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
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
import com.perm.kate.api.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ArtistAdapter2 extends ArrayAdapter<c> implements Filterable,
        SectionIndexer {
    private final Activity activity;
    /**
     * getView reads rows from this list by position, so it has to stay in step with the rows the
     * base adapter counts.
     */
    private final ArrayList<c> artists;
    /**
     * Unfiltered copy taken in the constructor; the filter always searches this list and returns
     * it whole for an empty constraint, so rows dropped by one filter come back with the next.
     */
    public List<c> allArtists;

    private LayoutInflater inflater = null;
    MemoryCache helper = new MemoryCache();
    Typeface typeface;
    boolean shadowed = false;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    String[] sections;
    HashMap<String, Integer> sectionIndex;
    ArtistFilter filter;

    public ArtistAdapter2(Activity activity, ArrayList<c> data) {
        super(activity, R.layout.vk_group_list_item, data);
        if (data == null)
            data = new ArrayList<c>();
        this.activity = activity;
        this.artists = data;
        allArtists = new ArrayList<c>(data);
        sectionIndex = new HashMap<String, Integer>();
        // Keys are the whole upper-cased a value, not a first letter; when two items share one,
        // the later index overwrites the earlier, so for names A, B, A the key A maps to 2.
        for (int i = 0, size = data.size(); i < size; i++) {
            String AuthorName = data.get(i).a.toUpperCase();

            sectionIndex.put(AuthorName, i);
        }
        Set<String> sectionLetters = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Sorting makes the sections alphabetical, so a section number maps to a name in order and
        // getPositionForSection turns that name into a row index.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(this.activity.getAssets(),
                "fonts/ROBOTO-LIGHT.TTF");
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    @Override
    public Filter getFilter() {
        // Created once on first request and reused, so every caller shares one filter instance.
        if (filter == null)
            filter = new ArtistFilter();
        return filter;
    }

    private class ArtistFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence arg0) {
            // Lower-casing both the constraint and each name makes the match case-insensitive: the
            // constraint ro matches an a value of Rock.
            CharSequence constraintText = arg0.toString().toLowerCase();

            FilterResults result = new FilterResults();
            if (constraintText != null && constraintText.toString().length() > 0) {
                List<c> allArtistfilt = new ArrayList<c>();
                for (c a : allArtists) {
                    if (a.a.toLowerCase().contains(constraintText)) {
                        allArtistfilt.add(a);
                    }
                }
                result.values = allArtistfilt;
                result.count = allArtistfilt.size();
            } else {
                result.values = allArtists;
                result.count = allArtists.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence arg0, FilterResults arg1) {
            // Replaces the current rows with the filtered ones before asking the list to redraw.
            clear();
            for (c Artist : (List<c>) arg1.values) {
                add(Artist);
            }
            notifyDataSetChanged();
        }

    }

    @Override
    public int getPositionForSection(int section) {
        // Looks up the row index stored for the section's name; a section number outside the
        // sections array throws.
        return sectionIndex.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int arg0) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    static class ArtistViewHolder {
        protected TextView nameView;
        protected TextView counterView;
        protected TextView titleView;
        protected View roundView;
        protected View secondRoundView;
        protected ViewGroup mainLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Child views are looked up only when a new row is inflated; a recycled row brings its
        // holder back through its tag.
        ArtistViewHolder holder;
        if (convertView == null) {
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            convertView = layoutInflater.inflate(R.layout.artist_view,
                    null, false);
            holder = new ArtistViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.counterView = (TextView) convertView.findViewById(R.id.counter);
            holder.mainLayout = (ViewGroup) convertView.findViewById(R.id.main);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.roundView = convertView.findViewById(R.id.round);
            holder.secondRoundView = convertView.findViewById(R.id.round2);
            convertView.setTag(holder);
        } else {
            holder = (ArtistViewHolder) convertView.getTag();
        }
        try {
            final c artist = artists.get(position);
            holder.nameView.setText(artist.a);
            holder.counterView.setText(String.valueOf(artist.b) + " "
                    + activity.getString(R.string.songs).toLowerCase());
            // Falls back to # so a row with a null or empty name still gets a badge.
            if (artist.a != null && artist.a.length() > 0)
                holder.titleView.setText(artist.a.substring(0, 1));
            else
                holder.titleView.setText("#");
            // The two round backgrounds fade into each other along the list
            int a = ((int) ((position + 1) * 100) / artists.size());
            holder.roundView.getBackground().setColorFilter(
                    Lounge.themeManager.baseColor, PorterDuff.Mode.MULTIPLY);
            // a runs from about 100/size on the first row to 100 on the last; with four rows, row
            // 0 gets a = 25, so the first circle gets alpha 45 and the second 15, while row 3 gets
            // 0 and 60.
            holder.roundView.getBackground().setAlpha(60 - 60 *  a/ 100);
            holder.secondRoundView.getBackground().setColorFilter(
                    Lounge.themeManager.overlayColor, PorterDuff.Mode.MULTIPLY);
            holder.secondRoundView.getBackground().setAlpha(60 *  a / 100);
            // With shadowing on, the background piece follows the row's place: a lone row gets the
            // full shape, otherwise the first, last and inner rows get the top, bottom and middle
            // pieces.
            if (shadowed) {
                if (artists.size() == 1) {
                    holder.mainLayout
                            .setBackgroundResource(R.drawable.shadowed_listitem_background_full_i);
                } else if (position == 0) {
                    holder.mainLayout
                            .setBackgroundResource(R.drawable.shadowed_listitem_background_top_i);
                } else if (position == artists.size() - 1) {
                    holder.mainLayout
                            .setBackgroundResource(R.drawable.shadowed_listitem_background_bottom_i);
                } else {
                    holder.mainLayout
                            .setBackgroundResource(R.drawable.shadowed_listitem_background_middle_i);
                }

            }

        } catch (Exception ex) {
            // A failure while binding is only printed, and the row is returned with whatever was
            // set before the failure.
            ex.printStackTrace();
        }
        return convertView;
    }

}
