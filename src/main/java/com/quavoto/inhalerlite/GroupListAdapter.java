/*
 * Feeds a list of groups and events with per-row join, maybe and dismiss buttons, name filtering
 * and section indexing. Rows come from the list passed in, which the ArrayAdapter also holds, so
 * clear and add in the filter change it directly; allGroups is a separate copy that filtering
 * reads from. A button tap stores the row's group in selectedGroup and starts a task that removes
 * the group from both lists before the network call. After a successful call the group also leaves
 * AccountCache.publicGroups and groupsCount drops by one.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.RoundedButton;
import com.perm.kate.api.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GroupListAdapter extends ArrayAdapter<Group> implements Filterable, SectionIndexer {

    /**
     * Same list object the ArrayAdapter was built with, so it holds whatever the filter last
     * published; getView and getPositionForSection index into it.
     */
    private final List<Group> groups;
    private Activity activity;
    Typeface typeface;
    GroupFilter filter;
    /**
     * Maps each upper-cased b value to the last position where it occurs, because later duplicates
     * overwrite earlier entries.
     */
    HashMap<String, Integer> sectionIndex;
    /**
     * Sorted keys of sectionIndex, returned as-is by getSections.
     */
    String[] sectionTitles;
    MemoryCache utils = new MemoryCache();
    /**
     * Snapshot copied at construction. Filtering always starts from it, so clearing the constraint
     * brings back every row. Groups removed by the join/leave tasks are removed from it too.
     */
    public List<Group> allGroups;
    com.perm.kate.api.a_2 api;
    com.perm.kate.api.i session;
    private long idSeed = 1;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set by whichever row button was clicked last. Each task copies it when created and uses
     * that copy in its own callbacks.
     */
    Group selectedGroup;

    /**
     * Caches one row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        protected TextView nameView;
        protected TextView noteView;
        protected ImageView avatarView;
        protected RoundedButton acceptButton;
        protected RoundedButton rejectButton;
        protected RoundedButton maybeButton;
        protected View backgroundView;
    }

    /**
     * Builds the sections once from the initial list: for b values Beta, alpha, Beta at positions
     * 0, 1, 2 the map becomes ALPHA to 1 and BETA to 2, and sectionTitles is ALPHA, BETA. The API
     * client is created only when a token is cached.
     */
    public GroupListAdapter(final Activity activity, final List<Group> groups) {
        super(activity, R.layout.vk_friend_req_list_item, groups);
        this.activity = activity;
        this.groups = groups;

        allGroups = new ArrayList<Group>(groups);

        if (session != null)
            this.session = session;

        sectionIndex = new HashMap<String, Integer>();
        int size = groups.size();
        if (AccountCache.token != null)
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);
        // Sections are keyed by the upper-cased group name
        for (int i = 0; i < size; i++) {
            String ch = groups.get(i).b.toUpperCase();
            sectionIndex.put(ch, i);
        }
        Set<String> sectionLetters = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sectionTitles = new String[sectionList.size()];
        sectionList.toArray(sectionTitles);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ROBOTO-LIGHT.TTF");
    }


    /**
     * Created on first request and reused, so one GroupFilter handles every filtering call.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new GroupFilter();
        }
        return filter;
    }

    /**
     * Scans the current list for the last row whose upper-cased b equals the section title; with
     * rows alpha, Beta, beta that gives 2 for BETA. When no row matches, as after filtering, it
     * falls back to the position stored at construction capped at the last index, so with two rows
     * left and a stored 5 it returns 1, and with an empty list it returns -1.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        String title = sectionTitles[sectionIndex];
        int position = -1;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).b.toUpperCase().equals(title)) {
                position = i;
            }
        }
        if (position < 0) {
            position = Math.min(this.sectionIndex.get(title), groups.size() - 1);
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Rebinds every field on each call, since a recycled row still carries the previous group's
     * text, visibility and listeners. The accept button reads as join when the i field equals
     * "group" and as will-attend when it equals "event", with the maybe button shown only in the
     * second case. Any other i value leaves the recycled row's accept text and maybe-button
     * visibility unchanged.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.vk_friend_req_list_item, null, false);
            view.setMinimumHeight(55);

            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.vkFriendsName);
            holder.noteView = (TextView) view.findViewById(R.id.vkFriendsNote);

            holder.avatarView = (ImageView) view.findViewById(R.id.vkprofileimage);

            holder.acceptButton = (RoundedButton) view.findViewById(R.id.vkFriendsAcceptButton);
            holder.rejectButton = (RoundedButton) view.findViewById(R.id.vkFriendsRejectButton);

            holder.rejectButton.setTransparent(true);
            holder.maybeButton = (RoundedButton) view.findViewById(R.id.maybeButton);
            holder.maybeButton.setTransparent(true);

            holder.acceptButton.setFocusable(false);
            holder.rejectButton.setFocusable(false);
            holder.maybeButton.setFocusable(false);

            holder.backgroundView = view.findViewById(R.id.vkFriendsItemBack);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        final Group item = groups.get(position);
        holder.nameView.setText(item.b);
        holder.rejectButton.setText(activity.getResources().getString(R.string.dismiss));
        imageLoader.displayImage(item.c, holder.avatarView, AppPreferences.appearanceFlag ? Lounge.avatarOptions : Lounge.photoOptions);
        if (item.i.equals("group")) {
            holder.acceptButton.setText(activity.getResources().getString(R.string.join));
            holder.maybeButton.setVisibility(View.GONE);
        } else if (item.i.equals("event")) {
            holder.acceptButton.setText(activity.getResources().getString(R.string.willAttend));
            holder.maybeButton.setVisibility(View.VISIBLE);
        }

        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each listener captures its own row's item, and the task copies selectedGroup in
                // its field initializer when constructed, so setting it just before creating the
                // task keeps the right group even when taps overlap.
                selectedGroup = item;
                new LeaveGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedGroup = item;
                // The accept button passes false as the single parameter and the maybe button
                // passes true.
                new JoinGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });
        holder.maybeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedGroup = item;
                new JoinGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        return view;

    }

    /**
     * Removes the group from both lists before the call, so the row vanishes at once and is not
     * put back if the call fails; a failure only shows a connection toast.
     */
    class LeaveGroupTask extends AsyncTask<Void, Void, Void> {

        /**
         * Copied on the main thread at construction, before a later tap can change selectedGroup.
         */
        final Group group = selectedGroup;

        boolean succeeded = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groups.remove(group);
            allGroups.remove(group);
            notifyDataSetChanged();
        }

        protected Void leaveGroup(Void... params) {
            try {
                api.c(group.a);
            } catch (Exception ex) {
                succeeded = false;
                Utils.logError("ne mogu poluchit " + ex.getMessage());
            }
            return null;
        }

        protected void handleLeaveResult(Void result) {
            super.onPostExecute(result);
            try {
                if (succeeded) {
                    AccountCache.publicGroups.remove(group);
                    AccountCache.groupsCount--;
                } else {
                    Toast.makeText(activity, R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return leaveGroup(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleLeaveResult(result);
        }
    }

    /**
     * Same flow as LeaveGroupTask, except that it takes one Boolean parameter, which is passed to
     * api.a along with the group's a field.
     */
    class JoinGroupTask extends AsyncTask {

        final Group group = selectedGroup;

        boolean succeeded = true;
        boolean willAttend = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            groups.remove(group);
            allGroups.remove(group);
            notifyDataSetChanged();
        }

        protected Void joinGroup(Object... params) {
            // Each caller passes exactly one Boolean; it is read before the try, so a missing or
            // non-Boolean parameter is not caught here.
            willAttend = (Boolean) params[0];
            try {
                api.a(group.a, willAttend, null, null);
            } catch (Exception ex) {
                succeeded = false;
                Utils.logError("ne mogu poluchit " + ex.getMessage());
            }
            return null;
        }

        protected void handleJoinResult(Void result) {
            super.onPostExecute(result);
            try {
                if (succeeded) {
                    AccountCache.publicGroups.remove(group);
                    AccountCache.groupsCount--;
                } else {
                    Toast.makeText(activity, R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected Void doInBackground(Object[] params) {
            return joinGroup(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleJoinResult((Void) result);
        }
    }

    /**
     * performFiltering runs on a filter worker thread and publishResults on the main thread.
     * Matching is a case-insensitive substring test of b against the constraint, and a null or
     * empty constraint returns allGroups itself. For constraint "ro", Rock and Groove match and
     * Jazz does not.
     */
    private class GroupFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint == null ? null : constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            int count = allGroups.size();
            if (filterString != null && filterString.toString().length() > 0) {
                final List<Group> list = new ArrayList<Group>();
                Group filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = allGroups.get(i);
                    if (filterableString.b.toLowerCase().contains(filterString)) {
                            list.add(filterableString);
                        }
                    }


                results.values = list;
                results.count = list.size();
            } else {
                results.values = allGroups;
                results.count = allGroups.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // clear and add act on the groups list itself, so groups ends up holding exactly the
            // published rows while allGroups keeps its own contents.
            clear();
            for (Group group : (List<Group>) results.values) {
                add(group);
            }
            notifyDataSetChanged();
        }
    }
}
