/*
 * Binds a list of items of type l to reusable rows of R.layout.vk_extended_post_comment, and reads
 * the list in reverse: row position p shows element size-p-1. The constructor keeps the caller's
 * list as the adapter's backing list and snapshots it into a static copy. It also builds a sorted
 * first-character section index and prepares the typeface, two heart bitmaps and a User filled
 * from AccountCache. getView fills a row's text, avatar and like views. It then walks the item's l
 * entries, filling pooled children in the photo, audio, video and doc containers and hiding the
 * unused ones. Photo taps open VkImageViewerActivity, and audio taps build a play queue from the
 * same item.
 */
package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quavoto.views.AudioView;
import com.quavoto.views.DocumentView;
import com.quavoto.views.MyTextView;
import com.quavoto.views.VideoView;
import com.perm.kate.api.Audio;
import com.perm.kate.api.Photo;
import com.perm.kate.api.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CommentAdapter extends ArrayAdapter<com.perm.kate.api.l> implements Filterable, SectionIndexer {
    /**
     * A static snapshot taken at construction. Each new adapter replaces it, and addComments
     * changes comments but not this copy.
     */
    public static List<com.perm.kate.api.l> commentsCopy;
    /**
     * These three scratch lists are cleared and refilled on every photo tap, then sent as intent
     * extras. Entry k of each list describes the same photo of the tapped item.
     */
    ArrayList<String> photoUrls = new ArrayList<String>();
    ArrayList<String> uids = new ArrayList<String>();
    ArrayList<String> pids = new ArrayList<String>();
    private LayoutInflater inflater=null;
    public com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private Activity activity;
    /**
     * The same list object that is handed to the ArrayAdapter superclass, so changes through
     * addComments are seen by both.
     */
    public final List<com.perm.kate.api.l> comments;
    /**
     * Maps a first character of b to a row index. Because put overwrites, each key ends at the
     * last position with that character: b values 15, 17, 21 give "1"→1 and "2"→2.
     */
    HashMap<String, Integer> sectionIndex;
    String[] sectionTitles;
    Typeface typeface;
    User currentUser;
    Bitmap likedIcon,unlikedIcon;
    Drawable defaultAvatar;
    /**
     * Every index structure is built from the list as it is at this moment. Items added later are
     * not indexed.
     */
    public CommentAdapter(Activity activity,List<com.perm.kate.api.l> objects) {
        super(activity, R.layout.vk_extended_post_comment, objects);
        this.activity=activity;
        this.comments=objects;
        CommentAdapter.commentsCopy=new ArrayList<com.perm.kate.api.l>(this.comments);
        sectionIndex = new HashMap<String, Integer>();
        int size=this.comments.size();
        //Obtaining a list of indices for indexing
        for (int i = 0; i < size; i ++) {
            com.perm.kate.api.l item=this.comments.get(i);
        	// String.valueOf on a negative b yields "-" as the key. After sorting, "-" comes
        	// before the digit keys because its character code is lower.
        	String indexString = String.valueOf(item.b).substring(0, 1);
        	sectionIndex.put(indexString, i);
        }
        //setting up our isection index
        Set<String> setSectionsKeys = sectionIndex.keySet();
        ArrayList<String> tempList = new ArrayList<String>(setSectionsKeys);
        Collections.sort(tempList);
        sectionTitles=new String[tempList.size()];
        tempList.toArray(sectionTitles);
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface=Typeface.createFromAsset(activity.getAssets(),"fonts/ROBOTO-LIGHT.TTF"); 
        // Rows whose b equals the account's userId use this object instead of the item's m, so the
        // current account's name and photo come from AccountCache.
        currentUser=new User();
        currentUser.a=AccountCache.userId;
        currentUser.k=AccountCache.photoUrl;
        currentUser.c=AccountCache.firstName;
        currentUser.d=AccountCache.lastName;
        // Both bitmaps are decoded from the same resource. Only the liked one passes through the
        // theme tint, so the two differ only in colour.
        likedIcon=Lounge.themeManager.applyTint(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_heart));
        unlikedIcon=BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_heart);
        defaultAvatar=this.activity.getResources().getDrawable(R.drawable.user_thumb);
    }

    /**
     * Appends to the shared backing list without notifying. The caller must trigger a redraw, and
     * sectionIndex, sectionTitles and commentsCopy keep their constructor contents.
     */
    public void addComments(ArrayList<com.perm.kate.api.l> comments){
    	this.comments.addAll(comments);
    }
    
    @Override
    public int getPositionForSection(int section) {
    	// section indexes the sorted sectionTitles. A value outside that array throws, and a title
    	// with no map entry would fail when unboxed.
    	return sectionIndex.get(sectionTitles[section]);
    }
    
    @Override
    public int getSectionForPosition(int arg0) {
    	return 1;
    }

    @Override
    public Object[] getSections() {
    	return sectionTitles;
    }
    /**
     * One listener instance is shared by the buttons of every AudioView this adapter creates. It
     * finds its data through the view's stored positions, not through a captured item.
     */
    View.OnClickListener audioClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // The tapped button sits two levels below its AudioView. Any other parent chain is
                // ignored, and every exception is logged.
                ViewParent parent = v.getParent().getParent();
                if (parent instanceof AudioView) {
                    int position = ((AudioView) parent).getPosition();
                    int postPosition=((AudioView) parent).getPostPosition();
                    ArrayList<com.perm.kate.api.Audio> audios = new ArrayList<Audio>();
                	// postPosition holds the row position that getView stored. The same reversed
                	// lookup therefore returns the item that row displays.
                	com.perm.kate.api.l comment=comments.get(comments.size()-postPosition-1);
                    for (int i = 0; i < comment.l.size(); i++) {
                        if (comment.l.get(i).a.equals("audio")) {
                            audios.add(comment.l.get(i).d);
                        }
                    }
                    // position is the index among the item's audio entries only, so it points into
                    // the audios list built just above.
                    Utils.playQueue(audios, position);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled. Every view state touched below is set in both directions so that a
        // reused row does not keep values from the item it showed before.
        com.quavoto.inhalerlite.CommentAdapter.CommentViewHolder holder=null;
        if (view == null) {
            LayoutInflater li = activity.getLayoutInflater();
            view = li.inflate(R.layout.vk_extended_post_comment, null, false);
            view.setMinimumHeight(55);
            holder= new com.quavoto.inhalerlite.CommentAdapter.CommentViewHolder();
            holder.nameView=(TextView) view.findViewById(R.id.vkExtendedPostCommentName);
            holder.dateView=(TextView) view.findViewById(R.id.vkExtendedPostCommentDate);
            holder.messageView=(MyTextView) view.findViewById(R.id.vkExtendedPostCommentMessage);
            holder.messageView.setFocusable(false);
            holder.likeImageView=(ImageView) view.findViewById(R.id.vkExtendedPostCommentLikeImage);
            holder.avatarView=(ImageView) view.findViewById(R.id.vkExtendedPostCommentAvatar);
            holder.avatarView.setFocusable(false);
            holder.likeCountView=(TextView) view.findViewById(R.id.vkExtendedPostCommentLike);
            holder.likeCountView.setFocusable(false);
            holder.videoAttachments = (ViewGroup) view.findViewById(R.id.vkExtendedPostCommentVideoAttachment);
            
    		holder.photoAttachments=(ViewGroup) view.findViewById(R.id.vkExtendedPostCommentPhotoAttachment);
    		holder.docAttachments=(ViewGroup) view.findViewById(R.id.vkExtendedPostCommentDocAttachment);
    		holder.photoScrollView=(View) view.findViewById(R.id.vkExtendedPostCommentPhotoAttachmentScrollView);
    		holder.attachmentsLayout =(View) view.findViewById(R.id.vkExtendedPostCommentAttachmentsLayout) ;
    		holder.likeLayout=(View) view.findViewById(R.id.vkExtendedPostCommentLikeLayout) ;
    		holder.onlineView=(TextView) view.findViewById(R.id.vkExtendedPostCommentOnline);
    		holder.onlineView.setFocusable(false);
    		holder.audioAttachments=(ViewGroup) view.findViewById(R.id.vkExtendedPostCommentAudioAttachment);
    		holder.attachmentsLayout.setFocusable(false);
    		holder.photoScrollView.setFocusable(false);
    		holder.videoScrollView=(View) view.findViewById(R.id.vkExtendedPostCommentVideoAttachmentScrollView) ;
    		holder.videoScrollView.setFocusable(false);
    		holder.linkAttachments=(ViewGroup) view.findViewById(R.id.vkExtendedPostCommentLinkAttachment);
    		holder.replyView=(TextView) view.findViewById(R.id.reply_text_view);

    		// The divider colour is applied only when a row is inflated. Recycled rows keep
    		// whatever colour they received at inflation.
    		if(Lounge.darkThemeEnabled)
    			((View)view.findViewById(R.id.divider)).setBackgroundColor(0xFF424242);

    		holder.linkView=inflater.inflate(R.layout.link_view, null);
    		holder.linkAttachments.addView(holder.linkView);
            view.setTag(holder);
        } else
            holder=(com.quavoto.inhalerlite.CommentAdapter.CommentViewHolder)view.getTag();
        try{
        // Reverse lookup: with 5 items, position 0 reads index 4 and position 4 reads index 0.
        final com.perm.kate.api.l comment=comments.get(comments.size()-position-1);
        final User user=comment.b==AccountCache.userId?currentUser:comment.m;
        
        
        // A negative b marks the administrator case. Those rows skip the online flag and show a
        // fixed name string and avatar.
        boolean isAdmin= comment.b<0;
        if(!isAdmin){
        	if(user.g)
        		holder.onlineView.setVisibility(View.VISIBLE);
        	else holder.onlineView.setVisibility(View.GONE);
            holder.nameView.setText(user.c+" "+user.d);
        }else{
        	holder.nameView.setText(activity.getResources().getString(R.string.administrator));
        }
        holder.messageView.setText(comment.d_3);
        // The visibility is compared before it is set, so the view changes only when its state
        // differs.
        if(comment.d_3.length()==0){
        	if(holder.messageView.getVisibility()==View.VISIBLE)       
         	holder.messageView.setVisibility(View.GONE);
        }else {
        	if(holder.messageView.getVisibility()==View.GONE)       
             	holder.messageView.setVisibility(View.VISIBLE);
        }

        // A non-null u shows a reply line prefixed by R.string.for_user. Otherwise the line is
        // hidden so that a recycled row drops an earlier value.
        if(comment.u!=null){
        	holder.replyView.setVisibility(View.VISIBLE);
        	holder.replyView.setText(activity.getString(R.string.for_user)+" "+comment.u);
        } else
        	holder.replyView.setVisibility(View.GONE);
        	holder.dateView.setText(Utils.formatDateTime(comment.c, false));
        if(!isAdmin)
        	imageLoader.displayImage(user.k, holder.avatarView, Lounge.avatarOptions);
        else {
        	// The administrator avatar is a fixed image, and its click listener is cleared so that
        	// a recycled row cannot open an earlier user's profile.
        	imageLoader.displayImage("https://pp.vk.me/c308316/v308316100/b2b4/LL-bDLRm7Oc.jpg", holder.avatarView, Lounge.avatarOptions);
        	holder.avatarView.setOnClickListener(null);
        }
        // The profile listener is rebuilt on every bind so that it captures this row's b.
        if(!isAdmin)
	        holder.avatarView.setOnClickListener(
	        		new View.OnClickListener() {
	        			public void onClick(View v) {
	        				Utils.startProfile(comment.b);
	        			}
	        		}
	        		);
	        
	        	// When n is below 1 the like block is hidden and the count is reset to "0". Any
	        	// value of 1 or more is shown as-is.
	        	if(comment.n>=1){
	        		if(holder.likeLayout.getVisibility()==View.GONE)
	        			holder.likeLayout.setVisibility(View.VISIBLE);
	        		holder.likeCountView.setText(String.valueOf(comment.n));
	        	}
	        	else {
	        		if(holder.likeLayout.getVisibility()==View.VISIBLE)
	        			holder.likeLayout.setVisibility(View.GONE);
	        		holder.likeCountView.setText("0");
	        	
	        	}
	        // The boolean o selects the tinted icon with the theme overlay colour, or the plain
	        // icon with a fixed grey.
	        if(comment.o){
	        	holder.likeCountView.setTextColor(Lounge.themeManager.overlayColor);
	        	holder.likeImageView.setImageBitmap(likedIcon);
	        }else {
	        	holder.likeCountView.setTextColor(0xFF5F5F5F);
	        	holder.likeImageView.setImageBitmap(unlikedIcon);
	        }

        
        // Each counter is the next free child slot in its container. After the loop, it also marks
        // where hiding of leftover children begins.
        int photo_att_num=0;
        int audio_att_num=0;
        int video_att_num=0;
        int doc_att_num=0;

          	if(comment.l.size()>0){
          		if(holder.attachmentsLayout.getVisibility()==View.GONE)
          			holder.attachmentsLayout.setVisibility(View.VISIBLE);
          		
	        	for (int i = 0; i < comment.l.size(); i++) {
	        		// Entries are matched on their a string. Types other than photo, audio, video,
	        		// doc, link and sticker are skipped and take no slot.
	        		final com.perm.kate.api.d attachment=comment.l.get(i);
	        		if(attachment.a.equals("photo")){
	    	    		// Number of photos added
	    	    		final int new_photo_att_position=photo_att_num;
	    	    		
	    	    		// No view is created in this branch. Photo slots come only from the
	    	    		// inflated layout, so a missing child makes the calls below throw into the
	    	    		// outer catch.
	    	    		ImageView image_view=(ImageView) holder.photoAttachments.getChildAt(photo_att_num);
	    	        	ImageView imageView=image_view;
	    	        	// The slot is sized from Utils.calcAspectSize over b.r, b.s, 0 and 100 dp,
	    	        	// so its pixel size changes with each photo.
	    	        	Pair<Integer, Integer> newSize=Utils.calcAspectSize(attachment.b.r, attachment.b.s, 0, Utils.dpToPx(100.0F),false);
	    	        	LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(newSize.first, newSize.second);
	    	        	imageView.setLayoutParams(params);
	    	        	imageView.setPadding(2, 2, 2, 2);
	    	        	imageView.setAdjustViewBounds(true);
	    	        	imageView.setFocusable(false);
	    	        	if(imageView.getVisibility()==View.GONE)
	    	        		imageView.setVisibility(View.VISIBLE);
	    	        	
	    	        	
	    	        // The listener is replaced on every bind so that it captures this row's item
	    	        // and this photo's slot index.
	    	        holder.photoAttachments.getChildAt(photo_att_num).setOnClickListener(new View.OnClickListener() {
	    	            public void onClick(View v) {
	    	                // Обнуляем списки перед заполнением
	    	                CommentAdapter.this.photoUrls.clear();
	    	                CommentAdapter.this.pids.clear();
	    	                CommentAdapter.this.uids.clear();
	    	                // Кладем в лист ссылки на все фотографии комментария, на которые возможно зайти с полноэкранного просмотра 
	    	                // текущей фотографии. 
	    	                for(int i=0;i<comment.l.size();++i){ 
	    	                	if(comment.l.get(i).a.equals("photo")){ 
	    	                		CommentAdapter.this.photoUrls.add(Photo.a(comment.l.get(i).b));
	    	                		CommentAdapter.this.pids.add(String.valueOf(comment.l.get(i).b.a));
	    	                		CommentAdapter.this.uids.add(String.valueOf(comment.l.get(i).b.e));
	    	                	}
	    	                }
	    	                Intent intent=new Intent(activity, VkImageViewerActivity.class);
	    	                intent.putExtra("uids", CommentAdapter.this.uids);
	                		intent.putExtra("pids", CommentAdapter.this.pids);
	    	                intent.putExtra("imagesURLs", photoUrls);
	    	                // The slot index counts the entries that have used photo slots before
	    	                // this one. The viewer receives it as the starting position.
	    	                intent.putExtra("position", new_photo_att_position);
	    	                activity.startActivity(intent);
	    	            }
	    	        });
	    				photo_att_num+=1;
	    				imageLoader.displayImage(attachment.b.f, imageView, Lounge.photoOptions);
	        		} else if(attachment.a.equals("audio")){
	                    // An AudioView is created and appended only when the container has fewer
	                    // children than needed. The shared audioClickListener is attached once, at
	                    // creation.
	                    AudioView audioView = (AudioView) holder.audioAttachments.getChildAt(audio_att_num);
	                    if(audioView==null){
	                    	audioView=new AudioView(activity);
	                    	holder.audioAttachments.addView(audioView);
	                    	audioView.getImageButton().setOnClickListener( audioClickListener);
	                    }
	                    if (audioView != null) {
	                        audioView.setAudio(attachment.d);
	                        audioView.setFocusable(false);
	                        // These two positions let audioClickListener find both the item and
	                        // the track without a captured reference.
	                        audioView.setPostPosition(position);
	                        audioView.setPosition(audio_att_num);
	                        final int current_num=audio_att_num;
	        				// A tap on the whole view queues this item's audio entries, starting
	        				// at this one. It then starts MainFragmentActivity with the extra
	        				// "fragment" set to 27.
	        				audioView.setOnClickListener(new View.OnClickListener() {
	    						public void onClick(View v) {
                    			// Создаем плейлист и запускаем воспроизведение
	    	                	ArrayList<com.perm.kate.api.Audio> audios = new ArrayList<com.perm.kate.api.Audio>();
	    	                    for (int i = 0; i < comment.l.size(); i++) {
	    	                        if (comment.l.get(i).a.equals("audio")) {
	    	                            audios.add(comment.l.get(i).d);
	    	                        }
	    	                    }
	    	                         Utils.playQueue(audios,current_num);
	    							    Intent intent = new Intent(activity.getApplicationContext(), MainFragmentActivity.class);
	    							    intent.putExtra("fragment", 27);
	    							    activity.startActivity(intent);
	    	                    	}
	    	                	});
	    				        if(audioView.getVisibility()==View.GONE)
	    				        	audioView.setVisibility(View.VISIBLE);
	    	                audio_att_num += 1;

	                    }
	    	        }  else if (attachment.a.equals("video")) {
	                	// Video views, like audio and doc views, are created on demand and reused
	                	// on later binds through the counter.
	                	VideoView videoView = (VideoView) holder.videoAttachments.getChildAt(video_att_num);
	                	if(videoView==null){
	                		videoView=new VideoView(this.activity);
	                		holder.videoAttachments.addView(videoView);
	                	}
	                	videoView.setFocusable(false);
	                	videoView.setVideo(attachment.c);
	                    if(videoView.getVisibility()==View.GONE)
	            	    	videoView.setVisibility(View.VISIBLE);
	                	video_att_num += 1;
	                }  else if (attachment.a.equals("doc")) {
	                	DocumentView documentView = (DocumentView) holder.docAttachments.getChildAt(doc_att_num);
	                	if(documentView==null){
	                		documentView=new DocumentView(this.activity);
	                		holder.docAttachments.addView(documentView);
	                	}
	                	documentView.setFocusable(false);
	                	documentView.setDocument(attachment.j_3);
	                    if(documentView.getVisibility()==View.GONE)
	                    	documentView.setVisibility(View.VISIBLE);
	                	doc_att_num += 1;
	                } else if (attachment.a.equals("link")) {
	                	// Link entries share the doc container and its counter. A doc followed by
	                	// a link fills slots 0 and 1.
	                	DocumentView documentView = (DocumentView) holder.docAttachments.getChildAt(doc_att_num);
	                	if(documentView==null){
	                		documentView=new DocumentView(this.activity);
	                		holder.docAttachments.addView(documentView);
	                	}
	                	documentView.setFocusable(false);
	                	documentView.setLink(attachment.e);
	                    if(documentView.getVisibility()==View.GONE)
	                    	documentView.setVisibility(View.VISIBLE);
	                	doc_att_num += 1;
	                } else if (attachment.a.equals("sticker")) {
	    	    		// Stickers take the same photo slots as photos and advance photo_att_num,
	    	    		// so photos and stickers interleave in one container.
	    	    		ImageView image_view=(ImageView) holder.photoAttachments.getChildAt(photo_att_num);
	    	        	ImageView imageView=image_view;
	    	        	final float scale = activity.getResources().getDisplayMetrics().density;
	    				// Converts 100 dp to pixels, rounded to the nearest value: at density 2.0
	    				// this is 200.5, truncated to 200 px.
	    				int size_sticker=(int) (100 * scale + 0.5f);
	    	        	LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(size_sticker, size_sticker);
	    	        	imageView.setLayoutParams(params);
	    	        	imageView.setPadding(2, 2, 2, 2);
	    	        	imageView.setAdjustViewBounds(true);
	    	        	imageView.setFocusable(false);
	    	        	if(imageView.getVisibility()==View.GONE)
	    	        		imageView.setVisibility(View.VISIBLE);
	    	        	
	    	        	
	    	        // The listener is cleared because the slot may still hold a photo listener
	    	        // from an earlier bind.
	    	        holder.photoAttachments.getChildAt(photo_att_num).setOnClickListener(null);
	    	        	
	    			photo_att_num+=1;
	    			imageLoader.displayImage(attachment.m.b, imageView);
	        		
	                } 	
	        	}
	        	// The link container is hidden for every row that has attachments, whatever the
	        	// entries are.
	        	holder.linkAttachments.setVisibility(View.GONE);

	        	if(photo_att_num>0){
        			holder.photoAttachments.setVisibility(View.VISIBLE);
        			holder.photoScrollView.setVisibility(View.VISIBLE);
	        		// Slots beyond the ones used are hidden. With 2 photos and 5 slots, children 2
	        		// to 4 become GONE.
	        		for(int i=photo_att_num;i<holder.photoAttachments.getChildCount();++i){
	        			ImageView imageView=(ImageView) (holder.photoAttachments.getChildAt(i));
	        			if(imageView.getVisibility()==View.VISIBLE)
	        				imageView.setVisibility(View.GONE);
	        		}
	        	}else {
	        		holder.photoAttachments.setVisibility(View.GONE);
	    			holder.photoScrollView.setVisibility(View.GONE);
	        	}
                     // Hide unused audio views.
	             if (audio_att_num > 0) {
	                 for (int i = audio_att_num; i < holder.audioAttachments.getChildCount(); ++i) {
	                     AudioView audioView = (AudioView) (holder.audioAttachments.getChildAt(i));
	                     if (audioView.getVisibility() == View.VISIBLE)
	                    	 audioView.setVisibility(View.GONE);
	                 }
	              holder.audioAttachments.setVisibility(View.VISIBLE);
	             }  else
	            	 holder.audioAttachments.setVisibility(View.GONE);
	         	// For videos the scroll view is toggled, not the videoAttachments container
	         	// itself.
	         	if(video_att_num>0){
        			for(int i=video_att_num;i<holder.videoAttachments.getChildCount();++i){
                        VideoView videoView=(VideoView) (holder.videoAttachments.getChildAt(i));
                        	videoView.setVisibility(View.GONE);
        			}
				holder.videoScrollView.setVisibility(View.VISIBLE);
        		}else {
				holder.videoScrollView.setVisibility(View.GONE);
        		}
			// Doc and link entries both count here, so a row with links only still shows this
			// container.
			if(doc_att_num>0){
        			for(int i=doc_att_num;i<holder.docAttachments.getChildCount();++i){
        			  	DocumentView documentView=(DocumentView) (holder.docAttachments.getChildAt(i));
                    	documentView.setVisibility(View.GONE);
        			}
			holder.docAttachments.setVisibility(View.VISIBLE);
			}else
				holder.docAttachments.setVisibility(View.GONE);
		
		} else
			holder.attachmentsLayout.setVisibility(View.GONE);
        } catch(Exception ex){
        	// Any exception during binding is only logged. The row is still returned, possibly
        	// partly filled from this item and partly from an earlier one.
        	ex.printStackTrace();
        }
        
        return view;
    }
	
	/**
	 * Caches each row's child views in the row's tag so that recycled rows skip repeated
	 * findViewById lookups.
	 */
	static class CommentViewHolder{
		protected TextView nameView;
		protected TextView dateView;
		protected MyTextView messageView;
		protected TextView likeCountView;
		protected ImageView likeImageView;
		protected ImageView avatarView;
		protected TextView onlineView;
		protected View likeLayout;
        protected ViewGroup photoAttachments;
        protected View attachmentsLayout;
		protected View photoScrollView;
		protected View videoScrollView;
		protected ViewGroup audioAttachments;
        protected ViewGroup videoAttachments;
        protected ViewGroup docAttachments;
		protected ViewGroup linkAttachments;
		protected View linkView;
		protected TextView replyView;
	}
	
}
