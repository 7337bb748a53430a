/*
 * Keeps keys and values in two parallel lists, so position i matches in both; toArray returns only
 * the keys in insertion order, and duplicate keys are kept.
 */
package com.quavoto.inhalerlite;

import java.util.ArrayList;

public class StringPairList {
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();
	public String getValue(int pos) {
		return values.get(pos);
	}
	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}
	public String[] toArray() {
		String[] resultArray = new String[keys.size()];
		for (int i=0;i < keys.size(); i++) {
			resultArray[i] = keys.get(i);
		}
		return resultArray;
	}
	public String getKey(int which) {
		return keys.get(which);
	}
}
