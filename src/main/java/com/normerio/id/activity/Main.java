package com.normerio.id.activity;

import androidx.fragment.app.Fragment;

import com.animeworldapp.one.R;
import com.normerio.id.common.AnimeUpdateService;
import com.normerio.id.notifications.NotificationEventReceiver;
import com.normerio.id.notifications.NotificationIntentService;
import com.normerio.shared.BaseMain;

import app.core.SyncManager2;

/**
 * id's main screen: the drawer with its pages, on the data of SyncManager2.
 */
public class Main extends BaseMain {
    public Main() {
        super("AnimeIndo", R.layout.act_main_id, AnimeUpdateService.class, NotificationIntentService.class);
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
        SyncManager2.getInstance().schedule(this);
    }

    @Override
    protected void setupAlarm() {
        NotificationEventReceiver.setupAlarm(this);
    }

    @Override
    protected void loadCatalog() {
        SyncManager2.getInstance().getAnimeList();
    }
}
