/*
 * Adapter: Universal-Image-Loader's ImageLoaderConfiguration and its Builder (e_2.a_2) under the
 * obfuscated names the app calls. Each builder call goes to the served library's
 * ImageLoaderConfiguration.Builder; d_2.a(e_2) hands the result to ImageLoader.init.
 */
package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {

    final ImageLoaderConfiguration configuration;
    final Context context;

    e_2(ImageLoaderConfiguration configuration, Context context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static class a_2 {

        private final ImageLoaderConfiguration.Builder builder;
        private final Context context;

        public a_2(Context context) {
            this.context = context;
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        /** defaultDisplayImageOptions(options) */
        public a_2 a(c_2 options) {
            builder.defaultDisplayImageOptions(c_2.options(options));
            return this;
        }

        /** threadPoolSize(size) */
        public a_2 a(int threadPoolSize) {
            builder.threadPoolSize(threadPoolSize);
            return this;
        }

        /** denyCacheImageMultipleSizesInMemory() */
        public a_2 a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        /** memoryCacheSize(bytes) */
        public a_2 b(int bytes) {
            builder.memoryCacheSize(bytes);
            return this;
        }

        /** discCacheSize(bytes): the preference "image_cache_size_d", in megabytes, sets it. */
        public a_2 c(int bytes) {
            builder.discCacheSize(bytes);
            return this;
        }

        /** build() */
        public e_2 b() {
            return new e_2(builder.build(), context);
        }
    }
}
