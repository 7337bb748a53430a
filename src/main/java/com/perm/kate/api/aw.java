package com.perm.kate.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Work done off the main thread: a() calls the callback's a() on the main thread, then its a(aw)
 * on a background thread; that work reports with a(status, data), which reaches the callback's
 * a(int, Object) on the main thread.
 */
public class aw {
    /** The callbacks. */
    public interface a_2 {
        void a();

        void a(int status, Object data);

        void a(aw task);
    }

    final a_2 callback;
    final Handler main = new Handler(Looper.getMainLooper());

    public aw(a_2 callback) {
        this.callback = callback;
    }

    public void a() {
        main.post(new Runnable() {
            public void run() {
                callback.a();
                new Thread(new Runnable() {
                    public void run() {
                        callback.a(aw.this);
                    }
                }).start();
            }
        });
    }

    public void a(final int status, final Object data) {
        main.post(new Runnable() {
            public void run() {
                callback.a(status, data);
            }
        });
    }
}
