/*
 * Builds a family of related colours from one base colour and uses them to draw album-art
 * placeholders and to tint or badge bitmaps. The constructor derives darker and brighter shades by
 * scaling the HSV value (brightness) of the base, and it also makes translucent and near-opaque
 * versions of the bright shade. applyTint and addBadge both work on a mutable copy made by
 * copyMutable, which recycles its input. Callers must therefore use only the returned bitmap
 * afterwards. applyTint reads overlayColor, which is 0 until setOverlay sets it.
 */
package com.quavoto.inhalerlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ColorTheme {

    public int baseColor;
    public int mutedColor;
    public int darkColor;
    public int deepColor;
    public int shadowColor;
    public int brightColor;
    public int indicatorColor;
    public int translucentColor;
    public int opaqueColor;
    public int overlayColor;
    private int softColor;

    /**
     * Stays -1 until setOverlay is called.
     */
    public int overlayAlpha = -1;

    private boolean highlighted;

    private Context context;



    public ColorTheme(int baseColor, boolean highlight, Context context) {


        this.baseColor = baseColor;
        this.context = context;
        darkColor = this.baseColor;
        // Reused for each shade: every block reloads the base colour's HSV values before it scales
        // the value component.
        float d[] = new float[3];

        android.graphics.Color.colorToHSV(this.baseColor, d);
        // Only brightness changes, so every shade keeps the base hue and saturation; for example,
        // a base value of 0.8 gives dark 0.696, bright 0.984 and deep 0.52.
        d[2] = d[2] * 0.87f;
        darkColor = android.graphics.Color.HSVToColor(d);


        android.graphics.Color.colorToHSV(this.baseColor, d);
        d[2] = d[2] * 1.23f;
        brightColor = android.graphics.Color.HSVToColor(d);

        android.graphics.Color.colorToHSV(this.baseColor, d);
        d[2] = d[2] * .9f;
        mutedColor = android.graphics.Color.HSVToColor(d);


        android.graphics.Color.colorToHSV(this.baseColor, d);
        d[2] = d[2] * 1.15f;
        softColor = android.graphics.Color.HSVToColor(d);

        android.graphics.Color.colorToHSV(this.baseColor, d);
        d[2] = d[2] * .65f;
        deepColor = android.graphics.Color.HSVToColor(d);

        android.graphics.Color.colorToHSV(this.baseColor, d);
        d[2] = d[2] * .7f;
        shadowColor = android.graphics.Color.HSVToColor(d);

        highlighted = highlight;
        // indicatorColor is set only for highlighted themes; otherwise it keeps the int default of
        // 0.
        if (highlighted)
            indicatorColor = darkColor;

        // Takes the red, green and blue bytes of the bright shade and drops its alpha, so the two
        // colours below differ from it only in opacity.
        int r1 = (brightColor >> 16) & 0xFF;
        int g1 = (brightColor >> 8) & 0xFF;
        int b1 = (brightColor >> 0) & 0xFF;

        translucentColor = android.graphics.Color.argb(180, r1, g1, b1);
        opaqueColor = android.graphics.Color.argb(253, r1, g1, b1);




    }




    public Bitmap createPlaceholder()
    {
        // The placeholder is a 96dp square filled with the base colour.
        int square = Utils.dpToPx(96);
        Bitmap result = Bitmap.createBitmap(square, square, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);


        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(baseColor);
        paint.setAntiAlias(true);
        canvas.drawPaint(paint);

        // In the non-adaptive layout, a faint black strip covers the bottom 4dp, from 92dp down to
        // 96dp.
        if (!Lounge.adaptiveLayout) {
            paint.setColor(android.graphics.Color.parseColor("#1b000000"));
            canvas.drawRect(0, Utils.dpToPx(92), square, square, paint);
        }
        return result;
    }


    public Bitmap applyTint(Bitmap source) {
        try {
            // copyMutable has already recycled source by the time the tint is drawn.
            Bitmap tinted = copyMutable(source);
            Canvas canvas = new Canvas(tinted);


            // The color to use to tint

            Paint paint = new Paint();

            // Apply the tint
            LightingColorFilter filter = new LightingColorFilter(overlayColor, 0x1);
            // LightingColorFilter multiplies each RGB channel by the matching channel of
            // overlayColor over 255 and then adds the small constant, so the copy is drawn onto
            // itself darkened toward the overlay colour.
            paint.setColorFilter(filter);
            canvas.drawBitmap(tinted, 0, 0, paint);
            source.recycle();
            source = tinted;
        } catch(Exception ex) {
            Utils.logError("Tint: "+ex.getMessage());
            // If the input was recycled before the failure, there is no usable bitmap to hand
            // back, so the error is rethrown; otherwise the untouched input is returned.
            if (source.isRecycled())
                throw new IllegalStateException("Tint: "+ex.getMessage(), ex);
        }
        return source;
    }

    public void setOverlay(int color, int alpha) {
        overlayColor = color;
        overlayAlpha = alpha;
    }

    public Bitmap addBadge(Bitmap source)
    {
        try {
            Bitmap badged = copyMutable(source);
            Canvas canvas = new Canvas(badged);


            // The color to use to tint

            Paint paint = new Paint();


            // Apply the tint
            LightingColorFilter filter = new LightingColorFilter(brightColor, 0x1);
            paint.setColorFilter(filter);
            canvas.drawBitmap(badged, 0, 0, paint);
            source.recycle();


            paint = new Paint();
            paint.setColor(brightColor);

            // Places a 14dp-wide oval at the left edge, between 4dp and 18dp above the bottom, as
            // the backing for the "1" drawn next.
            RectF oval = new RectF(0, source.getHeight()-Utils.dpToPx(4),Utils.dpToPx(14),source.getHeight()-Utils.dpToPx(18));

            canvas.drawOval(oval, paint);

            paint.setTextSize(Utils.dpToPx(10));
            paint.setFakeBoldText(true);
            paint.setColor(android.graphics.Color.parseColor("#ffffff"));
            // White bold 10dp text, starting 4dp from the left with its baseline 7dp above the
            // bottom.
            canvas.drawText("1",Utils.dpToPx(4),source.getHeight()-Utils.dpToPx(7),paint);
            source = badged;
        } catch (Exception ex){
            Utils.logError("Badge: "+ex.getMessage());
            if (source.isRecycled())
                throw new IllegalStateException("Badge: "+ex.getMessage(), ex);
        }

        return source;

    }



    /**
     * Makes a mutable copy by moving the pixels through a memory-mapped temp file. The input is
     * recycled before the new bitmap is allocated, so the two pixel buffers are not held in memory
     * at the same time. On success the input is always recycled.
     */
    public Bitmap copyMutable(Bitmap bitmap) {
        Bitmap result = bitmap;
        File tmpFile = null;
        RandomAccessFile raf = null;
        FileChannel channel = null;
        MappedByteBuffer buffer = null;
        try {
            tmpFile = File.createTempFile("tempbtmp", ".tmp", context.getCacheDir());
            raf = new RandomAccessFile(tmpFile, "rw");
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap.Config type = bitmap.getConfig();
            channel = raf.getChannel();

            // The mapping is exactly one row's byte length times the height, which is the amount
            // copyPixelsToBuffer writes.
            buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);

            bitmap.copyPixelsToBuffer(buffer);
            bitmap.recycle();
            System.gc();
            result = Bitmap.createBitmap(width, height, type);
            // The buffer position must return to 0 after the write, or the read-back would start
            // past the end of the pixel data.
            buffer.position(0); result.copyPixelsFromBuffer(buffer);

            return result;
        } catch(Exception ex) {
            Utils.logError("Mutable: "+ex.getMessage());
            // A failure after the recycle call can't return the input, so it is rethrown; a
            // failure before it returns the original bitmap unchanged.
            if (result.isRecycled())
                throw new IllegalStateException("Mutable: "+ex.getMessage(), ex);
        } finally {
            // Clean up
            try {
                if (channel != null) channel.close();
            } catch (Exception ignored) {
            }
            try {
                if (raf != null) raf.close();
            } catch (Exception ignored) {
            }
            // The temp file is removed on every path, including success and failure.
            if (tmpFile != null) tmpFile.delete();
        }
        return result;
    }
}
