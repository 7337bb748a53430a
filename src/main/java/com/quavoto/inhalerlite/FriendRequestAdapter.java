/*
 * Backs a list of pending friend requests, either incoming ones or the user's own outgoing ones.
 * Each row shows a name, an optional note, an avatar and accept/reject buttons. The constructor
 * keeps the given list as the adapter's live data, copies it into allUsers for filtering and
 * builds a first-letter section index over it. A button tap either hands the row position to a
 * hosting member-list fragment, or stores the row's user in selectedUser and starts an accept or
 * reject task, which reads that field when it is constructed. Each task updates the list on the UI
 * thread before and after a single remote call made in the background.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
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
import com.quavoto.inhalerlite.fragments.MembersFragment;
import com.quavoto.views.RoundedButton;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FriendRequestAdapter extends ArrayAdapter<User> implements Filterable, SectionIndexer {

    private LayoutInflater inflater = null;

    /**
     * Same list the superclass was given, so removing from it here removes the row that
     * ArrayAdapter shows; the caller may hold and share this list.
     */
    private final List<User> users;
    private Activity activity;
    /**
     * Left null when AccountCache.token is null; the tasks' calls then throw, the exception is
     * caught, and the user sees the connection toast.
     */
    com.perm.kate.api.a_2 friendsApi;
    /**
     * True for requests the user sent: rows hide the accept button and relabel reject as cancel,
     * and a reject removes its row at once.
     */
    boolean outgoingMode;

    public FriendRequestAdapter(final Activity activity, final List<User> users, boolean iamGoing) {
        super(activity, R.layout.vk_friend_req_list_item, users);
        this.activity = activity;
        this.users = users;
        this.outgoingMode = iamGoing;

        // Snapshot taken before any filtering; UserFilter searches this copy and restores from it,
        // because publishing results clears and refills users itself.
        allUsers = new ArrayList<>(users);
        if (apiHelper != null) {
            apiHelper = apiHelper;
        }

        sectionIndex = new HashMap<>();

        int listSize = users.size();

        if (AccountCache.token != null)
            friendsApi = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);

        // Maps each uppercased first letter of c to its first position: c = "Anna", "Alex", "Boris"
        // gives A→0, B→2. Every c must be non-empty or substring throws.
        for (int i=0; i < listSize; i++) {
            String title = users.get(i).c.substring(0, 1).toUpperCase();
            if (!sectionIndex.containsKey(title)) sectionIndex.put(title, i);
        }

        // Sorted letters become the sections for the fast-scroll indexer; for the example above
        // sectionTitles is {"A","B"}.
        Set<String> sectionLetters = sectionIndex.keySet();

        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

        Collections.sort(sectionList);

        sectionTitles = new String[sectionList.size()];

        sectionList.toArray(sectionTitles);

        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        robotoLight = Typeface.createFromAsset(this.activity.getAssets(), "fonts/ROBOTO-LIGHT.TTF");
    }

    private long nameOrder = 1;
    public List<User> allUsers;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    public void setHostFragment(Fragment frag) {
        // Its type decides whether taps go to the member-list calls or to the accept/reject tasks,
        // and a FriendsListFragment host is told when the list empties.
        hostFragment = frag;
    }

    HashMap<String, Integer> sectionIndex;
    String[] sectionTitles;
    com.perm.kate.api.i apiHelper;

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the first row for that letter. sectionIndex must lie within sectionTitles.
        return this.sectionIndex.get(sectionTitles[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    MemoryCache helper = new MemoryCache();

    Typeface robotoLight;

    private class UserFilter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // prefix must be non-null, since toString runs before the later check; lowercasing
            // both sides makes the match case-insensitive.
            String prefixString = prefix.toString().toLowerCase();

            FilterResults results = new FilterResults();

            if (prefixString != null && prefixString.toString().length() > 0) {

                final List<User> found = new ArrayList<User>();

                for (User up : allUsers) {

                    // Substring match on either name field, not only a prefix: "nna" finds c =
                    // "Anna".
                    if (up.c.toLowerCase().contains(prefixString) || up.d.toLowerCase().contains(prefixString)) {

                        found.add(up);
                    }
                }

                results.values = found;
                results.count = found.size();
            } else {
                // Empty text returns the snapshot itself, so the next publish refills users from
                // allUsers.
                results.values = allUsers;
                results.count = allUsers.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // clear and add change the backing users list, so any other holder of that list sees
            // the filtered content too.
            clear();

            for (User u : (List<User>) results.values) {
                add(u);
            }
            notifyDataSetChanged();
        }
    }

    Fragment hostFragment;
    UserFilter filter;

    @Override
    public Filter getFilter() {

        // Built once on first request and reused afterwards.
        if (filter == null) {
            filter = new UserFilter();
        }
        return filter;
    }

    static class ViewHolder {
        protected TextView name;
        protected TextView note;
        protected ImageView avatar;
        protected RoundedButton acceptButton;
        protected RoundedButton rejectButton;
    }

    User selectedUser;

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View vi = view;
        if (vi == null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();

            // The setup below runs only for fresh inflations; recycled rows keep the button state
            // chosen here, which holds because outgoingMode is fixed for the adapter's life.
            vi = layoutInflater.inflate(R.layout.vk_friend_req_list_item, null, false);

            vi.setMinimumHeight(55);

            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.name = (TextView) vi.findViewById(R.id.vkFriendsName);
            viewHolder.note = (TextView) vi.findViewById(R.id.vkFriendsNote);
            viewHolder.avatar = (ImageView) vi.findViewById(R.id.vkprofileimage);
            viewHolder.acceptButton = (RoundedButton) vi.findViewById(R.id.vkFriendsAcceptButton);
            viewHolder.rejectButton = (RoundedButton) vi.findViewById(R.id.vkFriendsRejectButton);
            viewHolder.rejectButton.setTransparent(true);

            viewHolder.acceptButton.setFocusable(false);
            viewHolder.rejectButton.setFocusable(false);
            if (outgoingMode) {
                viewHolder.acceptButton.setVisibility(View.GONE);
                viewHolder.rejectButton.setText(activity.getString(R.string.cancelrequest));
            }
            vi.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) vi.getTag();

        final User user = (User) users.get(position);

        // nameOrder is set to 1 here, so the first branch below runs and names show as c then d.
        nameOrder = 1;

        // b is shown as a note only when non-empty; a null b throws here.
        if (user.b.length() > 0) {
            holder.note.setText(user.b);
            holder.note.setVisibility(View.VISIBLE);
        } else {
            holder.note.setVisibility(View.GONE);
        }

        if (nameOrder == 1) {
            holder.name.setText(user.c + " " + user.d);
        } else {
            holder.name.setText(user.d + " " + user.c);
        }

        // AppPreferences.appearanceFlag picks one of two Lounge option sets for loading the image
        // at j.
        imageLoader.displayImage(user.j, holder.avatar, (AppPreferences.appearanceFlag ? Lounge.avatarOptions : Lounge.photoOptions));

        // Listeners are replaced on every bind, so a recycled row acts on its current position and
        // user.
        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostFragment != null && hostFragment instanceof MembersFragment.MemberListFragment) {
                    ((MembersFragment.MemberListFragment) hostFragment).removeMember(position);
                } else {
                    // The task takes selectedUser from the adapter when it is created.
                    selectedUser = user;
                    // On the thread-pool executor, several tasks can run at once; each one has
                    // already copied its own target.
                    new RejectRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            (Void) null);
                }
            }
        });

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hostFragment != null && hostFragment instanceof MembersFragment.MemberListFragment) {
                    ((MembersFragment.MemberListFragment) hostFragment).removeAdmin(position);
                } else {
                    selectedUser = user;
                    new AcceptRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            (Void) null);
                }
            }
        });

        return vi;

    }

    /**
     * Removes or cancels one request. In outgoingMode the row disappears before the call;
     * otherwise the cache and friendsCount change only when the call returns 2.
     */
    class RejectRequestTask extends AsyncTask<Void, Void, Void> {

        boolean success = true;
        /**
         * Initialized when the task is constructed on the UI thread, so a later tap that
         * overwrites selectedUser does not change it.
         */
        final User target = selectedUser;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (outgoingMode) {
                users.remove(target);
                notifyDataSetChanged();
            }
        }

        long result;

        protected Void rejectInBackground(Void... args) {
            try {
                // Sends target.a as the id; any exception is caught and ends in the connection
                // toast.
                result = friendsApi.e((long) target.a);
            } catch (Exception ex) {
                success = false;
                Utils.logError("ne mogu poluchit " + ex.getMessage());
            }
            return null;
        }

        protected void showRejectResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // Incoming requests leave AccountCache only on a result of 2; any other result
                    // leaves the row and the count unchanged.
                    if (this.result == 2 && !outgoingMode) {
                        AccountCache.friendRequests.remove(target);
                        AccountCache.friendsCount--;
                        FriendRequestAdapter.this.notifyDataSetChanged();

                        // Lets the host drop the requests tab once the adapter has no rows.
                        if (hostFragment != null && hostFragment instanceof FriendsListFragment) {
                            ((FriendsListFragment) hostFragment).notifyParentIfEmpty();
                        }
                    }
                } else {
                    Toast.makeText(activity, R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {}
        }

        @Override
        protected Void doInBackground(Void... params) {
            return rejectInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showRejectResult(aVoid);
        }
    }

    class AcceptRequestTask extends AsyncTask<Void, Void, Void> {

        boolean success = true;
        final User target = selectedUser;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The success toast and the row removal come before the request is sent, so after a
            // failed call the row is already gone and the connection toast follows.
            Toast.makeText(activity, R.string.requestacceptedok, Toast.LENGTH_SHORT).show();

            users.remove(target);
            notifyDataSetChanged();
        }

        long result;

        protected Void acceptInBackground(Void... args) {
            try {
                result = friendsApi.a((long) target.a,
                                      null, null, null);
            } catch (Exception ex) {
                success = false;
                Utils.logError("ne mogu poluchit " + ex.getMessage());
            }
            return null;
        }

        protected void showAcceptResult(Void result) {
            super.onPostExecute(result);
            try {
                if (success) {
                    // On 2 the request also leaves AccountCache and friendsCount drops by one;
                    // when users is that same list, this second remove finds nothing.
                    if (this.result == 2) {
                        AccountCache.friendRequests.remove(target);
                        AccountCache.friendsCount--;
                        FriendRequestAdapter.this.notifyDataSetChanged();

                        if (hostFragment != null && hostFragment instanceof FriendsListFragment) {
                            ((FriendsListFragment) hostFragment).notifyParentIfEmpty();
                        }
                    }
                } else {
                    Toast.makeText(activity, R.string.checkyourconnection, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return acceptInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showAcceptResult(aVoid);
        }
    }
}
