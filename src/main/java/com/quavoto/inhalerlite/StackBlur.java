package com.quavoto.inhalerlite;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stack blur: every pixel becomes the average of its neighbours up to radius away, weighted by a
 * stack (triangle) whose weight falls from radius + 1 at the pixel to 1 at the edge. The triangle
 * is built as two box averages, one over [i, i + radius] and one over [i - radius, i], first along
 * the rows and then along the columns. Pixels beyond the border repeat the border pixel.
 */
public class StackBlur {

	/**
	 * Returns a blurred ARGB_8888 copy; the source bitmap is left as it is. A radius below 1 gives
	 * an unblurred copy. The context is not needed by this implementation.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

		int[] line = new int[Math.max(w, h)];
		int[] temp = new int[line.length];
		for (int y = 0; y < h; y++) {
			System.arraycopy(pixels, y * w, line, 0, w);
			blurLine(line, temp, w, radius);
			System.arraycopy(line, 0, pixels, y * w, w);
		}
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++)
				line[y] = pixels[y * w + x];
			blurLine(line, temp, h, radius);
			for (int y = 0; y < h; y++)
				pixels[y * w + x] = line[y];
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs the first n pixels of line in place, using temp as scratch space.
	 */
	private static void blurLine(int[] line, int[] temp, int n, int radius) {
		boxPass(line, temp, n, 0, radius);
		boxPass(temp, line, n, -radius, 0);
	}

	/**
	 * dst[i] is the average of src[i + from] .. src[i + to], per channel, kept as a running sum
	 * that gains the entering pixel and loses the leaving one at each step.
	 */
	private static void boxPass(int[] src, int[] dst, int n, int from, int to) {
		int size = to - from + 1;
		int sa = 0, sr = 0, sg = 0, sb = 0;
		for (int k = from; k <= to; k++) {
			int p = src[clamp(k, n)];
			sa += p >>> 24;
			sr += (p >> 16) & 0xff;
			sg += (p >> 8) & 0xff;
			sb += p & 0xff;
		}
		for (int i = 0; i < n; i++) {
			dst[i] = ((sa / size) << 24) | ((sr / size) << 16) | ((sg / size) << 8) | (sb / size);
			int out = src[clamp(i + from, n)];
			int in = src[clamp(i + to + 1, n)];
			sa += (in >>> 24) - (out >>> 24);
			sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
			sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
			sb += (in & 0xff) - (out & 0xff);
		}
	}

	private static int clamp(int i, int n) {
		return i < 0 ? 0 : (i >= n ? n - 1 : i);
	}
}
