/*
 * Adapter: Universal-Image-Loader's SimpleImageLoadingListener under the obfuscated name the app
 * extends (com.b.a.b.a.m): the listener com.b.a.b.a.e with every callback empty.
 */
package com.b.a.b.a;

import android.graphics.Bitmap;
import android.view.View;

public class m implements e {

    @Override
    public void a(String imageUri, View view) {
    }

    @Override
    public void a(String imageUri, View view, c failReason) {
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void b(String imageUri, View view) {
    }
}
