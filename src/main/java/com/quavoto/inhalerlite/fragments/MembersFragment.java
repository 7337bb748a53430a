/*
 * Shows a group's users in a tabbed pager and lets an administrator act on single users from each
 * tab. The outer fragment owns five shared user lists, and each tab is a MemberListFragment whose
 * adapter wraps one of those lists directly, so a tab changes when its list is changed in place on
 * the main thread and the adapter is notified. onViewCreated builds the tab set from the event,
 * closed and admin flags, then loadMembers fetches everything on a worker thread and hands the
 * results to the main thread through Handler messages. Search swaps the members list contents in
 * place, and membersBackup keeps the full list until the query text is cleared. Dialog actions
 * remove the row from the adapter first, then call the API on a new thread.
 */
package com.quavoto.inhalerlite.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.quavoto.inhalerlite.AccountCache;
import com.quavoto.inhalerlite.AdminChangeListener;
import com.quavoto.inhalerlite.AppConfig;
import com.quavoto.inhalerlite.Utils;
import com.quavoto.inhalerlite.AwesomeActivity;
import com.quavoto.inhalerlite.BanUserDialog;
import com.quavoto.inhalerlite.FriendRequestAdapter;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MakeAdminDialog;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.VkContactsAdapter;
import com.perm.kate.api.a_2;
import com.perm.kate.api.Group;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembersFragment extends Fragment {

    /**
     * Made visible when loadMembers starts and hidden again when message 4 arrives.
     */
    ProgressBar progressBar;

    ViewPager pager;
    Context context;
    /**
     * Built from AccountCache.token and AppConfig.appId in both onCreate and onCreateView; every
     * network call in this file goes through it from a background thread.
     */
    a_2 api;

    MembersPagerAdapter pagerAdapter;

    /**
     * Set in onViewCreated when the pager adapter is first built, and set again by attachTab
     * whenever a tab creates its view, so they point at the instances the child FragmentManager
     * shows; unsureFragment, requestsFragment and managementFragment stay null when their tabs are
     * not added.
     */
    MemberListFragment membersFragment, requestsFragment, managementFragment, unsureFragment, friendsFragment;

    Animation fadeIn;

    /**
     * Backing lists handed to the tab adapters; once adapters exist they are only changed with
     * clear and addAll, because each adapter keeps the list object it was given and would not see
     * a reassigned field.
     */
    ArrayList<User> members = new ArrayList<>();
    ArrayList<User> unsure = new ArrayList<>();
    ArrayList<User> friends = new ArrayList<>();
    ArrayList<User> requests = new ArrayList<>();
    ArrayList<User> admins = new ArrayList<>();

    /**
     * Written by the search worker thread and read by the search Handler on the main thread; it
     * keeps the last result until the next successful search.
     */
    ArrayList<User> searchResults;

    // Full member list kept while a search result is shown
    ArrayList<User> membersBackup = new ArrayList<>();

    boolean loading = false;

    public long groupId = 0;
    /**
     * Only decides whether the requests tab is added, and only for admins.
     */
    public boolean isClosed = false;
    /**
     * Recomputed in onCreate as the "admin" flag and adminLevel equal to 3; it controls tab
     * selection mode and whether the requests and management tabs exist.
     */
    public boolean isAdmin = true;
    public int adminLevel = 0;
    public boolean isEvent = false;

    /**
     * Filled by the loadMembers worker thread and copied into the shared lists by the Handler, so
     * the adapters never hold a list that is being built off the main thread.
     */
    ArrayList<User> loadedMembers = new ArrayList<>();
    ArrayList<User> loadedRequests = new ArrayList<>();
    ArrayList<User> loadedAdmins = new ArrayList<>();
    ArrayList<User> loadedUnsure = new ArrayList<>();
    ArrayList<User> loadedFriends = new ArrayList<>();

    private PagerSlidingTabStrip tabStrip;

    /**
     * Taken from the first element of the "group" array in the load response and passed to
     * MakeAdminDialog; it stays null until a load supplies it.
     */
    Group group;
    /**
     * One pager tab. Its mode picks which parent list and adapter it shows and which action menu
     * showActions offers. It reads all shared state through getParentFragment, so it works only as
     * a child fragment of MembersFragment.
     */
    public static class MemberListFragment extends Fragment {
        ArrayAdapter<User> adapter;

        ProgressBar progressBar;
        ListView listView;
        TextView emptyText;

        // 1 members, 2 requests, 3 management, 4 friends, 5 unsure
        public int mode = -1;

        /**
         * With a null adapter the empty text is hidden; it is shown only when an adapter exists
         * and holds zero rows.
         */
        public void updateEmptyState () {
            if(adapter != null && adapter.getCount() == 0){
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.empty_list));
            }
            else{
                emptyText.setVisibility(View.GONE);
            }
        }

        /**
         * Called before the tab is attached; the value is not written to the arguments, so after
         * recreation it comes back only through onSaveInstanceState and onCreate.
         */
        public void setMode (int mode) {
            this.mode = mode;
        }

        /**
         * The row is removed from the adapter at once on the UI thread, and api.n then runs with
         * the parent's groupId and the user's a value on a new thread. A failure is only printed,
         * so the row stays gone even if the call fails. position must be valid for the adapter.
         */
        public void removeMember (int position) {
            final User member = adapter.getItem(position);
            adapter.remove(member);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((MembersFragment) getParentFragment()).api.n(((MembersFragment) getParentFragment()).groupId, member.a);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Acts only in mode 2; in any other mode the call does nothing. It follows the same order
         * as removeMember, remove the row first and then call the API in the background, but it
         * calls api.o.
         */
        public void removeAdmin (int position) {
            switch (mode) {
                case 2:
                    final User member = adapter.getItem(position);
                    adapter.remove(member);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((MembersFragment) getParentFragment()).api.o(((MembersFragment) getParentFragment()).groupId, member.a);
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
            }
        }

        /**
         * The user is read before the switch, so position must be valid even when no dialog
         * follows. Modes 1, 4 and 5 get three items (index 0 make admin, 1 remove, 2 ban) and mode
         * 3 gets two (0 edit, 1 dismiss); mode 2 and -1 show nothing.
         */
        public void showActions (int position) {
            final User member = adapter.getItem(position);

            switch (mode) {
                case 1:
                case 4:
                case 5:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(new String[]{getString(R.string.make_admin), getString(R.string.remove_from_group), getString(R.string.ban_user)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Users are matched by their a value; a match shows the
                                    // already-admin toast instead of opening MakeAdminDialog.
                                    boolean isAlreadyAdmin = false;
                                    for(int i = 0; i < ((MembersFragment) getParentFragment()).admins.size(); i++){
                                        if(((MembersFragment) getParentFragment()).admins.get(i).a == member.a){
                                            isAlreadyAdmin = true;
                                            break;
                                        }
                                    }

                                    if(!isAlreadyAdmin){
                                        MakeAdminDialog adminDialog = new MakeAdminDialog(getActivity(), member, ((MembersFragment) getParentFragment()).groupId, ((MembersFragment) getParentFragment()).group);
                                        adminDialog.showDialog();
                                        // The listener is set after showDialog; when the dialog
                                        // reports a non-null user, it is appended to the parent's
                                        // admins only if no entry has the same a value, so one
                                        // user appears at most once in the management tab.
                                        adminDialog.setListener(new AdminChangeListener() {
                                            @Override
                                            public void onUserUpdated(User member) {
                                                if(member != null){
                                                    try {
                                                        boolean isAdmin = false;
                                                        for(int i = 0; i < ((MembersFragment) getParentFragment()).admins.size(); i++){
                                                            if(((MembersFragment) getParentFragment()).admins.get(i).a == member.a){
                                                                isAdmin = true;
                                                                break;
                                                            }
                                                        }

                                                        if(!isAdmin) ((MembersFragment) getParentFragment()).admins.add(member);
                                                        ((MembersFragment) getParentFragment()).managementFragment.adapter.notifyDataSetChanged();
                                                    }
                                                    catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        Toast.makeText(getActivity(), getString(R.string.user_already_admin), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                case 1:
                                    // Removal runs only from the positive button; the negative
                                    // button has no listener, so Cancel just closes the dialog and
                                    // the row stays.
                                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                                    confirmBuilder.setMessage(getString(R.string.areYouSure));
                                    confirmBuilder.setTitle(getString(R.string.remove_from_group));
                                    confirmBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same order as removeMember: the row goes first, and
                                            // the api.n call runs on its own thread with errors
                                            // only printed.
                                            adapter.remove(member);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        ((MembersFragment) getParentFragment()).api.n(((MembersFragment) getParentFragment()).groupId, member.a);
                                                    }
                                                    catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                        }
                                    });
                                    confirmBuilder.setNegativeButton(getString(R.string.cancel), null);
                                    confirmBuilder.show();
                                    break;
                                case 2:
                                    // The ban dialog gets the user's a value and the group id, and
                                    // the user object is passed again to showDialog.
                                    new BanUserDialog(getActivity(), member.a, ((MembersFragment) getParentFragment()).groupId).showDialog(member);
                                    break;
                            }
                        }
                    });
                    builder.show();
                    break;
                case 3:
                    // builder was declared in the case 1 branch; the whole switch is one scope, so
                    // this branch assigns it without declaring it again.
                    builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(new String[]{getString(R.string.edit), getString(R.string.dismiss_manager)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // No listener is set on this MakeAdminDialog, so edits made
                                    // here do not change the admins list in this fragment.
                                    new MakeAdminDialog(getActivity(), member, ((MembersFragment)getParentFragment()).groupId, ((MembersFragment) getParentFragment()).group).showDialog();
                                    break;
                                case 1:
                                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                                    confirmBuilder.setMessage(getString(R.string.areYouSure));
                                    confirmBuilder.setTitle(getString(R.string.dismiss_manager));
                                    confirmBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row leaves the management tab before api.a runs
                                            // in the background with the group id, the user's a
                                            // value, false and four nulls; errors are only
                                            // printed.
                                            adapter.remove(member);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        ((MembersFragment) getParentFragment()).api.a(((MembersFragment) getParentFragment()).groupId,
                                                                member.a,
                                                                null,
                                                                false,
                                                                null,
                                                                null,
                                                                null);
                                                    }
                                                    catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                        }
                                    });
                                    confirmBuilder.setNegativeButton(getString(R.string.cancel), null);
                                    confirmBuilder.show();
                                    break;
                            }
                        }
                    });
                    builder.show();
                    break;

            }
        }

        /**
         * mode comes from the "mode" argument if present, then saved state overrides it; with
         * neither it stays -1 and onCreateView falls to the default empty adapter.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if(args != null){
                mode = args.getInt("mode", -1);
            }
            if (savedInstanceState != null) mode = savedInstanceState.getInt("mode", mode);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Needed because setMode values are not in the arguments; without this a recreated tab
            // would come back as mode -1.
            outState.putInt("mode", mode);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.vk_friends_page, null);
            progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
            emptyText = (TextView) root.findViewById(R.id.textView);

            // attachTab then points the parent's matching field at this instance, so the refresh
            // in loadMembers reaches the tab that is actually shown.
            if (((MembersFragment) getParentFragment()).loading) progressBar.setVisibility(View.VISIBLE);
            ((MembersFragment) getParentFragment()).attachTab(this);
            ((SwipeRefreshLayout) root.findViewById(R.id.swipe_container)).setEnabled(false);
            listView = (ListView) root.findViewById(R.id.lvContacts);

            // Each adapter wraps the parent's list object itself. The members, friends and unsure
            // tabs get selection mode only when the parent isAdmin, the management tab always gets
            // it, and the requests tab uses FriendRequestAdapter with this fragment as host.
            switch (mode) {
                case 1:
                    adapter = new VkContactsAdapter(getActivity(), ((MembersFragment) getParentFragment()).members, false, false, false,null, false, false);
                    if (((MembersFragment) getParentFragment()).isAdmin) {
                        ((VkContactsAdapter) adapter).setSelectionMode(true);
                        ((VkContactsAdapter) adapter).setParentFragment(this);
                    }
                    break;
                case 2:
                    adapter = new FriendRequestAdapter(getActivity(), ((MembersFragment) getParentFragment()).requests, false);
                    ((FriendRequestAdapter) adapter).setHostFragment(this);
                    break;
                case 3:
                    adapter = new VkContactsAdapter(getActivity(), ((MembersFragment) getParentFragment()).admins, false, false, false,null, false, false);
                    ((VkContactsAdapter)adapter).setSelectionMode(true);
                    ((VkContactsAdapter)adapter).setParentFragment(this);
                    break;
                case 4:
                    adapter = new VkContactsAdapter(getActivity(), ((MembersFragment) getParentFragment()).friends, false, false, false, null, false, false);
                    if(((MembersFragment) getParentFragment()).isAdmin){
                        ((VkContactsAdapter) adapter).setSelectionMode(true);
                        ((VkContactsAdapter) adapter).setParentFragment(this);
                    }
                    break;
                case 5:
                    adapter = new VkContactsAdapter(getActivity(), ((MembersFragment) getParentFragment()).unsure, false, false, false, null, false, false);
                    if(((MembersFragment) getParentFragment()).isAdmin){
                        ((VkContactsAdapter) adapter).setSelectionMode(true);
                        ((VkContactsAdapter) adapter).setParentFragment(this);
                    }
                    break;
                default:
                    // Fallback for an unknown mode: an empty private list, so nothing the parent
                    // loads appears here.
                    adapter = new VkContactsAdapter(getActivity(), new ArrayList<User>(), false, true, false, null, false, false);
                    break;
            }
            listView.setAdapter(adapter);
            // A tap opens the profile for the tapped user's a value, read through
            // listView.getItemAtPosition.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    Utils.startProfile(((User)listView.getItemAtPosition(position)).a);
                }
            });

            return root;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

        }
    }

    /**
     * Any mode other than 1 to 5 leaves every field unchanged.
     */
    private void attachTab(MemberListFragment tab) {
        switch (tab.mode) {
            case 1: membersFragment = tab; break;
            case 2: requestsFragment = tab; break;
            case 3: managementFragment = tab; break;
            case 4: friendsFragment = tab; break;
            case 5: unsureFragment = tab; break;
        }
    }

    /**
     * The Handler is created on the calling thread's looper, so this must be called on the main
     * thread, after progressBar is set in onCreateView.
     */
    public void loadMembers(){
        progressBar.setVisibility(View.VISIBLE);

        // Messages 0-2, 5, 6 publish one loaded list each; 4 refreshes all pages
        Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The list messages only copy loaded data into the shared lists; no adapter is
                // notified until message 4. Messages sent from one worker thread are handled in
                // send order, so 4 always comes after the list messages of the same load.
                switch (msg.what){
                    case 0:
                        members.clear();
                        members.addAll(loadedMembers);
                        break;
                    case 1:
                        requests.clear();
                        requests.addAll(loadedRequests);
                        break;
                    case 2:
                        admins.clear();
                        admins.addAll(loadedAdmins);
                        break;
                    case 4:
                        try {
                            progressBar.setVisibility(View.GONE);
                            membersFragment.adapter.notifyDataSetChanged();
                            membersFragment.updateEmptyState();

                            // The requests and unsure tabs are null-checked because they exist
                            // only for admins of closed groups and for events.
                            if (requestsFragment != null) {
                                requestsFragment.adapter.notifyDataSetChanged();
                                requestsFragment.updateEmptyState();
                            }

                            friendsFragment.adapter.notifyDataSetChanged();
                            friendsFragment.updateEmptyState();

                            if (unsureFragment != null){
                                unsureFragment.adapter.notifyDataSetChanged();
                                unsureFragment.updateEmptyState();
                            }

                            managementFragment.adapter.notifyDataSetChanged();
                            managementFragment.updateEmptyState();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        unsure.clear();
                        unsure.addAll(loadedUnsure);
                        break;
                    case 6:
                        friends.clear();
                        friends.addAll(loadedFriends);
                        break;
                }

                return true;
            }
        });

        // Each section has its own try, so a missing key skips only that list. For example, a
        // response without "requests" sends no message 1 and the requests list keeps its old
        // contents, while the other lists still update.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On a null response or an error no list is posted, but message 4 is still sent.
                    JSONObject response = api.l(groupId);
                    if(response != null){
                        try {
                            JSONArray members = response.getJSONObject("members").getJSONArray("items");
                            loadedMembers = User.a(members);

                            h.sendEmptyMessage(0);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            JSONArray requests = response.getJSONObject("requests").getJSONArray("items");
                            loadedRequests = User.a(requests);

                            h.sendEmptyMessage(1);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            JSONArray admins = response.getJSONObject("admins").getJSONArray("items");
                            loadedAdmins = User.a(admins);

                            h.sendEmptyMessage(2);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            // optJSONArray gives null when the key is absent, so group keeps its
                            // previous value instead of throwing.
                            JSONArray info = response.optJSONArray("group");
                            if(info != null){
                                group = Group.a(info.getJSONObject(0));
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            JSONArray unsure = response.getJSONObject("unsure").getJSONArray("items");
                            loadedUnsure = User.a(unsure);

                            h.sendEmptyMessage(5);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            JSONArray friends = response.getJSONObject("friends").getJSONArray("items");
                            loadedFriends = User.a(friends);

                            h.sendEmptyMessage(6);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    // In the finally block, so the progress bar is hidden and the tabs refreshed
                    // even when the request throws or returns null.
                    h.sendEmptyMessage(4);
                }
            }
        }).start();
    }

    /**
     * api.b runs with the query and groupId on a new thread, and its result goes into
     * searchResults; the Handler then replaces the members contents in place and refreshes only
     * the members tab. If api.b throws, no message is sent and members is left as it was.
     */
    public void searchMembers(final String query){
        Handler h = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // A null result leaves the members tab unchanged.
                    if(searchResults != null){
                        members.clear();
                        members.addAll(searchResults);
                        if(membersFragment != null && membersFragment.adapter != null) membersFragment.adapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    searchResults = api.b(query, groupId);
                    h.sendEmptyMessage(0);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Arguments are read first, then saved state overrides the admin and event flags and any saved
     * lists; isAdmin is always recomputed as the admin flag and adminLevel equal to 3.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
            groupId = args.getLong("id", 0);
            isClosed = args.getBoolean("closed", false);
            adminLevel = args.getInt("admin_level", 0);
            isAdmin = args.getBoolean("admin", true) && adminLevel == 3;
            isEvent = args.getBoolean("is_event", false);
        }

        if (savedInstanceState != null) {
            // Large lists are not saved, so they may be missing here
            if (savedInstanceState.containsKey("members")) members = savedInstanceState.getParcelableArrayList("members");
            if (savedInstanceState.containsKey("unsure")) unsure = savedInstanceState.getParcelableArrayList("unsure");
            // requests and admins are always written by onSaveInstanceState, so they are read
            // without a containsKey check.
            requests = savedInstanceState.getParcelableArrayList("requests");
            if (savedInstanceState.containsKey("friends")) friends = savedInstanceState.getParcelableArrayList("friends");
            admins = savedInstanceState.getParcelableArrayList("admins");
            adminLevel = savedInstanceState.getInt("admin_level", 0);
            isAdmin = savedInstanceState.getBoolean("admin", true) && adminLevel == 3;
            isEvent = savedInstanceState.getBoolean("is_event", false);
        }

        api = new a_2(AccountCache.token, AppConfig.appId);
    }

    /**
     * Any error while wiring the search view, such as a host that is not an AwesomeActivity, is
     * caught and printed, and the menu stays without listeners.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        super.onCreateOptionsMenu(menu, inflater);
        try {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(((AwesomeActivity) getActivity()).getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    try {
                        // The first change to non-empty text copies members into membersBackup,
                        // and later changes keep that copy. Clearing the text restores members
                        // from it and empties it. For example, with 100 members, typing "a" saves
                        // 100, a submit shows the results, and clearing the text brings back the
                        // 100.
                        if (newText == null || (newText.length() == 0 && membersBackup.size() > 0)) {
                            members.clear();
                            members.addAll(membersBackup);

                            if (membersFragment != null && membersFragment.adapter != null)
                                membersFragment.adapter.notifyDataSetChanged();
                            membersBackup.clear();
                        } else if (membersBackup.size() == 0) membersBackup.addAll(members);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The members tab is always the first page, so the pager moves there to show
                    // the results.
                    searchMembers(query);
                    pager.setCurrentItem(0);
                    return true;
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.vk_search_fragment, null);
        context = getActivity();

        pager = (ViewPager) root.findViewById(R.id.vkSearchViewPager);
        // Needed so onCreateOptionsMenu is called and the search view is set up.
        setHasOptionsMenu(true);

        tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.vkSearchTabStrip);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        ((AwesomeActivity)(getActivity())).getToolbar().setTitle(R.string.members);

        api = new a_2(AccountCache.token, AppConfig.appId);

        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        // The adaptive branch uses Utils.styleTabs and shows the shadow view only with legacy
        // effects; otherwise the tabs take their colours from the theme manager.
        if (Lounge.adaptiveLayout) {
            Utils.styleTabs(tabStrip, true);
            View shadow = (View) root.findViewById(R.id.shadow);
            if (Lounge.legacyEffects && shadow != null) shadow.setVisibility(View.VISIBLE);
        }
        else {
            tabStrip.setIndicatorColor(Lounge.themeManager.indicatorColor);
            tabStrip.setTabBackgroundColor(Lounge.themeManager.overlayAlpha);
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // requests and admins are always saved, whatever their size.
        outState.putParcelableArrayList("admins", admins);
        outState.putParcelableArrayList("requests", requests);

        // Lists of 500 or more users are not stored in the bundle
        if (members.size() < 500) outState.putParcelableArrayList("members", members);
        if (unsure.size() < 500) outState.putParcelableArrayList("unsure", unsure);
        if (friends.size() < 500) outState.putParcelableArrayList("friends", friends);

        // groupId and isClosed are not saved because they come from the arguments, which are kept
        // across recreation; the admin fields are saved so onCreate can recompute isAdmin.
        outState.putBoolean("admin", isAdmin);
        outState.putInt("admin_level", adminLevel);
        outState.putBoolean("is_event", isEvent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tab list is built once; when only the view is recreated, the same adapter and
        // fragments are reused. Order is members, unsure for events, friends, then requests for
        // admins of closed groups and management for admins. For example, an admin of a closed
        // non-event group gets four pages: members, friends, requests, management.
        if (pagerAdapter == null) {
            List<Fragment> fragments = new Vector<Fragment>();

            membersFragment = new MemberListFragment();
            membersFragment.setMode(1);
            fragments.add(membersFragment);

            if (isEvent) {
                unsureFragment = new MemberListFragment();
                unsureFragment.setMode(5);
                fragments.add(unsureFragment);
            }

            friendsFragment = new MemberListFragment();
            friendsFragment.setMode(4);
            fragments.add(friendsFragment);

            if (isAdmin) {
                if (isClosed) {
                    requestsFragment = new MemberListFragment();
                    requestsFragment.setMode(2);
                    fragments.add(requestsFragment);
                }

                managementFragment = new MemberListFragment();
                managementFragment.setMode(3);
                fragments.add(managementFragment);
            }

            // The child fragment manager makes this fragment each tab's getParentFragment, which
            // every tab depends on.
            pagerAdapter = new MembersPagerAdapter(this.getChildFragmentManager(), fragments);
        }
        pager.setAdapter(pagerAdapter);
        // There are at most five tabs, so every tab stays created and its adapter exists when
        // message 4 refreshes them all.
        pager.setOffscreenPageLimit(5);
        tabStrip.setViewPager(pager);

        // Runs every time the view is created, so returning to this screen always fetches fresh
        // lists.
        loadMembers();
    }

    /**
     * Pages come from a fixed list built in onViewCreated; titles are chosen by each tab's mode,
     * not by its position.
     */
    public class MembersPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public MembersPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * Maps mode to an upper-cased string resource; an unknown mode gives a null title.
         */
        public String titleFor (int position) {
            MemberListFragment fragment = (MemberListFragment) fragments.get(position);
            if (fragment != null) {
                switch (fragment.mode) {
                    case 1:
                        return getActivity().getResources().getString(R.string.members).toUpperCase();
                    case 5:
                        return getActivity().getResources().getString(R.string.unsure).toUpperCase();
                    case 4:
                        return getActivity().getResources().getString(R.string.friends).toUpperCase();
                    case 2:
                        return getActivity().getResources().getString(R.string.requests).toUpperCase();
                    case 3:
                        return getActivity().getResources().getString(R.string.management).toUpperCase();
                }
            }

            return null;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleFor(position);
        }
    }

}
