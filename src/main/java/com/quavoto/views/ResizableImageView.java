/*
 * Measures the image so it keeps the drawable's aspect ratio while fitting inside the limits given
 * to setMaxWidth and setMaxHeight, also bounded by any AT_MOST size from the parent. If either
 * axis is EXACTLY, or no drawable is set, ImageView's own measurement stands.
 */
package com.quavoto.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.quavoto.inhalerlite.Utils;

public class ResizableImageView extends ImageView {
    private Context context;
    /**
     * Copies of the limits passed to the setters; they stay 0 until the setters run, which caps
     * both measured sizes at 0.
     */
    private int maxWidth, maxHeight;

    public ResizableImageView(Context context) {
        super(context);
        this.context = context;
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final Drawable d = getDrawable();

        if (d != null) {
            final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

            // An exact size on either axis keeps the default measurement
            if (widthMode == View.MeasureSpec.EXACTLY || heightMode == View.MeasureSpec.EXACTLY) {
                return;
            }

            int width;
            int height;

            final int maxWidth;
            // The drawable's intrinsic size is passed through Utils.dpToPx before use.
            final int iw = Utils.dpToPx((float) d.getIntrinsicWidth());
            final int ih = Utils.dpToPx((float) d.getIntrinsicHeight());


            if (widthMode == View.MeasureSpec.AT_MOST) {
                final int maxSize = View.MeasureSpec.getSize(widthMeasureSpec);
                maxWidth = Math.min(maxSize, this.maxWidth);
            } else {
                maxWidth = this.maxWidth;
            }

            final int maxHeight;

            if (heightMode == View.MeasureSpec.AT_MOST) {
                final int maxSize = View.MeasureSpec.getSize(heightMeasureSpec);
                maxHeight = Math.min(maxSize, this.maxHeight);
            } else {
                maxHeight = this.maxHeight;
            }



            // Fits the width first, then the height, then rechecks the width. Example: with iw
            // 200, ih 100, maxWidth 300 and maxHeight 80, width is 200, height 100 is cut to 80,
            // and width becomes 160.
            final float ratio = iw / (float) ih;
            final int deltaWidth = Math.max(iw, getSuggestedMinimumWidth());
            width = Math.min(deltaWidth, maxWidth);
            height = Math.max((int) (width / ratio), getSuggestedMinimumHeight());
            height = Math.min(height, maxHeight);
            width = (int) (height * ratio);
            // Raising the height to the suggested minimum can push the derived width past
            // maxWidth; this branch caps the width and recomputes the height from the ratio.
            if (width > maxWidth) {
                height = (int) (maxWidth / ratio);
                width = maxWidth;
            }

            setMeasuredDimension(width, height);
        }


    }

    @Override
    public void setMaxHeight(int maxHeight) {
        super.setMaxHeight(maxHeight);
        this.maxHeight = maxHeight;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        this.maxWidth = maxWidth;
    }


}
