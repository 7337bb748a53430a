/*
 * Read-only holder of a loaded flag, a timestamp and a count, all fixed at construction.
 */
package com.quavoto.inhalerlite;

public class LoadState {
private int count = 0;
private long timestamp = 0;
private boolean loaded = false;
public LoadState(boolean loaded, long timestamp, int count){
	this.count = count;
	this.timestamp = timestamp;
	this.loaded = loaded;
}
public long getTimestamp() {
	return timestamp;
}
public boolean isLoaded() {
	return loaded;
}
public int getCount() {
	return count;
}
}
