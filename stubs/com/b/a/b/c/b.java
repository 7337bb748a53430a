/*
 * Adapter: Universal-Image-Loader's FadeInBitmapDisplayer under the obfuscated name the app uses
 * (com.b.a.b.c.b); it is the served library's displayer.
 */
package com.b.a.b.c;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class b extends FadeInBitmapDisplayer {

    public b(int durationMillis) {
        super(durationMillis);
    }
}
