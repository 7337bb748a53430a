/*
 * Adapter: Universal-Image-Loader's DisplayImageOptions and its Builder (c_2.a_2) under the
 * obfuscated names the app calls. Each builder call goes to the served library's
 * DisplayImageOptions.Builder.
 */
package com.b.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class c_2 {

    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    static DisplayImageOptions options(c_2 options) {
        return options == null ? null : options.options;
    }

    public static class a_2 {

        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** resetViewBeforeLoading(reset) */
        public a_2 a(boolean reset) {
            builder.resetViewBeforeLoading(reset);
            return this;
        }

        /** cacheInMemory(cache) */
        public a_2 b(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        /** cacheOnDisc(cache) */
        public a_2 c(boolean cache) {
            builder.cacheOnDisc(cache);
            return this;
        }

        /**
         * considerExifParams(consider): the served 1.8.6 decoder always turns images by their EXIF
         * orientation, so there is nothing to set.
         */
        public a_2 d(boolean consider) {
            return this;
        }

        /** showImageOnLoading(resource): the served 1.8.6 calls it showStubImage. */
        public a_2 a(int imageRes) {
            builder.showStubImage(imageRes);
            return this;
        }

        /** bitmapConfig(config) */
        public a_2 a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** imageScaleType(type); the types are the constants of com.b.a.b.a.g. */
        public a_2 a(ImageScaleType type) {
            builder.imageScaleType(type);
            return this;
        }

        /** displayer(displayer), e.g. com.b.a.b.c.b (fade in) or com.b.a.b.c.c (rounded). */
        public a_2 a(BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        /** build() */
        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
