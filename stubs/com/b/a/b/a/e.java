/*
 * Adapter: Universal-Image-Loader's ImageLoadingListener under the obfuscated name and method
 * names the app implements (com.b.a.b.a.e). com.b.a.b.d_2 turns it into the served library's
 * ImageLoadingListener.
 */
package com.b.a.b.a;

import android.graphics.Bitmap;
import android.view.View;

public interface e {

    /** onLoadingStarted */
    void a(String imageUri, View view);

    /** onLoadingFailed */
    void a(String imageUri, View view, c failReason);

    /** onLoadingComplete */
    void a(String imageUri, View view, Bitmap loadedImage);

    /** onLoadingCancelled */
    void b(String imageUri, View view);
}
