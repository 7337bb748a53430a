/*
 * Builds user profiles from API JSON, from arrays of it, or from the columns of a cached friend
 * row, and carries them in a Parcel. The JSON parser reads top-level keys plus the optional city,
 * country, relation_partner, last_seen, counters and ban_info objects. When an object is missing,
 * its fields keep their defaults: zero, "" or null. The Parcel constructor and writeToParcel
 * handle every field in the same order, so a new field must go at the same place in both.
 */
package com.perm.kate.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the API describes it (users.get and the lists that embed profiles). Fields by use:
 * a id, b friend request message, c/d first/last name, f sex, g online, an online from a phone,
 * ao the app id of that online state, h birth date, i/j/k/n/o photos (50, 100, 200, 400, max),
 * p/ak city id and title, q/al country id and title, A/B home and mobile phone, C status,
 * D relation, S/T/U relation partner id and names, F last seen, ab..aj profile texts (interests,
 * movies, tv, books, games, about, activities, quotes, music), G/H/I/K/L/N/Q/R counters
 * (albums, videos, audios, friends, photos with the user, followers, mutual friends, groups),
 * V who invited the user (chat), az manager role, ap/aq/ar/as/at/au ban comment, reason, date,
 * end date, admin id and admin name, av the raw JSON, am picked in a list, P the account's token.
 */
public class User implements Parcelable {
    public long a;
    public String b = "";
    public String c = "";
    public String d = "";
    public int f;
    public boolean g;
    /**
     * Null when "bdate" is missing, so callers must check for null rather than for an empty
     * string.
     */
    public String h;
    public String i;
    public String j;
    public String k;
    public String n;
    public String o;
    public int p;
    public int q;
    public String A = "";
    public String B = "";
    public String C = "";
    public int D;
    public long F;
    public int G;
    public int H;
    public int I;
    public int K;
    public int L;
    public int N;
    /**
     * Neither builder sets this. It arrives only through the Parcel or by direct assignment.
     */
    public String P;
    public int Q;
    public int R;
    public long S;
    /**
     * T and U have no initializer, so they stay null when there is no relation partner. The other
     * name fields default to "".
     */
    public String T;
    public String U;
    public long V;
    public String ab = "";
    public String ac = "";
    public String ad = "";
    public String ae = "";
    public String af = "";
    public String ag = "";
    public String ah = "";
    public String ai = "";
    public String aj = "";
    public String ak = "";
    public String al = "";
    /**
     * Neither builder sets this. It is false until assigned.
     */
    public boolean am;
    public boolean an;
    public long ao;
    public String ap = "";
    public int aq;
    public long ar;
    public long as;
    public long at;
    /**
     * The ban parser fills the other ban fields but not this one, so it stays "" unless assigned.
     */
    public String au = "";
    /**
     * Neither builder sets this. It is carried only through the Parcel.
     */
    public String av;
    public String az = "";

    public User() {
    }

    /**
     * Reads in the order writeToParcel writes. Swapping two reads of the same type would silently
     * exchange their values.
     */
    protected User(Parcel in) {
        a = in.readLong();
        b = in.readString();
        c = in.readString();
        d = in.readString();
        f = in.readInt();
        g = in.readInt() == 1;
        h = in.readString();
        i = in.readString();
        j = in.readString();
        k = in.readString();
        n = in.readString();
        o = in.readString();
        p = in.readInt();
        q = in.readInt();
        A = in.readString();
        B = in.readString();
        C = in.readString();
        D = in.readInt();
        F = in.readLong();
        G = in.readInt();
        H = in.readInt();
        I = in.readInt();
        K = in.readInt();
        L = in.readInt();
        N = in.readInt();
        P = in.readString();
        Q = in.readInt();
        R = in.readInt();
        S = in.readLong();
        T = in.readString();
        U = in.readString();
        V = in.readLong();
        ab = in.readString();
        ac = in.readString();
        ad = in.readString();
        ae = in.readString();
        af = in.readString();
        ag = in.readString();
        ah = in.readString();
        ai = in.readString();
        aj = in.readString();
        ak = in.readString();
        al = in.readString();
        am = in.readInt() == 1;
        an = in.readInt() == 1;
        ao = in.readLong();
        ap = in.readString();
        aq = in.readInt();
        ar = in.readLong();
        as = in.readLong();
        at = in.readLong();
        au = in.readString();
        av = in.readString();
        az = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(a);
        out.writeString(b);
        out.writeString(c);
        out.writeString(d);
        out.writeInt(f);
        out.writeInt(g ? 1 : 0);
        out.writeString(h);
        out.writeString(i);
        out.writeString(j);
        out.writeString(k);
        out.writeString(n);
        out.writeString(o);
        out.writeInt(p);
        out.writeInt(q);
        out.writeString(A);
        out.writeString(B);
        out.writeString(C);
        out.writeInt(D);
        out.writeLong(F);
        out.writeInt(G);
        out.writeInt(H);
        out.writeInt(I);
        out.writeInt(K);
        out.writeInt(L);
        out.writeInt(N);
        out.writeString(P);
        out.writeInt(Q);
        out.writeInt(R);
        out.writeLong(S);
        out.writeString(T);
        out.writeString(U);
        out.writeLong(V);
        out.writeString(ab);
        out.writeString(ac);
        out.writeString(ad);
        out.writeString(ae);
        out.writeString(af);
        out.writeString(ag);
        out.writeString(ah);
        out.writeString(ai);
        out.writeString(aj);
        out.writeString(ak);
        out.writeString(al);
        out.writeInt(am ? 1 : 0);
        out.writeInt(an ? 1 : 0);
        out.writeLong(ao);
        out.writeString(ap);
        out.writeInt(aq);
        out.writeLong(ar);
        out.writeLong(as);
        out.writeLong(at);
        out.writeString(au);
        out.writeString(av);
        out.writeString(az);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };


