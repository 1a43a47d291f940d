package com.normerio.vi.activity;

import androidx.fragment.app.Fragment;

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
        super("AnimeViet", R.layout.act_main_vi, AnimeUpdateService.class, NotificationIntentService.class);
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
        BackgroundTasks.getInstance().schedule(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        BackgroundTasks.getInstance().getAnimeList();
    }
}
