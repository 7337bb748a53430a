/*
 * Fills the attachment area of a post's ViewHolder: photos, videos and audio each get a row of
 * child views reused by index, documents, a poll, a note, a link, a geo entry and a page share one
 * column of DocumentView slots, and an album gets a single view kept on the holder. Missing child
 * views come from pools of 21 prebuilt views made in the constructor, and surplus children are
 * hidden rather than removed. Images load asynchronously through the shared ImageLoader, and every
 * callback checks the holder's boundPosition so a recycled holder never shows another post's
 * image. setClickListeners must run before binding for new audio views to receive listeners.
 */
package com.quavoto.inhalerlite;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.views.AudioView;
import com.quavoto.views.DocumentView;
import com.quavoto.views.PhotoAlbumView;
import com.quavoto.views.ResizableImageView;
import com.quavoto.views.VideoView;
import com.perm.kate.api.Photo;
import com.perm.kate.api.Video;

import java.util.ArrayList;

public class PostAttachmentsBinder {

    String photosLabel;
    /**
     * Disc cache used to tell whether a photo's full-size URI (photo.h) is already stored.
     */
    DiscCacheAware session;
    android.app.Activity activity;
    /**
     * Row height for strips of several photos or videos and the fixed height used when sizing
     * their items.
     */
    int maxHeight;
    ImageLoader imageLoader=ImageLoader.getInstance();

    /**
     * Views handed out by the obtain methods; each pool starts with 21 entries, nothing in this
     * class puts views back, and once a pool is empty every request builds a new view.
     */
    private ArrayList<AudioView> audioPool;
    private ArrayList<VideoView> videoPool;
    private ArrayList<ResizableImageView> photoPool;

    View.OnClickListener audioClickListener;
    View.OnClickListener audioButtonListener;
    View.OnClickListener photoClickListener;

    /**
     * Writes the photo count into holder.photoNote when a post has more than one photo.
     */
    private PluralTextHelper photoGrid;
    /**
     * When true, a poll attachment is skipped and takes no document slot.
     */
    private boolean pollsHidden = false;

    public PostAttachmentsBinder(DiscCacheAware session, int maxHeight, Activity activity) {
        this.session = session;
        this.maxHeight = maxHeight;
        this.activity = activity;

        audioPool = new ArrayList<AudioView>();
        for (int i = 0; i < 21; i++)
            audioPool.add(new AudioView(activity));

        videoPool = new ArrayList<VideoView>();
        for (int i = 0; i < 21; i++)
            videoPool.add(new VideoView(activity));

        photoPool = new ArrayList<ResizableImageView>();
        for (int i = 0; i < 21; i++) {
            ResizableImageView photoView = new ResizableImageView(activity);

            // Every photo view carries a PlayCounts tag, because bindAttachments casts the tag
            // without a check. photoClickListener is read here, so it is null if setClickListeners
            // has not run yet; obtainPhotoView attaches the listener later when the view has none.
            PlayCounts counts = new PlayCounts();
            photoView.setTag(counts);
            photoView.setOnClickListener(photoClickListener);

            photoPool.add(photoView);
        }

        photosLabel = activity.getString(R.string.photos).toLowerCase();
        photoGrid = new PluralTextHelper(activity, "photos_");
    }

    private AudioView obtainAudioView() {
        AudioView result;
        // Takes the first pooled view, or builds a new one when the pool is empty, so this never
        // returns null; obtainVideoView works the same way.
        if (audioPool.size() > 0) {
            result = audioPool.get(0);
            audioPool.remove(result);
        } else {
            result = new AudioView(activity);
        }
        return result;
    }

    private VideoView obtainVideoView() {
        VideoView result;
        if (videoPool.size() > 0) {
            result = videoPool.get(0);
            videoPool.remove(result);
        } else {
            result = new VideoView(activity);
        }
        return result;
    }

