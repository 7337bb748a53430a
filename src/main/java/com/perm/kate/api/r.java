package com.perm.kate.api;

import java.util.ArrayList;

/** Friend requests received or sent (friends.getRequests): a the requests (user id and message b), b their user ids, in the same order. */
public class r {
    public ArrayList<User> a = new ArrayList<User>();
    public ArrayList<Long> b = new ArrayList<Long>();
}