    public static User a(JSONObject o) throws JSONException {
        User u = new User();
        // "id" wins over "user_id". The id is 0 when both are missing.
        u.a = o.optLong("id", o.optLong("user_id"));
        u.b = o.optString("message", "");
        u.c = o.optString("first_name", "");
        u.d = o.optString("last_name", "");
        u.f = o.optInt("sex");
        // Only the exact value 1 counts as online. The same holds for "online_mobile".
        u.g = o.optInt("online") == 1;
        u.an = o.optInt("online_mobile") == 1;
        u.ao = o.optLong("online_app");
        // Uses has/getString, not optString, so a missing birth date gives null instead of "".
        u.h = o.has("bdate") ? o.getString("bdate") : null;
        u.i = o.optString("photo_50", null);
        // Each larger photo falls back to the next smaller one. If only photo_50 is sent, all five
        // fields hold that url. If none is sent, all five are null.
        u.j = o.optString("photo_100", u.i);
        u.k = o.optString("photo_200", u.j);
        u.n = o.optString("photo_400_orig", u.k);
        u.o = o.optString("photo_max_orig", u.n);
        JSONObject city = o.optJSONObject("city");
        // Without a city or country object, the id stays 0 and the title stays "".
        if (city != null) {
            u.p = city.optInt("id");
            u.ak = city.optString("title", "");
        }
        JSONObject country = o.optJSONObject("country");
        if (country != null) {
            u.q = country.optInt("id");
            u.al = country.optString("title", "");
        }
        u.A = o.optString("home_phone", "");
        u.B = o.optString("mobile_phone", "");
        u.C = o.optString("status", "");
        u.D = o.optInt("relation");
        JSONObject partner = o.optJSONObject("relation_partner");
        // The partner's id is 0 and both names are null when there is no relation partner.
        if (partner != null) {
            u.S = partner.optLong("id");
            u.T = partner.optString("first_name", "");
            u.U = partner.optString("last_name", "");
        }
        JSONObject lastSeen = o.optJSONObject("last_seen");
        // F stays 0 when there is no "last_seen" object.
        if (lastSeen != null)
            u.F = lastSeen.optLong("time");
        u.ab = o.optString("interests", "");
        u.ac = o.optString("movies", "");
        u.ad = o.optString("tv", "");
        u.ae = o.optString("books", "");
        u.af = o.optString("games", "");
        u.ag = o.optString("about", "");
        u.ah = o.optString("activities", "");
        u.ai = o.optString("quotes", "");
        u.aj = o.optString("music", "");
        JSONObject counters = o.optJSONObject("counters");
        // Without a counters object, all eight counters stay 0.
        if (counters != null) {
            u.G = counters.optInt("albums");
            u.H = counters.optInt("videos");
            u.I = counters.optInt("audios");
            u.K = counters.optInt("friends");
            u.L = counters.optInt("user_photos");
            u.N = counters.optInt("followers");
            u.Q = counters.optInt("mutual_friends");
            u.R = counters.optInt("groups");
        }
        u.V = o.optLong("invited_by");
        u.az = o.optString("role", "");
        JSONObject ban = o.optJSONObject("ban_info");
        // The ban fields keep their defaults when there is no "ban_info" object. Only the admin
        // name au is never filled.
        if (ban != null) {
            u.at = ban.optLong("admin_id");
            u.ar = ban.optLong("date");
            u.aq = ban.optInt("reason");
            u.ap = ban.optString("comment", "");
            u.as = ban.optLong("end_date");
        }
        return u;
    }

    /** A profile of a news or bookmarks page: the same shape. */
    public static User b(JSONObject o) throws JSONException {
        return a(o);
    }

    public static ArrayList<User> a(JSONArray list) throws JSONException {
        ArrayList<User> users = new ArrayList<User>();
        // A null array gives an empty list. An element that is not an object makes getJSONObject
        // throw JSONException.
        if (list != null)
            for (int n = 0; n < list.length(); n++)
                users.add(a(list.getJSONObject(n)));
        return users;
    }

    /** A friend as the friends cache table stores it. */
    public static User a(int id, String firstName, String lastName, String photoMedium, int online, int onlineMobile,
            int onlineApp, String photoBig, String birthDate, String photoSmall, String status) {
        // Sets only the columns passed in. Unlike the JSON parser, n and o stay null here instead
        // of falling back to the smaller photos. The int id and online app id are widened to long.
        User u = new User();
        u.a = id;
        u.c = firstName;
        u.d = lastName;
        u.j = photoMedium;
        u.g = online == 1;
        u.an = onlineMobile == 1;
        u.ao = onlineApp;
        u.k = photoBig;
        u.h = birthDate;
        u.i = photoSmall;
        u.C = status;
        return u;
    }
}
