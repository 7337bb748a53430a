/*
 * Adapter: Universal-Image-Loader's ImageScaleType under the obfuscated name the app uses
 * (com.b.a.b.a.g): the served library's constants.
 */
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class g {

    public static final ImageScaleType IN_SAMPLE_POWER_OF_2 = ImageScaleType.IN_SAMPLE_POWER_OF_2;
    public static final ImageScaleType IN_SAMPLE_INT = ImageScaleType.IN_SAMPLE_INT;
    public static final ImageScaleType EXACTLY_STRETCHED = ImageScaleType.EXACTLY_STRETCHED;

    private g() {
    }
}
