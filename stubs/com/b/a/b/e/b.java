/*
 * Adapter: Universal-Image-Loader's ImageNonViewAware under the obfuscated name the app uses
 * (com.b.a.b.e.b): a target size and scale type for an image that no view shows.
 * com.b.a.b.d_2 loads it through the served library.
 */
package com.b.a.b.e;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public class b {

    public final ImageSize size;
    public final ViewScaleType scaleType;

    public b(ImageSize size, ViewScaleType scaleType) {
        this.size = size;
        this.scaleType = scaleType;
    }
}
