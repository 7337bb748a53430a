/*
 * Turns community JSON into Group objects and carries them in a Parcel, including the nested link,
 * contact and user lists. The parser reads top-level keys and then the optional place, city,
 * country, counters, links and contacts parts. When a part is absent, the fields it would fill
 * keep their defaults. The Parcel constructor and writeToParcel handle the scalar fields first and
 * the three lists last, in the same order, and must stay in step.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community (groups.getById and the lists that embed groups). Fields by use: a id (positive),
 * b name, c/k small and large photo, d closed, e member, f admin, H admin level, G bookmarked,
 * g can create topics, h can upload documents, w can post, M can message, i type (group, page,
 * event), l description, u site, n status, m wiki page title, o_3/p event start and finish,
 * E/q/s/r/t place address, city id and title, country id and title, x members, z/A/B/C/D counters
 * (albums, topics, videos, documents, audios), F links, I contact notes, J contacts, K/L suggested
 * and postponed posts, N picked in a list.
 */
public class Group implements Parcelable {
    public long a;
    public String b = "";
    public String c;
    public boolean d;
    public boolean e;
    public boolean f;
    public boolean g;
    public boolean h;
    /**
     * Defaults to "group", the same fallback the parser uses when "type" is missing.
     */
    public String i = "group";
    public String k;
    public String l = "";
    public String m = "";
    public String n = "";
    /**
     * This is a boxed Long. The parser always sets it from optLong, so it is 0 rather than null
     * when "start_date" is missing. writeToParcel writes a null as 0, so a null does not survive a
     * Parcel round trip.
     */
    public Long o_3 = 0L;
    public long p;
    public int q;
    public int r;
    public String s = "";
    public String t = "";
    public String u = "";
    public boolean w;
    public int x;
    public int z;
    public int A;
    public int B;
    public int C;
    public int D;
    public String E = "";
    /**
     * Stays null unless the reply has "links", so callers must check it for null. I, by contrast,
     * starts as an empty list.
     */
    public ArrayList<ab> F;
    public boolean G;
    public int H;
    /**
     * Created up front so the parser can append contacts without a null check.
     */
    public ArrayList<o> I = new ArrayList<o>();
    /**
     * a(JSONObject) leaves this null. It is filled only through the Parcel or by direct
     * assignment.
     */
    public ArrayList<User> J;
    public int K;
    public int L;
    public boolean M;
    public boolean N;

    public Group() {
    }

