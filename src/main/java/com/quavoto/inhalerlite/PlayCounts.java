/*
 * Holds a label and a map from integer keys to integer counts, created empty.
 */
package com.quavoto.inhalerlite;

import java.util.HashMap;

public class PlayCounts {
	public String label;
	public HashMap<Integer,Integer> counts;
	
	public PlayCounts() {
		counts = new HashMap<Integer,Integer>();
	}
}
