/*
 * Main activity for en: its constructor gives BaseMain the name, the layout, the update service
 * classes and one factory per page, and its hooks send update scheduling and catalogue loading to
 * MenuData and the alarm to NotificationEventReceiver.
 */
package com.normerio.en.activity;

import com.animeworldapp.one.R;
import com.normerio.en.common.AnimeUpdateService;
import com.normerio.en.notifications.NotificationEventReceiver;
import com.normerio.en.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.MenuData;

/**
 * en's main screen: the drawer with its pages, on the data of MenuData.
 */
public class Main extends BaseMain implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public Main() {
        // The factories follow the order of the section numbers the pages report, from Home 1 to
        // Recent 5, with SettingFragment next and then Comment 7.
        super("AnimeOnline", R.layout.act_main_en, AnimeUpdateService.class, NotificationIntentService.class,
                HomeFragment::newInstance, FavoritesFragment::newInstance, FollowFragment::newInstance, DownloadFragment::newInstance,
                RecentFragment::newInstance, SettingFragment::newInstance, CommentFragment::newInstance, SearchFragment::newInstance);
    }

    @Override
    protected void scheduleUpdates() {
        MenuData.getInstance().scheduleNotifications(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        MenuData.getInstance().getAnimeList();
    }
}
