package com.perm.kate.api;

import java.util.ArrayList;

/** A page of wall posts: a the posts, b and c the profiles and communities they name, d the total count. */
public class bb {
    public ArrayList<ba> a = new ArrayList<ba>();
    public ArrayList<User> b = new ArrayList<User>();
    public ArrayList<Group> c = new ArrayList<Group>();
    public int d;

    public static bb a(ArrayList<ba> posts, ArrayList<User> profiles, ArrayList<Group> groups, int count) {
        bb page = new bb();
        page.a = posts;
        page.b = profiles;
        page.c = groups;
        page.d = count;
        return page;
    }
}
