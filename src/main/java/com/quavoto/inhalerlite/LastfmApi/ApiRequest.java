/*
 * Collects the named parameters of one API call in a sorted map and joins them into a URL-encoded
 * query string, onto which the client adds its own method and key fields.
 */
package com.quavoto.inhalerlite.LastfmApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class ApiRequest {
	String method; //e.g. artist.gettoptracks
	TreeMap<String, String> params = new TreeMap<String, String>();

	public ApiRequest(String method){
		this.method = method;
	}
	/**
	 * Only values are URL-encoded, not keys, and sendInput is not read. Because the map is sorted,
	 * {limit=5, artist="A B"} gives "artist=A+B&limit=5".
	 */
	public String encodeParams(boolean sendInput) {
		String s = "";
		String param;
		try {
			for (Map.Entry<String, String> e : params.entrySet ()) {
				if (s.length()!=0) s+="&";
				param = URLEncoder.encode(e.getValue(), "utf-8");
				s+= e.getKey()+"="+param;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return s;
	}


	public void addParam(String key, Integer value) {
		if (value != null) params.put(key, Integer.toString(value));
	}




	/**
	 * Null and empty strings are dropped, so a later send omits the key entirely.
	 */
	public void addParam(String key, String value){
		if(value!=null && value.length()!=0)
			params.put(key, value);
	}


}
