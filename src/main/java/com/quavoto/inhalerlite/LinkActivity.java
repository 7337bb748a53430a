package com.quavoto.inhalerlite;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the social network's links (walls, posts, boards, topics, albums, videos, profiles and
 * communities) in the program's own screens: LinkRouter reads the path and closes this screen.
 */
public class LinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Lounge.currentVkUserId.longValue() == 0L)
            Lounge.loadCurrentAccount(this);
        if (AccountCache.userId == 0)
            AccountCache.switchAccount(this);
        Uri link = getIntent().getData();
        if (link == null || link.getPath() == null || link.getPath().length() < 2) {
            finish();
            return;
        }
        new LinkRouter(this).openLink(link.getPath().substring(1));
    }
}
