package com.perm.kate.api;

/** A genre of a track list, as the music screens group it: a genre id, b number of tracks. */
public class s {
    public int a;
    public int b;
}
