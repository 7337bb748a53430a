/*
 * Binds a list of ba posts to profile card rows and serves a fast-scroll section index built from
 * the first character of each post's a value. Each constructor builds the index and then calls
 * initialize, which loads the icons, sizes, attachment binder and a pool of slide animations that
 * getView draws from. getView fills a ViewHolder once for each new row and rebinds it only when
 * the position or post id changes. It also stores the post in PostTag objects on the buttons so
 * the click listeners can find it. Like clicks change the post at once and run SetLikeTask or
 * DeleteLikeTask, which undo the change if the request fails.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.ProfileCardAdapter.ViewHolder;
import com.quavoto.views.AudioView;
import com.quavoto.views.ImageTextButton;
import com.quavoto.views.ResizableImageView;
import com.perm.kate.api.Photo;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ba;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ProfileCardAdapter2 extends ArrayAdapter<ba> implements Filterable, SectionIndexer {
    /**
     * Per-button context that getView rewrites on every rebind. One instance is created per button
     * when the row is inflated and is reused for every post that row later shows. Only the likes
     * button's tag gets a holder, because only the like path repaints the row.
     */
    public static class PostTag {
        ba post;
        ViewHolder holder;
        int position;
    }

    public boolean animationEnabled = false;
    MemoryCache measureCache = new MemoryCache();
    PostAttachmentsBinder attachmentLayout;
    boolean isApi12Plus = false;
    /**
     * Snapshot taken at construction: a new ArrayList holding the same post references. Later
     * changes to posts do not reach it.
     */
    public List<ba> postsCopy;
    private long nextId = 1;
    /**
     * The same list handed to the ArrayAdapter superclass, so getView's posts.get(position)
     * indexes the data the adapter counts.
     */
    private final List<ba> posts;
    private final Long ownerId;
    private Activity activity;
    private LayoutInflater inflater = null;

    Bitmap likeIconActive;
    Bitmap likeIcon;
    Bitmap repostIconActive;
    Bitmap repostIcon;
    Bitmap commentIcon;
    int photoAttachHeight;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Reused by every photo click; cleared and refilled each time, then passed to the viewer as
     * three parallel lists.
     */
    ArrayList<String> imageUrls = new ArrayList<String>();
    ArrayList<String> uids = new ArrayList<String>();
    ArrayList<String> pids = new ArrayList<String>();
    /**
     * Pixels subtracted from the parent width to get photoWidth; set in initialize.
     */
    int cardWidthOffset = 0;
    int photoWidth;
    float maxPhotoWidth;
    boolean isTabletLayout = false;
    DiscCacheAware imageConfig;

    Typeface typeface;
    String expandText;
    boolean isFloating = false;
    Activity hostActivity;
    Fragment hostFragment;
    private a_2 apiClient ;
    /**
     * Idle slide animations. Each one re-adds itself here when it ends, so the pool refills as
     * animations finish.
     */
    private ArrayList<Animation> animationPool;
    /**
     * Maps a first character to the last post index that starts with it, because later puts
     * overwrite earlier ones.
     */
    HashMap<String, Integer> sectionIndexMap;
    String[] sectionTitles;
    Resources resources;

    String updatedPhotoLabel;

    /**
     * Activity-hosted variant. It stores hostActivity, while the Fragment variant below stores
     * hostFragment instead; both must finish with initialize before getView runs.
     */
    public ProfileCardAdapter2(Activity activity, List<ba> posts, Long ownerId, boolean isFloating, Activity hostActivity) {
        super(activity, R.layout.vk_profile_card, posts);
        this.activity = activity;
        this.posts = posts;
        this.ownerId = ownerId;
        this.isFloating = isFloating;
        this.hostActivity = hostActivity;
        postsCopy = new ArrayList<ba>(posts);

        sectionIndexMap = new HashMap<String, Integer>();
        // One pass over the posts builds the section keys. For a values 512, 530 and -7, the keys
        // are "5" (mapped to index 1, the last match) and "-" (index 2). Sorting then yields the
        // titles {"-", "5"}.
        for (int i=0, n=posts.size(); i<n; i++) {
            // This throws if String.valueOf yields an empty string; for a number it yields at
            // least one character, and negative ids give "-".
            String ch = String.valueOf(posts.get(i).a).substring(0,1);
            sectionIndexMap.put(ch, i);
        }
        Set<String> sectionLetters = sectionIndexMap.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sectionTitles = new String[sectionList.size()];
        sectionList.toArray(sectionTitles);

        initialize();
    }

    /**
     * Same setup as the Activity constructor, except that hostFragment is set and hostActivity
     * stays null.
     */
    public ProfileCardAdapter2(Activity activity, List<ba> posts, Long ownerId, boolean isFloating, Fragment hostFragment) {
        super(activity, R.layout.vk_profile_card, posts);
        this.activity = activity;
        this.posts = posts;
        this.ownerId = ownerId;
        this.isFloating = isFloating;
        this.hostFragment = hostFragment;
        postsCopy = new ArrayList<ba>(posts);
        sectionIndexMap = new HashMap<String, Integer>();
        for (int i=0, n=posts.size(); i<n; i++) {
            String ch = String.valueOf(posts.get(i).a).substring(0,1);
            sectionIndexMap.put(ch, i);
        }
        Set<String> sectionLetters = sectionIndexMap.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        sectionTitles = new String[sectionList.size()];
        sectionList.toArray(sectionTitles);
        initialize();
    }

    /**
     * Everything getView and the listeners depend on is set here: the inflater, the API client,
     * the icons, the sizes, the attachment binder and the animation pool.
     */
    private void initialize(){
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        apiClient = new a_2(AccountCache.token, AppConfig.appId);

        // The flag is true only from SDK level 12 upward; level 11 and below leave it false.
        if (Build.VERSION.SDK_INT > 11) {
            isApi12Plus = true;
        }

        String fontPath = "fonts/ROBOLOSLAB-REGULAR.TTF";
        typeface = Typeface.createFromAsset(activity.getAssets(), fontPath);
        maxPhotoWidth = activity.getResources().getDimension(R.dimen.max_photo_layout_width);
        resources = activity.getResources();
        // Each like and repost icon is decoded twice: once tinted by the theme for the active
        // state and once plain for the inactive state.
        likeIconActive = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_heart));
        likeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_heart);
        repostIconActive = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_rupor));
        repostIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_rupor);

        commentIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_comm);

        photoAttachHeight = resources.getDimensionPixelSize(R.dimen.profile_card_photo_attach_height);
        expandText = activity.getString(R.string.expand_text);

        imageConfig = imageLoader.getDiscCache();
        int actionBarSize = (int) activity.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        int mult = activity.getResources().getInteger(R.integer.side_card_padding_multiplier);

        // Integer division happens before multiplying. For example, actionBarSize 56, mult 2 and
        // side spacing 8 give 56/3=18, then 18*2*2=72, plus 8*2=16, plus 9dp in pixels.
        cardWidthOffset = actionBarSize/3*mult*2 +  (int) activity.getResources().getDimensionPixelSize(R.dimen.profile_card_side_spacing)*2+ Utils.dpToPx(9);
            isTabletLayout = Utils.isLandscape();
        attachmentLayout = new PostAttachmentsBinder(imageConfig, photoAttachHeight, activity);
        // The binder gets this adapter's audio and photo listeners, so taps on bound attachments
        // land in the handlers defined below.
        attachmentLayout.setClickListeners(onAudioOpenListener, onAudioPlayListener, onPhotoClickListener);
        animationPool = new ArrayList<Animation>();

        // The pool starts with this many animations, all loaded from R.anim.top_to_down.
        int animationPopulationSize = 5;

        // Pre-fill the pool; each animation returns to it when it ends
        for (int i=0;i<animationPopulationSize;i++){

            final Animation slideAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.top_to_down);
            slideAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation paramAnimation) {
                }

                @Override
                public void onAnimationRepeat(Animation paramAnimation) {
                }

                @Override
                public void onAnimationEnd(Animation paramAnimation) {
                    animationPool.add(slideAnimation);
                }
            });
            animationPool.add(slideAnimation);
        }
        updatedPhotoLabel = resources.getString(R.string.updatedPhoto);



    }

    /**
     * Takes the first idle animation from the pool, or builds a new one when the pool is empty. A
     * new one is given the same listener, so it joins the pool when it ends; the pool can
     * therefore grow past its starting five.
     */
    private Animation obtainAnimation(){
        final Animation animation;
        if (animationPool.size()>0){
            animation = animationPool.get(0);
            animationPool.remove(animation);
            Utils.logInfo("Return existed animation");
        }else{
            Utils.logInfo("Return new animation");
             animation = AnimationUtils.loadAnimation(activity,
                    R.anim.top_to_down);
            animation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation paramAnimation) {
                }

                @Override
                public void onAnimationRepeat(Animation paramAnimation) {
                }

                @Override
                public void onAnimationEnd(Animation paramAnimation) {
                    animationPool.add(animation);
                }
            });


        }
        return animation;

    }


    /**
     * Counts how many rows have passed the animation check in getView. Only positions at or beyond
     * it animate, so each position slot animates at most once while scrolling forward.
     */
    public int animatedCount = 0;
    /**
     * Sends a like request off the UI thread. The caller must set post and holder before executing
     * and must pass ownerId, postId and position as Long, Long and Integer in that order, to match
     * the casts.
     */
    class SetLikeTask extends AsyncTask<Object, Void, Void> {

        Long result;
        Long ownerId;
        Long postId;
        int position;
        ba post;
        ViewHolder holder;
        boolean failed;

        protected  Void setLike(Object... pars){
            ownerId = (Long) pars[0];
            postId = (Long)pars[1];
            position = (Integer)pars[2];

            try {
                // Any exception only marks the task failed; finishSetLike then uses that flag to
                // roll back the optimistic like.
                result = apiClient.a(ownerId, postId, false, null, null, null);
            } catch (Exception ex) {
                failed = true;
                Utils.logError("Can't set like. " + ex.getMessage());
            }
            return null;
        };

        protected void finishSetLike(Void res){
            // This calls AsyncTask's own onPostExecute directly, then puts the local like back
            // if the request failed.
            super.onPostExecute(res);
            // The rollback runs only if the post still shows as liked. If the user has already
            // unliked it again, the flag and count are left alone. For example, a failed like with
            // count 5 goes back to false and 4.
            if (failed && post != null && post.p) {
                post.p = false;
                post.o--;
                // The row is repainted only if the likes button still carries this post; a
                // recycled row showing another post is left untouched.
                if (holder != null && ((PostTag)holder.likesButton.getTag()).post == post) {
                    updateLikeButton(post, holder);
                }
            }
        }

        @Override
        protected Void doInBackground(Object... pars) {
            return setLike(pars);
        }

        @Override
        protected void onPostExecute(Void result) {
                      finishSetLike(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Mirror of SetLikeTask for removing a like. The caller sets post and holder the same way, and
     * the parameter order is the same.
     */
    class DeleteLikeTask extends AsyncTask<Object, Void, Void> {

        Long result;
        private Long ownerId;
        private Long postId;
        private int position;
        ba post;
        ViewHolder holder;
        boolean failed;

        protected  Void deleteLike(Object... pars){
            ownerId = (Long) pars[0];
            postId = (Long)pars[1];
            position = (Integer)pars[2];
            try {
                result = apiClient.e(ownerId, postId);
            } catch (Exception ex) {
                failed = true;
                Utils.logError("Can't delete like. " + ex.getMessage());
            }
            return null;
        };

        /**
         * On failure it restores the like, but only while the post still shows as unliked, and it
         * repaints only if the row still holds this post.
         */
        protected void finishDeleteLike(Void res){
            super.onPostExecute(res);
            if (failed && post != null && !post.p) {
                post.p = true;
                post.o++;
                if (holder != null && ((PostTag)holder.likesButton.getTag()).post == post) {
                    updateLikeButton(post, holder);
                }
            }
        }

        @Override
        protected Void doInBackground(Object... pars) {
            return deleteLike(pars);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishDeleteLike(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Opens the image viewer for a photo attachment. The view's PlayCounts tag holds the photo
     * index under key 0 and the post position under key 1. Every photo of that post is passed as
     * parallel URL, pid and uid lists, so the viewer can page through them starting at the tapped
     * index.
     */
    View.OnClickListener onPhotoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (v instanceof ResizableImageView){
                    ImageView imageView = (ImageView) v;
                    PlayCounts pc = (PlayCounts)imageView.getTag();
                    HashMap<Integer, Integer> counts =  pc.counts;
                    int photoPosition = counts.get(0);
                    int post_position = counts.get(1);

                    // These lists are adapter fields shared by all clicks, so they must be cleared
                    // before refilling or earlier photos would pile up.
                    imageUrls.clear();
                    pids.clear();
                    uids.clear();
                    ba item = posts.get(post_position);

                    for (int ix = 0; ix < item.g.a.size(); ix++) {
                        Photo photo = item.g.a.get(ix);
                        imageUrls.add(Photo.a(photo));
                        pids.add(String.valueOf(photo.a));
                        uids.add(String.valueOf(photo.e));
                    }
                    Intent intent = new Intent(activity, VkImageViewerActivity.class);
                    intent.putExtra("uids", uids);
                    intent.putExtra("pids", pids);
                    intent.putExtra("imagesURLs", imageUrls);
                    intent.putExtra("position", photoPosition);
                    activity.startActivity(intent);
                }
            } catch (Exception ex) { }
        }
    };

    /**
     * The play control sits two levels below an AudioView. Its grandparent supplies the track
     * index and the post position, and the post's audio list is queued from that track.
     */
    View.OnClickListener onAudioPlayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                ViewParent vp = v.getParent().getParent();
                if (vp instanceof AudioView) {
                    int position = ((AudioView)vp).getPosition();
                    int postPosition = ((AudioView)vp).getPostPosition();
                    Utils.playQueue(posts.get(postPosition).g.c, position);
                }
            } catch (Exception ex) { }
        }
    };

    /**
     * Queues the post's audio from the tapped track like the play listener does, then also opens
     * MainFragmentActivity with fragment extra 27.
     */
    View.OnClickListener onAudioOpenListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (v instanceof AudioView) {
                    int position = ((AudioView)v).getPosition();
                    int postPosition = ((AudioView)v).getPostPosition();
                    Utils.playQueue(posts.get(postPosition).g.c, position);
                    Intent intent = new Intent(activity.getApplicationContext(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 27);
                    activity.startActivity(intent);
                }
            } catch (Exception ex) { }
        }
    };

    /**
     * Attached to the repost button. It opens the share dialog of whichever host type the activity
     * is, passing post id e_3, owner b and the row position; other hosts do nothing.
     */
    View.OnClickListener onOwnerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                PostTag pt = (PostTag)v.getTag();
                ba post = pt.post;
                int position = pt.position;
                if (activity instanceof ProfileActivity) {
                    ((ProfileActivity)activity).showShareDialog(post.e_3, post.b, position);
                } else if (activity instanceof GroupActivity) {
                    ((GroupActivity)activity).showSharePostDialog(post.e_3, post.b, position);
                }
            } catch (Exception ex) { }
        }
    };

    /**
     * Toggles the like on the tapped post and repaints the button at once. The network task only
     * matters if it fails.
     */
    View.OnClickListener onLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                PostTag pt = (PostTag)v.getTag();
                ba post = pt.post;
                ViewHolder holder = pt.holder;
                int position = pt.position;

                // Local state changes at once, before the request finishes. If the request
                // fails, the task puts the flag and count back. The
                // like branch starts its task before changing the flag; the other branch changes
                // it first.
                if (post.p==false) {
                    long postId = post.e_3;
                    long ownerId = post.b;
                    SetLikeTask setTask = new SetLikeTask();
                    setTask.post = post;
                    setTask.holder = holder;
                    // Tasks run on the thread pool executor, so quick repeated taps can have
                    // several like and unlike requests in flight that finish in any order.
                    // onPostExecute runs on the UI thread after this handler returns, so the
                    // rollback check always sees the flag set here.
                    setTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, postId, position);
                    post.p = true;
                    post.o++;
                } else {
                    long postId = post.e_3;
                    long ownerId = post.b;
                    post.p = false;
                    post.o--;
                    DeleteLikeTask deleteTask = new DeleteLikeTask();
                    deleteTask.post = post;
                    deleteTask.holder = holder;
                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, postId, position);
                }
                updateLikeButton(post, holder);
            } catch (Exception ex) { }
        }
    };

    /**
     * Opens the post's comments (fragment extra 4) in FloatingActivity or MainFragmentActivity,
     * depending on isFloating. It passes the post's names, ids, photo and unparsed data as extras.
     */
    View.OnClickListener onCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                PostTag pt = (PostTag)v.getTag();
                ba post = pt.post;
                int position = pt.position;
                Intent intent;
                if (isFloating) {
                    intent = new Intent(activity, FloatingActivity.class);
                } else {
                    intent = new Intent(activity, MainFragmentActivity.class);
                }
                intent.putExtra("fragment", 4);
                intent.putExtra("owner_id", ownerId);
                intent.putExtra("post_id", post.e_3);
                intent.putExtra("first_name", post.s);
                intent.putExtra("last_name", post.t);
                intent.putExtra("signer_name", post.n);
                intent.putExtra("copy_owner_name", post.u);
                intent.putExtra("group_name", post.v);
                intent.putExtra("photo_medium_rec", post.w);
                intent.putExtra("copy_owner_id", post.z);
                intent.putExtra("unparsed", post.C);
                // True when the adapter's owner is the signed-in user.
                intent.putExtra("mypage", ownerId.longValue() == AccountCache.userId);
                intent.putExtra("comment", true);
                activity.startActivity(intent);
            } catch (Exception ex) { }
        }
    };

    /**
     * The tag is the id set in getView. Negative ids open as groups; zero and positive ids open as
     * profiles.
     */
    View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Long uid = (Long) v.getTag();
                if (uid < 0) {
                    Utils.openGroup(uid, v);
                } else {
                    Utils.openProfile(uid, v);
                }
            } catch (Exception ex) { }

        }
    };

    /**
     * Liked posts get the theme overlay color and the tinted icon; others get a fixed opaque color
     * and the plain icon. The count appears only when it is above zero, so 0 shows an empty label.
     */
    void updateLikeButton(ba post, ViewHolder holder) {
        if (post.p == true) {
            holder.likesButton.setTextColor(Lounge.themeManager.overlayColor);
            holder.likesButton.setImageBitmap(likeIconActive);
        } else {
            holder.likesButton.setTextColor(0xFF9C9C9C);
            holder.likesButton.setImageBitmap(likeIcon);
        }
        if (post.o > 0) {
            holder.likesButton.setText(String.valueOf(post.o));
        } else {
            holder.likesButton.setText("");
        }
    }

    /**
     * Same scheme as updateLikeButton, driven by the repost flag j and the repost count i.
     */
    void updateRepostButton(ba post, ViewHolder holder) {
        if (post.j) {
            holder.repostButton.setTextColor(Lounge.themeManager.overlayColor);
            holder.repostButton.setImageBitmap(repostIconActive);
        } else {
            holder.repostButton.setTextColor(0xFF9C9C9C);
            holder.repostButton.setImageBitmap(repostIcon);
        }
        if (post.i > 0) {
            holder.repostButton.setText(String.valueOf(post.i));
        } else {
            holder.repostButton.setText("");
        }
    }

    /**
     * Looks up the title for the section and returns the last position starting with that
     * character. An out-of-range section throws inside the try and yields 0.
     */
    @Override
    public int getPositionForSection(int section) {
        try{
            String letter = sectionTitles[section];
            int resultPosition = sectionIndexMap.get(letter);
            return resultPosition;
        }catch (Exception ex){
            return 0;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        try{


            return 1;

        }catch (Exception ex){
            return 0;
        }
    }

    /**
     * Returns the sorted array built in the constructor; it is not rebuilt when posts change.
     */
    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Rows are inflated once and then recycled. Binding is skipped when the recycled row already
     * shows this position and post id, but the slide animation check still runs on every call.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The photo width follows the current parent width minus the card offset. It is capped at
        // maxPhotoWidth only in the tablet (landscape) layout.
        photoWidth = (int) parent.getWidth() - cardWidthOffset;
        if (photoWidth > maxPhotoWidth && isTabletLayout) {
            photoWidth = (int) maxPhotoWidth;
        }
        ViewHolder holder = null;
        // On a new row every child view is looked up once, the listeners are attached, and empty
        // PostTags are placed on the three buttons for the binding below to fill.
        if (view == null) {
            view = inflater.inflate(R.layout.vk_profile_card, null, false);
            holder = new ViewHolder();

            holder.photoNote = (TextView)view.findViewById(R.id.photoNote);

                holder.nameText = (TextView)view.findViewById(R.id.vkProfileCardName);

            holder.dateText = (TextView)view.findViewById(R.id.vkProfileCardDate);
            holder.messageText = (TextView)view.findViewById(R.id.vkProfileCardMessage);
            holder.signerIdText = (TextView)view.findViewById(R.id.vkProfileCardSignerID);
            holder.signerIdLayout = (View)view.findViewById(R.id.vkProfileCardSignerIDLayout);
            holder.copyOwnerText = (TextView)view.findViewById(R.id.vkProfileCardCopyOwnerName);
            holder.copyText = (TextView)view.findViewById(R.id.vkProfileCardCopyText);
            holder.spareImage = (ImageView)view.findViewById(R.id.fixed);
            holder.avatarImage = (ImageView)view.findViewById(R.id.vkProfileCardAvatar);
            holder.likesButton = (ImageTextButton)view.findViewById(R.id.vkProfileCardLikesButton);
            holder.likesButton.setFocusable(false);
            holder.commentsButton = (ImageTextButton)view.findViewById(R.id.vkProfileCardCommentsButton);
            holder.commentsButton.setFocusable(false);
            holder.commentsButton.setImageBitmap(commentIcon);
            holder.repostButton = (ImageTextButton)view.findViewById(R.id.vkProfileCardRepostButton);
            holder.repostButton.setFocusable(false);
            holder.copyDateText = (TextView)view.findViewById(R.id.vkProfileCardCopyDate);
            holder.copyImage = (ImageView)view.findViewById(R.id.vkProfileCardCopyImage);
            holder.videoAttachment = (ViewGroup) view.findViewById(R.id.vkProfileCardVideoAttachment);
            holder.photoAttachment = (ViewGroup)view.findViewById(R.id.vkProfileCardPhotoAttachment);
            holder.docAttachment = (ViewGroup)view.findViewById(R.id.vkProfileCardDocAttachment);
            holder.linkAttachment = (ViewGroup)view.findViewById(R.id.vkProfileCardLinkAttachment);
            holder.photoAttachmentScroll = (View)view.findViewById(R.id.vkProfileCardPhotoAttachmentScrollView);
            holder.attachmentsLayout = (View)view.findViewById(R.id.vkProfileCardAttachmentsLayout);
            holder.copyUserLayout = (View)view.findViewById(R.id.vkProfileCardCopyUSERLayout);
            holder.onlineText = (TextView)view.findViewById(R.id.vkProfileCardOnline);
            holder.audioAttachment = (ViewGroup)view.findViewById(R.id.vkProfileCardAudioAttachment);
            holder.attachmentsLayout.setFocusable(false);
            holder.photoAttachmentScroll.setFocusable(false);
            holder.videoAttachmentScroll = (View)view.findViewById(R.id.vkProfileCardVideoAttachmentScrollView);
            holder.videoAttachmentScroll.setFocusable(false);
            holder.showMoreText = (TextView)view.findViewById(R.id.show_more_text);
            holder.showMoreText.setTextColor(Lounge.themeManager.overlayColor);

            holder.avatarImage.setOnClickListener(onAvatarClickListener);
            holder.signerIdLayout.setOnClickListener(onAvatarClickListener);
            holder.likesButton.setOnClickListener(onLikeClickListener);
            holder.likesButton.setTag(new PostTag());
            holder.repostButton.setOnClickListener(onOwnerClickListener);
            holder.repostButton.setTag(new PostTag());
            holder.commentsButton.setOnClickListener(onCommentClickListener);
            holder.commentsButton.setTag(new PostTag());

            view.setTag(holder);
        }
        // Read back from the view tag, so both new and recycled rows end up with a holder here.
        holder = (ViewHolder)view.getTag();
        ba post = posts.get(position);
        // Rebind only when the recycled view shows a different post
        if (holder.boundPosition!=position | holder.boundPostId!= post.e_3) {
            holder.boundPosition = position;
            holder.boundPostId = post.e_3;
            // Reset on every rebind; the text checks below can make it visible again, and a view
            // that skips rebinding keeps its current state.
            holder.showMoreText.setVisibility(View.GONE);

            // The spare image follows the D flag. Visibility is changed only when it differs, so
            // no redundant calls are made.
            if (post.D){
                if (holder.spareImage.getVisibility()== View.GONE){
                    holder.spareImage.setVisibility(View.VISIBLE);
                }

            }else{
                if (holder.spareImage.getVisibility()== View.VISIBLE){
                    holder.spareImage.setVisibility(View.GONE);
                }

            }

            // The signer row shows only for a nonzero m. Its tag becomes m, so the avatar listener
            // opens that signer.
            if (post.m != 0) {
                holder.signerIdLayout.setVisibility(View.VISIBLE);
                holder.signerIdText.setText(post.n);
                holder.signerIdLayout.setTag(post.m);
            } else {
                holder.signerIdLayout.setVisibility(View.GONE);
            }

            // The avatar's tag is the id the shared avatar listener reads, so its sign picks group
            // or profile.
            holder.avatarImage.setTag(post.a);

            // When F is false the name is the first and last name and the online badge follows G;
            // when F is true only s is shown and the badge is hidden.
            if (!post.F) {
                if (post.G) {
                    holder.onlineText.setVisibility(View.VISIBLE);
                }else {
                    holder.onlineText.setVisibility(View.GONE);
                }
                holder.nameText.setText(post.s+" "+post.t);
                imageLoader.displayImage(post.w, holder.avatarImage, Lounge.thumbnailOptions);
            } else {
                holder.onlineText.setVisibility(View.GONE);
                holder.nameText.setText(post.s);
                imageLoader.displayImage(post.w, holder.avatarImage, Lounge.thumbnailOptions);
            }
            if (post.d.length() == 0) {
                holder.messageText.setVisibility(View.GONE);
            } else {

                // Texts longer than 200 characters are cut to 199 plus "...". A 250-character
                // message shows 199 characters and the show-more label.
                if (post.d.length() > 200) {
                    holder.messageText.setText(post.d.toString().substring(0, 199) + "...");
                    holder.showMoreText.setVisibility(View.VISIBLE);
                } else {
                    holder.messageText.setText(post.d);
                }

                holder.messageText.setVisibility(View.VISIBLE);

            }


            holder.dateText.setText(Utils.formatDateTime(post.c, true));
            holder.copyDateText.setText(Utils.formatDateTime(post.y, true));
            // The sign of z picks the repost source: positive uses the person name u, negative
            // uses the group name v, and zero hides the copy block.
            if (post.z > 0) {
                holder.copyOwnerText.setText(post.u);
                holder.copyUserLayout.setVisibility(View.VISIBLE);
                imageLoader.displayImage(post.x, holder.copyImage, Lounge.thumbnailOptions);
            } else if (post.z < 0) {
                holder.copyOwnerText.setText(post.v);
                holder.copyUserLayout.setVisibility(View.VISIBLE);
                imageLoader.displayImage(post.x, holder.copyImage, Lounge.thumbnailOptions);
            } else {
                holder.copyUserLayout.setVisibility(View.GONE);
            }
            // The copied text is shortened by the same 200-character rule. Either text being long
            // is enough to show the show-more label.
            if (post.B.length() == 0) {
                holder.copyText.setVisibility(View.GONE);
            } else {
                if (post.B.length() > 200) {
                    holder.copyText.setText(post.B.toString().substring(0, 199) + "...");
                    holder.showMoreText.setVisibility(View.VISIBLE);
                } else {
                    holder.copyText.setText(post.B);
                }
                holder.copyText.setVisibility(View.VISIBLE);
            }
            // The comments button shows its count only when it is above zero and is hidden
            // otherwise.
            if (post.h > 0) {
                holder.commentsButton.setText(String.valueOf(post.h));
                if (holder.commentsButton.getVisibility() == View.GONE) {
                    holder.commentsButton.setVisibility(View.VISIBLE);
                }
            } else if (holder.commentsButton.getVisibility() == View.VISIBLE) {
                holder.commentsButton.setVisibility(View.GONE);
            }
            updateLikeButton(post, holder);
            updateRepostButton(post, holder);

            // The recycled PostTags are refreshed so the click listeners act on this post and
            // position, not the row's previous one.
            PostTag p1 = (PostTag)holder.likesButton.getTag();
            p1.holder = holder;
            p1.position = position;
            p1.post = post;
            PostTag p2 = (PostTag)holder.repostButton.getTag();
            p2.position = position;
            p2.post = post;
            PostTag p3 = (PostTag)holder.commentsButton.getTag();
            p3.position = position;
            p3.post = post;

            // The attachment binder fills the attachment views for this post, sized to photoWidth.
            int lastindex = attachmentLayout.bindAttachments(holder, post.g, position, photoWidth);
            // & binds tighter than |, so this reads as "negative index and (both b and a positive,
            // or both negative)". A zero in either id fails the test. When it passes, the message
            // is replaced with the updated-photo label.
            if (lastindex < 0 & (post.b > 0 & post.a > 0 | post.b < 0 & post.a < 0)) {
                holder.messageText.setText(updatedPhotoLabel);
                holder.messageText.setVisibility(View.VISIBLE);
            }
        }
        // For example, scrolling down through rows 0, 1 and 2 raises the count to 3, so returning
        // to row 1 does not animate it again. The count rises even when the list-animation
        // preference is off, so switching it on later does not replay rows already passed.
        if (animationEnabled==true & position>=animatedCount){
            if (AppPreferences.listAnimation){
            view.startAnimation(obtainAnimation());
            }
            animatedCount++;

        }

        return view;
    }



}
