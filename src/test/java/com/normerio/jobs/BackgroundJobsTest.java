/*
 * Runs three start-up and background scenarios once for each language code, and each starts that
 * language's own Main activity, loaded by reflection, against the server that StandIn.server()
 * returns. setUp writes the code into the "RootInfo" preferences and into AppHelper.animeSource
 * before AppHelper.init, so every AppHelper URL and name used later belongs to that language.
 * tearDown calls StandIn.settle and resets the static AdsManager.disabled flag, which one test
 * sets and which would otherwise carry into the next run. BackgroundRulesTest also calls the
 * static helpers start, newestTitle, addFavourite and jobParameters.
 */
package com.normerio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.StandIn;
import com.normerio.module.Anime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import app.core.AdsManager;
import app.core.AnimeRepository;
import core.AnimeStorage;

/**
 * The background jobs of each language, as they reach its user: the update check finding a new episode of a
 * favourite and its notification opening Favourites, the server's start-up message, and the remove-ads e-mail list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Each array returned here becomes one run of every test, and the "{0}" pattern labels that
     * run with its language code.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> languages() {
        List<Object[]> codes = new ArrayList<>();
        // Splitting on single spaces gives thirteen codes, and each one also names the package
        // com.normerio.<code> that start loads its Main from.
        for (String code : "ar de en es fr id it pl pt ru th tr vi".split(" ")) codes.add(new Object[] {code});
        return codes;
    }

    private final String code;
    private Application app;

    public BackgroundJobsTest(String code) {
        this.code = code;
    }

    @Before
    public void setUp() {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before anything starts, so the code under test finds
        // storage and notification permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // The source is stored upper-cased, so "tr" becomes "TR". commit writes synchronously, so
        // the value is on disk before Main reads it.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", code.toUpperCase()).commit();
        // as Root does before it opens the language
        AppHelper.animeSource = code;
        // init runs after animeSource is set, so it sees the language chosen for this run.
        AppHelper.init(app, code);
    }

    @After
    public void tearDown() {
        StandIn.settle();
        // AdsManager.disabled is static and outlives the test, so it is put back to its default
        // here.
        AdsManager.disabled = false;
    }

    static AppCompatActivity start(String code, Intent intent) throws Exception {
        // For "fr" this loads com.normerio.fr.activity.Main. asSubclass throws if the named class
        // is not an Activity.
        Class<? extends Activity> main = Class.forName("com.normerio." + code + ".activity.Main").asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume. The cast assumes each
        // language's Main extends AppCompatActivity.
        return (AppCompatActivity) Robolectric.buildActivity(main, intent).setup().get();
    }

    /** The newest title of the language's source. */
    static String newestTitle() {
        // Builds the list URL from listUrlFormat with the app name and an empty second argument,
        // parses the reply and takes entry 0. An empty list makes get(0) throw.
        return AnimeStorage.parseList(AppHelper.fetchText(String.format(AppHelper.listUrlFormat, AppHelper.appName, ""), 5000)).get(0).name;
    }

    /** A title as its Detail stored it when the person added it to Favourites, hours before the check. */
    static void addFavourite(String code, String title) {
        // The title is URL-encoded into the detail address, so names with spaces or other scripts
        // still form a valid request.
        String detail = AppHelper.fetchText(String.format(AppHelper.detailUrlFormat, AppHelper.appName, "", AppHelper.encodeUrl(title)), 5000);
        Anime anime = AnimeStorage.parse(detail);
        // For "tr" the parsed detail supplies only its url. A fresh Anime carrying just the name
        // is then filled by AnimeRepository, whose loadConfig must run before loadAnimeDetails.
        if (code.equals("tr")) {
            String url = anime.url;
            anime = new Anime();
            anime.name = title;
            AnimeRepository.getInstance().loadConfig();
            AnimeRepository.getInstance().loadAnimeDetails(title, anime, url);
        }
        // lastUpdated is reset to 0 before saving, so the stored copy carries no update time of
        // its own.
        anime.lastUpdated = 0;
        AnimeStorage.save(anime);
        // This replaces the whole FAVORITES list with the one title rather than appending to it.
        AppHelper.getInstance().putList("FAVORITES", Arrays.asList(title));
    }

    /** The parameters the system hands a job: its extras, nothing else. */
    static JobParameters jobParameters(PersistableBundle extras) throws Exception {
        // JobParameters offers no public constructor to call, so the declared constructor with the
        // most parameters is picked and filled in by reflection.
        Constructor<?> full = Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).get();
        Class<?>[] types = full.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            args[i] = types[i] == PersistableBundle.class ? extras : types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
        // setAccessible is needed because the chosen constructor need not be public.
        full.setAccessible(true);
        return (JobParameters) full.newInstance(args);
    }

    /** The message dialog that `owner` shows (a Main of an earlier test may still be showing its own). */
    static AlertDialog awaitDialog(Activity owner, String message) {
        // The first stream only waits for a match. The second stream then returns that match, or
        // null if none was shown in time.
        StandIn.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> isMessageOf(d, owner, message)));
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> isMessageOf(d, owner, message)).findFirst().orElse(null);
    }

    private static boolean isMessageOf(Dialog dialog, Activity owner, String message) {
        // The dialog's context is unwrapped once and compared to owner by identity, so a dialog
        // shown by another Main is skipped. The message must match exactly.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && ((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == owner
                && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void updateJobMarksTheNewEpisodeOfAFavouriteAndItsNotificationOpensFavourites() throws Exception {
        String title = newestTitle();
        addFavourite(code, title);
        start(code, null);
        // Starting Main must schedule exactly one job. Its service class and extras are read back
        // from the JobInfo, so each language runs whatever job service it registered.
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());

        // The episode is added before the job runs. The finally block removes it even when an
        // assertion fails, so the server is unchanged for the next run.
        StandIn.server().addEpisode(AppHelper.appName, title, "Episode 99", "clip1.mp4");
        try {
            JobService job = (JobService) Robolectric.buildService(Class.forName(jobs.get(0).getService().getClassName()).asSubclass(JobService.class)).create().get();
            // onBind is called before onStartJob, in the same order the system binds a JobService
            // before starting a job.
            job.onBind(new Intent());
            job.onStartJob(jobParameters(jobs.get(0).getExtras()));
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // Waits until exactly one notification has been posted.
            assertTrue(StandIn.await(() -> shadowOf(manager).getAllNotifications().size() == 1));
        } finally {
            StandIn.server().removeNewestEpisode(AppHelper.appName, title);
        }
        // The update mark must still be in storage after the episode has been removed from the
        // server.
        assertTrue(AnimeStorage.hasUpdate(title));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The PendingIntent's saved intent is what a tap would send; starting Main with it plays
        // that tap.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        AppCompatActivity main = start(code, open);
        // The fragment can be attached after setup returns, so the test waits for the container to
        // be filled before reading its class.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        assertEquals("FavoritesFragment", main.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName());
    }

    @Test
    public void startShowsTheServersMessageToAnOlderVersionAndItsButtonOpensTheLink() throws Exception {
        // The installed versionName is overridden before Main starts, because the message check
        // reads it during start-up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.12.8";
        // Line one of the server's message file is the dialog text and line two the link, so the
        // assertions below read both from the same source the app uses.
        String[] msg = AppHelper.fetchText(AppHelper.MESSAGE_URL_PREFIX + app.getPackageName() + ".msg", 5000).split("\n");
        AppCompatActivity main = start(code, null);
        AlertDialog dialog = awaitDialog(main, msg[0]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button must start a VIEW intent whose data is line two of the message.
        Intent view = StandIn.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(msg[1], view.getDataString());
    }

    @Test
    public void startTurnsAdsOffForASignedInAccountOnTheRemoveAdsList() throws Exception {
        String email = "Reader." + code + "@example.com";
        StandIn.server().addRemoveAdsAccount(app.getPackageName(), email);
        // The signed-in e-mail is read from the preferences file named appName + "Info".
        app.getSharedPreferences(AppHelper.appName + "Info", Context.MODE_PRIVATE).edit().putString("Email", email).commit();
        start(code, null);
        // The list check finishes in the background, so the test waits on the static flag.
        assertTrue(StandIn.await(() -> AdsManager.disabled));
        // Turning ads off must also be saved as "removeads" in appName + "_preferences".
        assertTrue(app.getSharedPreferences(AppHelper.appName + "_preferences", Context.MODE_PRIVATE).getBoolean("removeads", false));
    }
}
