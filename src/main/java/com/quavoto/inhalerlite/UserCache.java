package com.quavoto.inhalerlite;

import com.perm.kate.api.Group;
import com.perm.kate.api.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users and communities kept in memory by id for the current account. AccountCache.switchAccount
 * empties both, since they belong to the account that was signed in.
 */
public class UserCache {
	public static final Map<Long, User> userCache = new ConcurrentHashMap<Long, User>();
	public static final Map<Long, Group> groupCache = new ConcurrentHashMap<Long, Group>();
}
