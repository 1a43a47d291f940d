/*
 * Configures BaseMain for ru and implements the callbacks of ru's NavigationDrawerFragment. The
 * hooks send scheduling and catalogue loading to ReminderScheduler and the alarm to
 * NotificationEventReceiver.
 */
package com.normerio.ru.activity;

import com.animeworldapp.one.R;
import com.normerio.ru.common.AnimeUpdateService;
import com.normerio.ru.notifications.NotificationEventReceiver;
import com.normerio.ru.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.ReminderScheduler;

/**
 * ru's main screen: the drawer with its pages, on the data of ReminderScheduler.
 */
public class Main extends BaseMain implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public Main() {
        // Factory order matches the section numbers the pages report: Home 1 through Recent 5,
        // then Comment 7. statusRows is assigned only after super() returns, so anything
        // BaseMain's constructor does with it sees the earlier value.
        super("AnimeRussian", R.layout.act_main_ru, AnimeUpdateService.class, NotificationIntentService.class,
                HomeFragment::newInstance, FavoritesFragment::newInstance, FollowFragment::newInstance, DownloadFragment::newInstance,
                RecentFragment::newInstance, SettingFragment::newInstance, CommentFragment::newInstance, SearchFragment::newInstance);
        // the drawer has three status rows
        statusRows = 3;
    }

    @Override
    protected void scheduleUpdates() {
        ReminderScheduler.getInstance().scheduleReminder(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        // The returned list is dropped; only the call is wanted, the same getter HomeFragment
        // reads.
        ReminderScheduler.getInstance().getAnimeList();
    }
}
