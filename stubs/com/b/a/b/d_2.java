/*
 * Adapter: Universal-Image-Loader's ImageLoader under the obfuscated name the app calls
 * (com.b.a.b.d_2). Every call goes to the served library's one ImageLoader instance
 * (com.nostra13.universalimageloader.core.ImageLoader.getInstance()), which the files that name
 * the library directly share.
 */
package com.b.a.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.b.a.a.a.b_2;
import com.b.a.b.a.c;
import com.b.a.b.a.e;
import com.b.a.b.a.h;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public class d_2 {

    private static final d_2 instance = new d_2();

    /** The served ImageLoader; PauseOnScrollListener (com.b.a.b.a.k) takes it from here. */
    public final ImageLoader loader = ImageLoader.getInstance();

    /** The configuration's context, for the image views that loads without a view draw into. */
    private Context context;

    /** getInstance() */
    public static d_2 a() {
        return instance;
    }

    /** init(configuration) */
    public void a(e_2 configuration) {
        context = configuration.context;
        loader.init(configuration.configuration);
    }

    /** displayImage(uri, imageView) */
    public void a(String uri, ImageView imageView) {
        loader.displayImage(uri, imageView);
    }

    /** displayImage(uri, imageView, options) */
    public void a(String uri, ImageView imageView, c_2 options) {
        loader.displayImage(uri, imageView, c_2.options(options));
    }

    /** displayImage(uri, imageView, listener) */
    public void a(String uri, ImageView imageView, e listener) {
        loader.displayImage(uri, imageView, listener(listener));
    }

    /** displayImage(uri, imageView, options, listener) */
    public void a(String uri, ImageView imageView, c_2 options, e listener) {
        loader.displayImage(uri, imageView, c_2.options(options), listener(listener));
    }

    /** loadImage(uri, listener): the bitmap comes to the listener only. */
    public void a(String uri, e listener) {
        loader.loadImage(uri, listener(listener));
    }

    /** loadImage(uri, targetSize, listener) */
    public void a(String uri, h targetSize, e listener) {
        loader.loadImage(uri, targetSize, listener(listener));
    }

    /**
     * displayImage(uri, target, listener) for a target that is no view: the image is decoded for
     * the target's size and scale type and handed to the listener.
     */
    public void a(String uri, com.b.a.b.e.b target, e listener) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(target.size.getWidth(), target.size.getHeight()));
        view.setScaleType(target.scaleType == ViewScaleType.CROP
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        loader.displayImage(uri, view, listener(listener));
    }

    /** getDiscCache() */
    public b_2 c() {
        return new b_2(loader.getDiscCache());
    }

    /** clearDiscCache() */
    public void d() {
        loader.clearDiscCache();
    }

    /** pause() */
    public void e() {
        loader.pause();
    }

    /** resume() */
    public void f() {
        loader.resume();
    }

    private static ImageLoadingListener listener(final e listener) {
        if (listener == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.a(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.a(imageUri, view, new c(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.a(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.b(imageUri, view);
            }
        };
    }
}
