package com.perm.kate.api;
public class ac { public long o, m, v, l, Q; public String q, z, A, x, p, L; public boolean s, r, E, K;
 public java.util.ArrayList<com.perm.utils.Attach> Y; public java.util.ArrayList<d> u; public float Z;
 public static ac a(org.json.JSONObject o, boolean b, long c, boolean d, long e){return null;} }
