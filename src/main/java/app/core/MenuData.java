package app.core;

import android.content.Context;

import com.normerio.en.activity.SettingFragment;
import com.normerio.en.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * en's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * statusValues (completed, ongoing), genreNames and genreValues, the cloud backup restore and the
 * update job.
 */
public class MenuData extends CatalogSource {
    public static String[] statusValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    private static final MenuData instance = new MenuData();

    private MenuData() {
        super("en", "AnimeOnline");
    }

    public static MenuData getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        statusValues = atLeast(catalogStatuses, 2);
        genreNames = catalogGenres;
        genreValues = catalogGenres;
    }

    public void sync(HashMap<String, ?> backup, SettingFragment.SyncTask task) {
        restore(backup, task == null ? null : task::updateProgress);
    }

    public void scheduleNotifications(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancelNotifications(Context context) {
        cancelJob(context);
    }
}
