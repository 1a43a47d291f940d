package app.core;

import android.content.Context;

import com.normerio.pt.activity.SettingFragment;
import com.normerio.pt.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * pt's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * statusValues (completed, ongoing), genreNames and genreValues, the cloud backup restore and the
 * update job.
 */
public class SyncManager extends CatalogSource {
    public static String[] statusValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    private static final SyncManager instance = new SyncManager();

    private SyncManager() {
        super("pt", "AnimeBrasil");
    }

    public static SyncManager getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        statusValues = atLeast(catalogStatuses, 2);
        genreNames = catalogGenres;
        genreValues = catalogGenres;
    }

    public void applyData(HashMap<String, ?> backup, SettingFragment.SyncDataTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void scheduleSync(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancelSync(Context context) {
        cancelJob(context);
    }
}