    /**
     * Reads every scalar in writeToParcel's order and then the three lists. A single mismatch
     * shifts all later values.
     */
    protected Group(Parcel in) {
        a = in.readLong();
        b = in.readString();
        c = in.readString();
        d = in.readInt() == 1;
        e = in.readInt() == 1;
        f = in.readInt() == 1;
        g = in.readInt() == 1;
        h = in.readInt() == 1;
        i = in.readString();
        k = in.readString();
        l = in.readString();
        m = in.readString();
        n = in.readString();
        o_3 = in.readLong();
        p = in.readLong();
        q = in.readInt();
        r = in.readInt();
        s = in.readString();
        t = in.readString();
        u = in.readString();
        w = in.readInt() == 1;
        x = in.readInt();
        z = in.readInt();
        A = in.readInt();
        B = in.readInt();
        C = in.readInt();
        D = in.readInt();
        E = in.readString();
        G = in.readInt() == 1;
        H = in.readInt();
        K = in.readInt();
        L = in.readInt();
        M = in.readInt() == 1;
        N = in.readInt() == 1;
        // createTypedArrayList returns null for a list that was written as null. So F and J keep
        // their null state across the Parcel.
        F = in.createTypedArrayList(ab.CREATOR);
        I = in.createTypedArrayList(com.perm.kate.api.o.CREATOR);
        J = in.createTypedArrayList(User.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeString(b);
        out.writeString(c);
        out.writeInt(d ? 1 : 0);
        out.writeInt(e ? 1 : 0);
        out.writeInt(f ? 1 : 0);
        out.writeInt(g ? 1 : 0);
        out.writeInt(h ? 1 : 0);
        out.writeString(i);
        out.writeString(k);
        out.writeString(l);
        out.writeString(m);
        out.writeString(n);
        // Writes 0 in place of a null so that readLong on the other side always has a value.
        out.writeLong(o_3 != null ? o_3 : 0L);
        out.writeLong(p);
        out.writeInt(q);
        out.writeInt(r);
        out.writeString(s);
        out.writeString(t);
        out.writeString(u);
        out.writeInt(w ? 1 : 0);
        out.writeInt(x);
        out.writeInt(z);
        out.writeInt(A);
        out.writeInt(B);
        out.writeInt(C);
        out.writeInt(D);
        out.writeString(E);
        out.writeInt(G ? 1 : 0);
        out.writeInt(H);
        out.writeInt(K);
        out.writeInt(L);
        out.writeInt(M ? 1 : 0);
        out.writeInt(N ? 1 : 0);
        // The lists come after all scalars, in the order F, I, J, which is the order the Parcel
        // constructor reads them.
        out.writeTypedList(F);
        out.writeTypedList(I);
        out.writeTypedList(J);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };


    public static Group a(JSONObject o) throws JSONException {
        Group g = new Group();
        // Stores the absolute value, so an id sent as -42 and one sent as 42 give the same group.
        g.a = Math.abs(o.optLong("id"));
        g.b = o.optString("name", "");
        g.c = o.optString("photo_50", null);
        // Uses the 200 px photo, then the 100 px photo, then the 50 px url. The 50 px url may
        // itself be null.
        g.k = o.optString("photo_200", o.optString("photo_100", g.c));
        // Any nonzero "is_closed" value, for example 1 or 2, counts as closed. The other flags
        // need exactly 1.
        g.d = o.optInt("is_closed") != 0;
        g.e = o.optInt("is_member") == 1;
        g.f = o.optInt("is_admin") == 1;
        g.H = o.optInt("admin_level");
        g.G = o.optInt("is_favorite") == 1;
        g.g = o.optInt("can_create_topic") == 1;
        g.h = o.optInt("can_upload_doc") == 1;
        g.w = o.optInt("can_post") == 1;
        g.M = o.optInt("can_message") == 1;
        g.i = o.optString("type", "group");
        g.l = o.optString("description", "");
        g.u = o.optString("site", "");
        g.n = o.optString("status", "");
        g.m = o.optString("wiki_page", "");
        g.o_3 = o.optLong("start_date");
        g.p = o.optLong("finish_date");
        JSONObject place = o.optJSONObject("place");
        // E keeps its "" default when there is no place object.
        if (place != null)
            g.E = place.optString("address", "");
        JSONObject city = o.optJSONObject("city");
        // Without a city or country object, the id stays 0 and the title stays "".
        if (city != null) {
            g.q = city.optInt("id");
            g.s = city.optString("title", "");
        }
        JSONObject country = o.optJSONObject("country");
        if (country != null) {
            g.r = country.optInt("id");
            g.t = country.optString("title", "");
        }
        g.x = o.optInt("members_count");
        JSONObject counters = o.optJSONObject("counters");
        // Without a counters object, all five counters stay 0.
        if (counters != null) {
            g.z = counters.optInt("albums");
            g.A = counters.optInt("topics");
            g.B = counters.optInt("videos");
            g.C = counters.optInt("docs");
            g.D = counters.optInt("audios");
        }
        JSONArray links = o.optJSONArray("links");
        // The list is created only when "links" is present. Each element must be a JSON object, or
        // getJSONObject throws.
        if (links != null) {
            g.F = new ArrayList<ab>();
            for (int n = 0; n < links.length(); n++)
                g.F.add(ab.a(links.getJSONObject(n)));
        }
        JSONArray contacts = o.optJSONArray("contacts");
        if (contacts != null)
            for (int n = 0; n < contacts.length(); n++)
                g.I.add(com.perm.kate.api.o.a(contacts.getJSONObject(n)));
        return g;
    }

    public static ArrayList<Group> a(JSONArray list) throws JSONException {
        ArrayList<Group> groups = new ArrayList<Group>();
        // A null array gives an empty list.
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                groups.add(a(list.getJSONObject(n)));
        return groups;
    }
}
