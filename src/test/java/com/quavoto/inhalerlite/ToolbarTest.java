package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The toolbar lies over the screen's frame: screens that keep their content below it in their layouts. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
        // As a finger starts them: in touch mode no spinner takes the focus and scrolls a form to itself.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** The first shown view under the given one, depth first. */
    static View first(View view) {
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE)
                    return first(((ViewGroup) view).getChildAt(i));
        return view;
    }

    static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    @Test
    public void eachScreenStartsItsFirstViewBelowTheToolbar() throws Exception {
        // Code, extras, and a text that shows once the screen's data has come.
        Object[][] screens = {
            {3, new Object[] {"owner_id", 1L}, ""},
            {21, new Object[] {"album_id", 2L, "owner_id", 1L}, ""},
            {32, new Object[] {"title", "Rules", "group_id", 1L}, ""},
            {43, new Object[] {"lyrics_id", 1L, "title", "Harbour Lights"}, "boats in a row"},
            {45, new Object[] {}, ""},
            {46, new Object[] {"id", 1L, "name", "Hiking Club"}, "Weekend hikes around the lakes."},
            {49, new Object[] {"id", 1L, "name", "Hiking Club", "admin_level", 3}, "Information"},
            {50, new Object[] {"id", 1L}, "Trail map"},
        };
        StringBuilder faults = new StringBuilder();
        for (Object[] row : screens) {
            final Activity a = Screens.open((Integer) row[0], (Object[]) row[1]);
            if (row[0].equals(21)) { // one photo picked from the gallery, which the screen asks for at once
                ArrayList<BucketItem> picked = new ArrayList<BucketItem>();
                picked.add(PhotosTest.picture("lake.png"));
                shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 344,
                        new Intent().putParcelableArrayListExtra("selected_bucket_items", picked));
            }
            final View root = ((MainFragmentActivity) a).currentFragment.getView();
            Screens.waitFor(() -> Screens.text(a).contains((String) row[2]) && root.isLaidOut() && !root.isLayoutRequested()
                    && (!row[0].equals(21) || ((ListView) a.findViewById(R.id.listView)).getChildCount() == 1));
            View bar = a.findViewById(R.id.toolbar);
            View view = first(root);
            int start = top(view) + (view instanceof ViewGroup ? view.getPaddingTop() : 0); // an empty list or page: below its padding
            if (start < top(bar) + bar.getHeight())
                faults.append(row[0]).append(": ").append(view).append(" at ").append(start).append('\n');
        }
        assertEquals("", faults.toString());
    }
}
