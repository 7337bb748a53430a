/*
 * Parses a tree of categories, where each level goes through the same pair of mutually recursive
 * methods, and carries the tree in a Parcel.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A community subject or public-page category: a id, b name, c subcategories (null when none). */
public class GroupCategory implements Parcelable {
    public int a;
    public String b = "";
    public ArrayList<GroupCategory> c;

    public GroupCategory() {
    }

    public static GroupCategory a(JSONObject json) {
        GroupCategory g = new GroupCategory();
        g.a = json.optInt("id");
        g.b = json.optString("name", "");
        JSONArray subs = json.optJSONArray("subcategories");
        // Recurses through a(JSONArray), so the tree is as deep as the JSON. c stays null when the
        // key is missing.
        if (subs != null)
            g.c = a(subs);
        return g;
    }

    public static ArrayList<GroupCategory> a(JSONArray list) {
        ArrayList<GroupCategory> out = new ArrayList<GroupCategory>();
        // The list must not be null. An element that is not an object makes optJSONObject return
        // null, and the nested a call then throws NullPointerException.
        for (int n = 0; n < list.length(); n++)
            out.add(a(list.optJSONObject(n)));
        return out;
    }

    protected GroupCategory(Parcel in) {
        a = in.readInt();
        b = in.readString();
        // Passes this class's own CREATOR, so the nested levels are rebuilt recursively. A c that
        // was null when written comes back null.
        c = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(a);
        out.writeString(b);
        out.writeTypedList(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GroupCategory> CREATOR = new Parcelable.Creator<GroupCategory>() {
        public GroupCategory createFromParcel(Parcel in) {
            return new GroupCategory(in);
        }

        public GroupCategory[] newArray(int size) {
            return new GroupCategory[size];
        }
    };
}
