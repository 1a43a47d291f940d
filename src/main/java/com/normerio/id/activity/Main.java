/*
 * Main activity for id. BaseMain receives the app name, layout, both update service classes and
 * every page factory through the constructor, and the three overrides connect it to SyncManager2
 * and the alarm receiver.
 */
package com.normerio.id.activity;

import com.animeworldapp.one.R;
import com.normerio.id.common.AnimeUpdateService;
import com.normerio.id.notifications.NotificationEventReceiver;
import com.normerio.id.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.SyncManager2;

/**
 * id's main screen: the drawer with its pages, on the data of SyncManager2.
 */
public class Main extends BaseMain {
    public Main() {
        // The factories follow the section numbers the fragments report: Home 1, Favorites 2,
        // Follow 3, Download 4, Recent 5, then Setting, Comment 7 and Search.
        super("AnimeIndo", R.layout.act_main_id, AnimeUpdateService.class, NotificationIntentService.class,
                HomeFragment::newInstance, FavoritesFragment::newInstance, FollowFragment::newInstance, DownloadFragment::newInstance,
                RecentFragment::newInstance, SettingFragment::newInstance, CommentFragment::newInstance, SearchFragment::newInstance);
    }

    @Override
    protected void scheduleUpdates() {
        SyncManager2.getInstance().schedule(this);
    }

    @Override
    protected void setupAlarm() {
        // Uses the receiver's static helper, which passes NotificationEventReceiver.class to
        // startAlarm.
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        SyncManager2.getInstance().getAnimeList();
    }
}
