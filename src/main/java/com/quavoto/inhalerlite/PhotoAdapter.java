/*
 * Shows Photo thumbnails in a grid, loading each through the shared ImageLoader with a listener
 * that logs failures and records the URL of each successful load in the thumbnail's tag. When
 * selectable is set, tapping a thumbnail toggles the photo's K flag and its check mark. The tap
 * also reports the change to the PhotoAlbumFragment, which holds the selection counts and
 * attachLimit checked before each new selection. PhotoFilter searches the static allPhotos list
 * and refills the backing list that getView reads.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Photo;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoAdapter extends ArrayAdapter<Photo> implements Filterable, SectionIndexer {
    /**
     * Static, so it is shared by every instance; this class never assigns it, and the filter reads
     * whatever list it holds.
     */
    public static List<Photo> allPhotos;
    public int counter = 0;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    PhotoFilter filter;
    HashMap<String, Integer> sectionIndex;
    String[] sectionTitles;
    PhotoAlbumFragment callbacks;
    /**
     * Fixed at construction; when false, getView attaches no click listener and leaves the check
     * mark's visibility untouched.
     */
    boolean selectable = false;
    private Activity activity;
    /**
     * Same list object passed to super, so the filter's clear and add change what getView reads.
     */
    private final List<Photo> photos;
    private a_2 api;

    public PhotoAdapter(Activity a, final List<Photo> filteredPhotos, boolean selectable, PhotoAlbumFragment c) {
        super(a, R.layout.vk_video_card, filteredPhotos);
        activity = a;
        photos = filteredPhotos;
        this.selectable = selectable;
        callbacks = c;
        api = new a_2(AccountCache.token, AppConfig.appId);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) filter = new PhotoFilter();
        return filter;
    }


    @Override
    public int getPositionForSection(int p) {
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

    static class ViewHolder {
        protected ImageView thumbnail;
        protected ImageView checkMark;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.photo_grid_item, null, false);
            view.setMinimumHeight(55);
            final ViewHolder holderc = new ViewHolder();
            holderc.thumbnail = (ImageView) view.findViewById(R.id.imageView);

            holderc.checkMark = (ImageView) view.findViewById(R.id.check);

            view.setTag(holderc);

        } else {

            view = convertView;
        }

        final ViewHolder holder = (ViewHolder) view.getTag();
        try {

            final Photo photo = photos.get(position);
            String url;
            // When J is set, E is used and A is the fallback when E is null; otherwise f is used.
            // For example, J true with E null loads A.
            if (photo.J) {

                if (photo.E != null) {
                    url = photo.E;
                } else
                    url = photo.A;

            } else {

                url = photo.f;
            }

            // The tag is set only after a load succeeds and is cleared when a load starts, so a
            // view whose last load failed or is still running loads again on the next bind.
            if (holder.thumbnail.getTag() == null || !(holder.thumbnail.getTag().equals(url))) {

                // url is assigned in several branches, so it is copied into a final local that the
                // anonymous listener can capture.
                final String finalUrl = url;
                holder.thumbnail.setTag(null);

                imageLoader.displayImage(url, holder.thumbnail, Lounge.photoOptions, new com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                  com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        // Each listed fail type maps to a fixed text passed to Utils.logError; the
                        // tag stays null after a failure.
                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                        }
                        Utils.logError(message);


                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.thumbnail.setTag(finalUrl);

                    }
                });

            }
            if (selectable) {
                // A new listener is set on every bind, so the captured photo and holder always
                // match the item at this position even in a recycled view.
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When K is already set, a tap clears it, hides the mark and tells the
                        // fragment to drop the photo.
                        if (photo.K) {
                            photo.K = false;
                            holder.checkMark.setVisibility(View.GONE);
                            callbacks.removeSelectedPhoto(photo);
                        } else {
                            // Deselecting is always allowed; selecting needs both counts below
                            // attachLimit. The toast uses a different string when the limit is
                            // under 10.
                            if (callbacks.selectedCount < callbacks.attachLimit && callbacks.totalAttachCount < callbacks.attachLimit) {
                                photo.K = true;
                                holder.checkMark.setVisibility(View.VISIBLE);
                                callbacks.addSelectedPhoto(photo);
                            } else
                                Toast.makeText(activity, callbacks.attachLimit < 10 ? R.string.max_attach_2 : R.string.maxattach, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Set on each bind because a recycled view may still show the previous photo's
                // check mark.
                if (photo.K)
                    holder.checkMark.setVisibility(View.VISIBLE);
                else
                    holder.checkMark.setVisibility(View.GONE);

            }

        } catch (Exception ex) {
            // a failing item is left as it is
        }


        return view;
    }

    /**
     * Matches case-insensitively against each photo's l value converted with toString.
     */
    private class PhotoFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            if (constraint != null) constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty query returns allPhotos itself; otherwise only photos whose
            // lowercased l text contains the query are kept.
            if (constraint != null && constraint.toString().length() > 0) {
                List<Photo> filteredItems = new ArrayList<Photo>();
                for (int i = 0, l = allPhotos.size(); i < l; i++) {
                    Photo photo = allPhotos.get(i);
                    if (photo.l.toString().toLowerCase().contains(constraint)) {
                        filteredItems.add(photo);
                    }
                }
                result.values = filteredItems;
                result.count = filteredItems.size();
            } else {
                result.values = allPhotos;
                result.count = allPhotos.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Replaces the backing list's contents with the result and notifies listeners so
            // visible cells rebind.
            clear();
            for (Photo c : (List<Photo>) results.values) {
                add(c);
            }
            notifyDataSetChanged();
        }
    }


}
