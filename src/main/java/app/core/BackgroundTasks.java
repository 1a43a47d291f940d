package app.core;

import android.content.Context;

import com.normerio.vi.activity.SettingFragment;
import com.normerio.vi.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * vi's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * statusValues (completed, ongoing), genreNames and genreValues, the cloud backup restore and the
 * update job.
 */
public class BackgroundTasks extends CatalogSource {
    public static String[] statusValues = {"", ""};
    public static String[] genreNames = {};
    public static String[] genreValues = {};
    private static final BackgroundTasks instance = new BackgroundTasks();

    private BackgroundTasks() {
        super("vi", "AnimeViet");
    }

    public static BackgroundTasks getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        statusValues = atLeast(catalogStatuses, 2);
        genreNames = catalogGenres;
        genreValues = catalogGenres;
    }

    public void importData(HashMap<String, ?> backup, SettingFragment.SyncDataTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void schedule(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancel(Context context) {
        cancelJob(context);
    }
}
