/*
 * Binds a list of entries to three card layouts: entries whose a field is "wall" or "mention" get
 * a post card, twelve follow, like and copy types get a people card showing at most eight people,
 * and every other value gets a comment card. getItemViewType picks the layout, and getView
 * inflates it once per recycled row. getView then fills the row from item.c and item.d, looking
 * names and avatars up in the public users and groups lists. Like, unlike and repost buttons start
 * background tasks that call the API client; on a non-null result the like tasks change the post's
 * like counter and flag, and all three redraw the list. Unlike and repost hand their inputs over
 * through shared pending fields, which each task copies in onPreExecute, so the fields must be
 * written before the task is launched. Attachments are bound by PostAttachmentsBinder, which
 * routes audio and photo clicks back to the three listeners defined here.
 */
package com.quavoto.inhalerlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.AudioView;
import com.quavoto.views.ImageTextButton;
import com.quavoto.views.ResizableImageView;
import com.perm.kate.api.Group;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;
import com.perm.kate.api.Video;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ai;
import com.perm.kate.api.ba;
import com.perm.kate.api.l;
import com.perm.kate.api.x;
import com.perm.kate.api.y;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * All three layouts share one RepliesViewHolder class. The SectionIndexer side maps the sorted,
 * distinct a values of the items to row positions. The API client, icon bitmaps, font and layout
 * sizes are prepared once in the constructor and reused for every row.
 */
