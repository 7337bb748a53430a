package com.perm.kate.api;
public class Video implements android.os.Parcelable { public long a, b; public String g;
 public int describeContents(){return 0;} public void writeToParcel(android.os.Parcel p,int f){} }
