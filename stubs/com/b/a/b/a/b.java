/*
 * Adapter: Universal-Image-Loader's DiscCacheUtil under the obfuscated name the app calls
 * (com.b.a.b.a.b); hands on to the served library's DiscCacheUtil.
 */
package com.b.a.b.a;

import java.io.File;

import com.b.a.a.a.b_2;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

public final class b {

    private b() {
    }

    /** findInCache(uri, discCache): the cached file, or null when the image is not on disc. */
    public static File a(String imageUri, b_2 discCache) {
        return DiscCacheUtil.findInCache(imageUri, discCache.cache);
    }
}
