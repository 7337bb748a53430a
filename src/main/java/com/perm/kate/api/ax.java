package com.perm.kate.api;

import java.util.ArrayList;

/** A page of board topics: a the total, b whether topics may be added, c the topics, d the authors' profiles. */
public class ax {
    public int a;
    public boolean b;
    public ArrayList<x> c = new ArrayList<x>();
    public ArrayList<User> d = new ArrayList<User>();
}
