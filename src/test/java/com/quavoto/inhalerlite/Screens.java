package com.quavoto.inhalerlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.perm.kate.api.User;
import com.perm.kate.api.a_2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** What the tests and the start command share: the stand-ins, screens started as the program starts them, their text. */
public class Screens {

    /** Starts the API and Last.fm stand-ins on free ports; the system properties point the program at them. */
    public static void startServers() throws Exception {
        standin.api.ApiServer.start();
        standin.lastfm.LastfmServer.start(0);
    }

    /**
     * Signs a seeded user in and makes the account current, as LoginFragment's done button does, with a token the
     * stand-in hands out; a screen started next runs as that user.
     */
    public static User signIn(long userId) throws Exception {
        String token = standin.api.ApiServer.instance().tokenFor(userId);
        User user = new a_2(token, AppConfig.appId).a(Long.valueOf(userId), (String) null);
        user.P = token;
        AccountCache.userId = user.a;
        AccountCache.photoUrl = user.j;
        AccountCache.firstName = user.c;
        AccountCache.lastName = user.d;
        AccountCache.token = token;
        Lounge.currentUsers = new ArrayList<User>();
        Lounge.currentUsers.add(user);
        AccountCache.saveAccount(RuntimeEnvironment.getApplication());
        Lounge.currentVkUserId = user.a;
        Lounge.saveCurrentAccount(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Creates, starts and resumes the activity that an intent names. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens MainFragmentActivity with the screen code and extras (name, value pairs), as the program's callers do. */
    public static Activity open(int code, Object... extras) throws Exception {
        Intent intent = screen(code);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Long) intent.putExtra((String) extras[i], (Long) v);
            else if (v instanceof Integer) intent.putExtra((String) extras[i], (Integer) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        return open(intent);
    }

    /** The intent that opens MainFragmentActivity on the screen code, as the program's callers send it. */
    public static Intent screen(int code) {
        return new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class).putExtra("fragment", code);
    }

    /** The text of every shown TextView of the activity's window. */
    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The screen the given one asked for last, started; or null. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    /** Runs the main looper until the condition holds (background tasks talk to the stand-ins), at most a minute: a slow machine under a full run takes its time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
