package app.core;

import android.content.Context;

import com.normerio.es.activity.SettingFragment;
import com.normerio.es.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * es's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * statusValues (completed, ongoing), genreNames and genreValues, the cloud backup restore and the
 * update job.
 */
public class CloudSyncManager extends CatalogSource {
    public static String[] statusValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    private static final CloudSyncManager instance = new CloudSyncManager();

    private CloudSyncManager() {
        super("es", "AnimeSpanish");
    }

    public static CloudSyncManager getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        statusValues = atLeast(catalogStatuses, 2);
        genreNames = catalogGenres;
        genreValues = catalogGenres;
    }

    public void upload(HashMap<String, ?> backup, SettingFragment.SettingSyncTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void enableSync(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void disableSync(Context context) {
        cancelJob(context);
    }
}
