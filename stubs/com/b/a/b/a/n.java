/*
 * Adapter: Universal-Image-Loader's ViewScaleType under the obfuscated name the app uses
 * (com.b.a.b.a.n): the served library's constant.
 */
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public final class n {

    public static final ViewScaleType FIT_INSIDE = ViewScaleType.FIT_INSIDE;

    private n() {
    }
}
