package app.core;

import android.content.Context;

import com.normerio.th.activity.SettingFragment;
import com.normerio.th.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * th's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * extraNames and extraValues (the statuses), genreNames and genreValues; cookieDomains, the cloud
 * backup restore and the update job.
 */
public class MenuData3 extends CatalogSource {
    public static String[] extraNames = {"", ""};
    public static String[] extraValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    public static String[] cookieDomains = {};
    private static final MenuData3 instance = new MenuData3();

    private MenuData3() {
        super("th", "AnimeThai");
    }

    public static MenuData3 getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        extraNames = atLeast(catalogStatuses, 2);
        extraValues = extraNames;
        genreNames = catalogGenres;
        genreValues = catalogGenres;
        cookieDomains = hosts();
    }

    /** Loads the catalogue at start. */
    public void refresh() {
        getAnimeList();
    }

    public void sync(HashMap<String, ?> backup, SettingFragment.SyncTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void scheduleJob(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void scheduleNotifications(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancelNotifications(Context context) {
        cancelJob(context);
    }
}
