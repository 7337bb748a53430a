package com.perm.utils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attachment picked for a post, comment or message, shown in AttachAdapter and handed between
 * screens (extra "share_attach"). a is the kind the pickers set, b the item id, c the attachment
 * string ("photo&lt;owner&gt;_&lt;id&gt;") or a local path, d the preview url, e a local preview
 * bitmap, f the title shown.
 */
public class Attach implements Parcelable {
    public int a;
    public long b;
    public String c;
    public String d;
    public Bitmap e;
    public String f;

    public Attach() {
    }

    protected Attach(Parcel in) {
        a = in.readInt();
        b = in.readLong();
        c = in.readString();
        d = in.readString();
        e = in.readParcelable(Bitmap.class.getClassLoader());
        f = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(a);
        out.writeLong(b);
        out.writeString(c);
        out.writeString(d);
        out.writeParcelable(e, flags);
        out.writeString(f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Attach> CREATOR = new Parcelable.Creator<Attach>() {
        public Attach createFromParcel(Parcel in) {
            return new Attach(in);
        }

        public Attach[] newArray(int size) {
            return new Attach[size];
        }
    };
}
