/*
 * Adapts a list of posts into card rows for a ListView, with fast-scroll sections and optimistic
 * like toggling. getView inflates a card once, caches its child views in a ViewHolder, and rebinds
 * only when the row's position or post id changes, handing attachments to PostAttachmentsBinder.
 * One shared instance of each click listener serves every row, and each listener finds its post
 * through the view's tag: an ItemTag, a Long id, a PlayCounts or the parent AudioView. A like tap
 * flips the post's flag and count at once, then runs LikeTask or UnlikeTask on the thread pool,
 * which undoes the change on the main thread if the request throws.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.fragments.CatalogFeedFragment;
import com.quavoto.views.AudioView;
import com.quavoto.views.ImageTextButton;
import com.quavoto.views.ResizableImageView;
import com.perm.kate.api.Photo;
import com.perm.kate.api.a_2;
import com.perm.kate.api.ad;
import com.perm.kate.api.l;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The posts list is shared with the ArrayAdapter base class, so getView and the click listeners
 * index the same list that notifyDataSetChanged reports on.
 */
public class ProfileCardAdapter extends ArrayAdapter<ad> implements Filterable, SectionIndexer {

    /**
     * Decides which activity openPostListener starts: FloatingActivity when true,
     * MainFragmentActivity otherwise.
     */
    boolean floatingMode = false;

    /**
     * Positions below this count are never animated again. getView raises it by one each time it
     * animates a new position. For example, with animate true and a count of 3, binding position 3
     * animates and raises the count to 4, and scrolling back to position 2 shows no animation.
     */
    public int animatedCount = 0;

    /**
     * Master switch for the row entrance animation. AppPreferences.listAnimation must also be set
     * for the animation to actually play.
     */
    public boolean animate = false;

    /**
     * The process-wide image loader. It loads avatars and comment images into row ImageViews and
     * supplies the disc cache passed to the attachment binder.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * These three lists are reused as buffers by photoClickListener. They are cleared and refilled
     * in step on each photo click, so the same index refers to the same photo in every list.
     */
    ArrayList<String> photoUrls = new ArrayList<String>();
    ArrayList<String> photoUids = new ArrayList<String>();
    ArrayList<String> photoPids = new ArrayList<String>();
    boolean commentsMode = false;
    boolean groupMode = false;
    /**
     * Width available to attachments in a row. It is recomputed from the parent's width each time
     * a new row is inflated and passed to bindAttachments.
     */
    int itemWidth = 0;
    /**
     * Total horizontal space taken by card padding and side spacing. It is fixed in the
     * constructor and subtracted from the parent width in getView.
     */
    int horizontalPadding = 0;
    /**
     * Set from the orientation at construction. When true, itemWidth is capped at maxPhotoWidth.
     */
    boolean limitWidth = false;
    /**
     * The hosting fragment. repostListener checks its concrete type to pick which share dialog to
     * open; when it is null or of another type, a repost tap does nothing.
     */
    Fragment fragment;
    /**
     * Opens the full post with its comments. It reads the post from the ItemTag on the comments
     * button, which getView refreshes only in news mode, and packs the post's fields into the
     * intent extras.
     */
    final View.OnClickListener openPostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ItemTag tag = (ItemTag) v.getTag();
                ad post = tag.post;
                int position = tag.position;

                Intent intent = null;
                if (floatingMode)
                    intent = new Intent(context, FloatingActivity.class);
                else
                    intent = new Intent(context, MainFragmentActivity.class);

                intent.putExtra("fragment", 4);
                intent.putExtra("owner_id", post.b);
                intent.putExtra("post_id", post.e_3);
                intent.putExtra("first_name", post.l_3);
                intent.putExtra("last_name", post.m);
                intent.putExtra("signer_name", post.j);
                intent.putExtra("copy_owner_name", post.o);
                intent.putExtra("group_name", post.p);
                intent.putExtra("photo_medium_rec", post.n);
                intent.putExtra("copy_owner_id", post.f);
                intent.putExtra("unparsed", post.F);
                // Marks the post as the user's own page when its owner id equals the cached
                // account id.
                intent.putExtra("mypage", post.b == AccountCache.userId);
                intent.putExtra("comment", true);
                intent.putExtra("from_news", true);

