package com.normerio.ar.activity;

import androidx.fragment.app.Fragment;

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
        super("AnimeArabic", R.layout.act_main_ar, AnimeUpdateService.class, NotificationIntentService.class);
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
