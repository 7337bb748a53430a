package com.perm.kate.api;

/** A repost in a notification: b who reposted (the owner of the copy), a the copy's post id. */
public class y {
    public long a;
    public Long b;
}
