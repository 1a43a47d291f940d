package app.core;

import android.content.Context;

import com.normerio.pl.activity.SettingFragment;
import com.normerio.pl.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * pl's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * statusValues (completed, ongoing), genreNames and genreValues, the cloud backup restore and the
 * update job.
 */
public class CloudSync extends CatalogSource {
    public static String[] statusValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    private static final CloudSync instance = new CloudSync();

    private CloudSync() {
        super("pl", "AnimePolish");
    }

    public static CloudSync getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        statusValues = atLeast(catalogStatuses, 2);
        genreNames = catalogGenres;
        genreValues = catalogGenres;
    }

    public void sync(HashMap<String, ?> backup, SettingFragment.SyncDataTask task) {
        restore(backup, task == null ? null : task::updateProgress);
    }

    public void scheduleNotifications(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancelNotifications(Context context) {
        cancelJob(context);
    }
}
