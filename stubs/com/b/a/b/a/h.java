/*
 * Adapter: Universal-Image-Loader's ImageSize under the obfuscated name the app uses
 * (com.b.a.b.a.h); it is the served library's ImageSize.
 */
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class h extends ImageSize {

    public h(int width, int height) {
        super(width, height);
    }
}
