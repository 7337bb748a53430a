/*
 * Inflates right_drawer_view into itself and exposes its image and text through setters and
 * getImageView, so callers can set a resource or load an image into it directly. Both constructors
 * set the context before initView, which inflates with it.
 */
package com.quavoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavoto.inhalerlite.R;

public class RightDrawerView extends LinearLayout{
    ImageLoader imageLoader;
    Context context;
    private ImageView imageView;
    private TextView textView;


    public RightDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = ImageLoader.getInstance();
        this.context = context;
        initView();
    }

    public RightDrawerView(Context context) {
        super(context);
        imageLoader = ImageLoader.getInstance();
        this.context = context;
        initView();
    }

    private void initView() {
        View.inflate(context, R.layout.right_drawer_view, this);
        textView = (TextView) findViewById(R.id.textView);
        // The layout must contain R.id.textView and R.id.imageView as these types, or the casts
        // here or the setters below fail.
        imageView = (ImageView)findViewById(R.id.imageView);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setImageResource(int resId){
        imageView.setImageResource(resId);
    }
    public void setText(String text){
        textView.setText(text);
    }


}
