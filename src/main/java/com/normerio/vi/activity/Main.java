/*
 * Gives BaseMain the "AnimeViet" name, vi's layout, both update service classes and one factory
 * per page. The factories are in a fixed order: home, favourites, follow, download, recent,
 * setting, comment, search. The three hooks go to vi's singletons: BackgroundTasks schedules
 * updates and loads the catalogue, and NotificationEventReceiver sets the alarm.
 */
package com.normerio.vi.activity;

import com.animeworldapp.one.R;
import com.normerio.vi.common.AnimeUpdateService;
import com.normerio.vi.notifications.NotificationEventReceiver;
import com.normerio.vi.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.BackgroundTasks;

/**
 * vi's main screen: the drawer with its pages, on the data of BackgroundTasks.
 */
public class Main extends BaseMain implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public Main() {
        // Home, favourites, follow, download and comment report sections 1, 2, 3, 4 and 7, which
        // match their places in this list.
        super("AnimeViet", R.layout.act_main_vi, AnimeUpdateService.class, NotificationIntentService.class,
                HomeFragment::newInstance, FavoritesFragment::newInstance, FollowFragment::newInstance, DownloadFragment::newInstance,
                RecentFragment::newInstance, SettingFragment::newInstance, CommentFragment::newInstance, SearchFragment::newInstance);
    }

    @Override
    protected void scheduleUpdates() {
        BackgroundTasks.getInstance().schedule(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        // The returned list is dropped; only the call itself matters here.
        BackgroundTasks.getInstance().getAnimeList();
    }
}
