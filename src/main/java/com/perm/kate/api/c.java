package com.perm.kate.api;

/** An artist of a track list, as the music screens group it: a name, b number of tracks. */
public class c {
    public String a;
    public int b;
}