public class RepliesAdapter extends ArrayAdapter<ai> implements Filterable, SectionIndexer {
    boolean isBusy = false;
    public int selectedCount =0;
    public boolean hasMore=false;
    int cardWidth;
    /**
     * These are hand-off slots for DeleteLikeTask and RepostTask: a click handler writes them and
     * the launched task copies them in onPreExecute. onPreExecute runs synchronously inside
     * execute on the UI thread, so each task captures the values written just before its own
     * launch.
     */
    private Long pendingItemId;
    private Long pendingOwnerId;
    private Integer pendingPosition;
    private String pendingComment;
    MemoryCache viewCache = new MemoryCache();
    boolean isModernApi=false;
    Animation slideAnimation;
    private long lastRequestId = 1;
    private Activity activity;
    /**
     * The same list instance is also handed to the ArrayAdapter superclass. getView reads rows
     * from this field directly, while the tasks read them through getItem.
     */
    private final ArrayList<ai> items;
    /**
     * This is a separate copy taken at construction, so later changes to items do not show up in
     * it.
     */
    public ArrayList<ai> filteredItems;
    private LayoutInflater inflater = null;
    /**
     * Despite its type name, this holds the image loader's disk cache. The shown code only passes
     * it on to PostAttachmentsBinder.
     */
    DiscCacheAware displayOptions;
    public  ImageLoader imageLoader=ImageLoader.getInstance();
    /**
     * These three parallel lists are rebuilt on each photo tap: index i of each describes the same
     * photo, and all three are sent to the image viewer together.
     */
    ArrayList<String> imageUrls= new ArrayList<String>();
    ArrayList<String> userIds= new ArrayList<String>();
    ArrayList<String> photoIds= new ArrayList<String>();
    /**
     * getView only searches these lists to resolve author names and avatars; it never fetches an
     * entry that is missing. An id absent from them leaves the author unresolved, or makes binding
     * stop in the catch at the end of getView.
     */
    public ArrayList<User> users = new ArrayList<User>();
    public ArrayList<Group> groups = new ArrayList<Group>();
    /**
     * Both are built once in the constructor from each item's a value. positionById keeps, for
     * each distinct value, the last index that carries it, and sectionTitles holds the same keys
     * in sorted order. Neither is rebuilt when the list changes.
     */
    HashMap<String, Integer> positionById;
    String[] sectionTitles;
    private a_2 vkApi;
    /**
     * These hold a reference to the most recently created task of each kind.
     */
    com.quavoto.inhalerlite.RepliesAdapter.AddLikeTask likeTask;
    com.quavoto.inhalerlite.RepliesAdapter.RepostTask repostTask;
    com.quavoto.inhalerlite.RepliesAdapter.DeleteLikeTask removeLikeTask;
	int contentOffset =0;
    /**
     * This pixel height is read from resources and passed to PostAttachmentsBinder.
     */
    int photoAttachHeight;
    /**
     * These are plain and theme-tinted icon pairs. getView swaps between them on the like and
     * repost buttons according to the post's p and j flags.
     */
    Bitmap heartBitmap;
    Bitmap heartActiveBitmap;
    Bitmap repostBitmap;
    Bitmap repostActiveBitmap;
    Bitmap commentBitmap;
    Typeface font;
    /**
     * This is set from Utils.isLandscape(). When it is true, post cards are capped at
     * maxPhotoWidth.
     */
    boolean isTabletLayout = false;
    PostAttachmentsBinder attachmentsHelper;

    
    /**
     * Runs a task on the shared thread pool executor so that it does not queue behind other
     * AsyncTasks on the default serial executor. executeOnExecutor exists from API 11, which is
     * why callers send older versions to execute() instead. The null array reaches doInBackground
     * as its params; the delete-like and repost tasks ignore it because they read their inputs
     * from fields.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void executeTask(AsyncTask task){
    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    /**
     * Field initializers run before this body, so the three click listeners handed to the binder
     * at the end are already non-null here. The inflater, API client, bitmaps and sizes must all
     * exist before the list first calls getView.
     */
    public RepliesAdapter(Activity context, ArrayList<ai> list) {
        super(context, R.layout.vk_profile_card, list);
        activity = context;
        items = list;
        filteredItems = new ArrayList<ai>(items);
        positionById = new HashMap<String, Integer>();
        // Keys are the a values as strings, and a repeated value overwrites its earlier index, so
        // each key maps to the last row with that value. Example: a values [wall, follow, wall]
        // give {wall=2, follow=1}.
        for (int i2 = 0; i2 < items.size(); ++i2) {
            String key = String.valueOf(items.get(i2).a);
            positionById.put(key, i2);
        }


        Set<String> letters = positionById.keySet();
        List<String> letterList = new ArrayList<String>(letters);

        // Sorting gives the sections alphabetical order; with the example above, sectionTitles
        // becomes [follow, wall].
        Collections.sort(letterList);


        sectionTitles = new String[letterList.size()];
        letterList.toArray(sectionTitles);



        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The API client is built once from AccountCache.token and AppConfig.appId as they are at
        // construction, and it is shared by all three tasks.
        vkApi=new a_2(AccountCache.token, AppConfig.appId);


        // The comparison is strictly greater than HONEYCOMB, so API 11 itself leaves isModernApi
        // false.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            isModernApi = true;

        font=Typeface.createFromAsset(context.getAssets(), "fonts/ROBOLOSLAB-REGULAR.TTF");

        // Each icon is decoded twice. One copy goes through the theme manager's applyTint for the
        // active state, and the other stays as decoded for the inactive state. The comment icon
        // has no tinted variant.
        heartActiveBitmap = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_heart));
        heartBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_heart);
        repostActiveBitmap = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rupor));
        repostBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rupor);
        commentBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_comm);
        photoAttachHeight = activity.getResources().getDimensionPixelSize(R.dimen.profile_card_photo_attach_height);
        displayOptions=imageLoader.getDiscCache();
        int actionBarSize =activity.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
		int multiplier=activity.getResources().getInteger(R.integer.side_card_padding_multiplier);
        // This is the horizontal space taken outside a post card, and the integer division happens
        // first. Example: actionBarSize 56, multiplier 2, side spacing 8 and dpToPx(9) returning
        // 27 give 56/3=18, then 18*2*2=72, plus 16, plus 27, for 115 pixels.
        contentOffset = actionBarSize /3*multiplier*2 +activity.getResources().getDimensionPixelSize(R.dimen.profile_card_side_spacing)*2+Utils.dpToPx(9);
        isTabletLayout =Utils.isLandscape();
        // This is read as a float pixel size. getView compares the int card width against it and
        // truncates it when capping.
        maxPhotoWidth=activity.getResources().getDimension(R.dimen.max_photo_layout_width);

        // The binder receives this adapter's three listeners, so taps on audio items and photos
        // inside a card are handled by the listeners defined in this class.
        attachmentsHelper=new PostAttachmentsBinder(displayOptions, photoAttachHeight, activity);
        attachmentsHelper.setClickListeners(audioOpenClickListener,
                audioPlayClickListener, imageClickListener);
    }
    
    float maxPhotoWidth;

    @Override
    public int getViewTypeCount() {
        // This must cover every value getItemViewType returns (0, 1 and 2). That lets the list
        // keep a separate recycle pool per layout, so getView never receives a convertView of
        // another layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout is chosen from the item's a string. Wall and mention use the post card, and
        // the twelve follow, friend, like and copy types listed next use the people card. Any
        // other string, including an unknown one, falls through to the comment card.
        ai item =  items.get(position);
        if (item.a.equals("wall") || item.a.equals("mention"))
        	return 0;
        //post
        else if (item.a.equals("follow") || item.a.equals("friend_accepted") || item.a.equals("like_post") || item.a.equals("like_comment") || item.a.equals("like_photo") || item.a.equals("like_video") || item.a.equals("copy_photo") || item.a.equals("copy_post") || item.a.equals("copy_video") || item.a.equals("like_comment_photo") || item.a.equals("like_comment_video") || item.a.equals("like_comment_topic"))
        	return 1;
        // comments and replies
        else
            return 2;
    }

    @Override
    public int getPositionForSection(int section) {
        // Looks up the sorted title for the section and returns the last row with that a value.
        // Example: with titles [follow, wall] and {wall=2, follow=1}, section 1 returns 2. A
        // section index outside the array throws ArrayIndexOutOfBoundsException.
        String letter = sectionTitles[section];
        return positionById.get(letter);
    }

    @Override
    public int getSectionForPosition(int sectionPosition) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A new view is inflated, and its holder stored as the tag, only when convertView is null.
    	// Otherwise the holder is taken back from the tag, which relies on getItemViewType keeping
    	// the layouts apart.
    	View vi=convertView;
    	RepliesViewHolder holder;
    	slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.top_to_down);
    	final int viewType = getItemViewType(position);
    	if(convertView==null){
    			// One holder class serves every layout. Only the fields found in the inflated
    			// layout are assigned; the rest stay null for that row.
    			holder = new RepliesViewHolder();
    		switch (viewType) {
    		    case 0:
                    // Example: a parent 1080 pixels wide with a 115 pixel offset gives 965. In
                    // landscape with maxPhotoWidth 800, the width is capped to 800.
                    cardWidth=parent.getWidth()-contentOffset;
                    if (cardWidth> maxPhotoWidth && isTabletLayout)
						cardWidth=(int) maxPhotoWidth;
                    // The view is inflated without a parent, so this call does not apply the
                    // root's XML layout parameters against a container.
                    vi = inflater.inflate(R.layout.vk_profile_card, null, false);
                    holder.bottomLayout2=(View) vi.findViewById(R.id.vkProfileCardBottomLayout);
					// This is the layout the superclass constructor also receives. For this card
					// its bottom layout is hidden and its note line is shown.
					holder.bottomLayout2.setVisibility(View.GONE);
            		holder.noteView=(TextView) vi.findViewById(R.id.vkNote);
					holder.noteView.setVisibility(View.VISIBLE);
					holder.photoNote=(TextView) vi.findViewById(R.id.photoNote);
					holder.nameText=(TextView) vi.findViewById(R.id.vkProfileCardName);
            		holder.dateText=(TextView) vi.findViewById(R.id.vkProfileCardDate);
            		holder.messageText=(TextView) vi.findViewById(R.id.vkProfileCardMessage);
            		holder.signerIdText=(TextView) vi.findViewById(R.id.vkProfileCardSignerID);
            		holder.copyOwnerText=(TextView) vi.findViewById(R.id.vkProfileCardCopyOwnerName);
            		holder.copyText=(TextView) vi.findViewById(R.id.vkProfileCardCopyText);
            		holder.avatarImage=(ImageView) vi.findViewById(R.id.vkProfileCardAvatar);
            		holder.likesButton=(ImageTextButton) vi.findViewById(R.id.vkProfileCardLikesButton);
					// Buttons and scroll views inside a list row are made non-focusable so that
					// the row itself can still receive item clicks; a focusable child would take
					// them.
					holder.likesButton.setFocusable(false);
            		holder.commentsButton=(ImageTextButton) vi.findViewById(R.id.vkProfileCardCommentsButton);
                    holder.commentsButton.setFocusable(false);
                    holder.repostButton=(ImageTextButton) vi.findViewById(R.id.vkProfileCardRepostButton);
                    holder.repostButton.setFocusable(false);
                    holder.allLayout=(ViewGroup) vi.findViewById(R.id.vkProfileCardAllLayout);
                    holder.videoAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardVideoAttachment);
                    holder.photoAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardPhotoAttachment);
                    holder.docAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardDocAttachment);
                    holder.linkAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardLinkAttachment);
					holder.photoAttachmentScroll=vi.findViewById(R.id.vkProfileCardPhotoAttachmentScrollView);
					holder.attachmentsLayout=vi.findViewById(R.id.vkProfileCardAttachmentsLayout);
					holder.copyUserLayout = vi.findViewById(R.id.vkProfileCardCopyUSERLayout);
					holder.onlineText=(TextView) vi.findViewById(R.id.vkProfileCardOnline);
					holder.audioAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardAudioAttachment);

                    holder.attachmentsLayout.setFocusable(false);
					holder.photoAttachmentScroll.setFocusable(false);
					holder.videoAttachmentScroll = vi.findViewById(R.id.vkProfileCardVideoAttachmentScrollView);
					holder.videoAttachmentScroll.setFocusable(false);
    			break;
    		    case 1:
        			vi = inflater.inflate(R.layout.vk_replies_people_card, null, false);
                    // The people card holds an icon for the event kind, an optional thumbnail, a
                    // line of names and a horizontal strip of avatars.
                    holder.peopleImage=(ImageView) vi.findViewById(R.id.repliesPeopleImage);
                    holder.addImage=(ImageView) vi.findViewById(R.id.repliesPeopleAddImage);
                    holder.peopleText=(TextView) vi.findViewById(R.id.repliesPeopleText);
                    holder.messageText=(TextView) vi.findViewById(R.id.repliesPeopleMessage);
                    holder.dateText=(TextView) vi.findViewById(R.id.repliesPeopleDate);
                    holder.avatarsLayout = (ViewGroup) vi.findViewById(R.id.repliesPeopleAvatarsLayout);
                    holder.scrollView = (HorizontalScrollView) vi.findViewById(R.id.sw);
					holder.scrollView.setFocusable(false);
    			break;
    		    case 2:
                    // The comment card reuses the post card's avatar, name and date ids. It adds a
                    // note line, a line for the commented text and a thumbnail.
                    vi = inflater.inflate(R.layout.vk_replies_card, null, false);
                    holder.avatarImage=(ImageView) vi.findViewById(R.id.vkProfileCardAvatar);
                    holder.nameText=(TextView) vi.findViewById(R.id.vkProfileCardName);
                    holder.dateText=(TextView) vi.findViewById(R.id.vkProfileCardDate);
                    holder.messageText=(TextView) vi.findViewById(R.id.repliesMessage);
                    holder.repliesNoteView=(TextView) vi.findViewById(R.id.repliesNote);
                    holder.repliesOriginalText=(TextView) vi.findViewById(R.id.repliesOriginalPost);
                    holder.addImage=(ImageView) vi.findViewById(R.id.repliesPeopleAddImage);
    			break;
    		}
    		vi.setTag(holder);
    	}else{
    		holder=(RepliesViewHolder)vi.getTag();
    	}

        // Rows are read from items, not filteredItems, so position indexes the list given to the
        // constructor.
        ai item =  items.get(position);
