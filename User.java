package com.perm.kate.api;
public class User implements android.os.Parcelable { public long a; public String c, d, j; public boolean am, g;
 public int describeContents(){return 0;} public void writeToParcel(android.os.Parcel p,int f){} }