    private ResizableImageView obtainPhotoView() {
        ResizableImageView result;
        if (photoPool.size() > 0) {
            result = photoPool.get(0);
            // A pooled view made before setClickListeners has no listener, so the current one is
            // attached as the view is handed out.
            if (!result.hasOnClickListeners()) {
                result.setOnClickListener(photoClickListener);
            }
            photoPool.remove(result);
        } else {
            // Views built beyond the pool get the same PlayCounts tag and listener as pooled ones.
            result = new ResizableImageView(activity);

            PlayCounts counts = new PlayCounts();
            result.setTag(counts);
            result.setOnClickListener(photoClickListener);
        }
        return result;
    }

    /**
     * Binds one post and returns a photo tally: each photo with N set adds one and each other
     * photo whose b is -6 subtracts one, so three N photos and one with b of -6 return 2. A null
     * attachments hides the whole area. postPosition must equal holder.boundPosition during
     * binding, because the image callbacks compare the two before applying a bitmap.
     */
    public int bindAttachments(final ProfileCardAdapter.ViewHolder holder, com.perm.kate.api.e attachments,
                               final int postPosition, int maxWidth) {
        activity.getResources();
        int photoCount = 0;

        if (attachments != null) {
            holder.attachmentsLayout.setVisibility(View.VISIBLE);
            if (attachments.a != null) {
                holder.photoAttachmentScroll.setVisibility(View.VISIBLE);
                holder.photoAttachment.setVisibility(View.VISIBLE);
                ResizableImageView photoAttachmentChild;

                int photosCount = attachments.a.size();

                // A recycled holder can hold more photo children than this post needs; the extras
                // are hidden but stay attached for reuse.
                for (int i = photosCount; i < holder.photoAttachment.getChildCount(); i++) {
                    ((ImageView) holder.photoAttachment.getChildAt(i)).setVisibility(View.GONE);
                }

                // Several photos form a horizontal strip, full width and maxHeight tall, with the
                // count note; a single photo sizes its container inside the loop instead.
                if (photosCount > 1) {
                    holder.photoAttachment.setLayoutParams(
                            new FrameLayout.LayoutParams(-1, maxHeight));
                    photoGrid.setFormattedText(holder.photoNote, photosCount);
                }

                for (int i = 0; i < photosCount; i++) {
                    Photo photo = attachments.a.get(i);

                    if (photo.N) {
                        photoCount++;
                    } else if (photo.b == -6) {
                        photoCount--;
                    }

                    // Reuses the child at this index if there is one, otherwise takes a view from
                    // the pool and appends it, which keeps child index equal to photo index.
                    photoAttachmentChild = (ResizableImageView) holder.photoAttachment.getChildAt(i);
                    if (photoAttachmentChild == null) {
                        photoAttachmentChild = obtainPhotoView();
                        holder.photoAttachment.addView(photoAttachmentChild);
                    }

                    photoAttachmentChild.setVisibility(View.VISIBLE);
                    final ResizableImageView imageView = photoAttachmentChild;

                    final PlayCounts counts = (PlayCounts) photoAttachmentChild.getTag();
                    // Reset on each bind: key 0 holds the photo's index in the post and key 1 the
                    // post position.
                    counts.counts.clear();
                    counts.counts.put(0, i);
                    counts.counts.put(1, postPosition);

                    // Only photo.h is looked up in the disc cache; if it is cached, or Wi-Fi is
                    // connected, h is loaded whatever the low-quality setting says.
                    boolean cacheExists = (com.nostra13.universalimageloader.core.assist.DiscCacheUtil.findInCache(photo.h, session) != null);

                    final String label;
                    if (!Lounge.wifiConnected && !cacheExists) {
                        // Off Wi-Fi with nothing cached, the preference picks the URI: 100 takes A
                        // and falls back to F when A is null, 200 takes F, 300 takes h, and any
                        // other value gives an empty string.
                        switch (AppPreferences.lowQualityPhotosSize) {
                            case 100:
                                if (photo.A != null) {
                                    label = photo.A;
                                } else {
                                    label = photo.F;
                                }
                                break;
                            case 200:
                                label = photo.F;

                                break;
                            case 300:
                                label = photo.h;
                                break;
                            default:
                                label = "";
                                break;
                        }
                    } else {
                        label = photo.h;
                    }

                    // Skips reloading when this view already shows the same URI. counts.label is
                    // set only after a successful load and cleared after a failure, so a failed
                    // image is tried again on the next bind.
                    if (counts.label == null || !counts.label.equals(label)) {
                        int w;
                        int h;

                        // Cleared first so the old bitmap does not stay visible while the new one
                        // loads.
                        photoAttachmentChild.setImageDrawable(null);

                        // A lone photo is maxWidth wide, with a height from calcAspectSize with
                        // the width fixed; the container gets that exact size, the count note is
                        // hidden and the padding removed.
                        if (photosCount == 1) {
                            w = maxWidth;
                            Pair<Integer, Integer> size
                                    = Utils.calcAspectSize(photo.r, photo.s, w, 0, true);
                            h = size.second;
                            holder.photoAttachment.setLayoutParams(
                                    new FrameLayout.LayoutParams(w, h));
                            photoAttachmentChild.setLayoutParams(
                                    new LinearLayout.LayoutParams(w, h));
                            holder.photoNote.setVisibility(View.GONE);
                            if (photoAttachmentChild.getPaddingLeft() != 0) {
                                photoAttachmentChild.setPadding(0, 0, 0, 0);
                            }
                            photoAttachmentChild.setAdjustViewBounds(false);
                        } else {
                            // Strip items get 2 px padding on each side, a fixed maxHeight and a
                            // width from calcAspectSize with the height fixed.
                            ImageView photosViewChild = (ImageView) holder.photoAttachment.getChildAt(i);
                            if (photosViewChild.getPaddingLeft() != 2) {
                                photosViewChild.setPadding(2, 2, 2, 2);
                            }
                            holder.photoNote.setVisibility(View.VISIBLE);

                            h = maxHeight;
                            Pair<Integer, Integer> size
                                    = Utils.calcAspectSize(photo.r, photo.s, 0, h, false);
                            w = size.first;
                            photoAttachmentChild.setLayoutParams(
                                    new LinearLayout.LayoutParams(w, h));
                            if (photoAttachmentChild.getPaddingLeft() != 2) {
                                photoAttachmentChild.setPadding(2, 2, 2, 2);
                            }
                            photoAttachmentChild.setAdjustViewBounds(true);
                        }

                        photoAttachmentChild.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // The target size w by h is passed to the loader so the bitmap is decoded
                        // for the view's size.
                        imageLoader.loadImage(label, new com.nostra13.universalimageloader.core.assist.ImageSize(w, h), new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                // The holder may have been rebound to another post while the image
                                // loaded; the bitmap is applied only if it still shows this post,
                                // then faded in over AppConfig.thumbSize milliseconds.
                                if (holder.boundPosition == postPosition) {
                                    imageView.setImageBitmap(bitmap);
                                    counts.label = label;
                                    ObjectAnimator anim
                                            = ObjectAnimator.ofFloat(imageView, View.ALPHA,
                                                0, 1);
                                    anim.setDuration(AppConfig.thumbSize);
                                    anim.start();
                                }
                            }

                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                if (holder.boundPosition == postPosition) {
                                    // Clearing the label lets the next bind of this post retry the
                                    // load.
                                    counts.label = null;
                                }
                            }
                        });
                    }
                }
            } else {
                holder.photoAttachmentScroll.setVisibility(View.GONE);
                holder.photoAttachment.setVisibility(View.GONE);
            }
            if (attachments.b != null) {
                holder.videoAttachmentScroll.setVisibility(View.VISIBLE);
                VideoView videoViewChild;

                int videosCount = attachments.b.size();

                // Video children left over from an earlier post are hidden, as with photos.
                for (int i = videosCount; i < holder.videoAttachment.getChildCount(); i++) {
                    ((VideoView) holder.videoAttachment.getChildAt(i)).setVisibility(View.GONE);
                }

                for (int i = 0; i < videosCount; i++) {
                    videoViewChild = (VideoView) holder.videoAttachment.getChildAt(i);
                    if (videoViewChild == null) {
                        videoViewChild = obtainVideoView();
                        holder.videoAttachment.addView(videoViewChild);
                    }
                    final Video video = attachments.b.get(i);
                    videoViewChild.setVideoManually(video);
                    final VideoView videoView = videoViewChild;
                    // Videos have no label check, so the thumbnail is cleared and reloaded on
                    // every bind; once loaded, its URI is stored as the image's tag.
                    videoViewChild.videoImage.setImageDrawable(null);
                    imageLoader.loadImage(video.g, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (holder.boundPosition == postPosition) {
                                videoView.videoImage.setImageBitmap(bitmap);
                                videoView.videoImage.setTag(video.g);
                                ObjectAnimator anim
                                        = ObjectAnimator.ofFloat(videoView.videoImage, View.ALPHA,
                                        0, 1);
                                anim.setDuration(AppConfig.thumbSize);
                                anim.start();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

                        }
                    });

                    videoViewChild.setVisibility(View.VISIBLE);

                    Pair<Integer, Integer> size;

                    // The aspect comes from AppConfig.maxWidthMedium against
                    // AppConfig.maxWidthXSmall, the same for every video: one video fills
                    // maxWidth, several are maxHeight tall in a full-width strip.
                    if (videosCount == 1) {
                        size = Utils.calcAspectSize(AppConfig.maxWidthMedium, AppConfig.maxWidthXSmall,
                                maxWidth, 0, true);
                        holder.videoAttachment.setLayoutParams(new FrameLayout.LayoutParams(
                                maxWidth, size.second));
                        videoViewChild.setLayParams(new RelativeLayout.LayoutParams(
                                maxWidth, size.second));
                    } else {
                        size = Utils.calcAspectSize(AppConfig.maxWidthMedium, AppConfig.maxWidthXSmall,
                                0, maxHeight, false);
                        videoViewChild.setLayParams(new RelativeLayout.LayoutParams(
                                size.first, maxHeight));
                        holder.videoAttachment.setLayoutParams(new FrameLayout.LayoutParams(-1, maxHeight));

                    }
                }
            } else {
                holder.videoAttachmentScroll.setVisibility(View.GONE);
            }
            if (attachments.c != null) {
                holder.audioAttachment.setVisibility(View.VISIBLE);
                AudioView audioViewChild;
                int audioCount = attachments.c.size();
                for (int i = audioCount; i < holder.audioAttachment.getChildCount(); i++) {
                    ((AudioView) holder.audioAttachment.getChildAt(i)).setVisibility(View.GONE);
                }
                for (int i = 0; i < audioCount; i++) {
                    audioViewChild = (AudioView) holder.audioAttachment.getChildAt(i);
                    // Listeners are attached only when a view is first added; reused children keep
                    // the ones set then, so a later setClickListeners reaches only new audio
                    // views.
                    if (audioViewChild == null) {
                        audioViewChild = obtainAudioView();
                        holder.audioAttachment.addView(audioViewChild);
                        audioViewChild.getImageButton().setOnClickListener(audioButtonListener);
                        audioViewChild.setOnClickListener(audioClickListener);
                    }
                    // The item index and post position are passed to the view along with the audio
                    // item.
                    audioViewChild.setPosition(i);
                    audioViewChild.setPostPosition(postPosition);
                    audioViewChild.setAudio(attachments.c.get(i));
                    audioViewChild.setVisibility(View.VISIBLE);
                }
            } else {
                holder.audioAttachment.setVisibility(View.GONE);
            }

            // docCounter is the next free slot in docAttachment: document items fill slots 0 to
            // n-1, then the poll, note, link, geo and page each take the next slot when present.
            // Two documents, a note and a page use slots 0 to 3, and docCounter ends at 4.
            int docCounter = 0;
            if (attachments.d != null) {
                docCounter += attachments.d.size();
                for (int i = 0; i < docCounter; i++) {
                    DocumentView documentViewChild
                            = (DocumentView) holder.docAttachment.getChildAt(i);
                    if (documentViewChild == null) {
                        // Document slots are created directly rather than pooled and remain in the
                        // holder for later binds.
                        documentViewChild = new DocumentView(activity);
                        holder.docAttachment.addView(documentViewChild);
                    }
                    documentViewChild.setDocument(attachments.d.get(i));
                    documentViewChild.setVisibility(View.VISIBLE);
                }
            }



            if (attachments.m != null) {
                // The album view is created once per holder and kept in spareView, so later posts
                // bound to this holder reuse it.
                if (holder.spareView == null) {
                    holder.spareView = new PhotoAlbumView(activity);
                    holder.linkAttachment.addView(holder.spareView);
                }
                PhotoAlbumView atrachmentViewChild
                        = (PhotoAlbumView) holder.spareView;
                atrachmentViewChild.setAlbum(attachments.m);
                atrachmentViewChild.setVisibility(View.VISIBLE);
                holder.linkAttachment.setVisibility(View.VISIBLE);
            } else {
                holder.linkAttachment.setVisibility(View.GONE);
            }
            if (attachments.j_3 != null && !pollsHidden) {
                DocumentView documentViewChild
                        = (DocumentView) holder.docAttachment.getChildAt(docCounter);
                if (documentViewChild == null) {
                    documentViewChild = new DocumentView(activity);
                    holder.docAttachment.addView(documentViewChild);
                }
                documentViewChild.setPoll(attachments.j_3);
                documentViewChild.setVisibility(View.VISIBLE);
                docCounter++;
            }
            if (attachments.f != null) {
                DocumentView documentViewChild
                        = (DocumentView) holder.docAttachment.getChildAt(docCounter);
                if (documentViewChild == null) {
                    documentViewChild = new DocumentView(activity);
                    holder.docAttachment.addView(documentViewChild);
                }
                documentViewChild.setNote(attachments.f);
                documentViewChild.setVisibility(View.VISIBLE);
                docCounter++;
            }
            if (attachments.e != null) {
                DocumentView documentViewChild
                        = (DocumentView) holder.docAttachment.getChildAt(docCounter);
                if (documentViewChild == null) {
                    documentViewChild = new DocumentView(activity);
                    holder.docAttachment.addView(documentViewChild);
                }
                documentViewChild.setLink(attachments.e);
                documentViewChild.setVisibility(View.VISIBLE);
                docCounter++;
            }
            // The geo entry takes a slot only when its d member is also non-null.
            if (attachments.i != null && attachments.i.d != null) {
                DocumentView documentViewChild
                        = (DocumentView) holder.docAttachment.getChildAt(docCounter);
                if (documentViewChild == null) {
                    documentViewChild = new DocumentView(activity);
                    holder.docAttachment.addView(documentViewChild);
                }
                documentViewChild.setGeo(attachments.i);
                documentViewChild.setVisibility(View.VISIBLE);
                docCounter++;
            }
            if (attachments.g != null) {
                DocumentView documentViewChild
                        = (DocumentView) holder.docAttachment.getChildAt(docCounter);
                if (documentViewChild == null) {
                    documentViewChild = new DocumentView(activity);
                    holder.docAttachment.addView(documentViewChild);
                }
                documentViewChild.setPage(attachments.g);
                documentViewChild.setVisibility(View.VISIBLE);
                docCounter++;
            }
            // With no document-type items the column is hidden; either way, slots past docCounter
            // left over from an earlier post are hidden by the loop below.
            if (docCounter > 0) {
                holder.docAttachment.setVisibility(View.VISIBLE);
            } else {
                holder.docAttachment.setVisibility(View.GONE);
            }
            for (int i = docCounter; i < holder.docAttachment.getChildCount(); i++) {
                ((DocumentView) holder.docAttachment.getChildAt(i)).setVisibility(View.GONE);
            }
        } else {
            holder.attachmentsLayout.setVisibility(View.GONE);
            Utils.logError("ROROROOROROR");
        }

        return photoCount;
    }

    public void setClickListeners(View.OnClickListener audioClickListener,
                                  View.OnClickListener audioButtonListener,
                                  View.OnClickListener photoClickListener) {
        // Stored for views created from now on; audio views already added keep their old
        // listeners, while pooled photo views pick up the photo listener when obtained without
        // one.
        this.audioButtonListener = audioButtonListener;
        this.audioClickListener  = audioClickListener;
        this.photoClickListener  = photoClickListener;
    }

    public void setPollsHidden(boolean pollsHidden) {
        this.pollsHidden = pollsHidden;
    }
}
