/*
 * Adapter: Universal-Image-Loader's disc cache (DiscCacheAware) under the obfuscated name the app
 * uses (com.b.a.a.a.b_2); wraps the served library's disc cache of the ImageLoader.
 */
package com.b.a.a.a;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;

public class b_2 {

    public final DiscCacheAware cache;

    public b_2(DiscCacheAware cache) {
        this.cache = cache;
    }
}
