package com.normerio.fr.common;

import android.content.Context;

import com.normerio.fr.activity.SettingFragment;
import com.normerio.fr.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * fr's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * GENRES, TYPES (the statuses); SITES, the cloud backup restore and the update job.
 */
public class NotificationScheduler extends CatalogSource {
    public static String[] GENRES = {};
    public static String[] TYPES = {};
    public static String[] SITES = {};
    private static final NotificationScheduler instance = new NotificationScheduler();

    private NotificationScheduler() {
        super("fr", "AnimeFrench");
    }

    public static NotificationScheduler getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        GENRES = catalogGenres;
        TYPES = catalogStatuses;
        SITES = hosts();
    }

    /** Loads the catalogue at start. */
    public void syncAll() {
        getAnimeList();
    }

    public void restoreData(HashMap<String, ?> backup, SettingFragment.SyncDataTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void schedule(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void scheduleNotifications(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancelNotifications(Context context) {
        cancelJob(context);
    }
}
