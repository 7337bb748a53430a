/*
 * Thumbnail tile for a Video that opens a video screen when tapped. setVideo loads the preview
 * image through the shared ImageLoader and stores the video, while setVideoManually only stores
 * it. The shared clickListener reads the stored video at tap time to build the launch Intent. Only
 * the one-argument constructor looks up the views and attaches the listener.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.FloatingActivity;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.Utils;
import com.perm.kate.api.Video;

public class VideoView extends LinearLayout{
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Public so callers can reach it; it is null when the XML constructor is used, which is why
	 * setLayParams checks it.
	 */
	public ImageView videoImage;
	Context context;
	private ImageView playButton;
	private Video video;

	public VideoView(Context context) {
		super(context);
		View.inflate(context, R.layout.video_view, this);
		this.context = context;  
		videoImage = (ImageView) findViewById(R.id.video_image);
		playButton = (ImageView) findViewById(R.id.play_button);
		// clickListener is a field initializer, which Java runs right after super returns and
		// before this body, so it is already set here.
		videoImage.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
	}
	
	public VideoView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.video_view, this);
		this.context = context;  
	}
	
	public void setVideo(Video video)
	{
		// The image loads asynchronously through Lounge.photoOptions, while the video is stored at
		// once, so a tap works before the thumbnail appears.
		imageLoader.displayImage(video.g, videoImage, Lounge.photoOptions);
		this.video = video;
	}
	
	public void setVideoManually(Video video)
	{
		this.video = video;
	}
	
	public void setLayParams(RelativeLayout.LayoutParams params)
	{
		if (videoImage != null)
			videoImage.setLayoutParams(params);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Taps do nothing until setVideo or setVideoManually has stored a video.
			if (video != null)
			{
				Intent intent;
				// Phones open MainFragmentActivity and tablets open FloatingActivity; both get the
				// same extras.
				if (!Utils.isTablet())
					intent = new Intent(context, MainFragmentActivity.class);
				else
					intent = new Intent(context, FloatingActivity.class);
				intent.putExtra("fragment", 14);
				// The cast needs the Video to implement Parcelable. The video travels under the
				// key video, with load_video set to true.
				intent.putExtra("video", (Parcelable) video);
				intent.putExtra("load_video", true);
				context.startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}
