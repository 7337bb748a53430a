/*
 * Holds a link parsed from an API JSON object and carries it between Android components as a
 * Parcelable. The parcel constructor reads the fields in the same order that writeToParcel writes
 * them.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** A link (a community's links, bookmarked links): a url, b title, c description, d image, e id. */
public class ab implements Parcelable {
    public String a = "";
    public String b = "";
    public String c = "";
    public String d;
    public long e;

    public ab() {
    }

    /**
     * Reads the strings a, b, c and d, then the long e. Changing this order without also changing
     * writeToParcel would garble every field.
     */
    protected ab(Parcel in) {
        a = in.readString();
        b = in.readString();
        c = in.readString();
        d = in.readString();
        e = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(a);
        out.writeString(b);
        out.writeString(c);
        out.writeString(d);
        out.writeLong(e);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ab> CREATOR = new Parcelable.Creator<ab>() {
        public ab createFromParcel(Parcel in) {
            return new ab(in);
        }

        public ab[] newArray(int size) {
            return new ab[size];
        }
    };


    public static ab a(JSONObject json) {
        ab l = new ab();
        l.a = json.optString("url", "");
        // Takes "name", falls back to "title", then to an empty string; c uses "desc" and
        // "description" the same way.
        l.b = json.optString("name", json.optString("title", ""));
        l.c = json.optString("desc", json.optString("description", ""));
        l.d = json.optString("photo_100", json.optString("photo_50", null));
        l.e = json.optLong("id");
        return l;
    }
}
