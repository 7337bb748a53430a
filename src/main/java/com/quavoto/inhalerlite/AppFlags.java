/*
 * Process-wide static counters starting at zero and a flag starting false.
 */
package com.quavoto.inhalerlite;

public class AppFlags {
	public static int retryCount=0;
	public static int pendingCount=0;
	public static boolean enabled=false;
	
}