try {
        switch (viewType) {
        case 0: {
            final int pos = position;
			// Records which row this holder currently shows; the field comes from the superclass
			// holder.
			holder.boundPosition=position;

            // The anonymous listeners below capture this final post, so a click acts on the post
            // that was bound when the listener was set. Every bind replaces those listeners.
            final ba post = (ba) items.get(pos).d;
            // Clears the recycled avatar so that the previous row's picture is not shown while the
            // new one loads.
            holder.avatarImage.setImageBitmap(null);
            User copyOwnerUser=null;
            User fromUser=null;
            Group copyOwnerGroup=null;
            Group fromGroup=null;

            // post.F selects a group-authored post, where groups are matched by the negated post.a.
            // Otherwise the author and copy owner are looked up in users by post.a and post.z.
            // Without a break, the last match in the list wins.
            if (!post.F) {
                for (int i=0; i<users.size(); i++) {

                        if (users.get(i).a==post.a) {
                            fromUser=users.get(i);

                        }
                    if (users.get(i).a==post.z) {
                        copyOwnerUser=users.get(i);

                    }
                }

				// post.G toggles the online indicator for user-authored posts; the group branch
				// always hides it.
				if (post.G)
					holder.onlineText.setVisibility(View.VISIBLE);
				else
					holder.onlineText.setVisibility(View.GONE);
                // Author resolution falls back in order. First comes a matched user, then a group
                // found by -post.b when post.b is negative, and finally the administrator label
                // with a fixed remote avatar image.
                if (fromUser!=null) {
                    holder.nameText.setText(fromUser.c + " " + fromUser.d);
                    imageLoader.displayImage(fromUser.k, holder.avatarImage, Lounge.avatarOptions);

                }else {
                    if (post.b < 0) {
                        for (int i=0; i<groups.size(); i++)
                            if (groups.get(i).a==-post.b) {
                                fromGroup=groups.get(i);
                            }
                    }
                    if (fromGroup!=null) {
                        holder.nameText.setText(fromGroup.b);
                        imageLoader.displayImage(fromGroup.c, holder.avatarImage, Lounge.avatarOptions);
                    }
                    else {
                        holder.nameText.setText(activity.getString(R.string.administrator));
                        imageLoader.displayImage("https://pp.vk.me/c308316/v308316100/b2b4/LL-bDLRm7Oc.jpg",holder.avatarImage,Lounge.avatarOptions);
                        holder.avatarImage.setOnClickListener(null);
                    }
                }
            } else {
                for (int i=0; i<groups.size(); i++)
                {
                    if (groups.get(i).a==-post.a)
                        fromGroup=groups.get(i);
                    if (groups.get(i).a==post.z)
                        copyOwnerGroup=groups.get(i);
                }
				holder.onlineText.setVisibility(View.GONE);
                holder.nameText.setText(fromGroup.b);
                imageLoader.displayImage(fromGroup.c, holder.avatarImage, Lounge.avatarOptions);
            }

            // This is set after the author branches, so it replaces any listener set above. A
            // negative post.a opens a group and any other value opens a profile; the raw id is
            // passed in both cases.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( post.a < 0 )
                        Utils.startGroup(post.a);
                    else
                        Utils.startProfile(post.a);

                }
            });


            // Copy views are hidden first because a recycled row may still show them from an
            // earlier post. The blocks below show them again only when post.z is nonzero.
            holder.copyUserLayout.setVisibility(View.GONE);
            holder.copyText.setVisibility(View.GONE);
            holder.messageText.setText(post.d);
            // Empty text hides the message view rather than leaving a blank gap in the card.
            if (post.d.length()!=0)
                holder.messageText.setVisibility(View.VISIBLE);
            else
                holder.messageText.setVisibility(View.GONE);


            holder.dateText.setText(Utils.formatDateTime(item.b, true));
            // A post.b below zero picks the published-suggestion note. Otherwise item.a chooses
            // between the wall note and the mention note.
            if (post.b < 0)
                holder.noteView.setText(activity.getResources().getString(R.string.suggested_post_published));
            else
                holder.noteView.setText(item.a.equals("wall") ? activity.getResources().getString(R.string.on_your_wall) : activity.getResources().getString(R.string.mentioned_you_norm));

            // post.z > 0 means the post is copied from a user, < 0 from a group, and 0 means it is
            // not a copy. A user copy owner must have been found in the lookup above. A group copy
            // owner is looked up below by the negated post.z.
            if (post.z>0)
            {

                // Uses the user found in the author loop above. If no user matched, this line
                // throws and binding ends in the catch at the end of getView.
                holder.copyOwnerText.setText(copyOwnerUser.c+" "+copyOwnerUser.d);
                holder.copyText.setText(post.B);
                if (post.B.length()!=0)
                    holder.copyText.setVisibility(View.VISIBLE);
                holder.copyUserLayout.setVisibility(View.VISIBLE);
            }

            if (post.z<0)
            {
                for (int i=0; i<groups.size(); i++)
                    if (groups.get(i).a==-post.z)
                        copyOwnerGroup=groups.get(i);

                holder.copyOwnerText.setText(copyOwnerGroup.b);
                holder.copyText.setText(post.B);
                if (post.B.length()!=0)
                    holder.copyText.setVisibility(View.VISIBLE);
                holder.copyUserLayout.setVisibility(View.VISIBLE);
            }

			// Each counter shows its number only when positive. At zero, the like and repost
			// buttons fall back to their labels and the comment button is left blank. Example: o =
			// 3 shows "3", while o = 0 shows the like label.
			if (post.o>0)
				holder.likesButton.setText(String.valueOf(post.o));
			else
				holder.likesButton.setText(activity.getResources().getString(R.string.like));

            if (post.h>0)
                holder.commentsButton.setText(String.valueOf(post.h));
            else
                holder.commentsButton.setText("");
			if (post.i>0)
				holder.repostButton.setText(String.valueOf(post.i));
			else
				holder.repostButton.setText(activity.getResources().getString(R.string.repost));

			// post.p and post.j each pick a style. The active style uses the theme's overlay color
			// and the tinted icon; the inactive one uses a fixed opaque gray and the untinted
			// icon.
			if (post.p){
				holder.likesButton.setTextColor(Lounge.themeManager.overlayColor);
				holder.likesButton.setImageBitmap(heartActiveBitmap);
			}
			else{
				holder.likesButton.setTextColor(0xff9c9c9c);
				holder.likesButton.setImageBitmap(heartBitmap);
			}
			if (post.j){
				holder.repostButton.setTextColor(Lounge.themeManager.overlayColor);
				holder.repostButton.setImageBitmap(repostActiveBitmap);
			}
			else{
				holder.repostButton.setTextColor(0xff9c9c9c);
				holder.repostButton.setImageBitmap(repostBitmap);
			}

            // post.p decides the direction. Adding passes owner id, post id and row as task
            // params. Removing hands owner, post id and row over through the pending fields, which the
            // task copies in onPreExecute.
            holder.likesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (post.p==false)
                    {
                        likeTask=new AddLikeTask();
						// The arguments are post.b, post.e_3 and the row position, which addLike
						// reads in that order. Position is boxed to Integer, which matches the
						// cast there.
						new AddLikeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post.b, post.e_3, position);
                    }
                    else
                    {
                        removeLikeTask = new DeleteLikeTask();
                        // All three pending fields are written before the task launches, because
                        // DeleteLikeTask reads them in onPreExecute, which runs during execute on
                        // this thread.
                        pendingPosition = position;
                        pendingItemId = post.e_3;
                        pendingOwnerId = post.b;
                        // Below API 11 the plain execute() is used, because executeOnExecutor is
                        // not available there.
                        if (Build.VERSION.SDK_INT< 11)
                        {
                            removeLikeTask.execute();
                        }
                        else
                        {
                            executeTask(removeLikeTask);
                        }
                    }
                }
            });
            holder.repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a dialog with one text field for an optional comment; only the
                    // positive button launches the repost.
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                    alert.setTitle(R.string.reposttitle);

                    LinearLayout layout=new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);

                    final EditText text = new EditText(activity);
                    // These padding values are raw pixels, not density-scaled.
                    layout.setPadding(20,20,20,5);
                    text.setHint(R.string.addcomment);
                    layout.addView(text);

                    alert.setView(layout);

                    alert.setPositiveButton(R.string.repost, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The comment, row and ids go into the pending fields right before the
                            // task is created, and RepostTask copies them in onPreExecute. An
                            // untouched field gives an empty comment string.
                            pendingComment = text.getText().toString();
                            pendingPosition = position;
                            pendingItemId = post.e_3;
                            pendingOwnerId = post.b;
                            repostTask = new RepostTask();
                            if (Build.VERSION.SDK_INT< 11)
                            {
                                repostTask.execute();
                            }
                            else
                            {
                                executeTask(repostTask);
                            }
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

            // Attachments come from post.g. The binder gets the row position so that attachment
            // clicks can find this post again through items.
            attachmentsHelper.bindAttachments(holder, post.g, position, cardWidth);
            break;
        }
        case 1:
            // Avatars are added dynamically, so the strip is emptied first; otherwise a recycled
            // row would keep the previous row's avatars. The thumbnail is hidden here and shown
            // again only by the types that use it.
            holder.avatarsLayout.removeAllViews();
            holder.addImage.setVisibility(View.GONE);
            // item.d holds the people list. For copy types its elements are y objects whose b is
            // matched against user ids; for the other types they are Long ids.
            ArrayList likers = (ArrayList) items.get(position).d;
            if(item.a.equals("copy_post") || item.a.equals("copy_video") || item.a.equals("copy_photo"))
            {
                // For each listed person, the first user with a matching id adds one 40 dp avatar
                // that opens that profile. Depending on the person's index, the user also
                // contributes to the names line. A person with no matching user adds nothing.
                for (int j=0; j<likers.size(); j++) {
                    for (int i=0; i<users.size(); i++)
                    {
                        final y like=(y) likers.get(j);
                        if (like.b.equals(users.get(i).a)){
                            final User user=users.get(i);


                            ImageView avatar=new ImageView(activity);
                            android.widget.LinearLayout.LayoutParams lp= new android.widget.LinearLayout.LayoutParams(Utils.dpToPx(40), Utils.dpToPx(40));
                            avatar.setLayoutParams(lp);
                            avatar.setAdjustViewBounds(true);
                            avatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.startProfile(like.b);
                                }
                            });

                            holder.avatarsLayout.addView(avatar);
                            imageLoader.displayImage(user.k, avatar, Lounge.avatarOptions);
                            // With one or two people, the names are joined with the "and" string.
                            // With more, the first name is shown, and at index 2 the
                            // and_few_others text is appended, formatted with size minus one.
                            // Example: five people give the first name followed by the text
                            // formatted with 4; the second person gets an avatar but no name.
                            if (likers.size()<=2)
                            {
                                if (j==0)
                                    holder.peopleText.setText(user.c + " " + user.d);
                                if (j==1)
                                    holder.peopleText.setText(holder.peopleText.getText().toString() + " " + activity.getResources().getString(R.string.and) + " " + user.c + " " + user.d);
                            }
                            else
                                if (j==0)
                                    holder.peopleText.setText(user.c+" "+user.d);
                                else if (j==2)
                                    holder.peopleText.setText(holder.peopleText.getText().toString()+" "+String.format(activity.getResources().getString(R.string.and_few_others), likers.size()-1));
                            // Stops scanning users once this person is matched, so each person
                            // adds at most one avatar.
                            break;

                        }

                    }
                    // The outer loop ends after index 7, so at most eight people are shown however
                    // long the list is.
                    if (j==7)
                        break;

                }
            }else
            {
                // This works the same as the copy branch above, except that the elements are Long
                // ids compared directly with each user's a value.
                for (int j=0; j<likers.size(); j++) {
                    for (int i=0; i<users.size(); i++)
                    {
                        final Long like=(Long) likers.get(j);
                        if (like.equals(users.get(i).a)){
                            final User user=users.get(i);

                                ImageView  avatar=new ImageView(activity);
                                android.widget.LinearLayout.LayoutParams lp= new android.widget.LinearLayout.LayoutParams(Utils.dpToPx(40), Utils.dpToPx(40));
                                avatar.setLayoutParams(lp);
                                avatar.setAdjustViewBounds(true);
                                avatar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Utils.startProfile(like);
                                    }
                                });
                                holder.avatarsLayout.addView(avatar);

                            imageLoader.displayImage(user.k, avatar, Lounge.avatarOptions);
                            if (likers.size()<=2)
                            {
                                if (j==0)
                                    holder.peopleText.setText(user.c + " " + user.d);
                                if (j==1)
                                    holder.peopleText.setText(holder.peopleText.getText().toString() + " " + activity.getResources().getString(R.string.and) + " " + user.c + " " + user.d);
                            }
                            else
                                if (j==0)
                                    holder.peopleText.setText(user.c+" "+user.d);
                                else if (j==2)
                                    holder.peopleText.setText(holder.peopleText.getText().toString()+" "+String.format(activity.getResources().getString(R.string.and_few_others), likers.size()-1));
                            break;

                        }

                    }


                    if (j==7)
                        break;

                }
            }

            holder.dateText.setText(Utils.formatDateTime(item.b, true));
            // The message text and kind icon follow item.a. Types that refer to a photo or video
            // also show its thumbnail in addImage, loaded from item.c.
            if (item.a.equals("follow"))
            {
                holder.messageText.setText(activity.getResources().getString(R.string.started_following_you));
                holder.peopleImage.setImageResource(R.drawable.ic_action_persons_black);
            }
            else if (item.a.equals("friend_accepted"))
            {
                holder.messageText.setText(activity.getResources().getString(R.string.accepted_your_friend_request));
                holder.peopleImage.setImageResource(R.drawable.ic_action_social_person_add);
            }
            else if (item.a.equals("like_post"))
            {
                // The post's d text is quoted when it is not empty; otherwise its B text is used.
                ba wpost=(ba) item.c;
                CharSequence postText;
                if (wpost.d.length()>0)
                    postText=wpost.d;
                else
                    postText=wpost.B;
                holder.messageText.setText(activity.getResources().getString(R.string.liked_your_post)+" \""+postText+"\"");
                holder.peopleImage.setImageResource(R.drawable.ic_action_like_black);
            }
            else if (item.a.equals("like_comment"))
            {
                // Here item.c is cast to l, and its d_3 text is quoted after the label.
                l com=(l) item.c;

                CharSequence text=com.d_3.toString();
                holder.messageText.setText(activity.getResources().getString(R.string.liked_your_comment)+" \""+com.d_3+"\"");
                holder.peopleImage.setImageResource(R.drawable.ic_action_like_black);
            }else if (item.a.equals("like_photo"))
            {
                Photo photo=(Photo) item.c;
                holder.addImage.setVisibility(View.VISIBLE);
                holder.messageText.setText(activity.getResources().getString(R.string.liked_your_photo));
                holder.peopleImage.setImageResource(R.drawable.ic_action_like_black);
                imageLoader.displayImage(photo.f, holder.addImage);
            }else if (item.a.equals("like_video"))
            {
                Video video=(Video) item.c;
                holder.addImage.setVisibility(View.VISIBLE);
                holder.messageText.setText(activity.getResources().getString(R.string.liked_your_video)+" \""+video.c+"\"");
                holder.peopleImage.setImageResource(R.drawable.ic_action_like_black);
                imageLoader.displayImage(video.g, holder.addImage);
            }
            else if (item.a.equals("copy_post"))
            {
                ba wpost=(ba) item.c;
                CharSequence postText;
                if (wpost.d.length()>0)
                    postText=wpost.d;
                else
                    postText=wpost.B;
                holder.messageText.setText(activity.getResources().getString(R.string.shared_your_post)+" \""+(postText)+"\"");
                holder.peopleImage.setImageResource(R.drawable.ic_action_ic_rupor);
            }else if (item.a.equals("copy_video"))
            {
                Video video=(Video) item.c;
                holder.addImage.setVisibility(View.VISIBLE);
                holder.messageText.setText(activity.getResources().getString(R.string.shared_your_video)+" \""+video.c+"\"");
                holder.peopleImage.setImageResource(R.drawable.ic_action_ic_rupor);
                imageLoader.displayImage(video.g, holder.addImage);
            }
            else if (item.a.equals("copy_photo"))
            {
                Photo photo=(Photo) item.c;
                holder.addImage.setVisibility(View.VISIBLE);
                holder.messageText.setText(activity.getResources().getString(R.string.shared_your_photo));
                holder.peopleImage.setImageResource(R.drawable.ic_action_ic_rupor);
                imageLoader.displayImage(photo.f, holder.addImage);
            }
            else if (item.a.equals("like_comment_photo"))
            {
                l com=(l) item.c;

                holder.addImage.setVisibility(View.VISIBLE);
                holder.messageText.setText(activity.getResources().getString(R.string.liked_your_comment_to_photo)+" \""+com.d_3+"\"");
                holder.peopleImage.setImageResource(R.drawable.ic_action_like_black);
                // The thumbnail view is made visible even when com.q is null; in that case only
                // the image load is skipped.
                if (com.q!=null)
                    imageLoader.displayImage(com.q.h, holder.addImage);
            }
            else if (item.a.equals("like_comment_video"))
            {
                l com=(l) item.c;

                holder.addImage.setVisibility(View.VISIBLE);
                holder.messageText.setText(activity.getResources().getString(R.string.liked_your_comment_to_video)+" \""+com.d_3+"\"");
                holder.peopleImage.setImageResource(R.drawable.ic_action_like_black);
                if (com.r!=null)
                    imageLoader.displayImage(com.r.g, holder.addImage);
            }else if (item.a.equals("like_comment_topic"))
            {
                l com=(l) item.c;

                CharSequence text="\""+com.d_3+"\"";
                // The topic variant puts com.s.c after the label and the quoted comment text on a
                // new line.
                holder.messageText.setText(activity.getResources().getString(R.string.liked_your_comment_in_topic)+" "+com.s.c+"\n"+text);
                holder.peopleImage.setImageResource(R.drawable.ic_action_like_black);
            }
            break;
        case 2:
            // These resets serve recycled rows. The thumbnail is hidden and the original-text line
            // shown, and only the photo and video comment types flip them back.
            holder.addImage.setVisibility(View.GONE);
            holder.repliesOriginalText.setVisibility(View.VISIBLE);
            // item.d is the comment. Its b selects the author: a positive b is matched against
            // users, and any other value against groups by negating each group's a.
            l comment = (l) item.d;
            holder.dateText.setText(Utils.formatDateTime(item.b, true));
            User commentUser=null;
            Group commentGroup=null;
            // Unlike the post card, these loops stop at the first match. At most one of
            // commentUser and commentGroup is set, chosen by the sign of comment.b.
            if (comment.b>0)
            for (int i=0; i<users.size(); i++)
            {
                if (comment.b==users.get(i).a) {
                    commentUser=users.get(i);
                    break;
                }
            }
            else
                for (int i=0; i<groups.size(); i++)
                {
                    if (comment.b==-groups.get(i).a) {
                        commentGroup=groups.get(i);
                        break;
                    }
                }
            // Each type picks the note string and what appears under it. That is the commented
            // post's d or B text, a photo or video thumbnail, or the d_3 text of the comment that
            // was replied to.
            if (item.a.equals("comment_post"))
            {
                ba post = (ba) item.c;
                if (comment.b>0)
                {
                    holder.nameText.setText(commentUser.c+" "+commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                }
                else
                {
                    holder.nameText.setText(commentGroup.b);
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                }
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.left_comment_to_post));
                // Shows the post's d text, or its B text when d is empty.
                holder.repliesOriginalText.setText(post.d.length()>0?post.d:post.B);
            }
            else if (item.a.equals("mention_comments"))
            {
                ba post = (ba) item.c;
                if (comment.b>0)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                    holder.nameText.setText(commentUser.c+" "+commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                }
                else
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                    holder.nameText.setText(commentGroup.b);
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                }
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.mentioned_you_in_comment));
                holder.repliesOriginalText.setText(post.d.length()>0? post.d : post.B);
            }

            else if (item.a.equals("comment_photo"))
            {
                Photo post = (Photo) item.c;
                if (comment.b>0)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                    holder.nameText.setText(commentUser.c+" "+commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                }
                else
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                    holder.nameText.setText(commentGroup.b);
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                }
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.left_comment_on_photo));
                holder.addImage.setVisibility(View.VISIBLE);
                holder.repliesOriginalText.setVisibility(View.GONE);
                // For photo comments the original-text line is hidden, and the photo thumbnail
                // loaded from post.f takes its place.
                imageLoader.displayImage(post.f, holder.addImage,Lounge.photoOptions);
            }
            else if (item.a.equals("comment_video"))
            {
                Video post = (Video) item.c;
                if (comment.b>0)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                    holder.nameText.setText(commentUser.c+" "+commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                }
                else
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                    holder.nameText.setText(commentGroup.b);
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                }
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.left_comment_on_video));
                holder.addImage.setVisibility(View.VISIBLE);
                holder.repliesOriginalText.setVisibility(View.GONE);
                imageLoader.displayImage(post.g, holder.addImage, Lounge.photoOptions);
            }
            else if (item.a.equals("reply_comment"))
            {
                l post = (l) item.c;
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.replied_to_your_comment));
                // Here the lookups are null-checked in order. A found user comes first, then a
                // found group; otherwise the administrator label is shown and avatar clicks are
                // cleared.
                if (comment.b>0 && commentUser!=null)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                    holder.nameText.setText(commentUser.c + " " + commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                }
                else if(commentGroup!=null)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                    holder.nameText.setText(commentGroup.b);
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                }
                else
                {
                    holder.avatarImage.setOnClickListener(null);
                    holder.nameText.setText(activity.getString(R.string.administrator));
                }
                holder.repliesOriginalText.setText(post.d_3);
            }
            else if (item.a.equals("reply_comment_video"))
            {
                l post = (l) item.c;
                if (comment.b>0)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                    holder.nameText.setText(commentUser.c+" "+commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                }
                else
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                    holder.nameText.setText(commentGroup.b);
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                }
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.replied_to_your_comment_on_video));
                holder.repliesOriginalText.setText(post.d_3);
                holder.addImage.setVisibility(View.VISIBLE);
                // The thumbnail slot is shown either way; the image is loaded only when post.r is
                // present.
                if (post.r!=null)
                    imageLoader.displayImage(post.r.g, holder.addImage,Lounge.photoOptions);
            }
            else if (item.a.equals("reply_comment_photo"))
            {
                l post = (l) item.c;
                if (comment.b>0)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                    holder.nameText.setText(commentUser.c+" "+commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                }
                else
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                    holder.nameText.setText(commentGroup.b);
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                }
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.replied_to_your_comment_on_photo));
                holder.repliesOriginalText.setText(post.d_3);
                holder.addImage.setVisibility(View.VISIBLE);
                if (post.q!=null)
                    imageLoader.displayImage(post.q.f, holder.addImage, Lounge.photoOptions);
            }
            else if (item.a.equals("reply_topic"))
            {
                x post = (x) item.c;
                if (comment.b>0)
                {
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startProfile(comment.b);
                        }
                    });
                    holder.nameText.setText(commentUser.c+" "+commentUser.d);
                    imageLoader.displayImage(commentUser.k, holder.avatarImage, Lounge.avatarOptions);
                }
                else if(commentGroup!=null)
                {
                    imageLoader.displayImage(commentGroup.c, holder.avatarImage, Lounge.avatarOptions);
                    holder.nameText.setText(commentGroup.b);
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startGroup(comment.b);
                        }
                    });
                }else {

                    // When neither a user nor a group matched, the administrator label is shown
                    // with the same fixed avatar image the post card uses.
                    imageLoader.displayImage("https://pp.vk.me/c308316/v308316100/b2b4/LL-bDLRm7Oc.jpg",holder.avatarImage,Lounge.avatarOptions);
                    holder.avatarImage.setOnClickListener(null);
                    holder.nameText.setText(activity.getString(R.string.administrator));
                }
                holder.messageText.setText(comment.d_3);
                holder.repliesNoteView.setText(activity.getResources().getString(R.string.replied_in_topic));
                // The line under the reply shows post.c of the x object held in item.c.
                holder.repliesOriginalText.setText(post.c);
            }
            break;

        }
} catch (Exception e) {
    e.printStackTrace();
}

        return vi;
    }


    /**
     * Opens audio playback from an AudioView: its position is the track index and its post
     * position is the row. That row's post passes its g.c list to Utils.playAudioList, starting at
     * that track, and MainFragmentActivity is then started with fragment extra 27. Exceptions,
     * such as a stale row index, are ignored.
     */
    View.OnClickListener audioOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (view instanceof AudioView) {
                    int position = ((AudioView) view).getPosition();
                    int pPosition = ((AudioView) view).getPostPosition();
                    Utils.playAudioList(((ba) items.get(pPosition).d).g.c, position);
                    Intent intent = new Intent(activity.getApplicationContext(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 27);
                    activity.startActivity(intent);
                }
            } catch (Exception e){ }
        }
    };

    /**
     * Handles the play control inside an AudioView, which is the clicked view's grandparent.
     * Playback starts the same way as above, but no other screen is opened; other views and
     * exceptions are ignored.
     */
    View.OnClickListener audioPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                ViewParent parent=view.getParent().getParent();
                if (parent instanceof AudioView)
                {
                    int pos=((AudioView)parent).getPosition();
                    int postPosition=((AudioView)parent).getPostPosition();
                    Utils.playAudioList(((ba) items.get(postPosition).d).g.c, pos);
                }
            } catch (Exception e){

            }

        }
    };

	/**
	 * Adds the people and comment card views to the profile card holder. The post card uses the
	 * superclass fields, such as name, date, buttons and attachments.
	 */
	static class RepliesViewHolder extends com.quavoto.inhalerlite.ProfileCardAdapter.ViewHolder{
		protected ViewGroup allLayout;
		protected TextView noteView;
		protected View bottomLayout2;
		protected TextView repliesOriginalText;
        protected TextView repliesNoteView;
        protected TextView peopleText;
        protected ViewGroup avatarsLayout;
        protected ImageView peopleImage;
        protected ImageView addImage;
        protected HorizontalScrollView scrollView;

	}

    /**
     * A photo tap arrives with a PlayCounts tag whose counts map holds the tapped photo's index
     * under key 0 and its row under key 1. The lists are refilled from every photo of that row's
     * post and passed, with the index, to VkImageViewerActivity. Example: tapping the third photo
     * of the post at row 4 gives pos 2 and ppos 4.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (view instanceof ResizableImageView) {
                    ImageView v=(ImageView) view;
                    PlayCounts tag=(PlayCounts)v.getTag();
                    HashMap<Integer, Integer> counts=tag.counts;
                    int pos = counts.get(0);
                    int ppos = counts.get(1);
                    // The lists are fields reused between taps, so they are cleared first;
                    // otherwise earlier taps would leave extra entries.
                    imageUrls.clear();
                    photoIds.clear();
                    userIds.clear();

                    ba post = ((ba) items.get(ppos).d);

                    for (int i=0; i < post.g.a.size(); i++)
                    {
                        Photo photo = ((ba) items.get(ppos).d).g.a.get(i);
                        imageUrls.add(Photo.a(photo));
                        photoIds.add(String.valueOf(photo.a));
                        userIds.add(String.valueOf(photo.e));
                    }

                    Intent intent = new Intent(activity, VkImageViewerActivity.class);
                    intent.putExtra("uids", userIds);
                    intent.putExtra("pids", photoIds);
                    intent.putExtra("imagesURLs", imageUrls);
                    intent.putExtra("position", pos);
                    activity.startActivity(intent);
                }
            } catch (Exception e) {

            }

        }
    };

    /**
     * This raw AsyncTask takes owner id, post id and row as execute parameters. Unlike the other
     * two tasks, it does not read the pending fields.
     */
    class AddLikeTask extends AsyncTask {
        Long result;
        private Long ownerId;
        private Long postId;
        private int position;

        @Override
        protected Object doInBackground(Object[] params) {
            return addLike(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLikeAdded((Void) result);
        }
        protected Void addLike(Object... params) {
            this.ownerId= (Long) params[0];
            this.postId=(Long) params[1];
            this.position=(Integer) params[2];
            try {
                Utils.logError(String.valueOf(pendingItemId));
                // Calls the client with the repost flag false and no comment. If the call throws,
                // the exception is only logged and result stays null, which onLikeAdded treats as
                // failure.
                result = vkApi.a(ownerId, postId, false, null, null, null);
            } catch (Exception ex) {
                Utils.logError("Can't set like. " + ex.getMessage());
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Called from onPostExecute on the UI thread. A non-null result marks the post at the
         * captured row as liked, increments its o counter and redraws the list; a null result
         * leaves the row unchanged.
         */
        protected void onLikeAdded(Void result) {
            super.onPostExecute(result);
            if (this.result != null) {
                ((ba) getItem(position).d).o++;
                ((ba) getItem(position).d).p=true;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * ownerId, postId and position are filled in onPreExecute from the pending fields, not from execute
     * parameters.
     */
    class DeleteLikeTask extends AsyncTask<Void, Void, Void> {
        Long result;
        private Long postId;
        private int position;
        private Long ownerId;

        protected Void deleteLike(Void... params) {

            try {
                Utils.logError(String.valueOf(pendingItemId));
                // Uses the ids copied in onPreExecute. A thrown exception is logged and leaves
                // result null, so no counter changes.
                result = vkApi.e(ownerId, postId);
            } catch (Exception ex) {
                Utils.logError("Can't delete like. " + ex.getMessage());
            }
            return null;
        }
        protected void onLikeRemoved(Void result) {
            super.onPostExecute(result);
            // On success the like counter is decremented and p is cleared, the reverse of
            // AddLikeTask's update, and then the list is redrawn.
            if (this.result != null) {
                ((ba) getItem(position).d).o--;
                ((ba) getItem(position).d).p=false;
                notifyDataSetChanged();
                notifyDataSetChanged();
            }
        }
        @Override
        protected Void doInBackground(Void[] params) {
            return deleteLike(params);
        }
        @Override
        protected void onPostExecute(Void result) {
            onLikeRemoved(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the calling thread before doInBackground, so copying the
            // pending fields here fixes the values of the click that launched this task.
            // pendingPosition is unboxed here, so it must not be null at this point.
            this.postId = pendingItemId;
            this.ownerId = pendingOwnerId;
            this.position = pendingPosition;
        }
    }
    /**
     * The repost task takes its ids, row and comment from the pending fields in onPreExecute; its
     * Long parameters are not read.
     */
    class RepostTask extends AsyncTask<Long, Void, Void> {
        Long result;
        private Long postId;
        private int position;
        private Long ownerId;
        private String comment;

        protected Void repost(Long... params) {

            try {
                Utils.logError(String.valueOf(pendingItemId));
                // This is the same client call as adding a like, but with the flag set to true and
                // the dialog's comment passed along.
                result = vkApi.a(ownerId, postId,true, comment,null,null);
            } catch (Exception ex) {
                Utils.logError("Can't set like. " + ex.getMessage());
            }
            return null;
        }
        protected void onReposted(Void result) {
            super.onPostExecute(result);
            // On success the list is only redrawn; no counter or repost flag on the post is
            // changed here.
            if (this.result != null) {
                notifyDataSetChanged();
            }
        }
        @Override
        protected Void doInBackground(Long[] params) {
            return repost(params);
        }
        @Override
        protected void onPostExecute(Void result) {
            onReposted(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.postId = pendingItemId;
            this.ownerId = pendingOwnerId;
            this.position = pendingPosition;
            this.comment=pendingComment;
        }
    }
}
