package app.core;

import android.content.Context;

import com.normerio.it.activity.SettingFragment;
import com.normerio.it.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * it's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * statusValues (completed, ongoing), genreNames and genreValues; cookieUrls, the cloud backup
 * restore and the update job.
 */
public class MenuData2 extends CatalogSource {
    public static String[] statusValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    public static String[] cookieUrls = {};
    private static final MenuData2 instance = new MenuData2();

    private MenuData2() {
        super("it", "AnimeItalian");
    }

    public static MenuData2 getInstance() {
        return instance;
    }

    public static MenuData2 instance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        statusValues = atLeast(catalogStatuses, 2);
        genreNames = catalogGenres;
        genreValues = catalogGenres;
        cookieUrls = hosts();
    }

    /** Loads the catalogue at start. */
    public void load() {
        getAnimeList();
    }

    public void syncData(HashMap<String, ?> backup, SettingFragment.SyncDataTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void scheduleNotifications(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancelNotifications(Context context) {
        cancelJob(context);
    }
}
