/*
 * Configures BaseMain for pt: the constructor hands over the app name, layout, update services and
 * page factories. The hooks send scheduling and catalogue loading to SyncManager and the alarm to
 * NotificationEventReceiver.
 */
package com.normerio.pt.activity;

import com.animeworldapp.one.R;
import com.normerio.pt.common.AnimeUpdateService;
import com.normerio.pt.notifications.NotificationEventReceiver;
import com.normerio.pt.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.SyncManager;

/**
 * pt's main screen: the drawer with its pages, on the data of SyncManager.
 */
public class Main extends BaseMain {
    public Main() {
        // Factory order matches the section numbers the pages report: Home 1, Favorites 2, Follow
        // 3, Download 4, Recent 5, Comment 7.
        super("AnimeBrasil", R.layout.act_main_pt, AnimeUpdateService.class, NotificationIntentService.class,
                HomeFragment::newInstance, FavoritesFragment::newInstance, FollowFragment::newInstance, DownloadFragment::newInstance,
                RecentFragment::newInstance, SettingFragment::newInstance, CommentFragment::newInstance, SearchFragment::newInstance);
    }

    @Override
    protected void scheduleUpdates() {
        SyncManager.getInstance().scheduleSync(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        // The returned list is dropped; only the call is wanted, the same getter HomeFragment
        // reads.
        SyncManager.getInstance().getAnimeList();
    }
}
