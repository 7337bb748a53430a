/*
 * Shows a five-page swipeable screen (people, posts, photos, videos, links), and each page is
 * filled from a static list in AccountCache. WallLoadTask calls api.h() off the UI thread and
 * parses each named section of the returned JSON into AccountCache. Back on the UI thread it stops
 * every page's refresh spinner and creates or refills each page's adapter. A pull-to-refresh on
 * any page starts the same task through loadWall. onCreateView must run before the first load,
 * because the task reaches the pages only through the friendsTab to videosTab fields it sets,
 * while AccountCache.photosFlag decides both whether onViewCreated loads and whether a page builds
 * its adapter from the cache. Sharing a post goes through showShareDialog, a picker activity,
 * onActivityResult and then LikeTask or SendMessageTask, with the post kept in fields between
 * those calls.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.perm.kate.api.Group;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;
import com.perm.kate.api.Video;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ab;
import com.perm.kate.api.ad;
import com.perm.kate.api.af;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksFragment extends Fragment {

    /**
     * The fragment itself, set in onCreate, so the inner task classes can hand the outer instance
     * on; WallLoadTask passes it to ProfileCardAdapter.
     */
    BookmarksFragment owner;
    
    /**
     * Built in onCreate only when AccountCache.token is set; if it stays null, the api.h() call in
     * WallLoadTask throws, the exception is caught and the load counts as failed.
     */
    public a_2 api;

    public Boolean repostFlag = false;

    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    BookmarksPagerAdapter pagerAdapter;
    Context context;
    /**
     * True from WallLoadTask.onPreExecute until its onPostExecute; a page whose view is first laid
     * out in between reads it to show its spinner.
     */
    boolean loading;
    
    /**
     * Point at the page fragments the pager shows; first set in onCreateView from the adapter's
     * list, then replaced in BookmarksPagerAdapter.instantiateItem, and WallLoadTask reads their
     * views and adapters directly.
     */
    FriendsTab friendsTab;
    NewsTab newsTab;
    PhotosTab photosTab;
    LinksTab linksTab;
    VideosTab videosTab;
    
    /**
     * Must match the order of the fragment list built in onCreateView and of titleAt: people 0,
     * posts 1, photos 2 (used there as a literal), videos 3, links 4.
     */
    final int friendsTabIndex = 0;
    final int newsTabIndex = 1;
    final int videosTabIndex = 3;
    final int linksTabIndex = 4;
    Boolean shareFlag = false;
    ArrayList<Group> groups = new ArrayList<Group>();

    /**
     * Request codes told apart in onActivityResult: 1000 brings back a picked chat or user to send
     * the post to, 2000 a picked group to repost it to.
     */
    final int messagePickRequest = 1000;
    final int repostPickRequest = 2000;
    /**
     * Attachment string for SendMessageTask, built in showShareDialog and read only when Send is
     * pressed, so it holds the post last shared through the message option.
     */
    String wallKey;
    
    /**
     * The post held across the group-picker round trip, because the picker's result carries only
     * the group id; pendingPostType stores the list position passed to showShareDialog.
     */
    long pendingPostId;
    long pendingOwnerId;
    int pendingPostType;
    
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    
    /**
     * Created in onCreateView before any child page has a view; each page calls attachListView on
     * it with its own pager index, and the page-change listener reports the current index.
     */
    protected TabScrollHelper tabHelper;
    ActionBar actionBar;
    Toolbar toolbar;

    /**
     * Posts page, filled from AccountCache.bookmarkedPosts.a. Tapping a card opens it with the raw item
     * JSON attached.
     */
    public static class NewsTab extends Fragment {

        ListView listView;
        NewsTab tabInstance;
        ProfileCardAdapter adapter;
        ImageLoader imageLoader = ImageLoader.getInstance();
        SwipeRefreshLayout swipeRefresh;
        
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.vknewsfeedfrag, null);
            listView = (ListView)v.findViewById(R.id.vkNewsfeedListView);
            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            // Pull-to-refresh on any page reloads all five sections through the parent, not only
            // this page.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override   
            public void onRefresh() {
                ((BookmarksFragment)getParentFragment()).loadWall();
                }
            });
            swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
            ViewTreeObserver vto = swipeRefresh.getViewTreeObserver();
            // Runs once after the first layout and then removes itself, so a load that started
            // before this page had a view (when onPreExecute saw a null swipeRefresh) still shows
            // its spinner here.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    swipeRefresh.setRefreshing(((BookmarksFragment)getParentFragment()).loading);
                    swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });      
            tabInstance = this;
            // Until a load has succeeded once (photosFlag), no adapter is built and the list stays
            // empty; WallLoadTask.onPostExecute then creates and sets one because adapter is still
            // null.
            if (AccountCache.photosFlag) adapter = new ProfileCardAdapter(getActivity(), AccountCache.bookmarkedPosts.a, false, true, tabInstance);
            if (adapter != null) listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override   
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The clicked item's fields go into extras one for one; "unparsed" carries the
                    // raw JSON text WallLoadTask stored in F.
                    ad item = (ad)listView.getItemAtPosition(position);
                    Intent intent;
                    // Tablets open the post in FloatingActivity, phones in MainFragmentActivity;
                    // both receive screen number 4 in the "fragment" extra.
                    if (Utils.isTablet()) intent = new Intent(getActivity(), FloatingActivity.class);
                        else intent = new Intent(getActivity(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 4);
                    intent.putExtra("owner_id", item.c);
                    intent.putExtra("post_id", item.e_3);
                    intent.putExtra("first_name", item.l_3);
                    intent.putExtra("last_name", item.m);
                    intent.putExtra("copy_owner_name", item.o);
                    intent.putExtra("group_name", item.p);
                    intent.putExtra("photo_medium_rec", item.n);
                    intent.putExtra("copy_owner_id", item.f);
                    intent.putExtra("unparsed", item.F);
                    intent.putExtra("from_news", true);
                    intent.putExtra("copy_photo", item.q);
                    intent.putExtra("signer_name", item.j);
                    startActivityForResult(intent, 5000);
                }
            });
            // Side padding is a third of the action bar height times an integer resource, e.g. a
            // 168 px bar and multiplier 2 give 2 * (168 / 3) = 112 px; integer division drops any
            // remainder before the multiply.
            int cardPadding = getResources().getInteger(R.integer.side_card_padding_multiplier)
                    * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            int ActionbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            // Top padding clears the action bar plus the tab strip; the spinner is pushed down by
            // the same amount plus 22 dp so it shows below the tabs.
            int totalPadding = ActionbarHeight + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            int progressMargin = Utils.dpToPx(22.0F);
            swipeRefresh.setProgressViewOffset(false, 0, progressMargin + totalPadding);                    
            listView.setPadding(cardPadding, totalPadding, cardPadding, 0);
            // With clipping off, rows scroll up under the padded area; the list is then registered
            // with the parent's tabHelper under index 1, its pager position.
            listView.setClipToPadding(false);
            ((BookmarksFragment)getParentFragment()).tabHelper.attachListView(listView, swipeRefresh, true, totalPadding, 1);
            return v;
        }
    }
    
    /**
     * People page, filled from AccountCache.friendRequests; tapping a row passes the row's User.a
     * to Utils.startProfile.
     */
    public static class FriendsTab extends Fragment {

        ListView listView;
        VkContactsAdapter adapter;
        SwipeRefreshLayout swipeRefresh;
        
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.vk_friends_page, null);
            listView = (ListView)v.findViewById(R.id.lvContacts);
            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override   
            public void onRefresh() {
                ((BookmarksFragment)getParentFragment()).loadWall();
                }
            });
            swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
            ViewTreeObserver vto = swipeRefresh.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    swipeRefresh.setRefreshing(((BookmarksFragment)getParentFragment()).loading);
                    swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });      
            // Same photosFlag rule as the posts page: before the first successful load the adapter
            // stays null for onPostExecute to create.
            if (AccountCache.photosFlag) adapter = new VkContactsAdapter(getActivity(), AccountCache.friendRequests, false, false, false, null, false, false);
            if (adapter != null) listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override   
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    User user = (User)listView.getItemAtPosition(position);
                    Utils.startProfile(user.a);
                }
            });
            int cardPadding = getResources().getInteger(R.integer.side_card_padding_multiplier)
                    * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            int ActionbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            int totalPadding = ActionbarHeight + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            int progressMargin = Utils.dpToPx(22.0F);
            swipeRefresh.setProgressViewOffset(false, 0, progressMargin + totalPadding);                    
            listView.setPadding(cardPadding, totalPadding, cardPadding, 0);
            // Registered with tabHelper under index 0, matching its pager position.
            listView.setClipToPadding(false);
            ((BookmarksFragment)getParentFragment()).tabHelper.attachListView(listView, swipeRefresh, true, totalPadding, 0);
            return v;
        }
    }
    
    /**
     * Links page: shows AccountCache.feedItems (type ab) through VkFriendsAdapter, and a tap
     * parses the item's a field as a Uri and hands it to an ACTION_VIEW intent.
     */
    public static class LinksTab extends Fragment {

        ListView listView;
        VkFriendsAdapter adapter;
        SwipeRefreshLayout swipeRefresh;
        
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.vk_friends_page, null);
            listView = (ListView)v.findViewById(R.id.lvContacts);
            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override   
            public void onRefresh() {
                ((BookmarksFragment)getParentFragment()).loadWall();
                }
            });
            swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
            ViewTreeObserver vto = swipeRefresh.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    swipeRefresh.setRefreshing(((BookmarksFragment)getParentFragment()).loading);
                    swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });      
            if (AccountCache.photosFlag) adapter = new VkFriendsAdapter(getActivity(), AccountCache.feedItems);
            if (adapter != null) listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override   
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ab feedItem = (ab)adapter.getItem(position);
                    // If no installed activity handles the resulting intent, startActivity throws
                    // ActivityNotFoundException, which nothing here catches.
                    Intent i = new Intent(Intent.ACTION_VIEW, 
                            Uri.parse(feedItem.a));
                    startActivity(i);                
                }
            });
            int cardPadding = getResources().getInteger(R.integer.side_card_padding_multiplier)
                    * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            int ActionbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            int totalPadding = ActionbarHeight + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            int progressMargin = Utils.dpToPx(22.0F);
            swipeRefresh.setProgressViewOffset(false, 0, progressMargin + totalPadding);                    
            listView.setPadding(cardPadding, totalPadding, cardPadding, 0);
            // Registered with tabHelper under index 4, matching its pager position.
            listView.setClipToPadding(false);
            ((BookmarksFragment)getParentFragment()).tabHelper.attachListView(listView, swipeRefresh, true, totalPadding, 4);
            return v;
        }
    }
    
    /**
     * Videos page, filled from AccountCache.extraVideos. Its top bar is hidden.
     */
    public static class VideosTab extends Fragment {

        ListView listView;
        VideoAdapter adapter;
        VideosTab tabInstance;
        ImageLoader imageLoader = ImageLoader.getInstance();
        SwipeRefreshLayout swipeRefresh;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Lounge.adaptiveLayout picks between two layouts; both must contain videosListView,
            // top_bar and swipe_container, because all three are looked up without a check.
            View v = inflater.inflate(Lounge.adaptiveLayout ? R.layout.videos_fragment_material : R.layout.vk_videos_fragment, null);
            listView = (ListView)v.findViewById(R.id.videosListView);
            v.findViewById(R.id.top_bar).setVisibility(View.GONE);
            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override   
            public void onRefresh() {
                ((BookmarksFragment)getParentFragment()).loadWall();
                }
            });
            swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
            ViewTreeObserver vto = swipeRefresh.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    swipeRefresh.setRefreshing(((BookmarksFragment)getParentFragment()).loading);
                    swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });      
            tabInstance = this;
            if (AccountCache.photosFlag) adapter = new VideoAdapter(getActivity(), AccountCache.extraVideos);
            if (adapter != null) listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override   
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Tablets open FloatingActivity, phones MainFragmentActivity, with screen 14;
                    // the Video goes in as a Parcelable, so the cast throws unless Video
                    // implements it.
                    Video video = (Video)listView.getItemAtPosition(position);
                    Intent intent;
                    if (!Utils.isTablet()) intent = new Intent(getActivity(), MainFragmentActivity.class);
                        else intent = new Intent(getActivity(), FloatingActivity.class);
                    intent.putExtra("fragment", 14);
                    intent.putExtra("uid", video.b);
                    intent.putExtra("is_admin", false);
                    intent.putExtra("video", (Parcelable) video);
                    startActivity(intent);
                }
            });
            // Unlike the other pages, the multiplier comes from
            // side_small_cards_padding_multiplier and phones add dpToPx(3.0F), e.g. a 168 px bar
            // and multiplier 1 give 56 px per side on tablets and 56 px plus that amount on
            // phones.
            int paddingMultiplier = getResources().getInteger(R.integer.side_small_cards_padding_multiplier);
            int cardPadding = getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3 * paddingMultiplier;
            if (!Utils.isTablet()) cardPadding += Utils.dpToPx(3.0F);
            int ActionbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            int totalPadding = ActionbarHeight + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            int progressMargin = Utils.dpToPx(22.0F);
            swipeRefresh.setProgressViewOffset(false, 0, progressMargin + totalPadding);                    
            listView.setPadding(cardPadding, totalPadding, cardPadding, 0);
            // Registered with tabHelper under index 3, matching its pager position.
            listView.setClipToPadding(false);
            ((BookmarksFragment)getParentFragment()).tabHelper.attachListView(listView, swipeRefresh, true, totalPadding, 3);
            return v;
        }
    }
    
    /**
     * Photos page: a grid over AccountCache.photos; a tap sends the whole grid to
     * VkImageViewerActivity together with the tapped position, so the viewer starts there and can
     * page through the rest.
     */
    public static class PhotosTab extends Fragment {

        PhotoAdapter adapter;
        GridView gridView;
        SwipeRefreshLayout swipeRefresh;
        ArrayList<String> imageUrls = new ArrayList<String>();
        ArrayList<String> userIds = new ArrayList<String>();
        ArrayList<String> photoIds = new ArrayList<String>();
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.vk_photo_album_fragment, null);
            gridView = (GridView)v.findViewById(R.id.gridView);
            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override   
            public void onRefresh() {
                ((BookmarksFragment)getParentFragment()).loadWall();
                }
            });
            swipeRefresh.setColorSchemeResources(AppConfig.spinnerColors);
            ViewTreeObserver vto = swipeRefresh.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    swipeRefresh.setRefreshing(((BookmarksFragment)getParentFragment()).loading);
                    swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });      
            if (AccountCache.photosFlag) adapter = new PhotoAdapter(getActivity(), AccountCache.photos, false, null);
            if (adapter != null) gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                        int position, long id) {
                    // Cleared and rebuilt on every tap, so the three lists stay parallel and match
                    // the adapter's current contents after a reload; entry i of each list belongs
                    // to the same photo.
                    imageUrls.clear();
                    userIds.clear();
                    photoIds.clear();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        imageUrls.add(Photo.a(adapter.getItem(i)));
                        userIds.add(String.valueOf((adapter.getItem(i)).e));
                        photoIds.add(String.valueOf((adapter.getItem(i)).a));
                    }

                    Intent i = new Intent(getActivity(), VkImageViewerActivity.class);
                    i.putExtra("imagesURLs", imageUrls);
                    i.putExtra("uids", userIds);
                    i.putExtra("pids", photoIds);
                    i.putExtra("position", position);
                    getActivity().startActivity(i);
                }
            });
            int cardPadding = getResources().getInteger(R.integer.side_card_padding_multiplier)
                    * (getResources().getDimensionPixelSize(R.dimen.actionbar_size) / 3);
            int ActionbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
            int totalPadding = ActionbarHeight + getResources().getDimensionPixelSize(R.dimen.tabstrip_size);
            int progressMargin = Utils.dpToPx(22.0F);
            swipeRefresh.setProgressViewOffset(false, 0, progressMargin + totalPadding);                    
            gridView.setPadding(cardPadding, totalPadding, cardPadding, 0);
            // Registered with tabHelper under index 2, matching its pager position.
            gridView.setClipToPadding(false);
            ((BookmarksFragment)getParentFragment()).tabHelper.attachListView(gridView, swipeRefresh, true, totalPadding, 2);
            return v;
        }
    }

    public BookmarksFragment() {
    }
    
    /**
     * Loads all five sections in one request; succeeded is false only when api.h() returns null or
     * throws, and a bad section never flips it.
     */
    class WallLoadTask extends AsyncTask<Object, Void, Void>
    {
        boolean succeeded = true;

        @Override
        protected Void doInBackground(Object... unused) {
            JSONObject wallResp = null;
            try {
                wallResp = api.h();
                if (wallResp == null) {
                    succeeded = false;
                    return null;
                }
            } catch (Exception ex) {
                succeeded = false;
                Utils.logError("Can't get wall messages. " + ex.getMessage());
                return null;
            }


            // Each section below is parsed in its own try with an empty catch, so a malformed or
            // missing section is skipped, its AccountCache field keeps its value from the previous
            // load, and later sections still parse.
            try {
                JSONObject jsonFriendRequests = wallResp.optJSONObject("people");
                if (jsonFriendRequests != null) {
                    JSONArray itemsArray = jsonFriendRequests.getJSONArray("items");
                    // The old list is replaced only once "people" with an "items" array is found;
                    // an exception partway through leaves a partly filled new list in the cache.
                    AccountCache.friendRequests = new ArrayList<User>();
                    for (int i = 0, count = itemsArray.length(); i < count; i++) {
                        User user = User.a((JSONObject) itemsArray.get(i));
                        AccountCache.friendRequests.add(user);
                    }
                }
            } catch (Exception ex) {
            }
            
            try {
                JSONObject jsonNewsfeed = wallResp.optJSONObject("posts");
                if (jsonNewsfeed != null) {

                    JSONArray jsonItems = jsonNewsfeed.optJSONArray("items");
                    JSONArray jsonProfiles = jsonNewsfeed.optJSONArray("profiles");
                    JSONArray jsonGroups = jsonNewsfeed.optJSONArray("groups");
                    af newsfeed = new af();
        
                    if (jsonItems != null) {
                        newsfeed.a = new ArrayList<ad>();
                        for (int i = 0; i < jsonItems.length(); i++) {
                            JSONObject jsonFeedItem = (JSONObject)jsonItems.get(i);
                            ad feedItem = ad.a(jsonFeedItem, false);
                            // Each item also keeps its own JSON text in F, which the posts page
                            // passes to the post screen as "unparsed".
                            feedItem.F = jsonFeedItem.toString();
                            newsfeed.a.add(feedItem);
                        }
                    }
        
                    if (jsonProfiles != null) {
                        newsfeed.b = new ArrayList<User>();
                        for (int i = 0; i < jsonProfiles.length(); i++) {
                            User profile = User.b((JSONObject)jsonProfiles.get(i));
                            newsfeed.b.add(profile);
                        }
                    }

                    if (jsonGroups != null) {
                        newsfeed.c = Group.a(jsonGroups);
                    }
        
                    newsfeed.d = jsonNewsfeed.optString("next_from");
                    
                    // Published before the fill-in below, so the fill-in writes into the same
                    // objects the cache holds; an exception during it leaves the new feed stored
                    // with only the fields filled so far.
                    AccountCache.bookmarkedPosts = newsfeed;
        
                    // Fill in author names and photos from the returned profiles and groups
                    for (int i = 0; i < AccountCache.bookmarkedPosts.a.size(); i++) {
                        // An item with a negative b or c is flagged O and takes its name from the
                        // group list; the others take theirs from the profiles. E.g. c = -5 sets
                        // O, and the group loop then matches the group whose a is 5, because c ==
                        // -a.
                        if (AccountCache.bookmarkedPosts.a.get(i).b < 0 || AccountCache.bookmarkedPosts.a.get(i).c < 0) AccountCache.bookmarkedPosts.a.get(i).O = true;
                        for (int k = 0; k < AccountCache.bookmarkedPosts.b.size(); ++k) {
                            // For unflagged items a profile matches on c first; only when c is 0
                            // does a match on b apply, and then c is set to that profile's a, so
                            // the c match covers later profiles.
                            if (!AccountCache.bookmarkedPosts.a.get(i).O) {
                                if (AccountCache.bookmarkedPosts.a.get(i).c == AccountCache.bookmarkedPosts.b.get(k).a) {
                                AccountCache.bookmarkedPosts.a.get(i).l_3 = AccountCache.bookmarkedPosts.b.get(k).c;
                                AccountCache.bookmarkedPosts.a.get(i).m = AccountCache.bookmarkedPosts.b.get(k).d;
                                AccountCache.bookmarkedPosts.a.get(i).n = AccountCache.bookmarkedPosts.b.get(k).j;
                                AccountCache.bookmarkedPosts.a.get(i).L = AccountCache.bookmarkedPosts.b.get(k).g;
                                } else if (AccountCache.bookmarkedPosts.a.get(i).b == AccountCache.bookmarkedPosts.b.get(k).a && AccountCache.bookmarkedPosts.a.get(i).c == 0) {
                                    AccountCache.bookmarkedPosts.a.get(i).c = AccountCache.bookmarkedPosts.b.get(k).a;
                                    AccountCache.bookmarkedPosts.a.get(i).l_3 = AccountCache.bookmarkedPosts.b.get(k).c;
                                    AccountCache.bookmarkedPosts.a.get(i).m = AccountCache.bookmarkedPosts.b.get(k).d;
                                    AccountCache.bookmarkedPosts.a.get(i).n = AccountCache.bookmarkedPosts.b.get(k).j;
                                    AccountCache.bookmarkedPosts.a.get(i).L = AccountCache.bookmarkedPosts.b.get(k).g;
                                }
                            }
                            // Checked for every item, flagged or not: a profile whose a equals i
                            // sets j to its c and d joined by a space (the fields sent as
                            // first_name and last_name), e.g. "Ann" and "Lee" give "Ann Lee"; j is
                            // sent as "signer_name".
                            if (AccountCache.bookmarkedPosts.a.get(i).i == AccountCache.bookmarkedPosts.b.get(k).a) {
                                AccountCache.bookmarkedPosts.a.get(i).j = AccountCache.bookmarkedPosts.b.get(k).c + " " + AccountCache.bookmarkedPosts.b.get(k).d;
                            }
                            // A positive f picks a profile and fills o and q; a negative f is
                            // handled in the group loop with the sign flipped, so f = -7 matches
                            // the group whose a is 7 and fills p and q.
                            if (AccountCache.bookmarkedPosts.a.get(i).f > 0 && AccountCache.bookmarkedPosts.a.get(i).f == AccountCache.bookmarkedPosts.b.get(k).a) {
                                AccountCache.bookmarkedPosts.a.get(i).o = AccountCache.bookmarkedPosts.b.get(k).c + " " + AccountCache.bookmarkedPosts.b.get(k).d;
                                AccountCache.bookmarkedPosts.a.get(i).q = AccountCache.bookmarkedPosts.b.get(k).j;
                            }
                        }
                        // Group matches compare against the negated group a (c for flagged items,
                        // f when negative); the group's b goes into l_3 or p and its c into n or
                        // q.
                        for (int k = 0; k < AccountCache.bookmarkedPosts.c.size(); k++) {
                            if (AccountCache.bookmarkedPosts.a.get(i).O) {
                                if (AccountCache.bookmarkedPosts.a.get(i).c == -AccountCache.bookmarkedPosts.c.get(k).a) {
                                AccountCache.bookmarkedPosts.a.get(i).l_3 = AccountCache.bookmarkedPosts.c.get(k).b;
                                AccountCache.bookmarkedPosts.a.get(i).n = AccountCache.bookmarkedPosts.c.get(k).c;
                                }
                            }
                            if (AccountCache.bookmarkedPosts.a.get(i).f < 0 && AccountCache.bookmarkedPosts.a.get(i).f == -AccountCache.bookmarkedPosts.c.get(k).a) {
                                AccountCache.bookmarkedPosts.a.get(i).p = AccountCache.bookmarkedPosts.c.get(k).b;
                                AccountCache.bookmarkedPosts.a.get(i).q = AccountCache.bookmarkedPosts.c.get(k).c;
                            }
                        }
                    }
        
                }
            } catch (Exception ex) {
            }
            
            try {
                JSONObject jsonPhotos = wallResp.optJSONObject("photos");
                if (jsonPhotos != null) {
                    JSONArray itemsArray = jsonPhotos.getJSONArray("items");
                    // Photo parsing is left to api.a on the items array, whose result replaces
                    // AccountCache.photos.
                    AccountCache.photos = api.a(itemsArray);
                }
            } catch (Exception ex) {
            }
            
            try {
                JSONObject jsonLinks = wallResp.optJSONObject("links");
                if (jsonLinks != null) {
                    JSONArray itemsArray = jsonLinks.getJSONArray("items");
                    AccountCache.feedItems = new ArrayList<ab>();
                    for (int i = 0; i < itemsArray.length(); ++i) {
                        // Entries that are not JSON objects are skipped rather than failing the
                        // whole section.
                        if (itemsArray.get(i) instanceof JSONObject) {
                            ab item = ab.a((JSONObject)itemsArray.get(i));
                            AccountCache.feedItems.add(item);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            
            try {
                JSONObject jsonVideos = wallResp.optJSONObject("videos");
                if (jsonVideos != null) {
                    JSONArray itemsArray = jsonVideos.getJSONArray("items");
                        
                    AccountCache.extraVideos = new ArrayList<Video>();
                    for (int i = 0, count = itemsArray.length(); i < count; i++) {
                        Video video = Video.b((JSONObject) itemsArray.get(i));
                        AccountCache.extraVideos.add(video);
                    }
                }
            } catch (Exception ex) {
            }
            
            return null;
        }
        
        /**
         * Runs on the UI thread before the request and dereferences all five tab fields, so
         * loadWall must not run before onCreateView has set them; pages with no view yet have a
         * null swipeRefresh and read loading later in their layout listener.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            if (friendsTab.swipeRefresh != null) friendsTab.swipeRefresh.setRefreshing(true);
            if (newsTab.swipeRefresh != null) newsTab.swipeRefresh.setRefreshing(true);
            if (photosTab.swipeRefresh != null) photosTab.swipeRefresh.setRefreshing(true);
            if (linksTab.swipeRefresh != null) linksTab.swipeRefresh.setRefreshing(true);
            if (videosTab.swipeRefresh != null) videosTab.swipeRefresh.setRefreshing(true);
        }

        /**
         * The spinners stop and loading clears whether or not the load succeeded; the adapters are
         * touched only on success.
         */
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            
            try {
                loading = false;
                if (friendsTab.swipeRefresh != null) friendsTab.swipeRefresh.setRefreshing(false);
                if (newsTab.swipeRefresh != null) newsTab.swipeRefresh.setRefreshing(false);
                if (photosTab.swipeRefresh != null) photosTab.swipeRefresh.setRefreshing(false);
                if (linksTab.swipeRefresh != null) linksTab.swipeRefresh.setRefreshing(false);
                if (videosTab.swipeRefresh != null) videosTab.swipeRefresh.setRefreshing(false);
                
                if (succeeded) {
                    // For each section with a cached list, a page that has no adapter (built
                    // before photosFlag was true) gets a new one; otherwise the existing adapter
                    // is cleared and refilled. A section that failed to parse keeps showing its
                    // previous list.
                    if (AccountCache.friendRequests != null) {
                        if (friendsTab.adapter == null) {
                            friendsTab.adapter = new VkContactsAdapter(getActivity(), AccountCache.friendRequests, false, false, false, null, false, false);
                            friendsTab.listView.setAdapter(friendsTab.adapter);
                        } else {
                            friendsTab.adapter.clear();
                            friendsTab.adapter.addAll(AccountCache.friendRequests);
                        }
                    }
                    
                    if (AccountCache.bookmarkedPosts != null) {
                        if (newsTab.adapter == null) {
                            newsTab.adapter = new ProfileCardAdapter(getActivity(), AccountCache.bookmarkedPosts.a, false, true, owner);
                            newsTab.listView.setAdapter(newsTab.adapter);
                        } else {
                            newsTab.adapter.clear();
                            newsTab.adapter.addAll(AccountCache.bookmarkedPosts.a);
                        }
                    }
                    if (AccountCache.photos != null) {
                        if (photosTab.adapter == null) {
                            photosTab.adapter = new PhotoAdapter(getActivity(), AccountCache.photos, false, null);
                            photosTab.gridView.setAdapter(photosTab.adapter);
                        } else {
                            photosTab.adapter.clear();
                            photosTab.adapter.addAll(AccountCache.photos);
                        }
                    }
                    if (AccountCache.feedItems != null) {
                        if (linksTab.adapter == null) {
                            linksTab.adapter = new VkFriendsAdapter(getActivity(), AccountCache.feedItems);
                            linksTab.listView.setAdapter(linksTab.adapter);
                        } else {
                            linksTab.adapter.clear();
                            linksTab.adapter.addAll(AccountCache.feedItems);
                        }
                    }
                    if (AccountCache.extraVideos != null) {
                        if (videosTab.adapter == null) {
                            videosTab.adapter = new VideoAdapter(getActivity(), AccountCache.extraVideos);
                            videosTab.listView.setAdapter(videosTab.adapter);
                        } else {
                            videosTab.adapter.clear();
                            videosTab.adapter.addAll(AccountCache.extraVideos);
                        }
                    }
                    // Set only after a successful load; from then on onViewCreated skips loading,
                    // and pages built later fill themselves from the cache.
                    AccountCache.photosFlag = true;
                }
            } catch (Exception ex) {
                // An exception here, such as a page whose view is not created yet and so has a
                // null list, is logged, and the pages after it in the order above keep their old
                // contents.
                Utils.logError("Can't set wall messages. " + ex.getMessage());
            }
        }

    }

    /**
     * Runs on the thread pool, so two quick refreshes can run two loads at once; each writes
     * AccountCache and rebinds the pages when it finishes.
     */
    public void loadWall() {
        new WallLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    
    /**
     * position is the post's index in the posts page adapter, which LikeTask later uses to update
     * that post's counters.
     */
    public void showShareDialog(final long postId, final long ownerId, final int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.share_post));
        String[] arrays = new String[] {getString(R.string.on_my_wall), getString(R.string.to_my_community), getString(R.string.send_via_message)};
        alert.setItems(arrays, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              Intent intent;
              // which is the index into arrays: 0 for the wall, 1 for a community, 2 for a
              // message.
              switch (which) {
                  case 0:
                      showRepostDialog(postId, ownerId, position, false);
                      break;
                  case 1:
                      // Stored because onActivityResult gets back only the picked group id; the
                      // picker is screen 15 in pick mode.
                      pendingPostId = postId;
                      pendingOwnerId = ownerId;
                      pendingPostType = position;
                      intent = new Intent(getActivity(), MainFragmentActivity.class);
                      intent.putExtra("fragment", 15);
                      intent.putExtra("pick", true);
                      launchForResult(intent, repostPickRequest);
                      break;
                  case 2:
                      intent = new Intent(getActivity(), MainFragmentActivity.class);
                      intent.putExtra("fragment", 6);
                      intent.putExtra("select", true);
                      // E.g. ownerId -5 and postId 42 give "wall-5_42"; the contact picker is
                      // screen 6 in select mode.
                      wallKey = "wall" + String.valueOf(ownerId) + "_" + String.valueOf(postId);
                      launchForResult(intent, messagePickRequest);
                      break;
              }
            }
          });
        alert.show();
    }
    
    /**
     * Sends the repost at once with target 0 and isRepost false, so LikeTask also raises the
     * counts of the post at position in the posts list.
     */
    public void showRepostDialog(final long postId, final long ownerId, final int position, boolean isRepost) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.reposttitle); 
        
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        final EditText commentInput = new EditText(getActivity());
        layout.setPadding(20,20,20,5);
        commentInput.setHint(R.string.addcomment);
        layout.addView(commentInput);
        
        alert.setView(layout); 
        
        final boolean isRepostf = isRepost;
        
        alert.setPositiveButton(R.string.repost, new DialogInterface.OnClickListener() { 
        public void onClick(DialogInterface dialog, int whichButton) {
            String comment = commentInput.getText().toString();
            // Argument order and boxed types must match LikeTask's casts (Long, Long, Integer,
            // String, Boolean, Long); that is why 0 is cast to long, because an int would box to
            // Integer and fail the Long cast.
            new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, postId, position, comment, isRepostf, (long)0);
          }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
          }});
         
        alert.show();
        
    }

    /**
     * Calls api.a with the owner, post and target ids, true and the comment, off the UI thread;
     * likeResult stays null when the call throws, and then the posts list is left alone.
     */
    class LikeTask extends AsyncTask<Object, Void, Void>
    {
        private Long ownerId;
        private Long postId;
        int position;
        String comment;
        boolean isRepost;
        Long likeResult;
        private Long targetId;

        @Override
        protected Void doInBackground(Object... args) {
            ownerId = (Long)args[0];
            postId = (Long)args[1];
            position = (Integer)args[2];
            comment = (String)args[3];
            isRepost = (Boolean)args[4];
            targetId = (Long)args[5];
            try {
                likeResult = api.a(ownerId, postId, targetId, true, comment, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't set like. " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            
            try {
                if (newsTab != null) {
                    if (likeResult != null) {
                        if (newsTab.adapter != null) {
                            // Only the direct repost from showRepostDialog changes the list: u and
                            // s go up only if v and t were false, and then both are set true, e.g.
                            // u = 3 with v false becomes 4, and a second repost leaves it at 4.
                            // Any exception, e.g. a position past the end after a reload, is
                            // ignored.
                            if (!isRepost) {
                                    if (!((ad)newsTab.adapter.getItem(position)).v) ((ad)newsTab.adapter.getItem(position)).u++;
                                    if (!((ad)newsTab.adapter.getItem(position)).t) ((ad)newsTab.adapter.getItem(position)).s++;
                                    ((ad)newsTab.adapter.getItem(position)).v = true;
                                    ((ad)newsTab.adapter.getItem(position)).t = true;
                                    newsTab.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
           

        }

    }
    
    
    /**
     * Loads only while photosFlag is false, that is until a load has succeeded; runs after
     * onCreateView, so the tab fields the task needs are already set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        if (!AccountCache.photosFlag) {
            loadWall();
        }
    }

    /**
     * Serves a fixed list of the five page fragments and keeps the outer tab fields pointing at
     * the instances actually attached.
     */
    public class BookmarksPagerAdapter extends FragmentPagerAdapter {
        
        private List<Fragment> fragments;
        
        public BookmarksPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }
        
        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem can return a fragment the FragmentManager already holds
            // instead of the one from getItem; writing it back into the list and the matching tab
            // field keeps WallLoadTask working on the page that is shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            this.fragments.set(position, fragment);
            if (fragment instanceof FriendsTab) friendsTab = (FriendsTab) fragment;
            else if (fragment instanceof NewsTab) newsTab = (NewsTab) fragment;
            else if (fragment instanceof PhotosTab) photosTab = (PhotosTab) fragment;
            else if (fragment instanceof LinksTab) linksTab = (LinksTab) fragment;
            else if (fragment instanceof VideosTab) videosTab = (VideosTab) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return titleAt(position);
        }
        
        public String titleAt(int position) {
            
            // Titles follow the same position order as the fragment list; any position outside 0
            // to 4 gives null.
            switch (position) {
                case 0 : return getActivity().getResources().getString(R.string.people).toUpperCase();
                case 1 : return getActivity().getResources().getString(R.string.posts).toUpperCase();
                case 2 : return getActivity().getResources().getString(R.string.photos).toUpperCase();
                case 3 : return getActivity().getResources().getString(R.string.videos).toUpperCase();
                case 4 : return getActivity().getResources().getString(R.string.links).toUpperCase();
                default : return null;
            }
        }
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getActivity().invalidateOptionsMenu();
        if (AccountCache.token!=null) {
                    api=new a_2(AccountCache.token, AppConfig.appId);
        }
        owner = this;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vk_bookmarks, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        
        menuItem.getItemId();
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        
        super.onDestroy();

    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bookmarks_fragment, null);
    
        context = getActivity();
        viewPager = (ViewPager)v.findViewById(R.id.vkGroupsViewPager);
        tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.vkGroupsTabStrip);
        AwesomeActivity activity = (AwesomeActivity) getActivity();
        toolbar = activity.getToolbar();
        activity.setBusy(false);
        actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.bookmarks));
        
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        View tabs_layout = v.findViewById(R.id.tabs_layout);
        View tabs_shadow = v.findViewById(R.id.tabs_shadow);
        
        // API 21 and later raise the tab bar with a white background and an elevation of 7 px;
        // older versions show a separate shadow view instead.
        if (Build.VERSION.SDK_INT >= 21) {
            tabs_layout.setBackgroundColor(0xffffffff);
            tabs_layout.setElevation(7);
        } else {
            tabs_shadow.setVisibility(View.VISIBLE);
        }
        
        // tabHelper gets the action bar height and two headers, the tab bar with its shadow and
        // the activity's container, before any page attaches a list to it.
        tabHelper = new TabScrollHelper(null, actionBarHeight);
        tabHelper.addHeader(tabs_layout, false, tabs_shadow);
        tabHelper.addHeader(((AwesomeActivity)getActivity()).getContainer(), false, null);
        
        Utils.styleTabs(tabStrip, false);
        
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            
            @Override
            public void onPageSelected(int arg0) {
                tabHelper.setCurrentIndex(arg0);
            }
        });
        
        setHasOptionsMenu(true);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        
        // Built once per fragment instance, so if the view is recreated while the fragment
        // survives, the same adapter and fragment list are reused.
        if (pagerAdapter == null) {
            List<Fragment> fragments = new Vector<Fragment>();
            fragments.add(Fragment.instantiate(getActivity(), FriendsTab.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), NewsTab.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), PhotosTab.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), VideosTab.class.getName()));
            fragments.add(Fragment.instantiate(getActivity(), LinksTab.class.getName()));
            pagerAdapter = new BookmarksPagerAdapter(getChildFragmentManager(), fragments);
        }
        
        viewPager.setAdapter(pagerAdapter);
        // A limit of 5 with five pages keeps every page's view alive once created, so WallLoadTask
        // can update pages that are off screen.
        viewPager.setOffscreenPageLimit(5);
        
        tabStrip.setViewPager(viewPager);
        // instantiateItem replaces these with the instances the pager shows, and WallLoadTask
        // updates them directly.
        friendsTab = (FriendsTab) pagerAdapter.getItem(friendsTabIndex);
        newsTab = (NewsTab) pagerAdapter.getItem(newsTabIndex);
        photosTab = (PhotosTab) pagerAdapter.getItem(2);
        linksTab = (LinksTab) pagerAdapter.getItem(linksTabIndex);
        videosTab = (VideosTab) pagerAdapter.getItem(videosTabIndex);
        
        return v;
    }
    
    /**
     * Started from the fragment, so results come back to this fragment's onActivityResult.
     */
    public void launchForResult(Intent intent, int code) {
        startActivityForResult(intent, code);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        
        switch (requestCode) {
            
        // Goes on only on RESULT_OK with data and at least one nonzero id, since missing extras
        // default to 0; both ids go to SendMessageTask with wallKey as the attachment.
        case messagePickRequest:
            if (resultCode == Activity.RESULT_OK && returnedIntent != null) {
                long chatId = returnedIntent.getLongExtra("chat_id", 0);
                final long userId = returnedIntent.getLongExtra("user_id", 0);
                if (chatId != 0 || userId != 0) {
                    final long chat_id = chatId;
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.newmessage);

                    LinearLayout layout = new LinearLayout(getActivity());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);

                    final EditText messageInput = new EditText(getActivity());
                    layout.setPadding(20, 20, 20, 5);
                    messageInput.setHint(R.string.composemessage);
                    layout.addView(messageInput);

                    alert.setView(layout);

                    final long recipientIdf = userId;

                    alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // wallKey is read at the moment Send is pressed, not when the dialog
                            // opened.
                            new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, messageInput.getText().toString(), wallKey, recipientIdf, chat_id);
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
            }
            break;
        
        // A nonzero group id opens a comment dialog; Send reposts the stored post to that group
        // with isRepost true, so LikeTask leaves the posts list counters unchanged.
        case repostPickRequest:
            if (resultCode == Activity.RESULT_OK && returnedIntent != null) {
                long groupId = returnedIntent.getLongExtra("group_id", 0);
                Utils.logError(String.valueOf(groupId));
                if (groupId != 0) {
                    final long group_id = groupId;
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.reposttitle);

                    LinearLayout layout = new LinearLayout(getActivity());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);

                    final EditText messageInput = new EditText(getActivity());
                    layout.setPadding(20, 20, 20, 5);
                    messageInput.setHint(R.string.composemessage);
                    layout.addView(messageInput);

                    alert.setView(layout);

                    alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new LikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingOwnerId, pendingPostId, pendingPostType, messageInput.getText().toString(), true, group_id);
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    alert.show();
                }
        }
            break;
        }
    }
    
    
    /**
     * Sends messageText with wallKey as its only attachment to the picked user or chat through
     * api.a; sent turns false only when that call throws, and a toast confirms success.
     */
    class SendMessageTask extends AsyncTask<Object, Void, Void>
    {
        Boolean sent = true;
        String messageText;
        String attachment;
        Long userId;
        Long chatId;
        ArrayList<String> attachments;

        @Override
        protected Void doInBackground(Object... args) {
            messageText = (String)args[0];
            attachment = (String)args[1];
            userId = (Long)args[2];
            chatId = (Long)args[3];
            try {
                attachments = new ArrayList<String>();
                attachments.add(attachment);
                api.a(userId, chatId, messageText, null, null, attachments, null, null, null, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't send message. " + ex.getMessage());
                sent = false;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            
            try {
                // If the fragment has detached meanwhile, getActivity returns null and makeText
                // throws; the exception is caught and only logged.
                if (sent) Toast.makeText(getActivity(), R.string.messagesent, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Utils.logDebugLine("lol");
            }
           

        }

    }

}
