/*
 * Adapter: Universal-Image-Loader's PauseOnScrollListener under the obfuscated name the app uses
 * (com.b.a.b.a.k); it is the served library's listener, pausing the loader behind
 * com.b.a.b.d_2 while a list scrolls or flings.
 */
package com.b.a.b.a;

import com.b.a.b.d_2;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

public class k extends PauseOnScrollListener {

    public k(d_2 imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        super(imageLoader.loader, pauseOnScroll, pauseOnFling);
    }
}
