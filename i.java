package com.perm.kate.api;
public class i { public java.util.ArrayList<User> e; public String d; }
