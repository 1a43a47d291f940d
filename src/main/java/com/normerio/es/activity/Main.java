package com.normerio.es.activity;

import androidx.fragment.app.Fragment;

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
        super("AnimeSpanish", R.layout.act_main_es, AnimeUpdateService.class, NotificationIntentService.class);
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
