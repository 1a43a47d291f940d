package com.normerio.ru.activity;

import androidx.fragment.app.Fragment;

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
        super("AnimeRussian", R.layout.act_main_ru, AnimeUpdateService.class, NotificationIntentService.class);
        // the drawer has three status rows
        statusRows = 3;
    }

    @Override
    protected Fragment newPage(int position) {
        switch (position) {
            case 0:
                return HomeFragment.newInstance();
            case 1:
                return FavoritesFragment.newInstance();
            case 2:
                return FollowFragment.newInstance();
            case 3:
                return DownloadFragment.newInstance();
            case 4:
                return RecentFragment.newInstance();
            case 5:
                return SettingFragment.newInstance();
            case 6:
                return CommentFragment.newInstance();
            default:
                return SearchFragment.newInstance();
        }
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
        ReminderScheduler.getInstance().getAnimeList();
    }
}
