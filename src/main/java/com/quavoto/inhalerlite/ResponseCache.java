package com.quavoto.inhalerlite;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last successful community page response per group id (GroupActivity), shown at once the
 * next time that community opens while the fresh one loads. It is read and written from the
 * loading task's worker thread as well as the UI thread.
 */
public class ResponseCache {
	public static final Map<Long, JSONObject> wallCache = new ConcurrentHashMap<Long, JSONObject>();
}
