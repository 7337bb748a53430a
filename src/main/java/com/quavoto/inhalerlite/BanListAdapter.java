/*
 * Binds a list of User objects to ban_list_item rows and adds a sorted first-letter section index,
 * a text filter and an unban action. The constructor builds the section index from each user's c
 * field and caches every localized string the rows need. Filtering checks c and d against the full
 * copy in allUsers, then writes the matches back into the adapter's own list. The unban button
 * asks for confirmation and then starts an UnbanTask. That task calls api.l off the UI thread, and
 * on success removes the user from both users and allUsers.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.User;
import com.perm.kate.api.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BanListAdapter extends ArrayAdapter<User> implements Filterable, SectionIndexer {

    MemoryCache loader = new MemoryCache();
    private Activity activity;
    UserFilter userFilter;
    /**
     * Shared with the ArrayAdapter superclass, which keeps this same list as its backing data. The
     * clear() and add() calls in UserFilter therefore change it in place.
     */
    private final List<User> users;
    /**
     * Separate copy of the starting list, so the filter can always work from every user, however
     * much users has been narrowed.
     */
    public List<User> allUsers;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    private long nameOrder = 1;
    long currentUserId;
    /**
     * Maps an upper-cased first letter to the index of the first user with that letter, as the
     * list stood at construction.
     */
    HashMap<String, Integer> sectionIndex;
    /**
     * Sorted keys of sectionIndex, in String order, so section i and its first position line up in
     * getPositionForSection.
     */
    String[] sections;
    a_2 api;
    String otherReason;
    String spamReason;
    String verbalAbuseReason;
    String strongLanguageReason;
    String irrelevantReason;
    String unbanTitle;
    String unbanMessage;
    String adminComment;
    Fragment fragment;

    /**
     * page_id is kept as currentUserId and later passed as the first argument of api.l when
     * unbanning.
     */
    public BanListAdapter(Activity activity, List<User> users, long page_id) {
        super(activity, R.layout.list_item_vk_contacts, users);
        imageLoader = ImageLoader.getInstance();
        this.activity = activity;
        this.users = users;
        allUsers = new ArrayList<>(users);
        currentUserId = page_id;
        int length;

        sectionIndex = new HashMap<>();
        length = users.size();

        // With no token, api stays null. Any later unban then throws inside unbanUser, the
        // exception is caught, and the task reports failure.
        if (AccountCache.token != null)
            api = new a_2(AccountCache.token, AppConfig.appId);

        // A later user with the same first letter does not overwrite an earlier one, so each section
        // maps to the first index with that letter. A user whose c is empty or null throws and adds no
        // section.
        for (int i = 0; i < length; i++) {
            try {
                String name = users.get(i).c.substring(0, 1).toUpperCase();
                if (!sectionIndex.containsKey(name))
                    sectionIndex.put(name, i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Example: users with c of "anna", "Boris" and "alex" at 0, 1 and 2 give A→0 and B→1, so
        // sections is ["A", "B"].
        Set<String> sectionLetters = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);

        // Resource strings are read once here rather than on every getView call.
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        otherReason = this.activity.getResources().getString(R.string.other);
        spamReason = this.activity.getResources().getString(R.string.spam);
        verbalAbuseReason = this.activity.getResources().getString(R.string.verbal_abuse);
        strongLanguageReason = this.activity.getResources().getString(R.string.strong_language);
        irrelevantReason = this.activity.getResources().getString(R.string.irrelevant_messages);
        unbanTitle = this.activity.getResources().getString(R.string.unban_now);
        unbanMessage = this.activity.getResources().getString(R.string.unban_confirm);
        adminComment = this.activity.getResources().getString(R.string.admin_comment);
    }

    /**
     * Only a BlacklistFragment passed here receives settings-button clicks; any other fragment, or
     * none, makes that button do nothing.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so every getFilter call returns the same filter instance.
        if (userFilter == null) {
            userFilter = new UserFilter();
        }
        return userFilter;
    }

    @Override
    public int getPositionForSection(int section) {
        // A section index outside sections throws ArrayIndexOutOfBoundsException instead of
        // returning a position.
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row already carries its ViewHolder as its tag, so views are looked up only
        // when a row is first inflated.
        if (convertView == null) {
            view = inflater.inflate(R.layout.ban_list_item, null, false);
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.vkFriendsName);
            holder.infoView = (TextView) view.findViewById(R.id.vkFriendsNote);
            holder.commentView = (TextView) view.findViewById(R.id.vkFriendsComment);
            holder.avatarView = (ImageView) view.findViewById(R.id.vkprofileimage);
            holder.unbanButton = (Button) view.findViewById(R.id.unbanButton);
            // Inside a ListView, focusable children take clicks away from the row. Turning focus
            // off here and on the settings button keeps the row itself selectable.
            holder.unbanButton.setFocusable(false);

            holder.settingsButton = (ImageButton) view.findViewById(R.id.settings);
            holder.settingsButton.setFocusable(false);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        final User user = users.get(position);

        nameOrder = 1;
        if (nameOrder == 1)
            holder.nameView.setText(user.c + " " + user.d);
        else
            holder.nameView.setText(user.d + " " + user.c);

        String reason = "";
        // The codes 0 to 4 each pick a reason string; any other value leaves reason empty in the
        // info text.
        switch (user.aq) {
            case 0:
                reason = otherReason;
                break;
            case 1:
                reason = spamReason;
                break;
            case 2:
                reason = verbalAbuseReason;
                break;
            case 3:
                reason = strongLanguageReason;
                break;
            case 4:
                reason = irrelevantReason;
                break;
        }

        // An as value of 0 shows the localized "forever" string instead of a formatted date.
        String format = String.format(activity.getResources().getString(R.string.ban_info), user.au,
                Utils.formatDateTime(user.ar, true), user.as == 0 ? activity.getString(R.string.forever) : Utils.formatDateTime(user.as, true), reason);
        holder.infoView.setText(format);

        // An empty ap hides the comment view with GONE, so the row leaves no blank space for it.
        if (user.ap.length() > 0) {
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(adminComment + user.ap);
        } else {
            holder.commentView.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind because a recycled row must act on its new user
        // and position, not the ones captured when it was created.
        holder.unbanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(unbanTitle);
                builder.setMessage(unbanMessage);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
                        // instead of waiting in the default serial queue.
                        new UnbanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.a, position);
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            }
        });

        // Lounge.avatarOptions is passed to the shared ImageLoader for every avatar.
        imageLoader.displayImage(user.j, holder.avatarView, Lounge.avatarOptions);

        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the row position, not the user, so showItemMenu reads the adapter's
                // current list.
                if (fragment != null && fragment instanceof BlacklistFragment) {
                    ((BlacklistFragment)fragment).showItemMenu(position);
                }
            }
        });

        return view;
    }

    static class ViewHolder {
        protected TextView nameView;
        protected TextView infoView;
        protected TextView commentView;
        protected ImageView avatarView;
        protected Button unbanButton;
        protected ImageButton settingsButton;
    }

    private class UserFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            // The constraint is lower-cased once, and each name is lower-cased below, so the match
            // ignores case.
            if (filter != null)
                filter = filter.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty constraint skips matching and restores the full allUsers list.
            if (filter != null && filter.toString().length() > 0) {
                List<User> filteredItems = new ArrayList<>();

                // Substring match on either field: a constraint of "an" keeps both "Anna" and
                // "Ivan".
                for (User user : allUsers) {
                    if (user.c.toLowerCase().contains(filter) || user.d.toLowerCase().contains(filter)) {
                        filteredItems.add(user);
                    }
                }
                result.values = filteredItems;
                result.count = filteredItems.size();
            } else {
                result.values = allUsers;
                result.count = allUsers.size();
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Rebuilds the adapter's list from the results; allUsers is never changed here, so
            // later filters still see every user.
            clear();
            for (User item: (List<User>) results.values) {
                add(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Arguments: ids[0] must be a boxed Long user id and ids[1] a boxed Integer row position, or
     * the casts in unbanUser throw.
     */
    class UnbanTask extends AsyncTask<Object, Void, Void> {
        long userId;
        int position;
        /**
         * Starts true and is overwritten by the result of api.l, or set to false when that call
         * throws.
         */
        boolean success = true;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(activity.getString(R.string.plasewait));
            progressDialog.show();
        }

        /**
         * Runs on the background thread through doInBackground. It only records the outcome in
         * success; all UI work is left to onUnbanFinished.
         */
        protected Void unbanUser(Object... ids) {
            userId = (long)(Long)ids[0];
            position = (int)(Integer)ids[1];

            try {
                success = api.l(currentUserId, userId);
            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't send friend request. " + ex.getMessage());
            }
            return null;
        }

        /**
         * Removes the row at the captured position and closes the dialog. The row is removed only
         * when success is true.
         */
        protected void onUnbanFinished(Void result) {
            super.onPostExecute(result);

            try {
                progressDialog.cancel();
                if (success) {
                    // users.remove(position) returns the removed User, and allUsers.remove drops
                    // that same object, so both lists lose the user.
                    allUsers.remove(users.remove(position));
                    notifyDataSetChanged();
                }
            } catch (Exception ex) {

            }
        }

        @Override
        protected Void doInBackground(Object... ids) {
            return unbanUser(ids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUnbanFinished(result);
        }
    }
}
