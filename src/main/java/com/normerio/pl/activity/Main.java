package com.normerio.pl.activity;

import androidx.fragment.app.Fragment;

import com.animeworldapp.one.R;
import com.normerio.pl.common.AnimeUpdateService;
import com.normerio.pl.notifications.NotificationEventReceiver;
import com.normerio.pl.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.CloudSync;

/**
 * pl's main screen: the drawer with its pages, on the data of CloudSync.
 */
public class Main extends BaseMain {
    public Main() {
        super("AnimePolish", R.layout.act_main_pl, AnimeUpdateService.class, NotificationIntentService.class);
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
        CloudSync.getInstance().scheduleNotifications(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        CloudSync.getInstance().getAnimeList();
    }
}