                // The surrounding catch swallows any exception, such as a missing or foreign tag
                // or a failed activity start, so a bad tap is ignored instead of crashing the
                // list.
                context.startActivity(intent);
            } catch (Exception ex) {
            }
        }
    };
    /**
     * Opens a share UI for the tapped post through the hosting fragment. The post and its position
     * come from the ItemTag on the repost button.
     */
    final View.OnClickListener repostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ItemTag tag = (ItemTag) v.getTag();
                final ad post = tag.post;
                int position = tag.position;
                if (fragment != null) {
                    final long postId = post.e_3;
                    // Owner id falls back from b to c. For example, b = 0 and c = -42 gives -42,
                    // and when both are 0 the result is 0.
                    final long ownerId = (post.b != 0) ? post.b : (post.c != 0) ? post.c : 0;
                    // Only these five fragment types are handled. SearchFragment uses
                    // showSharePicker and the others use showShareDialog, all with the same post
                    // id, owner id and position.
                    if (fragment instanceof NewsFragment) {
                        ((NewsFragment) fragment).showShareDialog(postId, ownerId, position);
                    } else if (fragment instanceof CommentsFragment2) {
                        ((CommentsFragment2) fragment).showShareDialog(postId, ownerId, position);
                    } else if (fragment instanceof SearchFragment) {
                        ((SearchFragment) fragment).showSharePicker(postId, ownerId, position);
                    } else if (fragment instanceof BookmarksFragment) {
                        ((BookmarksFragment) fragment).showShareDialog(postId, ownerId, position);
                    } else if (fragment instanceof CatalogFeedFragment) {
                        ((CatalogFeedFragment) fragment).showShareDialog(postId, ownerId, position);
                    }
                }
            } catch (Exception ex) {
            }
        }
    };
    /**
     * Toggles the like on the tapped post. It uses the ItemTag on the likes button, which also
     * carries the holder so the tasks can redraw the right row.
     */
    final View.OnClickListener likeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {

                ItemTag tag = (ItemTag) v.getTag();
                ad post = tag.post;
                ViewHolder holder = tag.holder;
                int position = tag.position;

                // The like is applied optimistically. The flag and count flip at once and the
                // request runs in the background. If the request throws, the task puts the flag
                // and count back.
                if (!post.t) {
                    final long pid = post.e_3;
                    final long ownerId = (post.b != 0) ? post.b : (post.c != 0) ? post.c : 0;
                    LikeTask likeTask = new LikeTask();
                    likeTask.post = post;
                    likeTask.holder = holder;
                    // The task is started before the flag flips. This is still safe because
                    // onPostExecute is posted to the main thread and cannot run before this click
                    // handler returns, so the rollback check in deliverResult always sees the
                    // flipped flag.
                    likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, pid, position);
                    post.t = true;
                    post.s++;
                } else {
                    final long postId = post.e_3;
                    final long ownerId = (post.b != 0) ? post.b : (post.c != 0) ? post.c : 0;
                    // Here the flip happens before the task starts. UnlikeTask's rollback also
                    // runs later on the main thread, so the order makes no difference to the check
                    // it performs.
                    post.t = false;
                    post.s--;
                    UnlikeTask unlikeTask = new UnlikeTask();
                    unlikeTask.post = post;
                    unlikeTask.holder = holder;
                    unlikeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ownerId, postId, position);

                }
                // Redraws the button at once from the flipped values, without waiting for the
                // network result.
                bindLikes(post, holder);
            } catch (Exception ex) {
            }
        }
    };
    /**
     * Opens a group or a profile from the Long id tagged on the avatar or signer layout. A
     * negative id opens a group, so -15 calls openGroup and 15 calls openProfile. A null tag fails
     * on unboxing and is swallowed by the catch.
     */
    final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                Long id = (Long) v.getTag();
                if (id < 0) {
                    //group
                    Utils.openGroup(id.longValue(), v);
                } else {
                    //user
                    Utils.openProfile(id.longValue(), v);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * One ItemTag is created per button when a row is inflated and is then mutated on every
     * rebind. Only the likes button's tag gets the holder; the repost and comments tags carry just
     * position and post.
     */
    public static class ItemTag {//attached to the like, repost and comment buttons for fast access in their click listeners
        ViewHolder holder;
        int position;
        ad post;
    }

    /**
     * The live list the adapter reads by position. Its order must match what the ListView shows,
     * because the listeners resolve posts through stored positions.
     */
    private final List<ad> posts;
    Typeface typeface;

    Activity context;
    /**
     * Upper bound, in pixels, for itemWidth when limitWidth is on.
     */
    float maxPhotoWidth;
    Resources resources;
    int attachHeight;
    private LayoutInflater inflater;
    private a_2 api;
    DiscCacheAware displayOptions;
    /**
     * Pool of reusable entrance animations. obtainAnimation takes one from the pool, and each
     * animation's end listener puts it back.
     */
    private ArrayList<Animation> recycledAnimations;
    String expandText;
    PostAttachmentsBinder attachmentLayoutHelper;
    /**
     * Snapshot copy of the posts taken at construction. Later changes to posts are not reflected
     * in it.
     */
    public List<ad> postsCopy;
    /**
     * Maps the first character of each post's c value, as a string, to the last position that
     * starts with that character. getPositionForSection reads it by section title.
     */
    HashMap<String, Integer> sectionIndex;
    /**
     * The sorted keys of sectionIndex, built once in the constructor and returned as the
     * fast-scroll sections.
     */
    String[] sectionTitles;
    /**
     * The icons are decoded once here and shared by every row. The tinted variants mark a set like
     * or repost flag.
     */
    Bitmap likedIconTinted;
    Bitmap likeIcon;
    Bitmap repostedIconTinted;
    Bitmap repostIcon;
    Bitmap commentIcon;
    String updatedPhotoText;
    String taggedPhotosText;
    /**
     * 40dp converted to pixels.
     */
    int minHeight;

    /**
     * Precomputes everything rows share: section index, API client, icons, padding and the
     * animation pool. It must run on a thread that can touch the Activity's resources and window
     * service.
     */
    public ProfileCardAdapter(Activity context, List<ad> posts, boolean commentsMode, boolean groupMode, Fragment fragment) {

        super(context, R.layout.vk_profile_card, posts);
        this.context = context;
        this.posts = posts;
        this.groupMode = groupMode;
        this.commentsMode = commentsMode;
        this.fragment = fragment;
        postsCopy = new ArrayList<ad>(this.posts);
        sectionIndex = new HashMap<String, Integer>();
        int size = posts.size();
        // Later positions overwrite earlier ones for the same character. For example, c values
        // 123, -5, 150 give "1"→2 and "-"→1. String.valueOf on a number always yields at least one
        // character, so substring(0, 1) cannot fail.
        for (int i = 0; i < size; i++) {
            String sectionTitle = String.valueOf(posts.get(i).c).substring(0, 1);
            sectionIndex.put(sectionTitle, i);
        }
        Set<String> sectionTitleSet = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionTitleSet);
        // Natural string order puts "-" before digits, so for the example above the titles become
        // ["-", "1"].
        Collections.sort(sectionList);
        sectionTitles = new String[sectionList.size()];
        sectionList.toArray(sectionTitles);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        api = new a_2(AccountCache.token, AppConfig.appId);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ROBOLOSLAB-REGULAR.TTF");
        maxPhotoWidth = context.getResources().getDimension(R.dimen.max_photo_layout_width);
        screenHeight = (int) ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        resources = context.getResources();
        // The tinted variants go through the theme manager. The plain variants are decoded
        // separately so that tinting never alters them.
        likedIconTinted = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_heart));
        likeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_heart);
        repostedIconTinted = Lounge.themeManager.applyTint(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rupor));
        repostIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rupor);
        commentIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_comm);
        attachHeight = resources.getDimensionPixelSize(R.dimen.profile_card_photo_attach_height);
        displayOptions = imageLoader.getDiscCache();
        expandText = context.getString(R.string.expand_text);
        int actionbarSize = context.getResources().getDimensionPixelSize(R.dimen.actionbar_size);
        int paddingMultiplier = context.getResources().getInteger(R.integer.side_card_padding_multiplier);
        // Integer division happens first. For example, an action bar of 56px with multiplier 1
        // gives 56/3 = 18, times 1 times 2 = 36. Side spacing of 8px adds 16, and 9dp in pixels is
        // added on top.
        horizontalPadding = actionbarSize / 3 * paddingMultiplier * 2 +
                context.getResources().getDimensionPixelSize(R.dimen.profile_card_side_spacing) * 2 + //padding from both sides
                Utils.dpToPx(9.0F);
        // Orientation is sampled only here, so rotating without recreating the adapter keeps the
        // old limit.
        limitWidth = Utils.isLandscape();
        // The binder receives the audio and photo listeners, so attachment views it builds route
        // taps back to this adapter's handlers.
        attachmentLayoutHelper = new PostAttachmentsBinder(displayOptions, attachHeight, context);
        attachmentLayoutHelper.setClickListeners(audioOpenListener, audioClickListener, photoClickListener);
        adminLabel = context.getString(R.string.administrator);
        updatedPhotoText = resources.getString(R.string.updatedPhoto);
        taggedPhotosText = resources.getString(R.string.wasTaggedInPhotos);
        //Create 5 reusable animations
        recycledAnimations = new ArrayList<Animation>();
        // Five animations are preloaded. Each listener captures its own animation and returns it
        // to the pool when it ends, so a finished animation is always available again.
        for (int i = 0; i < 5; i++) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.top_to_down);
            final Animation cachedAnimation = anim;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recycledAnimations.add(cachedAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            recycledAnimations.add(cachedAnimation);
        }
        minHeight = Utils.dpToPx(40.0F);
    }

    /**
     * Returns the first pooled animation, removing it so two rows never share one in flight. When
     * the pool is empty, a new animation is built with the same return-to-pool listener, so the
     * pool grows to the peak number of rows animating at once.
     */
    private Animation obtainAnimation() {
        if (recycledAnimations.size() > 0) {
            Animation existedAnim = recycledAnimations.get(0);
            recycledAnimations.remove(existedAnim);
            Utils.logInfo("Return existed animation");
            return existedAnim;
        } else {
            Utils.logInfo("Return new animation");
            Animation newAnim = AnimationUtils.loadAnimation(context, R.anim.top_to_down);
            final Animation cachedAnimation = newAnim;
            newAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    recycledAnimations.add(cachedAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return newAnim;
        }
    }

    /**
     * Redraws visible rows only where a holder's bound position or post id differs. Other rows
     * keep their old views because getView skips rebinding them.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Plays a post's audio queue starting at the tapped track. The tapped view sits two levels
     * below an AudioView, which supplies both the track index and the post position; the queue is
     * post.Q.c.
     */
    final View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                ViewParent parentObject = v.getParent().getParent();
                if (parentObject instanceof AudioView) {
                    int position = ((AudioView) parentObject).getPosition();
                    int postPosition = ((AudioView) parentObject).getPostPosition();
                    Utils.playQueue(posts.get(postPosition).Q.c, position);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Like audioClickListener, but here the AudioView itself is tapped. After starting playback it
     * also opens screen 27 of MainFragmentActivity.
     */
    final View.OnClickListener audioOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                if (v instanceof AudioView) {
                    int position = ((AudioView) v).getPosition();
                    int postPosition = ((AudioView) v).getPostPosition();
                    Utils.playQueue(posts.get(postPosition).Q.c, position);

                    Intent intent = new Intent(context.getApplicationContext(), MainFragmentActivity.class);
                    intent.putExtra("fragment", 27);
                    context.startActivity(intent);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Opens the image viewer on the tapped photo. The view's PlayCounts tag maps key 0 to the
     * photo index and key 1 to the post position.
     */
    final View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                if (v instanceof ResizableImageView) {
                    PlayCounts playCounts = (PlayCounts) ((ImageView) v).getTag();
                    HashMap<Integer, Integer> counts = playCounts.counts;
                    int position = counts.get(0);
                    int postPosition = counts.get(1);

                    // Clearing first means the intent carries only this post's photos, not
                    // leftovers from an earlier tap.
                    photoUrls.clear();
                    photoPids.clear();
                    photoUids.clear();
                    ad post = posts.get(postPosition);
                    // All three lists are filled in the order of post.Q.a, so the photo index from
                    // key 0 points at the same photo in each list.
                    for (int n = 0; n < post.Q.a.size(); n++) {
                        Photo p = post.Q.a.get(n);
                        photoUrls.add(Photo.a(p));
                        photoPids.add(String.valueOf(p.a));
                        photoUids.add(String.valueOf(p.e));
                    }
                    Intent intent = new Intent(context, VkImageViewerActivity.class);
                    intent.putExtra("uids", photoUids);
                    intent.putExtra("pids", photoPids);
                    intent.putExtra("imagesURLs", photoUrls);
                    intent.putExtra("position", position);
                    context.startActivity(intent);
                }
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Draws the like button from the post's t flag and s count. This is called both during
     * rebinding and straight from the like listener and tasks, because getView skips rebinding
     * when only these fields change.
     */
    void bindLikes(ad post, ViewHolder holder) {
        if (post.t) {
            holder.likesButton.setTextColor(Lounge.themeManager.overlayColor);
            holder.likesButton.setImageBitmap(likedIconTinted);
        } else {
            // Opaque grey used for the inactive state.
            holder.likesButton.setTextColor(0xFF9C9C9C);
            holder.likesButton.setImageBitmap(likeIcon);
        }
        // A count of zero or below shows no number, only the icon.
        if (post.s > 0) {
            holder.likesButton.setText(String.valueOf(post.s));
        } else {
            holder.likesButton.setText("");
        }
    }

    /**
     * Mirrors bindLikes for reposts, using the v flag and the u count.
     */
    void bindReposts(ad post, ViewHolder holder) {
        if (post.v) {
            holder.repostButton.setTextColor(Lounge.themeManager.overlayColor);
            holder.repostButton.setImageBitmap(repostedIconTinted);
        } else {
            holder.repostButton.setTextColor(0xFF9C9C9C);
            holder.repostButton.setImageBitmap(repostIcon);
        }
        if (post.u > 0) {
            holder.repostButton.setText(String.valueOf(post.u));
        } else {
            holder.repostButton.setText("");
        }
    }

    /**
     * Looks up the section title, then returns its last stored position. For titles ["-", "1"],
     * section 1 returns 2. An index outside the array, negative included, throws a subclass of
     * IndexOutOfBoundsException and yields 0.
     */
    @Override
    public int getPositionForSection(int arg0) {
        int astWord;
        try {
            astWord = sectionIndex.get(sectionTitles[arg0]);
        } catch (IndexOutOfBoundsException e) {
            astWord = 0;
        }
        return astWord;
    }

    @Override
    public int getSectionForPosition(int arg0) {
        return 1;
    }

    /**
     * Returns the array built in the constructor; it is not rebuilt when the list changes.
     */
    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Height of the default display in pixels, read once in the constructor.
     */
    int screenHeight = 0;

    /**
     * Caches a row's child views so findViewById runs only at inflation. The bound position and
     * post id record what the row currently shows.
     */
    public static class ViewHolder {
        protected TextView photoNote;
        protected TextView nameText;
        protected ImageView avatarImage;
        protected TextView dateText;
        protected TextView messageText;
        protected ImageTextButton likesButton;
        protected ImageTextButton commentsButton;
        protected ImageTextButton repostButton;
        protected TextView copyOwnerText;
        protected TextView signerIdText;
        protected View signerIdLayout;
        protected TextView copyDateText;
        protected TextView copyText;
        protected ImageView copyImage;
        protected View copyUserLayout;
        protected TextView onlineText;
        protected TextView showMoreText;
        protected ViewGroup photoAttachment;
        protected ViewGroup videoAttachment;
        protected ViewGroup docAttachment;
        protected ViewGroup linkAttachment;
        protected View attachmentsLayout;
        protected ViewGroup audioAttachment;
        protected View photoAttachmentScroll;
        protected View videoAttachmentScroll;
        protected ViewGroup commentsListLayout;
        protected ViewGroup commentsLayout;
        protected View mainLayout;
        protected TextView lastCommentsCount;
        protected View bottomLayout;
        /**
         * Both start at -1, which matches no real position or post, so a freshly inflated row
         * always passes the rebind check.
         */
        protected int boundPosition = -1;
        protected long boundPostId = -1l;

        protected ViewGroup spareLayout;
        protected ImageView spareImage;
        protected TextView spareText;
        protected Button spareButton;
        protected View spareView;
        protected ProgressBar spareProgress;
        protected TextView spareLabel;
        protected ViewGroup spareContainer;
    }

    /**
     * Name shown for a comment that has no author first and last name.
     */
    String adminLabel;

    /**
     * Inflates or reuses a row, then fully rebinds it only when its position or post changed.
     * Attachments go to the binder, and comment previews are filled only in comments mode.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;//view to fill
        ViewHolder holder;
        if (convertView == null) {

            // Computed only for newly inflated rows, from the parent's width at that moment. For
            // example, a parent of 1080 minus padding of 100 gives 980; in landscape with
            // maxPhotoWidth 800, this becomes 800.
            itemWidth = parent.getWidth() - horizontalPadding;
            if (itemWidth > maxPhotoWidth && limitWidth)
                itemWidth = (int) maxPhotoWidth;
            vi = inflater.inflate(R.layout.vk_profile_card, null, false);
            holder = new ViewHolder();

            holder.mainLayout = vi.findViewById(R.id.main_layout);
            holder.photoNote = (TextView) vi.findViewById(R.id.photoNote);
            holder.nameText = (TextView) vi.findViewById(R.id.vkProfileCardName);
            holder.dateText = (TextView) vi.findViewById(R.id.vkProfileCardDate);
            holder.messageText = (TextView) vi.findViewById(R.id.vkProfileCardMessage);
            holder.signerIdText = (TextView) vi.findViewById(R.id.vkProfileCardSignerID);
            holder.signerIdLayout = vi.findViewById(R.id.vkProfileCardSignerIDLayout);
            holder.copyOwnerText = (TextView) vi.findViewById(R.id.vkProfileCardCopyOwnerName);
            holder.copyText = (TextView) vi.findViewById(R.id.vkProfileCardCopyText);
            holder.copyDateText = (TextView) vi.findViewById(R.id.vkProfileCardCopyDate);
            holder.copyImage = (ImageView) vi.findViewById(R.id.vkProfileCardCopyImage);
            holder.avatarImage = (ImageView) vi.findViewById(R.id.vkProfileCardAvatar);
            holder.likesButton = (ImageTextButton) vi.findViewById(R.id.vkProfileCardLikesButton);
            // The buttons are made non-focusable so the ListView row can still receive item
            // clicks; focusable children in a row would take focus from it.
            holder.likesButton.setFocusable(false);
            holder.commentsButton = (ImageTextButton) vi.findViewById(R.id.vkProfileCardCommentsButton);
            holder.commentsButton.setFocusable(false);
            holder.commentsButton.setImageBitmap(commentIcon);
            holder.repostButton = (ImageTextButton) vi.findViewById(R.id.vkProfileCardRepostButton);
            holder.repostButton.setFocusable(false);
            holder.videoAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardVideoAttachment);
            holder.photoAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardPhotoAttachment);
            holder.docAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardDocAttachment);
            holder.linkAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardLinkAttachment);
            holder.photoAttachmentScroll = vi.findViewById(R.id.vkProfileCardPhotoAttachmentScrollView);
            holder.attachmentsLayout = vi.findViewById(R.id.vkProfileCardAttachmentsLayout);
            holder.copyUserLayout = vi.findViewById(R.id.vkProfileCardCopyUSERLayout);
            holder.onlineText = (TextView) vi.findViewById(R.id.vkProfileCardOnline);
            holder.audioAttachment = (ViewGroup) vi.findViewById(R.id.vkProfileCardAudioAttachment);
            holder.attachmentsLayout.setFocusable(false);
            holder.photoAttachmentScroll.setFocusable(false);
            holder.videoAttachmentScroll = vi.findViewById(R.id.vkProfileCardVideoAttachmentScrollView);
            holder.videoAttachmentScroll.setFocusable(false);
            holder.bottomLayout = vi.findViewById(R.id.vkProfileCardBottomLayout);
            holder.commentsLayout = (ViewGroup) vi.findViewById(R.id.vkProfileCardCommentsLayout);
            holder.commentsListLayout = (ViewGroup) vi.findViewById(R.id.vkProfileCardCommentsListLayout);
            holder.lastCommentsCount = (TextView) vi.findViewById(R.id.vkProfileCardLastCommentsCount);
            // Comments mode hides the bottom action bar once, at inflation, and rebinding never
            // shows it again.
            if (commentsMode) {//comments mode
                holder.bottomLayout.setVisibility(View.GONE);
            }
            holder.showMoreText = (TextView) vi.findViewById(R.id.show_more_text);
            holder.showMoreText.setTextColor(Lounge.themeManager.overlayColor);

            // Listeners are attached once per row, and each button gets its own ItemTag, which
            // later rebinds fill in.
            holder.avatarImage.setOnClickListener(avatarClickListener);
            holder.signerIdLayout.setOnClickListener(avatarClickListener);
            holder.likesButton.setOnClickListener(likeListener);
            holder.likesButton.setTag(new ItemTag());
            holder.repostButton.setOnClickListener(repostListener);
            holder.repostButton.setTag(new ItemTag());
            holder.commentsButton.setOnClickListener(openPostListener);
            holder.commentsButton.setTag(new ItemTag());
            vi.setTag(holder);
            // Darkens the card background by multiplying its drawable with dark grey when the dark
            // theme is on.
            if (Lounge.darkThemeEnabled) {
                holder.mainLayout.getBackground().setColorFilter(0xFF424242, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        ad post = posts.get(position);
        // Rebinds only when the row now shows a different position or post id; repeated getView
        // calls for an unchanged row do no work. As a result, changes to a post that keep its id
        // and position must be pushed to the views directly, as the like code does through
        // bindLikes.
        if (holder.boundPosition != position || holder.boundPostId != post.e_3) {//rebind necessary
            holder.boundPosition = position;
            holder.boundPostId = post.e_3;
            // The signer row appears only when i is nonzero. It is tagged with i so
            // avatarClickListener opens that profile.
            if (post.i != 0) {
                holder.signerIdLayout.setVisibility(View.VISIBLE);
                holder.signerIdText.setText(post.j);
                holder.signerIdLayout.setTag(Long.valueOf(post.i));
            } else {
                holder.signerIdLayout.setVisibility(View.GONE);
            }

            // In group mode the avatar opens c, otherwise b. The listener is set again because the
            // comment loop can clear it for admin comments.
            holder.avatarImage.setTag(Long.valueOf((groupMode) ? post.c : post.b));
            holder.avatarImage.setOnClickListener(avatarClickListener);
            // When O is false, the full name and the online indicator are shown. When O is true,
            // only the first name is shown and the online indicator keeps its previous visibility.
            if (!post.O) {
                if (post.L) {
                    holder.onlineText.setVisibility(View.VISIBLE);
                } else {
                    holder.onlineText.setVisibility(View.GONE);
                }
                holder.nameText.setText(post.l_3 + " " + post.m);
                imageLoader.displayImage(post.n, holder.avatarImage, Lounge.thumbnailOptions);
            } else {//display only first name
                holder.nameText.setText(post.l_3);
                imageLoader.displayImage(post.n, holder.avatarImage, Lounge.thumbnailOptions);
            }

            holder.dateText.setText(Utils.formatDateTime(Long.valueOf(post.d), true));
            // Hidden by default on every rebind, and shown again below only for text over 200
            // characters.
            holder.showMoreText.setVisibility(View.GONE);
            // The sign of f picks which name to show: positive uses o, negative uses p, and zero
            // hides the copy block. Both nonzero cases load the same image from q.
            if (post.f > 0) {
                holder.copyOwnerText.setText(post.o);
                imageLoader.displayImage(post.q, holder.copyImage, Lounge.thumbnailOptions);
                holder.copyUserLayout.setVisibility(View.VISIBLE);
            } else if (post.f < 0) {
                holder.copyOwnerText.setText(post.p);
                imageLoader.displayImage(post.q, holder.copyImage, Lounge.thumbnailOptions);
                holder.copyUserLayout.setVisibility(View.VISIBLE);
            } else {
                holder.copyUserLayout.setVisibility(View.GONE);
            }

            if (post.E != null && post.E.length() > 0) {
                holder.copyText.setVisibility(View.VISIBLE);
                holder.copyText.setText(post.E);
            } else {
                holder.copyText.setVisibility(View.GONE);
            }
            // The copy date is set even when the copy block is hidden.
            holder.copyDateText.setText(Utils.formatDateTime(Long.valueOf(post.r), true));

            // The comments button appears only when the count is above zero.
            if (post.x > 0) {
                holder.commentsButton.setText(String.valueOf(post.x));
                holder.commentsButton.setVisibility(View.VISIBLE);
            } else {
                holder.commentsButton.setVisibility(View.GONE);
            }
            bindLikes(post, holder);
            bindReposts(post, holder);

            // Refreshes the reusable tags so later taps act on this row's post. Only the likes tag
            // receives the holder, which the like tasks compare against before redrawing.
            ItemTag itemTag = (ItemTag) holder.likesButton.getTag();
            itemTag.holder = holder;
            itemTag.position = position;
            itemTag.post = post;
            itemTag = (ItemTag) holder.repostButton.getTag();
            itemTag.position = position;
            itemTag.post = post;

            // A positive return means attachments were laid out, and it changes how the message
            // text is chosen below.
            int attachmentLayoutHeight = attachmentLayoutHelper.bindAttachments(holder, post.Q, position, itemWidth);

            // The message is hidden only when there is no text and no attachment height. With
            // attachments, the text is replaced by the tagged-photos label even when D is present:
            // D = "hello" with height 120 shows the label.
            if ((post.D == null || post.D.length() == 0) && attachmentLayoutHeight <= 0) {
                holder.messageText.setVisibility(View.GONE);
            } else {
                if (post.D != null && post.D.length() != 0) {
                    holder.messageText.setText(post.D);
                    // Text longer than 200 characters reveals the "show more" link. The full text
                    // is still set on the view.
                    if (post.D.length() > 200) {
                        holder.showMoreText.setVisibility(View.VISIBLE);
                    }
                }
                if (attachmentLayoutHeight > 0) {
                    holder.messageText.setText(taggedPhotosText);
                }
                holder.messageText.setVisibility(View.VISIBLE);
            }

            // When z and A contain the checked substrings, the avatar-update label replaces
            // whatever message was chosen above.
            if (post.z.contains("vk") && post.A.contains("profile_photo")) {//Avatar updated
                holder.messageText.setText(updatedPhotoText);
                holder.messageText.setVisibility(View.VISIBLE);
            }
            // Comments mode fills a preview of post.K inside the card and disables the comments
            // button. News mode instead shows or hides the bottom bar by post type.
            if (commentsMode == true) {//Comments mode
                if (post.K != null) {
                    holder.commentsLayout.setVisibility(View.VISIBLE);
                    holder.commentsListLayout.setVisibility(View.VISIBLE);
                    holder.lastCommentsCount.setText(String.valueOf(resources.getString(R.string.last_comments_out_of) + " " + String.valueOf(post.x)));
                    int size = post.K.size();
                    int inflatedCount = holder.commentsListLayout.getChildCount();
                    // Extra child views from a post with more comments are hidden, not removed.
                    // For example, with 5 inflated and 3 comments, children 3 and 4 become GONE.
                    if (size < inflatedCount) {//Hide views
                        for (int n = size; n < inflatedCount; n++) {
                            View child = holder.commentsListLayout.getChildAt(n);
                            if (child != null) {
                                child.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Existing children are reused by index and only the shortfall is inflated.
                    // With 2 inflated and 3 comments, children 0 and 1 are reused and one new view
                    // is added.
                    for (int i = 0; i < size; i++) {
                        l c = post.K.get(i);
                        View commentView;
                        if (i < inflatedCount) {//Reuse already inflated view
                            commentView = holder.commentsListLayout.getChildAt(i);
                            commentView.setVisibility(View.VISIBLE);
                        } else {//Inflate
                            commentView = inflater.inflate(R.layout.vk_extended_post_comment, null);
                            holder.commentsListLayout.addView(commentView);
                            commentView.findViewById(R.id.vkExtendedPostCommentMainLayout).setBackgroundColor(0);//Remove background
                            commentView.findViewById(R.id.divider).setVisibility(View.GONE);//Remove bottom divider
                            vi.setFocusable(false);
                        }
                        TextView name = (TextView) commentView.findViewById(R.id.vkExtendedPostCommentName);
                        TextView date = (TextView) commentView.findViewById(R.id.vkExtendedPostCommentDate);
                        ImageView image = (ImageView) commentView.findViewById(R.id.vkExtendedPostCommentAvatar);
                        TextView message = (TextView) commentView.findViewById(R.id.vkExtendedPostCommentMessage);
                        message.setVisibility(View.VISIBLE);
                        message.setLinksClickable(false);
                        // A comment with both names shows its author and avatar from i. Otherwise
                        // it shows the admin label and a fixed image, and the row's avatar click
                        // is cleared until the next rebind restores it.
                        if (c.g != null && c.h != null) {
                            name.setText(c.g + " " + c.h);
                            imageLoader.displayImage(c.i, image, Lounge.thumbnailOptions);
                        } else {
                            name.setText(adminLabel);
                            imageLoader.displayImage("https://pp.vk.me/c308316/v308316100/b2b4/LL-bDLRm7Oc.jpg", image, Lounge.thumbnailOptions);
                            holder.avatarImage.setOnClickListener(null);
                        }
                        date.setText(Utils.formatDateTime(Long.valueOf(c.c), true));
                        message.setText(c.d_3);
                    }
                }
                // Stays disabled on this row in either mode, since news mode never re-enables it.
                holder.commentsButton.setEnabled(false);
            } else {//News mode
                // Photo-type posts hide the bottom action bar; other types show it.
                if (post.a.equals("photo") || post.a.equals("wall_photo")) {
                    holder.bottomLayout.setVisibility(View.GONE);
                } else {
                    holder.bottomLayout.setVisibility(View.VISIBLE);
                }

                // Only news mode updates the comments button's tag, so openPostListener reads the
                // current post only there.
                ItemTag tag = (ItemTag) holder.commentsButton.getTag();
                tag.position = position;
                tag.post = post;
            }

            // Runs only inside the rebind block, so rows reused without a rebind never animate.
            // The preference controls whether an animation plays, but the count still advances
            // either way.
            if (animate && !commentsMode && position >= animatedCount) {
                if (AppPreferences.listAnimation) {
                    vi.startAnimation(obtainAnimation());
                }
                animatedCount++;
            }
        }
        return vi;
    }

    /**
     * Sends the like request off the main thread. The params are ownerId and postId boxed as Long
     * and position boxed as Integer, matching the casts in runRequest. The post and holder are set
     * by the listener before execution.
     */
    class LikeTask extends AsyncTask<Object, Void, Void> {

        Long result;
        Long ownerId, postId;
        int position;
        ad post;
        ViewHolder holder;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a pool thread. Any exception from the API call marks the task failed and is
         * logged instead of being thrown.
         */
        protected Void runRequest(Object... params) {
            ownerId = (Long) params[0];
            postId = (Long) params[1];
            position = (Integer) params[2];
            try {
                // The API result is kept in the field; only the failed flag is checked afterwards.
                result = api.a(ownerId, postId, false, null, null, null);
            } catch (Exception ex) {
                failed = true;
                Utils.logError("Can't set like. " + ex.getMessage());
            }
            return null;
        }

        /**
         * Runs on the main thread. The rollback happens only if the request failed and the flag is
         * still set. For example, a tap takes s from 10 to 11; on failure it returns to 10, but if
         * the user already unliked, the flag is false and nothing is undone twice.
         */
        protected void deliverResult(Void result) {
            super.onPostExecute(result);
            if (failed && post != null && post.t) {
                post.t = false;
                post.s--;
                // The row may have been recycled for another post, so it is redrawn only if its
                // likes tag still points at this post.
                if (holder != null && ((ItemTag) holder.likesButton.getTag()).post == post) {
                    bindLikes(post, holder);
                }
            }
        }

        /**
         * Delegates to runRequest so the request logic sits apart from the AsyncTask callback.
         */
        @Override
        protected Void doInBackground(Object... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }

    }

    /**
     * Mirror of LikeTask for removing a like. It calls api.e and restores the flag and count if
     * the request throws.
     */
    class UnlikeTask extends AsyncTask<Object, Void, Void> {

        Long ownerId, postId;
        int position;
        Long result;
        ad post;
        ViewHolder holder;
        boolean failed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void runRequest(Object... params) {
            ownerId = (Long) params[0];
            postId = (Long) params[1];
            position = (Integer) params[2];

            try {
                result = api.e(ownerId, postId);
            } catch (Exception ex) {
                failed = true;
                Utils.logError("Can't delete like. " + ex.getMessage());
            }
            return null;
        }

        protected void deliverResult(Void result) {
            super.onPostExecute(result);
            // Undoes the unlike only while the flag is still cleared. If the user liked again in
            // the meantime, the count is left as it is.
            if (failed && post != null && !post.t) {
                post.t = true;
                post.s++;
                if (holder != null && ((ItemTag) holder.likesButton.getTag()).post == post) {
                    bindLikes(post, holder);
                }
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }

    }
}
