package com.quavoto.inhalerlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.api.ApiServer;
import standin.api.Store;

/** G10: the photos, videos, audio and documents of a conversation's messages, opened from the chat's menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatMaterialsTest {

    @Before
    public void signedIn() throws Exception {
        Screens.startServers();
        Screens.signIn(1);
    }

    static JSONObject attachment(Store store, String type, String table, int row) throws Exception {
        return new JSONObject().put("type", type).put(type, new JSONObject(store.table(table).get(row).toString()));
    }

    /** 120 messages from Boris, each with a photo; the newest three carry a video, a track and a document too. */
    static void seed() throws Exception {
        Store store = ApiServer.instance().store;
        synchronized (store) {
            for (int i = 0; i < 120; i++) {
                JSONArray attachments = new JSONArray().put(attachment(store, "photo", "photos", i % store.table("photos").size()));
                if (i == 117)
                    attachments.put(attachment(store, "video", "videos", 0));
                if (i == 118)
                    attachments.put(attachment(store, "audio", "audios", 0));
                if (i == 119)
                    attachments.put(attachment(store, "doc", "docs", 0));
                store.table("messages").add(new JSONObject().put("id", store.nextId("messages")).put("from_id", 2).put("to_id", 1)
                        .put("date", 1700400000 + i).put("body", "Look " + i).put("read_state", 1).put("attachments", attachments));
            }
        }
    }

    /** Runs the main looper a frame at a time until the condition holds, so that scrolling animates. */
    static void inFrames(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Screens.waitFor(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Opens the chat with the user, waits for the words in it and opens its materials from the menu. */
    static MainFragmentActivity materialsOf(long userId, String name, final String words) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VkDialogActivity.class)
                .putExtra("user_id", userId).putExtra("first_name", name).putExtra("last_name", "");
        final Activity chat = Screens.open(intent);
        Screens.waitFor(() -> Screens.text(chat).contains(words));
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.conversationMaterials, 0);
        assertEquals(16, shadowOf(chat).peekNextStartedActivity().getIntExtra("fragment", 0));
        final MainFragmentActivity materials = (MainFragmentActivity) Screens.next(chat);
        final WallFragment wall = (WallFragment) materials.currentFragment;
        Screens.waitFor(() -> wall.documentsFragment != null && wall.documentsFragment.getView() != null);
        return materials;
    }

    @Test
    public void theChatMenuOpensItsMaterialsOnFourTabsAndScrollingLoadsTheNextPage() throws Exception {
        seed();
        final MainFragmentActivity materials = materialsOf(2, "Boris", "Look ");
        final WallFragment wall = (WallFragment) materials.currentFragment;

        // The newest 100 messages come first, and no more while the end of the photos is out of sight.
        final AbsListView photos = wall.photosFragment.gridView;
        Screens.waitFor(() -> photos.getCount() == 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, wall.progressBar.getVisibility());
        assertEquals(100, photos.getCount());

        // Scrolling to the end of the photos brings the photos of the older 20 messages.
        photos.smoothScrollToPosition(photos.getCount() - 1);
        inFrames(() -> photos.getCount() == 120);

        // The other tabs list the video, the track and the document.
        final ViewPager pager = (ViewPager) materials.findViewById(R.id.vkGroupsViewPager);
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) materials.findViewById(R.id.vkGroupsTabStrip)).getChildAt(0);
        String[] shown = {"Trail to the lake", "Harbour Lights", "Trail notes.txt"};
        Fragment[] tabs = {wall.videosFragment, wall.audioFragment, wall.documentsFragment};
        for (int i = 0; i < 3; i++) {
            tabStrip.getChildAt(i + 1).performClick();
            final View page = tabs[i].getView();
            final String words = shown[i];
            final int tab = i + 1;
            Screens.waitFor(() -> pager.getCurrentItem() == tab && Screens.text(page).contains(words));
        }
    }

    /** A conversation without messages is asked once, not again and again for its first page. */
    @Test
    public void anEmptyChatIsAskedOnce() throws Exception {
        final WallFragment wall = (WallFragment) materialsOf(4, "Dmitri", "Dmitri").currentFragment;
        Screens.waitFor(() -> wall.progressBar.getVisibility() == View.INVISIBLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, wall.progressBar.getVisibility());
    }
}
