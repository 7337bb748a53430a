package com.quavoto.inhalerlite;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
    private long size = 0;//current allocated size
    private long maxSize = 1000000;//max memory in bytes

    /**
     * A 256 MB heap limit gives a 64 MB cap.
     */
    public MemoryCache() {
        //use 25% of available heap size
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);
    }

    public void setMaxSize(long i) {
        maxSize = i;
        // Bytes to megabytes: 67108864 logs as 64.0.
        Log.i("MemoryCache", "MemoryCache will use up to " + maxSize / 1024. / 1024. + "MB");
    }

}
