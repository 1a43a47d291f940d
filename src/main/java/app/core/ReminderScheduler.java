package app.core;

import android.content.Context;

import com.normerio.ru.activity.SettingFragment;
import com.normerio.ru.common.AnimeUpdateService;
import com.normerio.shared.CatalogSource;

import java.util.HashMap;

/**
 * ru's data: its catalogue through the app's list and detail proxy (CatalogSource), the drawer's
 * labels and values (the statuses, three rows), genres and genreValues, the cloud backup restore
 * and the update job.
 */
public class ReminderScheduler extends CatalogSource {
    public static String[] labels = {"", "", ""};
    public static String[] values = {"", "", ""};
    public static String[] genres = {};
    public static String[] genreValues = {};
    private static final ReminderScheduler instance = new ReminderScheduler();

    private ReminderScheduler() {
        super("ru", "AnimeRussian");
    }

    public static ReminderScheduler getInstance() {
        return instance;
    }

    @Override
    protected void publishTables() {
        labels = atLeast(catalogStatuses, 3);
        values = labels;
        genres = catalogGenres;
        genreValues = catalogGenres;
    }

    public void load(HashMap<String, ?> backup, SettingFragment.DataSyncTask task) {
        restore(backup, task == null ? null : task::reportProgress);
    }

    public void scheduleReminder(Context context) {
        scheduleJob(context, AnimeUpdateService.class);
    }

    public void cancelReminder(Context context) {
        cancelJob(context);
    }
}
