/*
 * Shows one user's profile: a header with name, status, avatar, detail cards, a photo strip and
 * counter buttons, above a list of wall posts that grows as the user scrolls. onCreate reads the
 * target id from the arguments and builds the API client. onCreateView inflates and wires the
 * views, registers the upload receiver and joins pull-to-refresh. onViewCreated either starts
 * LoadProfileTask or, when a retained adapter exists, refills the new views from the kept fields.
 * LoadProfileTask fetches user, wall, photos and friendship in one request and rebuilds header and
 * adapter; LoadWallTask appends later pages, and smaller tasks run single actions. The loading
 * flag, wallOffset, totalCount and wallAdapter are shared by these tasks and by the scroll,
 * refresh and result handlers.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.DescriptionView;
import com.perm.kate.api.Group;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives pull-to-refresh events through onRefreshStarted, which reloads the whole profile and
 * not only the wall.
 */
public class VkProfileFragment extends Fragment implements AbsListView.OnScrollListener, uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all inputs
     * arrive through getArguments, which onCreate reads.
     */
    public VkProfileFragment()
    {

    }

    /**
     * Both codes are final ints with constant values so they can serve as case labels in
     * onActivityResult, next to the literal codes 4000, 5000 and 4444 used for other screens.
     */
    final int chatRequestCode = 1000;
    final int repostRequestCode = 2000;

    ListView listView;
    View headerView, footerView;
    /**
     * Holds this fragment, set in onCreate, so code inside the task classes can hand it to
     * ProfileCardAdapter2.
     */
    VkProfileFragment self;
    Context context;

    Button addButton,chatButton,acceptButton,expandCollapseButton;
    ViewGroup headerButtonsLayout,descriptionLayout,sideButtonsLayout,expandableLayout;
    MenuItem removeFriendMenuItem,setStatusMenuItem;
    View infoCard;
    ViewGroup photoLayout,photosLayout;
    /**
     * Id of the profile shown, taken from the "uid" argument; the API calls, intent extras and the
     * copied link all use it.
     */
    public Long ownerId;
    Button moreButton;
    /**
     * Written by SendFriendRequestTask on its worker thread and read in its onPostExecute: 1 gives
     * the request-sent toast, and 2 gives the accepted toast and shows the remove-friend item.
     */
    Long friendRequestResult;
    /**
     * Text typed in the add-friend dialog; the accept button sends a request with whatever this
     * holds at that moment, which is null if the dialog was never confirmed.
     */
    String friendRequestMessage;
    /**
     * Open state of expandableLayout; because the instance is retained, onCreateView reads it to
     * restore the section and its arrow icon on a re-created view.
     */
    boolean moreExpanded;
    View moreLayout;
    Animation slideInAnimation;
    View stubLeft;
    /**
     * Read by onActivityResult when a chat or repost result arrives, to build the arguments of
     * SendMessageTask and LikePostTask.
     */
    String messageRecipient;
    long postId;
    long postOwnerId;
    int postPosition;
    /**
     * Tracks whether the expand/collapse button has shown moreLayout; the sidebar layout hides
     * that button and keeps moreLayout visible.
     */
    Boolean headerExpanded = false;
    /**
     * True when the inflated layout has a vkProfileSideBar; the header then goes into the sidebar
     * and not into the list, which changes how list positions map to adapter indexes.
     */
    Boolean hasSideBar = false;
    /**
     * Set in onCreate when ownerId equals the signed-in account's id; it hides friend actions and
     * most side counters and changes what the avatar and a long press offer.
     */
    Boolean isOwnPage = false;

    ImageView secondaryPhoto;

    /**
     * Most recent LoadWallTask built by a scroll handler; the loading flag, not this reference,
     * decides whether it runs.
     */
    LoadWallTask wallTask;
    SendFriendRequestTask friendRequestTask;

    /**
     * Built in onCreate only when AccountCache holds a token; the tasks call it from their worker
     * threads.
     */
    com.perm.kate.api.a_2 api;

    TextView nameView,lastSeenView,statusView;
    ImageView avatarView,onlineImage;
    ProgressBar footerProgressBar,progressBar;
    ViewGroup sideBar;
    ArrayList<User> users;
    ArrayList<Group> groups;
    ArrayList<Photo> photos;

    /**
     * Random number from 0 to 999999 drawn once per instance; it goes to the add-post screen, and
     * the upload receiver reloads only for broadcasts that carry it back, so uploads started from
     * other instances are ignored.
     */
    int randomKey;

    /**
     * Registered on the host activity in onCreateView and unregistered in onDestroyView, so its
     * registration follows the lifetime of the view.
     */
    BroadcastReceiver uploadReceiver;

    /**
     * Static, so a single pool of five threads is shared by every instance of this class.
     */
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(5);

    /**
     * Filled by LoadProfileTask and kept across view re-creation; updateFriendButtons reads it
     * after each load and when the menu is built.
     */
    com.perm.kate.api.b friendship;
    /**
     * Written by LoadProfileTask's worker thread and read back in its onPostExecute, which also
     * takes the user and group lists from it.
     */
    com.perm.kate.api.bb wallResponse;
    /**
     * Replaced by a new adapter on every full load; LoadWallTask compares against it to drop pages
     * that belong to an older adapter.
     */
    ProfileCardAdapter2 wallAdapter;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * True from a loading task's onPreExecute until its onPostExecute; page loads, upload
     * broadcasts and the 4000 and 5000 results check it before starting another load.
     */
    Boolean loading = false;
    /**
     * Post count reported by the server for the whole wall; paging stops once the adapter holds
     * this many posts.
     */
    Integer totalCount = 0;
    /**
     * Number of posts fetched so far, used as the offset of the next page: a first load of 20
     * posts sets it to 20, and a later page of 15 moves it to 35.
     */
    int wallOffset = 0;
    /**
     * Filled from the arguments in onCreate; the header itself is drawn from the loaded user.
     */
    String firstName=null,lastName=null,photoMedium=null;
    User user;
    Boolean online=false;

    boolean filterActive = false;
    /**
     * 0 requests all posts and 1 only the owner's posts; LoadProfileTask also maps 2 and 3, which
     * setWallFilter does not assign.
     */
    int wallFilter = 0;
    /**
     * Set when the filter dialog opens and cleared in its item click handler.
     */
    boolean filterDialogOpen = false;

    /**
     * Maps relation codes 1 to 7 to localized text, choosing the F string when sex is 1 and the M
     * string for any other value; code 6 has a single string. Example: relation 4 with sex 1 gives
     * marriedF. Codes outside 1 to 7 return an empty string, and a null relation throws when the
     * switch unboxes it.
     */
    public String getRelationText(Integer relation,Integer sex)
    {
        String result = "";
        switch(relation)
        {
            case 1:
                if (sex == 1)
                    result=getActivity().getResources().getString(R.string.singleF);
                else
                    result=getActivity().getResources().getString(R.string.singleM);
                break;


            case 2:
                if (sex == 1)
                    result=getActivity().getResources().getString(R.string.inRelationshipF);
                else
                    result=getActivity().getResources().getString(R.string.inRelationshipM);
                break;
            case 3:
                if (sex == 1)
                    result=getActivity().getResources().getString(R.string.engagedF);
                else
                    result=getActivity().getResources().getString(R.string.engagedM);
                break;

            case 4:
                if (sex == 1)
                    result=getActivity().getResources().getString(R.string.marriedF);
                else
                    result=getActivity().getResources().getString(R.string.marriedM);
                break;

            case 5:
                if (sex == 1)
                    result=getActivity().getResources().getString(R.string.complicatedF);
                else
                    result=getActivity().getResources().getString(R.string.complicatedM);
                break;
            case 6:
                result=getActivity().getResources().getString(R.string.inActiveSearch);
                break;
            case 7:
                if (sex == 1)
                    result=getActivity().getResources().getString(R.string.inLoveF);
                else
                    result=getActivity().getResources().getString(R.string.inLoveM);
                break;
        }

        return result;

    }

    /**
     * Opens the add-post screen as fragment 3, in FloatingActivity on tablets and
     * MainFragmentActivity otherwise, passing the owner and randomKey; request code 4000 makes
     * onActivityResult reload the profile after a successful post.
     */
    void openAddPost()
    {
        Intent intent;
        if (Utils.isTablet())
            intent = new Intent(getActivity(),FloatingActivity.class);
        else
            intent = new Intent(getActivity(),MainFragmentActivity.class);

        intent.putExtra("fragment",3);
        intent.putExtra("owner_id",ownerId);
        intent.putExtra("random_key",randomKey);
        startActivityForResult(intent,4000);
    }

    /**
     * Only 0 and 1 change wallFilter; any other value keeps the current filter, but the profile is
     * reloaded in every case.
     */
    public void setWallFilter(int filter)
    {
        switch(filter)
        {
            case 0:
                wallFilter = 0;
                break;
            case 1:
                wallFilter = 1;
                break;
        }
        reloadWall();

    }

    /**
     * Runs the task on AsyncTask's shared thread pool, so it can run beside other tasks instead of
     * waiting in the serial queue that execute uses on newer releases. Callers use it only when
     * SDK_INT is at least 11, the level this method needs.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void executeTask(AsyncTask task)
    {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Marks the pull gesture complete at once; progress is then shown by LoadProfileTask's own
     * spinners.
     */
    @Override
    public void onRefreshStarted(View view) {
        reloadWall();
        pullToRefresh.setRefreshComplete();

    }

    uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher pullToRefresh;

    public void updateFriendButtons(com.perm.kate.api.b friendship)
    {
        // Expects friendship to be non-null. Before onCreateOptionsMenu sets removeFriendMenuItem
        // the item is skipped; onCreateOptionsMenu calls this again. A b of 0 shows the add
        // button, 2 the accept button, and 3 allows removal except on the own page.
        if (friendship.b == 0)
        {
            //не друзья
            addButton.setVisibility(View.VISIBLE);
            if (!isOwnPage && removeFriendMenuItem != null)
            removeFriendMenuItem.setVisible(false);
        }
        if (friendship.b == 2)
        {
            //запрос на добавление в друзья
            acceptButton.setVisibility(View.VISIBLE);
            if (removeFriendMenuItem != null)
            removeFriendMenuItem.setVisible(false);
        }
        else if (friendship.b == 3)
        {
            //друзья
            if (!isOwnPage && removeFriendMenuItem != null)
            removeFriendMenuItem.setVisible(true);
        }
    }

    /**
     * Uses the HONEYCOMB clipboard API; onOptionsItemSelected uses android.text.ClipboardManager
     * on older releases instead.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void copyToClipboard(String text)
    {
        ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Offers the two wall filters with the current one preselected; picking an item applies it
     * through setWallFilter, which reloads the profile, then closes the dialog.
     */
    public void showFilterDialog()
    {
        filterDialogOpen = true;
        Resources res = getActivity().getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] sourceTypes = {
                res.getString(R.string.allposts),
                res.getString(R.string.postsOfUser)
        };

        // wallFilter values other than 0 and 1 leave the first entry selected.
        int selected = 0;
        switch(wallFilter)
        {
            case 0:
                selected = 0;
                break;
            case 1:
                selected = 1;
                break;
        }

        builder.setSingleChoiceItems(sourceTypes, selected,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setWallFilter(which);
                dialog.cancel();
                filterDialogOpen = false;
            }
        });
        builder.show();
    }

    /**
     * Starts a fresh LoadProfileTask on each call without checking loading; the result and
     * broadcast handlers make that check themselves.
     */
    public void reloadWall()

    {
        new LoadProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Builds the header from user: status, detail cards in descriptionLayout, avatar, online line,
     * name and side buttons. It adds views without removing old ones, so callers clear the
     * containers first or call it on freshly inflated views. The whole body sits in one try, so an
     * exception stops it after whatever cards and buttons were already added.
     */
    public void fillProfileInfo()
    {
            try {
                // Status text is passed through a_2.b before display.
                statusView.setText(com.perm.kate.api.a_2.b(user.C));

                //info card

                if((user.B.length()>0) || (user.A.length()>0) || (user.p > 0) || (user.q>0))
                {
                    DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.contacts));
                    if (user.p > 0)
                        descItem.addDetail(getString(R.string.hometown), user.ak);
                    if (user.q > 0)
                        descItem.addDetail(getString(R.string.country), user.al);
                    if (user.B.length() > 0)
                        descItem.addDetail(getString(R.string.mobile), user.B);
                    if (user.A.length() > 0)
                        descItem.addDetail(getString(R.string.homenumber),user.A);

                    // Any card added makes infoCard visible; if none is added its visibility stays
                    // as the layout left it.
                    descriptionLayout.addView(descItem);
                    infoCard.setVisibility(View.VISIBLE);
                }



            // Personal card: birth date when h is set and relation text when D is positive.
            if((user.h!=null) || (user.D > 0))
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.personal));
                if (user.h!=null)
                    descItem.addDetail(getString(R.string.birthdate),user.h);

                if (user.D > 0)
                {
                    // When T is set, T and U are appended after the relation text and tapping the
                    // card opens profile fragment 2 for user.S; otherwise only the relation text
                    // is shown and the card has no click action.
                    if (user.T!=null)
                    {
                        descItem.addDetail(getString(R.string.relation),getRelationText(user.D,user.f)+" "+user.T+" "+user.U);
                        descItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getActivity(),MainFragmentActivity.class);
                                i.putExtra("fragment",2);
                                i.putExtra("uid", user.S);
                                getActivity().startActivity(i);
                            }
                        });

                    }
                    else
                        descItem.addDetail(getString(R.string.relation),getRelationText(user.D,user.f));
                }

                descriptionLayout.addView(descItem);
            }

            // Each following block adds one untitled card for a text field that is not empty; a
            // null field throws on length() and the outer catch ends the method there.
            if(user.ah.length()>0)
            {


                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.activities));
                descItem.addDetail(null, user.ah);
                descriptionLayout.addView(descItem);
            }

            if(user.ab.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.interests));
                descItem.addDetail(null, user.ab);
                descriptionLayout.addView(descItem);
            }

            if(user.aj.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.fav_music));
                descItem.addDetail(null, user.aj);
                descriptionLayout.addView(descItem);
            }
            if(user.ac.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.fav_movies));
                descItem.addDetail(null, user.ac);
                descriptionLayout.addView(descItem);
            }

            if(user.ad.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.fav_tv));
                descItem.addDetail(null, user.ad);
                descriptionLayout.addView(descItem);
            }

            if(user.ae.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.fav_books));
                descItem.addDetail(null, user.ae);
                descriptionLayout.addView(descItem);
            }


            if(user.af.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.fav_games));
                descItem.addDetail(null, user.af);
                descriptionLayout.addView(descItem);
            }
            if(user.ai.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.fav_quotes));
                descItem.addDetail(null, user.ai);
                descriptionLayout.addView(descItem);
            }

            if(user.ag.length()>0)
            {

                infoCard.setVisibility(View.VISIBLE);
                DescriptionView descItem = new DescriptionView(getActivity(),getString(R.string.about_user));
                descItem.addDetail(null, user.ag);
                descriptionLayout.addView(descItem);
            }

                // Loads user.n asynchronously; when it arrives the same bitmap fills both images,
                // as a grayscale backdrop in secondaryPhoto, darkened further by the filter set in
                // onCreateView, and as a round avatar.
                imageLoader.loadImage(user.n, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        secondaryPhoto.setImageBitmap(Utils.toGrayscale(bitmap));
                        avatarView.setImageBitmap(Utils.makeCircle(bitmap));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                // When g is set the line reads "online" in lower case and the icon for ao is shown
                // only if an is set; otherwise the line shows last-seen text with F formatted by
                // Utils.formatDateTime.
                if (user.g)
                {
                    if (user.an)
                    {
                        onlineImage.setImageResource(Utils.getIconResource(user.ao,true));
                        onlineImage.setVisibility(View.VISIBLE);
                    }
                    else
                        onlineImage.setVisibility(View.GONE);

                    lastSeenView.setText(context.getString(R.string.online).toLowerCase());
                }
                else
                    lastSeenView.setText(getActivity().getResources().getString(R.string.last_seen)+" "+ Utils.formatDateTime(user.F, true));

               // Tapping the avatar on another user's page loads the photos and opens the viewer;
               // on the own page a dialog offers to change the photo or to open the photos.
               avatarView.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       if (!isOwnPage) {
                           new LoadPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                       } else {
                           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                           builder.setItems(new String[]{getString(R.string.change_photo), getString(R.string.open)},
                                   new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int which) {
                                           // The 'which' argument contains the index position
                                           // of the selected item
                                           switch (which) {
                                               case 0:
                                                   // The picker is fragment 29, limited to one gallery
                                                   // image; its result comes back as request 4444,
                                                   // where result codes 344 and 345 lead to an upload.
                                                   Intent j = new Intent(getActivity(), MainFragmentActivity.class);
                                                   j.putExtra("fragment", 29);
                                                   j.putExtra("temp_images_count", 0);
                                                   j.putExtra("only_gallery", true);
                                                   j.putExtra("attach_limit", 1); //нельзя выбрать много фоток для аватарки
                                                   startActivityForResult(j, 4444);
                                                   break;
                                               case 1:
                                                   new LoadPhotosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
                                                   break;

                                           }
                                       }
                                   });
                           builder.show();
                       }

                   }
               });

                nameView.setText(user.c + " "+user.d);

                // Side buttons share profile_sidebutton_view with a title and a counter; this one
                // is added on own and other pages alike when L is positive, and opens fragment 19
                // for user.a.
                if (user.L > 0)
                {
                    View button = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                    TextView title = (TextView)button.findViewById(R.id.title);
                    TextView counter = (TextView)button.findViewById(R.id.counter);
                    title.setText(getActivity().getResources().getString(R.string.photos_with_user));
                    counter.setText(String.valueOf(user.L));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),MainFragmentActivity.class);
                            intent.putExtra("fragment", 19);
                            intent.putExtra("uid", user.a);
                            intent.putExtra("title",getActivity().getResources().getString(R.string.photos_with_user));
                            intent.putExtra("photosWithUser", true);
                            startActivity(intent);
                        }
                    });

                    sideButtonsLayout.addView(button);
                }



                // Friends, mutual friends, albums, music, videos and groups buttons are only built
                // for other users' pages.
                if (!isOwnPage)
                {
                    if (user.K > 0)
                    {
                        View button = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                        TextView title = (TextView)button.findViewById(R.id.title);
                        TextView counter = (TextView)button.findViewById(R.id.counter);
                        title.setText(getActivity().getResources().getString(R.string.friends));
                        counter.setText(String.valueOf(user.K));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tablets open the list in FloatingActivity and other devices in
                                // MainFragmentActivity; the mutual button below differs only by
                                // its "mutual" extra.
                                Intent intent;
                                if (Utils.isTablet())
                                    intent = new Intent(getActivity(),FloatingActivity.class);
                                else
                                    intent = new Intent(getActivity(),MainFragmentActivity.class);


                                intent.putExtra("fragment", 1);
                                intent.putExtra("uid", ownerId);
                                startActivity(intent);
                            }
                        });

                        sideButtonsLayout.addView(button);
                    }

                    if (user.Q > 0)
                    {
                        View button = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                        TextView title = (TextView)button.findViewById(R.id.title);
                        TextView counter = (TextView)button.findViewById(R.id.counter);
                        title.setText(getActivity().getResources().getString(R.string.mutual));
                        counter.setText(String.valueOf(user.Q));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                if (Utils.isTablet())
                                    intent = new Intent(getActivity(),FloatingActivity.class);
                                else
                                    intent = new Intent(getActivity(),MainFragmentActivity.class);



                                intent.putExtra("fragment", 1);
                                intent.putExtra("uid", ownerId);
                                intent.putExtra("mutual", true);
                                startActivity(intent);
                            }
                        });

                        sideButtonsLayout.addView(button);
                    }

                    // The albums button is added unconditionally on other users' pages; its
                    // counter shows "-" when G is 0.
                    View button = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                    TextView title = (TextView)button.findViewById(R.id.title);
                    TextView counter = (TextView)button.findViewById(R.id.counter);
                    title.setText(getActivity().getResources().getString(R.string.albums));
                    counter.setText(user.G!=0?String.valueOf(user.G):"-");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),MainFragmentActivity.class);
                            intent.putExtra("fragment", 18);
                            intent.putExtra("uid", ownerId);
                            startActivity(intent);
                        }
                    });

                    sideButtonsLayout.addView(button);

                    if (user.I > 0)
                    {
                        View button1 = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                        TextView title1 = (TextView)button1.findViewById(R.id.title);
                        TextView counter1 = (TextView)button1.findViewById(R.id.counter);
                        title1.setText(getActivity().getResources().getString(R.string.music));
                        counter1.setText(String.valueOf(user.I));
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context,MainFragmentActivity.class);
                                intent.putExtra("fragment", 26);
                                intent.putExtra("user_id", user.a);
                                startActivity(intent);
                            }
                        });
                        sideButtonsLayout.addView(button1);
                    }

                    if (user.H > 0)
                    {
                        View button1 = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                        TextView title1 = (TextView)button1.findViewById(R.id.title);
                        TextView counter1 = (TextView)button1.findViewById(R.id.counter);
                        title1.setText(getActivity().getResources().getString(R.string.videos));
                        counter1.setText(String.valueOf(user.H));
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
                                intent.putExtra("fragment",11);
                                intent.putExtra("uid",ownerId);
                                startActivity(intent);
                            }
                        });
                        sideButtonsLayout.addView(button1);
                    }

                    if (user.R > 0)
                    {
                        View button1 = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                        TextView title1 = (TextView)button1.findViewById(R.id.title);
                        TextView counter1 = (TextView)button1.findViewById(R.id.counter);
                        title1.setText(getActivity().getResources().getString(R.string.groups));
                        counter1.setText(String.valueOf(user.R));
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                if (Utils.isTablet())
                                {
                                    intent = new Intent(getActivity(), FloatingActivity.class);
                                }
                                else
                                {
                                    intent = new Intent(getActivity(), MainFragmentActivity.class);
                                }
                                intent.putExtra("fragment",15);
                                intent.putExtra("uid",ownerId);
                                startActivity(intent);
                            }
                        });
                        sideButtonsLayout.addView(button1);
                    }
                }

                    // The followers button sits outside the isOwnPage block, so the own page shows
                    // it too when N is positive; it opens fragment 77 with LOAD_FOLLOWERS.
                    if (user.N>0)
                    {
                        View button = getActivity().getLayoutInflater().inflate(R.layout.profile_sidebutton_view, null);
                        TextView title = (TextView)button.findViewById(R.id.title);
                        TextView counter = (TextView)button.findViewById(R.id.counter);
                        title.setText(getActivity().getResources().getString(R.string.followers));
                        counter.setText(String.valueOf(user.N));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent;
                                if (Utils.isTablet())
                                    intent = new Intent(getActivity(),FloatingActivity.class);
                                else
                                    intent = new Intent(getActivity(),MainFragmentActivity.class);

                                intent.putExtra("fragment", 77);
                                intent.putExtra("LOAD_FOLLOWERS", true);
                                intent.putExtra("uid", ownerId);
                                startActivity(intent);
                            }
                        });
                        sideButtonsLayout.addView(button);
        }
        }
            catch (Exception ex)
            {
                
            }
    }

    /**
     * Adds one thumbnail per entry of photos to photoLayout, each scaled by Utils.calcAspectSize
     * against an 80 dp target, and shows photosLayout when the list is not empty; it does not hide
     * that layout for an empty list. Failures, including a null list, are logged with a "profile:
     * " prefix.
     */
    public void fillPhotos()
    {
        try {
            final ArrayList<String> imagesURLs = new ArrayList<>();
            final ArrayList<String> uids = new ArrayList<>();
            final ArrayList<String> pids = new ArrayList<>();
            if (photos.size() > 0)
                photosLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < photos.size(); i++) {
                ImageView img = new ImageView(getActivity());
                Photo p = photos.get(i);
                Pair<Integer,Integer> grSize = Utils.calcAspectSize(p.r,p.s,0,Utils.dpToPx(80.0F),false);
                img.setLayoutParams(new LinearLayout.LayoutParams(grSize.first,grSize.second));
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setAdjustViewBounds(true);
                img.setPadding(3,3,3,3);

                // Captures the loop index so each thumbnail opens the viewer at its own photo.
                final int position = i;
                img.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
                        // The three lists are shared by every thumbnail's listener, so they are
                        // cleared and rebuilt from the current photos on each click; without the
                        // clear, repeated taps would append duplicates.
                        imagesURLs.clear();
                        pids.clear();
                        uids.clear();
                        for (int i = 0; i < photos.size(); i++) {
                            imagesURLs.add(Photo.a(photos.get(i)));
                            pids.add(String.valueOf(photos.get(i).a));
                            uids.add(String.valueOf(photos.get(i).e));
                        }
                        Intent intent = new Intent(getActivity(),VkImageViewerActivity.class);
                        intent.putExtra("uids", uids);
                        intent.putExtra("pids", pids);
                        intent.putExtra("imagesURLs", imagesURLs);
                        intent.putExtra("position", position);
                        getActivity().startActivity(intent);
                    }
                });

                // The thumbnail loads from field A, while the viewer gets its URL from Photo.a.
                imageLoader.displayImage(p.A, img);

                photoLayout.addView(img);
            }
        }
        catch (Exception ex)
        {
            Utils.logError("profile: "+ ex.getMessage());
        }
    }

    /**
     * Dispatches results by request code: chat and repost results ask for text and start a send
     * task, 4000 and 5000 reload after a post changed, and 4444 handles a new avatar image.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode)
        {
            case chatRequestCode:
                if (resultCode==Activity.RESULT_OK)
                {
                    if (data != null) {

                        final long chatId = data.getLongExtra("chat_id", 0L);
                        final long userId = data.getLongExtra("user_id", 0L);
                        // Both ids zero means no recipient was chosen, so no dialog is shown.
                        if (chatId == 0 && userId == 0)
                            return;
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(R.string.newmessage);

                        LinearLayout lay = new LinearLayout(getActivity());
                        lay.setOrientation(LinearLayout.VERTICAL);
                        lay.setGravity(Gravity.CENTER_HORIZONTAL);

                        final EditText input = new EditText(getActivity());
                        lay.setPadding(20,20,20,5);
                        input.setHint(R.string.composemessage);

                        lay.addView(input);
                        alert.setView(lay);

                        alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Arguments must stay in the order text, recipient, user id, chat
                                // id to match the casts in SendMessageTask; the long ids box to
                                // Long.
                                new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input.getText().toString(),messageRecipient,userId,chatId);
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
            case repostRequestCode:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data != null)
                    {
                        // A group id of 0 means nothing was chosen and no dialog opens; the id is
                        // logged first.
                        final long gid = data.getLongExtra("group_id", 0L);
                        Utils.logError(String.valueOf(gid));
                        if (gid != 0)
                        {

                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(R.string.reposttitle);


                            LinearLayout lay = new LinearLayout(getActivity());
                            lay.setOrientation(LinearLayout.VERTICAL);
                            lay.setGravity(Gravity.CENTER_HORIZONTAL);

                            final EditText input = new EditText(getActivity());
                            lay.setPadding(20,20,20,5);
                            input.setHint(R.string.composemessage);

                            lay.addView(input);
                            alert.setView(lay);

                            alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Argument order must match LikePostTask's casts; passing true
                                    // as the fifth value skips the local like-counter update in
                                    // its onPostExecute.
                                    new LikePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,postOwnerId,postId,postPosition,input.getText().toString(),true,gid);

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
                }
                break;
            // 5000 returns from the post screen and 4000 from the add-post screen; an OK result
            // reloads unless a load is already running.
            case 5000:
                if((resultCode == Activity.RESULT_OK) && !loading)
                    reloadWall();
                break;

            case 4000:
                if((resultCode == Activity.RESULT_OK) && !loading)
                    reloadWall();
                break;

            case 4444:
                if (data != null)
                {
                    switch (resultCode)
                    {
                        // 344 returns picked gallery items and only the first is uploaded; 345
                        // returns one image path. Both ask for confirmation, then start
                        // UploaderService with task 7 and the signed-in account as owner.
                        case 344:

                            ArrayList<BucketItem> bucketItems = data.getParcelableArrayListExtra("selected_bucket_items");
                            if (bucketItems != null)
                            {
                                Photo p = new Photo();
                                final BucketItem bi = bucketItems.get(0);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.confirm_start_uploading));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // start upload
                                        Intent intent = new Intent(getActivity(), UploaderService.class);
                                        intent.putExtra("task", 7);
                                        intent.putExtra("path", bi.path);
                                        intent.putExtra("owner_id", AccountCache.userId);
                                        getActivity().startService(intent);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {


                                    }
                                });
                                builder.show();
                            }
                            break;
                        case 345:
                            try {
                                Photo p = new Photo();
                                // Uri.parse throws on a missing image_path; the catch turns that
                                // into a cantloadimage toast.
                                final Uri uri = Uri.parse(data.getStringExtra("image_path"));
                                getActivity().getContentResolver().notifyChange(uri, null);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.confirm_start_uploading));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // start upload
                                        Intent intent = new Intent(getActivity(), UploaderService.class);
                                        intent.putExtra("task", 7);
                                        intent.putExtra("path", uri.getPath());
                                        intent.putExtra("owner_id", AccountCache.userId);
                                        getActivity().startService(intent);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {


                                    }
                                });
                                builder.show();

                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), R.string.cantloadimage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }

                    // Runs for any result code of this request once data is present.
                    wallAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Retains the instance so user, photos, friendship and the adapter survive a configuration
     * change; onViewCreated then refills the new views from them without a network call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        getActivity().invalidateOptionsMenu();
        // Drawn once per instance; its use is described at the randomKey field.
        randomKey = Utils.randomInt(0,999999);
        self = this;
        Bundle bundle = getArguments();

        if (bundle!=null)
        {
            // Bundle.getLong gives 0 when "uid" is absent.
            ownerId = bundle.getLong("uid");
            firstName = bundle.getString("first_name");
            lastName = bundle.getString("last_name");
            online = bundle.getBoolean("online");
            photoMedium = bundle.getString("photo_medium");

            // The own-page flag is decided once here; every later check that hides friend actions
            // depends on it.
            if (ownerId == AccountCache.userId ? true : false)
                isOwnPage = true;
        }

        // Without a token api stays null, and each task's call to it throws inside that task's
        // try.
        if (AccountCache.token!=null)
            api = new com.perm.kate.api.a_2(AccountCache.token, AppConfig.appId);


    }

    /**
     * Builds the menu after onCreate; on the own page it shows set-status and hides remove-friend.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.vkprofile, menu);
        super.onCreateOptionsMenu(menu, inflater);

        removeFriendMenuItem = menu.findItem(R.id.vkProfileRemoveFromFriendsMenu);
        setStatusMenuItem = menu.findItem(R.id.vkProfileSetStatusMenu);

        if (isOwnPage)
        {
            setStatusMenuItem.setVisible(true);
            removeFriendMenuItem.setVisible(false);
        }
        if (friendship != null)
            updateFriendButtons(friendship);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // The own page on a tablet inside MainActivity uses the vkprofilefrag_lock layout; every
        // other case uses vkprofilefrag.
        if ((isOwnPage) && (Utils.isTablet()) && (getActivity() instanceof MainActivity))
            view = inflater.inflate(R.layout.vkprofilefrag_lock,null);
        else
            view = inflater.inflate(R.layout.vkprofilefrag,null);
        context = getActivity();
        sideBar = (ViewGroup)view.findViewById(R.id.vkProfileSideBar);
        // A layout without the sidebar id puts the header at the top of the list instead.
        hasSideBar = sideBar!=null;

        footerView = getActivity().getLayoutInflater().inflate(R.layout.vkprofilefooter, null);
        headerView = getActivity().getLayoutInflater().inflate(R.layout.vkprofileheader,null);
        listView = (ListView)view.findViewById(R.id.vkProfileListView);
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_down);

        // Header and footer are added with isSelectable false and null data, so taps skip them and
        // getItemAtPosition returns null for them; both are added before any adapter is set, as
        // older ListView releases require.
        if (!hasSideBar)
            listView.addHeaderView(headerView,null,false);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);



        listView.addFooterView(footerView,null,false);
        // An empty placeholder adapter lets header and footer show before the first load installs
        // wallAdapter.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,new String[0]));

        footerProgressBar = (ProgressBar)footerView.findViewById(R.id.vkProfileFooterProgressBar);

        moreLayout = headerView.findViewById(R.id.vkProfileHeaderMoreLayout);
        photoLayout = (ViewGroup)headerView.findViewById(R.id.vkProfileHeaderPhotoLayout);
        photosLayout = (ViewGroup)headerView.findViewById(R.id.vkProfileHeaderPhotosLayout);
        nameView = (TextView)headerView.findViewById(R.id.vkProfileFirstName);
        infoCard = headerView.findViewById(R.id.vkProfileHeaderInfoCard);
        statusView = (TextView)headerView.findViewById(R.id.vkProfileStatus);
        avatarView = (ImageView)headerView.findViewById(R.id.vkProfileHeaderAvatar);
        chatButton = (Button)headerView.findViewById(R.id.vkProfileChatButton);
        addButton = (Button)headerView.findViewById(R.id.vkProfileAddButton);
        headerButtonsLayout = (ViewGroup)headerView.findViewById(R.id.vkProfileHeaderButtonsLayout);
        sideButtonsLayout = (ViewGroup)headerView.findViewById(R.id.profileSideButtonsLayout);
        lastSeenView = (TextView)headerView.findViewById(R.id.lastSeenTextView);
        stubLeft = view.findViewById(R.id.vkProfileStubLeft);
        onlineImage = (ImageView)headerView.findViewById(R.id.online_image);
        descriptionLayout = (ViewGroup)headerView.findViewById(R.id.descLayout);
        secondaryPhoto = (ImageView)headerView.findViewById(R.id.secondaryProfilePhoto);
        // MULTIPLY with rgb(60,60,60) scales every channel by 60/255, about 0.24, so a pixel value
        // of 200 drops to about 47; this darkens the grayscale backdrop behind the header.
        secondaryPhoto.setColorFilter(Color.rgb(60,60,60), PorterDuff.Mode.MULTIPLY);
        expandableLayout = (ViewGroup)headerView.findViewById(R.id.de);
        moreButton = (Button)headerView.findViewById(R.id.moreButton);

        // Toggles the expandable section and flips the arrow between the expand and collapse
        // icons, keeping moreExpanded in step.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreExpanded)
                {
                    expandableLayout.setVisibility(View.GONE);
                    moreExpanded = false;
                    moreButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_expand,0);
                }
                else
                {
                    expandableLayout.setVisibility(View.VISIBLE);
                    moreExpanded = true;
                    moreButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_collapse,0);
                }
            }
        });

        // Restores the section from the retained flag when the view is rebuilt.
        if (moreExpanded)
        {
            expandableLayout.setVisibility(View.VISIBLE);
            moreButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_collapse,0);
        }
        else
        {
            expandableLayout.setVisibility(View.GONE);
            moreButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_expand,0);
        }

        // The request text is stored in friendRequestMessage before the task starts, because the
        // task reads that field on its worker thread.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                LinearLayout lay = new LinearLayout(getActivity());
                lay.setOrientation(LinearLayout.VERTICAL);
                lay.setGravity(Gravity.CENTER_HORIZONTAL);

                final EditText input = new EditText(getActivity());
                TextView textView = new TextView(getActivity());
                textView.setText(R.string.sendrequesttxtvw);
                textView.setTextSize(18);
                textView.setPadding(10, 15, 10, 15);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);

                lay.setPadding(20, 10, 20, 5);
                input.setHint(R.string.magicwords);
                lay.addView(textView);
                lay.addView(input);

                alert.setView(lay);
                alert.setPositiveButton(R.string.sendrequest, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        friendRequestMessage = input.getText().toString();
                        friendRequestTask = new SendFriendRequestTask();
                        // SDK 11 is HONEYCOMB, the level executeTask requires; older releases fall
                        // back to execute.
                        if (Build.VERSION.SDK_INT < 11)
                            friendRequestTask.execute();
                        else
                            executeTask(friendRequestTask);
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });
        expandCollapseButton = (Button)headerView.findViewById(R.id.vkProfileHeaderExpandCollapseButton);

        // Drawables and fade animations are loaded once here and reused by every toggle.
        final Drawable expandDrawable = getActivity().getResources().getDrawable(R.drawable.ic_action_expand);
        final Drawable collapseDrawable = getActivity().getResources().getDrawable(R.drawable.ic_action_collapse);

        final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        expandCollapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headerExpanded)
                {
                    moreLayout.setVisibility(View.GONE);
                    moreLayout.startAnimation(fadeOut);
                    headerExpanded = false;
                    expandCollapseButton.setCompoundDrawablesWithIntrinsicBounds(expandDrawable,null,null,null);
                }
                else
                {
                    moreLayout.setVisibility(View.VISIBLE);
                    moreLayout.startAnimation(fadeIn);
                    headerExpanded = true;
                    expandCollapseButton.setCompoundDrawablesWithIntrinsicBounds(collapseDrawable,null,null,null);
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until LoadProfileTask has set user, since the name and photo
                // extras come from it.
                if (user != null) {
                    Intent intent = new Intent(getActivity(), VkDialogActivity.class);
                    intent.putExtra("user_id",ownerId);
                    intent.putExtra("first_name",user.c);
                    intent.putExtra("last_name",user.d);
                    intent.putExtra("user_photo",user.k);
                    context.startActivity(intent);
                }
            }
        });




        acceptButton = (Button)headerView.findViewById(R.id.vkProfileAcceptButton);
        // Accepting reuses the request task; it sends friendRequestMessage as it stands, which is
        // null unless the add dialog set it.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT<11)
                    new SendFriendRequestTask().execute();
                else
                    executeTask(new SendFriendRequestTask());
            }
        });

        Typeface.createFromAsset(context.getAssets(), "fonts/ROBOTO-LIGHT.TTF");

        // In the sidebar layout the header sits beside the list, so moreLayout stays open and its
        // toggle is hidden.
        if (hasSideBar)
        {
            sideBar.addView(headerView);
            moreLayout.setVisibility(View.VISIBLE);
            expandCollapseButton.setVisibility(View.GONE);

        }

        setHasOptionsMenu(true);
        // getItemAtPosition already accounts for the header, so the tapped post is found directly;
        // it opens as fragment 4 with its raw JSON in "unparsed", and request 5000 reloads on an
        // OK return.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                com.perm.kate.api.ba post = (com.perm.kate.api.ba)listView.getItemAtPosition(position);

                Intent intent;

                if (Utils.isTablet())
                    intent = new Intent(getActivity(),FloatingActivity.class);
                else
                    intent = new Intent(getActivity(),MainFragmentActivity.class);

                intent.putExtra("fragment",4);
                intent.putExtra("owner_id", ownerId);
                intent.putExtra("post_id", post.e_3);
                intent.putExtra("first_name", post.s);
                intent.putExtra("last_name", post.t);
                intent.putExtra("copy_owner_name", post.u);
                intent.putExtra("group_name", post.v);
                intent.putExtra("photo_medium_rec", post.w);
                intent.putExtra("copy_owner_id", post.z);
                intent.putExtra("unparsed", post.C);
                intent.putExtra("mypage", isOwnPage);
                intent.putExtra("copy_photo",post.x);

                startActivityForResult(intent,5000);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {



                final com.perm.kate.api.ba post = (com.perm.kate.api.ba)listView.getItemAtPosition(position);
                // Header and footer carry null data, so a long press on them yields null and is
                // consumed without a menu.
                if (post == null)
                    return true;

                // Delete is offered for posts whose field a equals the signed-in account and for
                // every post on the own page; other posts get no menu, but the press is still
                // consumed.
                if ((post.a == AccountCache.userId) || isOwnPage)
                {
                    String[] menuList = null;

                    menuList = new String[]{
                            getActivity().getResources().getString(R.string.delete),
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(menuList, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            final int index = position-listView.getHeaderViewsCount();

                            switch (which) {

                                case 0:
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setMessage(getActivity().getString(R.string.areYouSureRemovePost));
                                    alert.setPositiveButton(getActivity().getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // index converts the list position to an adapter
                                            // index: with the header in the list, position 3 is
                                            // index 2, and in the sidebar layout they match. The
                                            // three arguments must box to Long, Long and Integer
                                            // to match DeletePostTask's casts.
                                            new DeletePostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,post.e_3,ownerId,index);
                                        }
                                    });

                                    alert.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    });
                                    alert.show();
                                    break;

                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                    return true;
            }
        });

        // Built with pausing on scroll and on fling, but both callbacks are overridden, so the
        // pausing below is done here directly and onScroll does nothing.
        com.nostra13.universalimageloader.core.assist.PauseOnScrollListener listener = new com.nostra13.universalimageloader.core.assist.PauseOnScrollListener(imageLoader,true,true) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // wallAdapter counts the posts alone; the list's getCount includes the header
                    // (when present) and the footer. Example: header, 15 posts and footer give 17.
                    // With totalCount 40, the next page starts once the last visible position
                    // reaches 14. The loading check below keeps a second page from starting while
                    // one runs.
                    if (wallAdapter.getCount() < totalCount)
                        if (listView.getLastVisiblePosition() >= listView.getCount() - 3) {

                            wallTask = new LoadWallTask();
                            if (Build.VERSION.SDK_INT<11)
                            {
                                if (!loading)
                                    wallTask.execute();
                            }
                            else {
                                if (!loading)
                                    executeTask(wallTask);
                            }
                        }
                }

                // Row animation stays on while the list moves and is switched off once it settles;
                // image loading pauses during touch scroll and fling and resumes when idle.
                wallAdapter.animationEnabled = true;
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        imageLoader.resume();
                        wallAdapter.animationEnabled = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        imageLoader.pause();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        imageLoader.pause();
                        break;
                }
            }
        };

        // The list gets this anonymous listener, not the fragment's own OnScrollListener methods.
        listView.setOnScrollListener(listener);

        if (isOwnPage)
            headerButtonsLayout.setVisibility(View.GONE);

        // Reloads when an upload service broadcast carries this instance's randomKey and no load
        // is running.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                int rk = intent.getExtras().getInt("random_key");
                if (rk == randomKey)
                {
                    if(!loading) reloadWall();
                }
            }
        };

        IntentFilter uploadServiceFilter = new IntentFilter("com.quavoto.inhaler.uploadservice.updateui");
        getActivity().registerReceiver(uploadReceiver,uploadServiceFilter);

        FragmentActivity act = getActivity();

        // The attacher comes from whichever of the three host activity types holds this fragment;
        // any other host leaves it null.
        if (act instanceof MainActivity)
        pullToRefresh = ((MainActivity)getActivity()).getPullToRefresh();
        else if (act instanceof MainFragmentActivity)
        pullToRefresh = ((MainFragmentActivity)getActivity()).getPullToRefreshAttacher();
        else if (act instanceof FloatingActivity)
            pullToRefresh = ((FloatingActivity)getActivity()).getPullToRefreshAttacher();

        // Registers the list so that pulling it calls onRefreshStarted.
        pullToRefresh.addRefreshableView(listView, this);
        pullToRefresh.setEnabled(true);

        return view;
    }

    @Override
    public void onDestroy() {



        super.onDestroy();
    }

    /**
     * Pairs with the registration in onCreateView; since the instance is retained, each re-created
     * view registers a fresh receiver and this removes the previous one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(uploadReceiver);
    }

    /**
     * Returns true for the items it handles and defers unknown ids to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.filterMenu:
                showFilterDialog();
                result = true;
                break;
            case R.id.vkProfileAddPostMenu:
                openAddPost();
                result = true;
                break;
            case R.id.vkProfileRemoveFromFriendsMenu:
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage(R.string.removethisuserfromfriends);
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // RemoveFriendTask starts only after the user confirms.
                        if (Build.VERSION.SDK_INT < 11)
                        new RemoveFriendTask().execute();
                        else
                            executeTask(new RemoveFriendTask());
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
                result = true;
                break;
            case R.id.vkProfileSetStatusMenu:
                AlertDialog.Builder statusDialogBuilder = new AlertDialog.Builder(getActivity());
                statusDialogBuilder.setTitle(R.string.change_status);
                final EditText statusInput = new EditText(getActivity());
                statusInput.setGravity(Gravity.TOP);
                statusInput.setMinLines(3);

                statusDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The typed text goes to SetStatusTask, which shows it in the header only
                        // after api.b reports success.
                        new SetStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,statusInput.getText().toString());
                    }
                });

                statusDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                statusDialogBuilder.setView(statusInput);
                statusDialogBuilder.show();
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.vkProfileCopyLinkMenu:
                // Builds the profile link by appending ownerId, so an id of 12345 gives a link
                // ending in id12345, then copies it and shows a confirmation toast.
                String html = "vk.com/id"+ownerId;
                // Releases before 11 lack ClipData, so the older text clipboard is used there.
                if (Build.VERSION.SDK_INT < 11) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(html);
                }
                else
                {
                    copyToClipboard(html);
                    Utils.logError(html);
                }
                Toast.makeText(getActivity(),R.string.linkCopied,Toast.LENGTH_SHORT).show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Fetches profile, first wall page, photos and friendship with a single api.e call and
     * rebuilds the header and adapter from them. doInBackground parses each part only when its key
     * is present; onPostExecute rebuilds only if nothing threw.
     */
    class LoadProfileTask extends AsyncTask<Void, Void, Void> {

        boolean success = true;

        ArrayList<Long> loadedIds = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Hides the list with a fade and shows both spinners for the whole reload; loading
            // blocks paging meanwhile.
            loading = true;
            listView.setVisibility(View.GONE);

            Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

            listView.startAnimation(animOut);

            footerProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {


                String filter = "all";

                // Maps wallFilter to the API filter word; values outside 0 to 3 keep "all".
                switch (wallFilter)
                {
                    case 0:
                        filter = "all";
                        break;
                    case 1:
                        filter = "owner";
                        break;
                    case 2:
                        filter = "suggests";
                        break;
                    case 3:
                        filter = "postponed";
                        break;
                }

                JSONObject answer = api.e(ownerId,filter);
                com.perm.kate.api.bb wallResponse = null;
                if (answer!=null)
                {
                    JSONArray usersJson = answer.optJSONArray("user");
                    if (usersJson!=null)
                        if (usersJson.length()>0)
                        {
                            // Only the first entry of "user" is used.
                            JSONObject userJson = (JSONObject)usersJson.get(0);
                            user = User.a(userJson);
                        }

                    JSONObject jsonWall = answer.optJSONObject("wall");
                    if (jsonWall!=null) {


                     // getJSONArray throws when items, profiles or groups is missing, which ends
                     // the parse and marks the load unsuccessful.
                     JSONArray jsonPosts = jsonWall.getJSONArray("items");

                    ArrayList<com.perm.kate.api.ba> posts=new ArrayList<>();
                    int wallLength = jsonPosts.length();


                    for (int i=0; i<wallLength; ++i){

                        JSONObject jpost=(JSONObject)jsonPosts.get(i);
                        com.perm.kate.api.ba post=com.perm.kate.api.ba.a(jpost);
                        // Each post keeps its raw JSON so the post screen can receive it through
                        // the "unparsed" extra.
                        post.C = jpost.toString();
                        posts.add(post);

                    }

                    JSONArray jsonUsers = jsonWall.getJSONArray("profiles");
                    ArrayList<User> users=new ArrayList<>();
                    int usersLength=jsonUsers.length();
                    for(int i=0; i<usersLength; ++i){
                        JSONObject juser=(JSONObject)jsonUsers.get(i);
                        User u=User.a(juser);
                        users.add(u);
                    }
                    // optInt yields 0 when count is absent.
                    int count = jsonWall.optInt("count");

                    JSONArray jsonGroups = jsonWall.getJSONArray("groups");
                    ArrayList<Group> groups=new ArrayList<>();
                    int groupsLength=jsonGroups.length();
                    for(int i=0; i<groupsLength; ++i){
                        JSONObject jgroup=(JSONObject)jsonGroups.get(i);
                        Group g=Group.a(jgroup);
                        groups.add(g);
                    }
                    wallResponse = com.perm.kate.api.bb.a(posts,users,groups,count);
                    // Copies the local result into the fragment field that onPostExecute reads.
                    VkProfileFragment.this.wallResponse = wallResponse;
                }
                    JSONObject photosObj = answer.optJSONObject("photos");
                    if (photosObj!=null)
                    {
                        JSONArray items =photosObj.getJSONArray("items");

                        photos = api.a(items);
                    }

                    JSONArray friendsObj = answer.optJSONArray("are_friends");

                    if (friendsObj!=null)
                    {
                        // Only the first element of are_friends is read.
                        JSONObject friends = friendsObj.getJSONObject(0);
                        friendship = com.perm.kate.api.b.a(friends);
                    }
                }
            } catch (Exception ex) {
                // On failure onPostExecute skips the rebuild, so the header keeps its earlier
                // contents.
                success = false;
                Utils.logError("Can't get wall messages. "+ex.getMessage());
            }


            return null;
        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
                try
                {
                if (success) {
                    // Clears the containers that fillProfileInfo and fillPhotos append to, so a
                    // reload does not duplicate buttons or thumbnails.
                    photoLayout.removeAllViews();
                    sideButtonsLayout.removeAllViews();
                    try
                    {
                    // Keeps the child at index 0 of descriptionLayout and removes the rest: with 4
                    // children, index 1 is removed three times.
                    if (descriptionLayout.getChildCount()>=2)
                        while (1 < descriptionLayout.getChildCount())
                            descriptionLayout.removeViewAt(1);
                    }
                    catch (NullPointerException ex)
                    {
                        Utils.logError("Error "+ex.getMessage());
                    }
                    fillProfileInfo();
                    fillPhotos();
                    // The first page sets the offset and the total; later pages add to the offset
                    // in LoadWallTask.
                    wallOffset = wallResponse.a.size();
                    totalCount = wallResponse.d;
                    users = wallResponse.b;
                    groups = wallResponse.c;
                    // Fill in author names and photos from the returned profiles and groups
                    for (int i=0;i<wallResponse.a.size();i++) {
                        // A negative author id marks a group post through F. User posts then take
                        // names, photo and flag g from the profile with the same id; a positive z
                        // is matched against profiles for the repost owner's name and photo, a
                        // negative z against groups. The work grows as posts times profiles plus
                        // groups.
                        if (wallResponse.a.get(i).a<0)
                            wallResponse.a.get(i).F = true;
                        for (int j = 0; j < wallResponse.b.size(); j++) {
                            if (!wallResponse.a.get(i).F) {
                                if (wallResponse.a.get(i).a == wallResponse.b.get(j).a) {
                                    //From user
                                    wallResponse.a.get(i).s = wallResponse.b.get(j).c;
                                    wallResponse.a.get(i).t = wallResponse.b.get(j).d;
                                    wallResponse.a.get(i).w = wallResponse.b.get(j).k;
                                    wallResponse.a.get(i).G = wallResponse.b.get(j).g;
                                }
                            }

                            if (wallResponse.a.get(i).z > 0)

                                if (wallResponse.a.get(i).z == wallResponse.b.get(j).a) {
                                    //From repost owner
                                    wallResponse.a.get(i).u = wallResponse.b.get(j).c + " " +
                                            wallResponse.b.get(j).d;
                                    wallResponse.a.get(i).x = wallResponse.b.get(j).k;
                                }
                        }
                        for (int k = 0; k < wallResponse.c.size(); k++) {
                            if (wallResponse.a.get(i).F) {
                                // Group ids are compared negated: a post author of -42 matches the
                                // group whose id is 42.
                                if (wallResponse.a.get(i).a == (wallResponse.c.get(k).a * -1L)) {
                                    wallResponse.a.get(i).s = wallResponse.c.get(k).b;
                                    wallResponse.a.get(i).w = wallResponse.c.get(k).c;
                                }
                            }
                            if (wallResponse.a.get(i).z < 0)
                                if (wallResponse.a.get(i).z == (wallResponse.c.get(k).a * -1L)) {
                                    //From repost owner
                                    wallResponse.a.get(i).v = wallResponse.c.get(k).b;
                                    wallResponse.a.get(i).x = wallResponse.c.get(k).c;
                                }
                        }
                    }


                    // Friendship buttons are updated before the new adapter goes in.
                    if (friendship != null)
                        updateFriendButtons(friendship);
                    // A new adapter replaces the old one, so any LoadWallTask started against the
                    // old adapter drops its page.
                    wallAdapter = new ProfileCardAdapter2(getActivity(), wallResponse.a,ownerId,hasSideBar,self);
                    listView.setAdapter(wallAdapter);
                    listView.setVisibility(View.VISIBLE);
                    Utils.logError("ADAPTER SET");
                    Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_without_scale);

                    listView.startAnimation(animIn);
                }

                    // Cleared whether or not the load succeeded, so paging and reloads can start
                    // again.
                    loading = false;

                footerProgressBar.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);
                } catch (Exception ex)
                {
                    Utils.logError("Can't set wall messages. "+ex.getMessage());
                }

        }

    }

    /**
     * Loads one further page from wallOffset with the current filter, passing 15 to api.a, fills
     * author data the same way as LoadProfileTask and appends the posts to the adapter.
     */
    class LoadWallTask extends AsyncTask<Void, Void, Void> {

        boolean success = true;
        com.perm.kate.api.bb wallResponse;
        /**
         * Captured when the task is created on the UI thread; if a full reload installs another
         * adapter before this page arrives, the page is dropped.
         */
        ProfileCardAdapter2 startAdapter = wallAdapter;

        ArrayList<Long> loadedIds = new ArrayList<>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            loading = true;

            footerProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Example: with wallOffset 20 the call passes 15 and offset 20; if 15 posts come
                // back the offset becomes 35.
                wallResponse = api.a(ownerId, 15, wallOffset,wallFilter);

            } catch (Exception ex) {
                success = false;
                Utils.logError("Can't get wall messages. "+ex.getMessage());
            }


            return null;
        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
                try
                {
                if (success && startAdapter == wallAdapter) {
                    // The offset moves by the number actually returned; an empty page leaves it
                    // unchanged while totalCount is refreshed.
                    wallOffset += wallResponse.a.size();
                    totalCount = wallResponse.d;
                    // Fill in author names and photos from the returned profiles and groups
                    for (int i=0;i<wallResponse.a.size();i++) {
                        if (wallResponse.a.get(i).a<0)
                            wallResponse.a.get(i).F = true;
                        for (int j = 0; j < wallResponse.b.size(); j++) {
                            if (!wallResponse.a.get(i).F) {
                                if (wallResponse.a.get(i).a == wallResponse.b.get(j).a) {
                                    //From user
                                    wallResponse.a.get(i).s = wallResponse.b.get(j).c;
                                    wallResponse.a.get(i).t = wallResponse.b.get(j).d;
                                    wallResponse.a.get(i).w = wallResponse.b.get(j).k;
                                    wallResponse.a.get(i).G = wallResponse.b.get(j).g;
                                }
                            }

                            if (wallResponse.a.get(i).z > 0)

                            if (wallResponse.a.get(i).z == wallResponse.b.get(j).a) {
                                //From repost owner
                                wallResponse.a.get(i).u = wallResponse.b.get(j).c + " " +
                                        wallResponse.b.get(j).d;
                                wallResponse.a.get(i).x = wallResponse.b.get(j).k;
                            }
                        }
                        for (int k = 0; k < wallResponse.c.size(); k++) {
                            if (wallResponse.a.get(i).F) {
                                if (wallResponse.a.get(i).a == (wallResponse.c.get(k).a * -1L)) {
                                    wallResponse.a.get(i).s = wallResponse.c.get(k).b;
                                    wallResponse.a.get(i).w = wallResponse.c.get(k).c;
                                }
                            }
                            if (wallResponse.a.get(i).z < 0)
                                if (wallResponse.a.get(i).z == (wallResponse.c.get(k).a * -1L)) {
                                    //From repost owner
                                    wallResponse.a.get(i).v = wallResponse.c.get(k).b;
                                    wallResponse.a.get(i).x = wallResponse.c.get(k).c;
                                }
                        }
                    }

                    for (int i=0;i<wallResponse.a.size();i++)
                    {
                        // Posts are appended in the order the response lists them.
                        wallAdapter.add(wallResponse.a.get(i));
                    }
                }

                    loading = false;

                footerProgressBar.setVisibility(View.GONE);
                } catch (Exception ex)
                {
                    Utils.logError("Can't set wall messages. "+ex.getMessage());
                }

        }

    }

    /**
     * Calls the one-argument api.e for ownerId after the remove-friend confirmation; success shows
     * the userremoved toast and brings back the add button, failure a connection toast.
     */
    class RemoveFriendTask extends AsyncTask<Void,Void,Void>
    {
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                api.e(ownerId.longValue());
            } catch (Exception ex) {
                success=false;
                Utils.logError("Can't get user status. "+ex.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
            if (success)
            {
                try
                {
                    Toast.makeText(getActivity(),R.string.userremoved,Toast.LENGTH_SHORT).show();
                    addButton.setVisibility(View.VISIBLE);
                    getResources().getStringArray(R.array.vk_profile_header_menu_list_short);
                }
                catch(Exception ex)
                {
                    Utils.logError("Can't remove user from friends. "+ex.getMessage());
                }

            }
            else
            {
                Toast.makeText(getActivity(),R.string.checkyourconnection,Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Passes ownerId and friendRequestMessage to api.a; the add and accept buttons both start it.
     */
    class SendFriendRequestTask extends AsyncTask<Void,Void,Void>
    {
        boolean success = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                friendRequestResult = api.a(ownerId, friendRequestMessage, null, null);


            } catch (Exception ex) {
                success=false;
                Utils.logError("Can't send friend request. "+ex.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
           try
           {
            // friendRequestResult is a Long, so it is null-checked before comparing with 1 and 2.
            if (friendRequestResult != null && friendRequestResult == 1)
            {
                Toast.makeText(getActivity(),R.string.requestsentok,Toast.LENGTH_SHORT).show();
            }
            if (friendRequestResult != null && friendRequestResult == 2)
            {
                Toast.makeText(getActivity(),R.string.requestacceptedok,Toast.LENGTH_SHORT).show();
                removeFriendMenuItem.setVisible(true);
            }

            if (!success)
            {
                Toast.makeText(getActivity(),R.string.smthgoeswrong,Toast.LENGTH_SHORT).show();
            }

            // Both buttons are hidden after every attempt, successful or not.
            acceptButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
           } catch (Exception ex)
           {

           }
        }
    }

    /**
     * First creation has no adapter and starts a full load; a view rebuilt on the retained
     * instance refills header, photos and friendship buttons from kept fields and reattaches the
     * adapter without a request.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
            
        if (wallAdapter==null) {
            reloadWall();
        }
        else {
            listView.setVisibility(View.VISIBLE);
            footerProgressBar.setVisibility(View.GONE);

            fillProfileInfo();
            fillPhotos();
            if (friendship != null)
                updateFriendButtons(friendship);
            listView.setAdapter(wallAdapter);
        }

        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listView.getMeasuredWidth();
                listView.getMeasuredHeight();
            }

        });
    }



    /**
     * Applies the same paging rule as the list's anonymous listener, where the positions are
     * explained.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (wallAdapter.getCount() < totalCount)
                if (listView.getLastVisiblePosition() >= listView.getCount() - 3) {
                    wallTask = new LoadWallTask();
                    if (Build.VERSION.SDK_INT<11)
                    {
                        if (!loading)
                        wallTask.execute();
                    }
                    else {
                        if (!loading)
                        executeTask(wallTask);
                    }
                }
        }

    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Deletes one post through api.a and removes it from the adapter at the given index while a
     * non-cancelable spinner covers the screen.
     */
    class DeletePostTask extends AsyncTask<Object, Void, Void> {

        /**
         * These fields shadow the fragment's postId and ownerId, so inside this task they hold the
         * values passed in params.
         */
        long postId;
        long ownerId;
        int position;
        Boolean success = false;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();



            pd = new ProgressDialog(getActivity());
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getActivity().getResources().getString(R.string.plasewait));
            pd.setCancelable(false);
            pd.show();
        }
        @Override
        protected Void doInBackground(Object... params) {
            postId = (Long)params[0];
            ownerId = (Long)params[1];
            // params order: post id, owner id, adapter index, as boxed in the long-click handler.
            position = (Integer)params[2];

            try {
                api.a(Long.valueOf(postId), ownerId);
                success = true;
            } catch (Exception ex) {
            }

            return null;

        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
            try
            {

                pd.cancel();
                if (success)
                {

                    // The index was computed when the menu opened; the item now at that index in
                    // the current adapter is the one removed.
                    wallAdapter.remove(wallAdapter.getItem(position));
                    wallAdapter.notifyDataSetChanged();

                }
                else
                {
                    Toast.makeText(getActivity(), R.string.smthgoeswrong, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex)
            {

            }

        }

    }

    /**
     * Calls api.a for ownerId with fixed further arguments and opens VkImageViewerActivity on the
     * returned photos at position 0, with a spinner shown meanwhile.
     */
    class LoadPhotosTask extends AsyncTask<Object, Void, Void> {
        ProgressDialog progressDialog;
        com.perm.kate.api.am result;
        boolean success = true;
        ArrayList<String> imagesURLs = new ArrayList<>();
        ArrayList<String> uids = new ArrayList<>();
        ArrayList<String> pids = new ArrayList<>();

        @Override
        protected Void doInBackground(Object... params) {

            try {
                result = api.a(ownerId, -6L, 0, null);
            } catch (Exception ex) {
                success = false;

            }

            return null;

        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
            try
            {
            if (success)
            {


                // Reversing puts the last element of the returned list first, so the viewer opens
                // on it.
                Collections.reverse(result.a);
                for (int i = 0; i < result.a.size(); i++) {
                    Photo p = result.a.get(i);
                    imagesURLs.add(Photo.a(p));
                    uids.add(String.valueOf(p.e));
                    pids.add(String.valueOf(p.a));
                }
                Intent intent = new Intent(getActivity(),VkImageViewerActivity.class);
                intent.putExtra("imagesURLs", imagesURLs);
                intent.putExtra("uids", uids);
                intent.putExtra("pids", pids);
                intent.putExtra("position", 0);
                intent.putExtra("is_admin", false);
                intent.putExtra("uid", ownerId);

                getActivity().startActivity(intent);

            }
            else
                Toast.makeText(getActivity(),R.string.checkyourconnection,Toast.LENGTH_SHORT).show();
            // The spinner is closed after success and failure alike; onPreExecute created it
            // before doInBackground started.
            progressDialog.cancel();
            } catch (Exception ex)
            {

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.plasewait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Calls api.a with the post, group and comment from params and, unless told to skip, updates
     * the local counters of the post at position.
     */
    class LikePostTask extends AsyncTask<Object, Void, Void> {

        Long result;
        int position;
        String comment;
        boolean skipLikeUpdate;
        private Long postOwnerId;
        private Long postId;
        private Long groupId;

        @Override
        protected Void doInBackground(Object... params) {


            // params order: post owner, post id, adapter index, comment, skip flag, group id; the
            // repost dialog in onActivityResult passes them in this order.
            postOwnerId = (Long)params[0];
            postId = (Long)params[1];
            position = (Integer)params[2];
            comment = (String)params[3];
            skipLikeUpdate = (Boolean)params[4];
            groupId = (Long)params[5];

            try {
                result = api.a(postOwnerId,postId,groupId,true,comment,null,null);
            } catch (Exception ex) {
                Utils.logError("Can't set like. "+ex.getMessage());
            }

            return null;

        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
            try
            {
            if (result!=null)
            {
                if ((wallAdapter!=null) && (!skipLikeUpdate)) {
                    // Counters rise only while their flags are false, and the flags are then set,
                    // so repeated successes count once: i of 5 with j false becomes 6 and stays 6
                    // on a second run.
                    if (!wallAdapter.getItem(position).j)
                        wallAdapter.getItem(position).i+=1;
                    if (!wallAdapter.getItem(position).p)
                        wallAdapter.getItem(position).o+=1;
                    wallAdapter.getItem(position).j=true;
                    wallAdapter.getItem(position).p=true;
                    wallAdapter.notifyDataSetChanged();
                }
            }
            } catch (Exception ex)
            {

            }
        }
    }

    /**
     * Passes the typed status to api.b and, when it reports success, shows the text in statusView
     * without reloading the profile.
     */
    class SetStatusTask extends AsyncTask<Object, Void, Void> {

        boolean success = true;
        String status;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getResources().getString(R.string.plasewait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            status = (String)params[0];

            try {
                // success takes the call's own return value, so a false result without an
                // exception also skips the header update.
                success = api.b(status,(String) null);
            } catch (Exception ex) {
                success=false;
                Utils.logError("Can't get user data. "+ex.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);
            try
            {
                if (success)
                    statusView.setText(status);

                progressDialog.cancel();

            }
            catch(Exception ex)
            {
                Utils.logError("Can't set user data. "+ex.getMessage());
            }

        }

    }

    /**
     * Calls api.a with the message, user id and chat id and a one-entry recipients list; only
     * success shows a toast.
     */
    class SendMessageTask extends AsyncTask<Object,Void,Void>
    {
        String message, recipient;
        Boolean success=true;
        Long userId,chatId;
        ArrayList<String> recipients;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            message = (String)params[0];
            recipient = (String)params[1];
            userId = (Long)params[2];
            chatId = (Long)params[3];

            try
            {

                // The recipients list holds just the recipient passed in params.
                recipients = new ArrayList<>();
                recipients.add(recipient);
                api.a(userId, chatId, message, null, null, recipients, null, null, null, null, null);
            }
            catch (Exception ex)
            {
                Utils.logError("Can't send message. "+ex.getMessage());
                success = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void foo) {
            super.onPostExecute(foo);

            try
            {



                if (success)
                {
                    Toast.makeText(getActivity(),R.string.messagesent,Toast.LENGTH_SHORT).show();
                }

            }
            catch (Exception ex)
            {
                Utils.logDebugLine("lol");
            }
        }
    }

}
