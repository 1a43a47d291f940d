package app.core;

import android.content.Context;

import com.normerio.id.activity.SettingFragment;
import com.normerio.id.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * id's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * statusValues (completed, ongoing), genreNames and genreValues, the cloud backup restore and the
 * update job.
 */
public class SyncManager2 extends CatalogSource {
    public static String[] statusValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    private static final SyncManager2 instance = new SyncManager2();

    private SyncManager2() {
        super("id", "AnimeIndo");
    }

    public static SyncManager2 getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        statusValues = atLeast(catalogStatuses, 2);
        genreNames = catalogGenres;
        genreValues = catalogGenres;
    }

    public void startSync(HashMap<String, ?> backup, SettingFragment.SyncTask task) {
        restore(backup, task == null ? null : task::updateProgress);
    }

    public void schedule(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancel(Context context) {
        cancelJob(context);
    }
}
