package com.perm.kate.api;
public class d { public String a; }
