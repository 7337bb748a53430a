/*
 * Draws an ImageButton over a round background tinted with a stored color, in one of two sizes.
 * Styled XML attributes reach setSize and setColor through init, and each of those rebuilds the
 * background with applyBackground, so size and color can also be changed later from code. Above
 * API 19 a single tinted shape is used. On older versions, two copies of the layered drawable, the
 * second with a darkened color, form an unpressed/pressed state list. setColor also tints the icon
 * black or white depending on whether the color is light.
 */
package com.quavoto.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavoto.inhalerlite.R;
import com.quavoto.inhalerlite.ThemeColors;
import com.quavoto.inhalerlite.Utils;

public class FloatingActionButton extends ImageButton {
    private Context context;
    private int color;
    private int size;
    /**
     * Starts true; setColorFilterEnabled(false) clears the icon tint and stops setColor from
     * reapplying it.
     */
    private boolean colorFilterEnabled = true;

    public FloatingActionButton(Context context) {
        super(context);
        // No attributes here, so color and size stay 0 and no background is built until setColor
        // or setSize is called.
        init(context, null, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet, R.attr.floatingActionButtonStyle);
    }

    public FloatingActionButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet, defStyleAttr);
    }

    private void init(Context context, AttributeSet attributeSet, int i) {
        this.context = context;
        // Styled attributes are skipped in the layout editor and when no AttributeSet is given;
        // missing values fall back to the FloatingActionButton_Dark style.
        if (!isInEditMode() && attributeSet != null) {
            TypedArray array = null;
            Resources.Theme theme = context.getTheme();
            if (theme != null) {
                array = theme.obtainStyledAttributes(
                        attributeSet,
                        R.styleable.FloatingActionButton,
                        i,
                        R.style.FloatingActionButton_Dark
                );
                if (array != null) {
                    try {
                        applyAttributes(array);
                    } finally {
                        // Recycled in finally so the TypedArray is released even if applying an
                        // attribute throws.
                        array.recycle();
                    }
                    applyBackground();
                }
            }
        }
    }

    private void applyAttributes(TypedArray array) {
        // Size is read before color, so the setColor call builds a background that uses both
        // values; size 0 picks the normal circle, and the color defaults to gray.
        setSize(array.getInteger(7, 0));
        setColor(array.getColor(6, Color.GRAY));
    }

    /**
     * Returns half of the second drawable's intrinsic width plus the first's horizontal padding,
     * at least 1: width 56 with 4 left and 4 right gives (56 + 8) / 2 = 32. A null argument, or a
     * width of -1 with no padding, gives 1.
     */
    protected static int calcGradientRadius(Drawable drawable, Drawable drawable1) {
        int w = 0, p = 0;

        if (drawable != null && drawable1 != null) {
            Rect rect = new Rect();
            p = drawable1.getIntrinsicWidth();

            if (drawable.getPadding(rect)) {
                p = p + rect.left + rect.right;
            }
            w = ((w + p) / 2);
        }
        return Math.max(1, w);
    }

    public void applyBackground() {
        // Size 1 picks the mini circle; any other value picks the normal one.
        int i = size == 1 ? R.drawable.fab_circle_mini : R.drawable.fab_circle_normal;

        StateListDrawable stateListDrawable = new StateListDrawable();

        Drawable drawable;

        // Here the resource must be a GradientDrawable; mutate gives this button its own copy of
        // the state, so tinting it leaves other users of the same resource unchanged.
        if (android.os.Build.VERSION.SDK_INT > 19) {
            drawable = getResources().getDrawable(i);
            ((GradientDrawable) drawable.mutate()).setColor(color);
            setBackground(drawable);
        } else {
            // Two separate loads give independent drawables: this one tinted with color for the
            // normal state, the next with a darkened color for the pressed state. Only a two-layer
            // LayerDrawable is tinted; any other drawable is used as loaded.
            drawable = getResources().getDrawable(i);
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = ((LayerDrawable) drawable);
                if (layerDrawable.getNumberOfLayers() == 2) {
                    Drawable drawable1 = layerDrawable.getDrawable(0);
                    Drawable drawable2 = layerDrawable.getDrawable(1);
                    if (drawable1 instanceof GradientDrawable)
                        ((GradientDrawable) drawable1.mutate())
                                .setGradientRadius(calcGradientRadius(drawable1, drawable2));
                    if (drawable2 instanceof GradientDrawable)
                        ((GradientDrawable) drawable2.mutate()).setColor(color);
                }
            }

            Drawable drawable5 = getResources().getDrawable(i);
            if (drawable5 instanceof LayerDrawable) {
                LayerDrawable layerDrawable = ((LayerDrawable) drawable5);
                if (layerDrawable.getNumberOfLayers() == 2) {
                    Drawable drawable1 = layerDrawable.getDrawable(0);
                    Drawable drawable2 = layerDrawable.getDrawable(1);

                    if (drawable1 instanceof GradientDrawable)
                        ((GradientDrawable) drawable1.mutate())
                                .setGradientRadius(calcGradientRadius(drawable1, drawable2));

                    if (drawable2 instanceof GradientDrawable)
                        ((GradientDrawable) drawable2.mutate())
                                .setColor(ThemeColors.darkenColor(color));
                }
            }

            // The two state sets exclude each other, so exactly one drawable matches at any time.
            stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, drawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable5);

            // setBackground needs API 16, so older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16)
                setBackgroundDrawable(stateListDrawable);
            else
                setBackground(stateListDrawable);
        }
    }

    public void applyPressedFilter(boolean isLightColor) {
        if (colorFilterEnabled) {
            // Light colors get a black icon at half alpha (128 of 255) and dark colors a white
            // icon at full alpha; SRC_ATOP keeps the icon's shape and replaces its color.
            setColorFilter(isLightColor ? 0xff000000 : 0xffffffff, PorterDuff.Mode.SRC_ATOP);
            if (getDrawable() != null)
                getDrawable().setAlpha(isLightColor ? 128 : 255);
            Utils.logInfo("Setting color filter");
        }
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    /**
     * Changing the color rebuilds the background and recomputes the icon tint from the new color.
     */
    public void setColor(int color) {
        this.color = color;
        applyBackground();
        if (colorFilterEnabled)
            applyPressedFilter(ThemeColors.isLightColor(this.color));
    }

    public void setColorFilterEnabled(boolean colorFilterEnabled) {
        this.colorFilterEnabled = colorFilterEnabled;
        if (!this.colorFilterEnabled) {
            setColorFilter(null);
        }
    }

    public void setSize(int i) {
        size = i;
        applyBackground();
    }
}
