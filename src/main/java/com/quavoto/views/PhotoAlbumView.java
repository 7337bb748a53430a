/*
 * Shows one album as a tile with a dimmed cover image and a title. A tap anywhere on the tile
 * opens MainFragmentActivity with fragment 19 and the album's fields as intent extras. Both
 * constructors build the same click listener, store the context and call initView, which inflates
 * the layout and attaches that listener. The listener reads the album field at tap time, so
 * setAlbum must have run first or the tap throws a NullPointerException.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.Lounge;
import com.quavoto.inhalerlite.MainFragmentActivity;
import com.quavoto.inhalerlite.R;
import com.perm.kate.api.Album;

public class PhotoAlbumView extends LinearLayout {



    /**
     * Shared Universal Image Loader instance that setAlbum uses to load the cover.
     */
    ImageLoader imageLoader;
    Album album;
    Context context;
    OnClickListener openAlbumListener;
    private ImageView imageView;
    private TextView textView;




    public PhotoAlbumView(Context context) {
        super(context);
        // Built before initView because initView passes it to setOnClickListener; in the other
        // order the tile would get a null listener and taps would do nothing.
        openAlbumListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoAlbumView.this.context, MainFragmentActivity.class);
                // Besides the album fields, the intent always carries pick_photos false and
                // needGetAlbum true.
                intent.putExtra("fragment", 19);
                intent.putExtra("uid", album.c);
                intent.putExtra("aid", album.a);
                intent.putExtra("title", album.d);
                intent.putExtra("description", album.e);
                intent.putExtra("date", album.f);
                intent.putExtra("privacy", album.i);
                intent.putExtra("comment_privacy", album.j);
                intent.putExtra("cover", album.k);
                intent.putExtra("photos_count", album.h);
                intent.putExtra("can_upload", album.m);
                intent.putExtra("updated", album.g);
                intent.putExtra("pick_photos", false);
                intent.putExtra("all_photos", album.n);
                intent.putExtra("needGetAlbum", true);
                PhotoAlbumView.this.context.startActivity(intent);
            }
        };
        imageLoader = ImageLoader.getInstance();
        // Must be set before initView, which inflates the layout with this context.
        this.context = context;
        initView();
    }

    public PhotoAlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        openAlbumListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoAlbumView.this.context, MainFragmentActivity.class);
                intent.putExtra("fragment", 19);
                intent.putExtra("uid", album.c);
                intent.putExtra("aid", album.a);
                intent.putExtra("title", album.d);
                intent.putExtra("description", album.e);
                intent.putExtra("date", album.f);
                intent.putExtra("privacy", album.i);
                intent.putExtra("comment_privacy", album.j);
                intent.putExtra("cover", album.k);
                intent.putExtra("photos_count", album.h);
                intent.putExtra("can_upload", album.m);
                intent.putExtra("updated", album.g);
                intent.putExtra("pick_photos", false);
                intent.putExtra("all_photos", album.n);
                intent.putExtra("needGetAlbum", true);
                PhotoAlbumView.this.context.startActivity(intent);
            }
        };
        imageLoader = ImageLoader.getInstance();
        this.context = context;
        initView();
    }

    private void initView() {
        View.inflate(context, R.layout.photo_album_view, this);
        textView = (TextView) findViewById(R.id.text);
        imageView = (ImageView)findViewById(R.id.image_view);
        // MULTIPLY with grey 220 scales each colour channel by 220/255, about 0.86, so covers
        // appear roughly 14% darker.
        imageView.setColorFilter(Color.rgb(220,220,220), PorterDuff.Mode.MULTIPLY);
        setOnClickListener(openAlbumListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Starts loading album.k into the image with Lounge.photoOptions and shows album.d as text,
     * the same values the click sends as cover and title. The image arrives asynchronously, but
     * the text is set at once.
     */
    public void setAlbum(Album album){
        this.album = album;
        imageLoader.displayImage(album.k, imageView, Lounge.photoOptions);
        textView.setText(album.d);
    }

}
