/*
 * Plain mutable record pairing a user with an account type and optional Last.fm collection.
 */
package com.quavoto.inhalerlite;

import com.perm.kate.api.User;

public class LoginAccount{
public User user;
public int accountType;
public com.quavoto.inhalerlite.LastfmApi.UserCollection lastfm;
}
