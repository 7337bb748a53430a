/*
 * Parses one poll answer from JSON and copies its four fields through a Parcel, read back in the
 * order they are written.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/** A poll answer: a id (0 for a new one), b votes, c text, d share of the votes in percent. */
public class VkPollAnswer implements Parcelable {
    public long a;
    public int b;
    public String c = "";
    public int d;

    public VkPollAnswer() {
    }

    public static VkPollAnswer a(JSONObject json) {
        VkPollAnswer v = new VkPollAnswer();
        v.a = json.optLong("id");
        v.b = json.optInt("votes");
        // optString without a default gives an empty string when text is absent.
        v.c = json.optString("text");
        // The rate may be fractional; it is rounded to the nearest whole percent, so 33.5 gives 34
        // and 33.4 gives 33, and a missing rate gives 0.
        v.d = (int) Math.round(json.optDouble("rate", 0));
        return v;
    }

    /**
     * Must read long, int, String, int in exactly writeToParcel's order.
     */
    VkPollAnswer(Parcel in) {
        a = in.readLong();
        b = in.readInt();
        c = in.readString();
        d = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeInt(b);
        out.writeString(c);
        out.writeInt(d);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VkPollAnswer> CREATOR = new Parcelable.Creator<VkPollAnswer>() {
        public VkPollAnswer createFromParcel(Parcel in) {
            return new VkPollAnswer(in);
        }

        public VkPollAnswer[] newArray(int size) {
            return new VkPollAnswer[size];
        }
    };
}
