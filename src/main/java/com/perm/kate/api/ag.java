package com.perm.kate.api;

/** The news feed's first page (a) with the newest videos of the same sources (b). */
public class ag {
    public af a = new af();
    public af b = new af();
}
