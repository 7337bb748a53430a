/*
 * Puts a stretched ImageView at the bottom of this RelativeLayout and keeps it sized to the space
 * the parent offers. Both constructors run setupBackground to insert the image, onMeasure resizes
 * it on each pass, and setHighlighted switches a multiply tint between two stored colors.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class DnmcBkgRelativeLayout extends RelativeLayout {
    private ImageView imageView;
    private Context context;
    private int normalColor;
    private int highlightColor;
    private boolean highlighted = false;

    public DnmcBkgRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupBackground(context);
    }
    public DnmcBkgRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBackground(context);
    }
    private void applyTint() {
        if (imageView != null) {
            // MULTIPLY scales each image channel by the color's channel, so a white color leaves
            // the image unchanged.
            imageView.setColorFilter(highlighted ? highlightColor : normalColor, PorterDuff.Mode.MULTIPLY);
        }
    }
    private void setupBackground(Context context) {
        this.context = context;
        imageView = new ImageView(this.context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Index 0 makes the image the first child, so it is drawn beneath children inflated from
        // XML, which are appended after it.
        addView(imageView, 0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int newHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Copies the raw spec sizes, whatever their mode, into the image's params before the
        // children are measured; an exact 720 by 1280 spec gives a 720 by 1280 image.
        if (imageView != null) {
            imageView.getLayoutParams().height = newHeight;
            imageView.getLayoutParams().width = newWidth;
            imageView.requestLayout();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setHighlighted(boolean value) {
        // Re-tints only when the state actually changes.
        if (highlighted != value) {
            highlighted = value;
            applyTint();
        }
    }
}
