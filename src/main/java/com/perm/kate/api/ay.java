package com.perm.kate.api;

import java.util.ArrayList;

/**
 * A user's or community's videos by section: a the number of videos, b videos, c albums (as
 * album rows), d uploaded videos, e videos with the user.
 */
public class ay {
    public int a;
    public ArrayList<Video> b = new ArrayList<Video>();
    public ArrayList<Video> c = new ArrayList<Video>();
    public ArrayList<Video> d = new ArrayList<Video>();
    public ArrayList<Video> e = new ArrayList<Video>();
}
