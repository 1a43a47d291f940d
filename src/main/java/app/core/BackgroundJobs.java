package app.core;

import android.content.Context;

import com.normerio.de.activity.SettingFragment;
import com.normerio.de.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * de's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * primarySections (the genres) and secondarySections (the statuses) as rows {title, value};
 * cookieDomains, the cloud backup restore and the update job.
 */
public class BackgroundJobs extends CatalogSource {
    public static String[][] primarySections = {};
    public static String[][] secondarySections = {};
    public static String[] cookieDomains = {};
    private static final BackgroundJobs instance = new BackgroundJobs();

    private BackgroundJobs() {
        super("de", "AnimeGerman");
    }

    public static BackgroundJobs getInstance() {
        return instance;
    }

    public static BackgroundJobs instance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        primarySections = rows(catalogGenres);
        secondarySections = rows(catalogStatuses);
        cookieDomains = hosts();
    }

    /** Loads the catalogue at start. */
    public void syncAll() {
        getAnimeList();
    }

    public void runSync(HashMap<String, ?> backup, SettingFragment.SyncDataTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void schedule(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancel(Context context) {
        cancelJob(context);
    }
}
