package com.perm.kate.api;
public class Audio implements android.os.Parcelable { public long a, b; public String c, d;
 public int describeContents(){return 0;} public void writeToParcel(android.os.Parcel p,int f){} }
