/*
 * Holds a community contact's user id and description, read from JSON or passed between Android
 * components as a Parcelable.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** A community's contact entry: a the user id, b the description. */
public class o implements Parcelable {
    public long a;
    public String b = "";

    public o() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would mix up the values.
     */
    protected o(Parcel in) {
        a = in.readLong();
        b = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeString(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<o> CREATOR = new Parcelable.Creator<o>() {
        public o createFromParcel(Parcel in) {
            return new o(in);
        }

        public o[] newArray(int size) {
            return new o[size];
        }
    };


    public static o a(JSONObject json) {
        o c = new o();
        c.a = json.optLong("user_id");
        // A missing "desc" leaves an empty description, never null.
        c.b = json.optString("desc", "");
        return c;
    }
}
