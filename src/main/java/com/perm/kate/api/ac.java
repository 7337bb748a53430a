package com.perm.kate.api;

import com.perm.utils.Attach;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private message, or a dialog (its last message): o id, m the other user (the sender in a chat),
 * v chat id, E in a chat, p title, q text, l date, s outgoing, r read, N unread messages of the
 * dialog, u attachments, J forwarded messages (null when none), L a chat action, Q its user, R/S
 * that user's names, w chat members, I their photos, y the chat's photo, D the raw JSON. The
 * screens fill z, A, x (names and photo), t/G/H (online, from a phone, app), K (show the header),
 * M (has emoji), O, P (has attachments), W (highlighted), F (badge), Y (files of an unsent message).
 */
public class ac {
    public long o;
    public long m;
    public long v;
    public boolean E;
    public String p = "";
    public CharSequence q = "";
    public long l;
    public boolean s;
    public boolean r;
    public int N;
    public ArrayList<d> u = new ArrayList<d>();
    public ArrayList<ac> J;
    public String L;
    public long Q;
    public String R;
    public String S;
    public ArrayList<Long> w = new ArrayList<Long>();
    public ArrayList<String> I = new ArrayList<String>();
    public String y;
    public String D;
    public String z;
    public String A;
    public String x;
    public boolean t;
    public boolean G;
    public long H;
    public boolean K;
    public boolean M;
    public boolean O;
    public boolean P;
    public boolean W;
    public int F;
    public ArrayList<Attach> Y = new ArrayList<Attach>();
    public float Z = 16;
    ArrayList<User> forwardUsers = new ArrayList<User>();

    /**
     * Parses a message, or a dialog item {"message": {...}, "unread": n}. me, when not 0, is the
     * signed-in user (a message from me counts as outgoing); the other arguments are not used.
     */
    public static ac a(JSONObject json, boolean ignored, long ignoredId, boolean ignored2, long me) throws JSONException {
        JSONObject o = json.optJSONObject("message");
        ac msg = a(o != null ? o : json, me);
        if (o != null)
            msg.N = json.optInt("unread");
        return msg;
    }

    static ac a(JSONObject json, long me) throws JSONException {
        ac msg = new ac();
        msg.D = json.toString();
        msg.o = json.optLong("id");
        msg.m = json.optLong("user_id", json.optLong("from_id"));
        msg.v = json.optLong("chat_id");
        msg.E = msg.v > 0;
        msg.p = json.optString("title");
        msg.q = json.optString("body", json.optString("text"));
        msg.l = json.optLong("date");
        msg.s = json.optInt("out") == 1 || (me != 0 && json.optLong("from_id") == me);
        msg.r = json.optInt("read_state") == 1;
        msg.L = json.optString("action", null);
        msg.Q = json.optLong("action_mid");
        msg.y = json.optString("photo_100", json.optString("photo_50", null));
        JSONArray active = json.optJSONArray("chat_active");
        for (int k = 0; active != null && k < active.length(); k++)
            msg.w.add(active.optLong(k));
        JSONArray attachments = json.optJSONArray("attachments");
        for (int k = 0; attachments != null && k < attachments.length(); k++)
            msg.u.add(d.a(attachments.getJSONObject(k)));
        msg.P = msg.u.size() > 0;
        JSONArray fwd = json.optJSONArray("fwd_messages");
        if (fwd != null && fwd.length() > 0) {
            msg.J = new ArrayList<ac>();
            for (int k = 0; k < fwd.length(); k++)
                msg.J.add(a(fwd.getJSONObject(k), me));
        }
        return msg;
    }

    /** Messages of a reply's items (messages or dialog items). */
    public static ArrayList<ac> a(JSONArray items, long me) throws JSONException {
        ArrayList<ac> list = new ArrayList<ac>();
        for (int k = 0; items != null && k < items.length(); k++)
            list.add(a(items.getJSONObject(k), false, 0, false, me));
        return list;
    }

    /** Text made plain as the long poll delivers it escaped (the API's entities and <br>). */
    public static void b(ac msg) {
        if (msg != null && msg.q != null && !(msg.q instanceof android.text.Spanned))
            msg.q = a_2.b(msg.q.toString());
    }

    /** Names the senders of the forwarded messages (z, A, x) from the users given; keeps them for b(). */
    public void a(ArrayList<User> users) {
        if (users == null)
            return;
        forwardUsers = users;
        if (J != null)
            for (ac f : J)
                for (User user : users)
                    if (user.a == f.m) {
                        f.z = user.c;
                        f.A = user.d;
                        f.x = user.j;
                        f.K = true;
                    }
    }

    /** The raw JSON of the forwarded messages' senders known to this message (see a(ArrayList)). */
    public ArrayList<String> b() {
        ArrayList<String> list = new ArrayList<String>();
        for (User user : forwardUsers)
            if (user.av != null)
                list.add(user.av);
        return list;
    }
}
