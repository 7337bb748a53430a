/*
 * Callback that receives a boolean outcome through onResult and a separate onDone signal.
 */
package com.quavoto.inhalerlite;

public interface ResultListener {
    public void onResult(boolean success);
    public void onDone();
}
