/*
 * Sets up the shared main screen for ar. The constructor passes the app tag, the layout, the
 * update and notification service classes and the page factories, and the overrides send update
 * scheduling, alarm setup and catalogue loading to SyncClient and NotificationEventReceiver.
 */
package com.normerio.ar.activity;

import com.animeworldapp.one.R;
import com.normerio.ar.common.AnimeUpdateService;
import com.normerio.ar.notifications.NotificationEventReceiver;
import com.normerio.ar.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.SyncClient;

/**
 * ar's main screen: the drawer with its pages, on the data of SyncClient.
 */
public class Main extends BaseMain {
    public Main() {
        // The factories follow the section numbers the pages report when attached: Home 1,
        // Favorites 2, Follow 3, Download 4, Recent 5, Comment 7.
        super("AnimeArabic", R.layout.act_main_ar, AnimeUpdateService.class, NotificationIntentService.class,
                HomeFragment::newInstance, FavoritesFragment::newInstance, FollowFragment::newInstance, DownloadFragment::newInstance,
                RecentFragment::newInstance, SettingFragment::newInstance, CommentFragment::newInstance, SearchFragment::newInstance);
    }

    @Override
    protected void scheduleUpdates() {
        SyncClient.getInstance().schedule(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        SyncClient.getInstance().getAnimeList();
    }
}
