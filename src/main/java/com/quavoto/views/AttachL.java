/*
 * Holds one attachment's media type, timestamp and three text fields, and lets Android pass it
 * between components as a Parcelable.
 */
package com.quavoto.views;

import android.os.Parcel;
import android.os.Parcelable;

public class AttachL implements Parcelable{
    /**
     * -1 and the single-space strings are what an instance built with the no-argument constructor
     * carries.
     */
    public int mediaType=-1;
    public long timestamp=0;
    public String title=" ";
    public String subtitle=" ";
    public String extra=" ";

    public static final Parcelable.Creator<AttachL> CREATOR = new Parcelable.Creator() {
        @Override
        public AttachL createFromParcel(Parcel in) {
            return readFromParcel(in);
        }
        @Override
        public AttachL[] newArray(int size) {
            return createArray(size);
        }
        public AttachL readFromParcel(Parcel in) {
            return new AttachL(in);
        }
        public AttachL[] createArray(int size) {
            return new AttachL[size];
        }
    };

    public AttachL(){}

    private AttachL(Parcel in) {
        // Fields are read in the same order writeToParcel writes them; changing one order without
        // the other would shift every later value.
        this.mediaType = in.readInt();
        this.timestamp = in.readLong();
        this.title = in.readString();
        this.subtitle= in.readString();
        this.extra= in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.mediaType);
        out.writeLong(this.timestamp);
        out.writeString(this.title);
        out.writeString(this.subtitle);
        out.writeString(this.extra);
    }
}
