package com.perm.kate.api;

import java.util.ArrayList;

/** A page of photos: a the photos, b how many there are in all. */
public class am {
    public ArrayList<Photo> a = new ArrayList<Photo>();
    public int b;
}
