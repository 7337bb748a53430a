package com.perm.kate.api;
public class Photo implements android.os.Parcelable { public long a, e; public String A;
 public int describeContents(){return 0;} public void writeToParcel(android.os.Parcel p,int f){} }
