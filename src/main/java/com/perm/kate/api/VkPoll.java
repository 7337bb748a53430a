/*
 * Turns a poll's JSON object into a VkPoll with its answers, and carries the poll's scalar fields
 * between Android components as a Parcel. The static a() reads each field, derives the voted flag
 * from the answer id and hands each answer object to VkPollAnswer.a(). The parcel constructor and
 * writeToParcel must read and write the same eight fields in the same order, or every later field
 * is read from the wrong bytes.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A poll: a id, b question, c owner id, d created date, e votes, f whether the user voted,
 * g anonymous, h the user's answer id, i answers. Parcelable without its answers (they travel as
 * their own list).
 */
public class VkPoll implements Parcelable {
    public long a;
    public String b = "";
    public long c;
    public long d;
    public int e;
    public boolean f;
    public boolean g;
    public long h;
    public ArrayList<VkPollAnswer> i = new ArrayList<VkPollAnswer>();

    public VkPoll() {
    }

    public static VkPoll a(JSONObject json) throws JSONException {
        VkPoll p = new VkPoll();
        p.a = json.optLong("id");
        p.b = json.optString("question");
        p.c = json.optLong("owner_id");
        p.d = json.optLong("created");
        p.e = json.optInt("votes");
        p.h = json.optLong("answer_id");
        // A non-zero answer id means the user voted; with answer_id 0 or absent, f is false.
        p.f = p.h != 0;
        // The flag may arrive as 1 or as true; optInt gives 0 for a boolean value, so the second
        // test covers that form.
        p.g = json.optInt("anonymous") == 1 || json.optBoolean("anonymous");
        JSONArray answers = json.optJSONArray("answers");
        // A missing answers array leaves i as the empty list from its initializer, never null.
        for (int n = 0; answers != null && n < answers.length(); n++)
            p.i.add(VkPollAnswer.a(answers.getJSONObject(n)));
        return p;
    }

    /**
     * Reads in writeToParcel's order; i is not in the parcel, so after a round trip it is the
     * empty list again.
     */
    VkPoll(Parcel in) {
        a = in.readLong();
        b = in.readString();
        c = in.readLong();
        d = in.readLong();
        e = in.readInt();
        f = in.readInt() == 1;
        g = in.readInt() == 1;
        h = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeString(b);
        out.writeLong(c);
        out.writeLong(d);
        out.writeInt(e);
        out.writeInt(f ? 1 : 0);
        out.writeInt(g ? 1 : 0);
        out.writeLong(h);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VkPoll> CREATOR = new Parcelable.Creator<VkPoll>() {
        public VkPoll createFromParcel(Parcel in) {
            return new VkPoll(in);
        }

        public VkPoll[] newArray(int size) {
            return new VkPoll[size];
        }
    };
}
