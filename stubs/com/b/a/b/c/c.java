/*
 * Adapter: Universal-Image-Loader's RoundedBitmapDisplayer under the obfuscated name the app uses
 * (com.b.a.b.c.c); it is the served library's displayer.
 */
package com.b.a.b.c;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class c extends RoundedBitmapDisplayer {

    public c(int roundPixels) {
        super(roundPixels);
    }
}
