/*
 * Main activity for es: its constructor gives BaseMain the name, the layout, the update service
 * classes and one factory per page, and its hooks turn on CloudSyncManager's sync, set the alarm
 * through NotificationEventReceiver and load the catalogue from CloudSyncManager.
 */
package com.normerio.es.activity;

import com.animeworldapp.one.R;
import com.normerio.es.common.AnimeUpdateService;
import com.normerio.es.notifications.NotificationEventReceiver;
import com.normerio.es.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.CloudSyncManager;

/**
 * es's main screen: the drawer with its pages, on the data of CloudSyncManager.
 */
public class Main extends BaseMain implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public Main() {
        // The factories follow the order of the section numbers the pages report, from Home 1 to
        // Recent 5, with SettingFragment next and then Comment 7.
        super("AnimeSpanish", R.layout.act_main_es, AnimeUpdateService.class, NotificationIntentService.class,
                HomeFragment::newInstance, FavoritesFragment::newInstance, FollowFragment::newInstance, DownloadFragment::newInstance,
                RecentFragment::newInstance, SettingFragment::newInstance, CommentFragment::newInstance, SearchFragment::newInstance);
    }

    @Override
    protected void scheduleUpdates() {
        CloudSyncManager.getInstance().enableSync(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        CloudSyncManager.getInstance().getAnimeList();
    }
}
