package com.quavoto.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to the circle that fits its bounds, as the round avatars in the drawer
 * and toolbar headers show it. The bitmap is scaled to cover the bounds and centred, so a
 * non-square picture loses its edges rather than being squeezed.
 */
public class RoundedBitmapDrawable extends Drawable {
	private final Bitmap bitmap;
	private final BitmapShader shader;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF oval = new RectF();

	public RoundedBitmapDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		float size = Math.min(bounds.width(), bounds.height());
		oval.set(bounds.exactCenterX() - size / 2, bounds.exactCenterY() - size / 2,
				bounds.exactCenterX() + size / 2, bounds.exactCenterY() + size / 2);
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(oval.centerX() - bitmap.getWidth() * scale / 2,
				oval.centerY() - bitmap.getHeight() * scale / 2);
		shader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(oval, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
