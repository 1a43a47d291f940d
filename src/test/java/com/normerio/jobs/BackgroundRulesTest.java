/*
 * Single-run tests for the edge cases of the same background work, each choosing a language
 * through open, which repeats BackgroundJobsTest's setUp except that it does not write the source
 * to preferences. They reuse BackgroundJobsTest's static helpers. They also create
 * AnimeUpdateService, NotificationEventReceiver and NotificationIntentService of a given language
 * directly, by full class name, rather than waiting for Main to reach them. tearDown resets
 * AdsManager.disabled, since one start in these tests may change that static flag.
 */
package com.normerio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.normerio.AppHelper;
import com.normerio.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.core.AdsManager;
import core.AnimeStorage;

/** The rules the background jobs rest on: the start's check without notifications, unchanged titles, the alarm, the gates. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {
    private Application app;

    /**
     * Every test calls open first, because app is only assigned here.
     */
    private void open(String code) {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        AppHelper.animeSource = code;
        AppHelper.init(app, code);
    }

    @After
    public void tearDown() {
        AdsManager.disabled = false;
    }

    private int notifications() {
        // Counts the notifications posted so far in this test's application.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    /** With notifications off, the start's last background step starts the update service with the saved lists. */
    private Intent startWithNotificationsOff(String code) throws Exception {
        // Notifications are switched off before Main starts, so the start-up path takes its
        // service branch rather than scheduling a job.
        AppHelper.getInstance().setNotificationsEnabled(app, false);
        BackgroundJobsTest.start(code, null);
        // The one-element array lets the lambda keep the intent it polls for, since a lambda
        // cannot assign a local variable.
        Intent[] service = new Intent[1];
        // getNextStartedService removes the intent it returns, so the found intent must be kept
        // rather than read again.
        StandIn.await(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        // Idling the main looper runs the tasks start-up has already posted, before the caller
        // asserts on dialogs or flags.
        shadowOf(Looper.getMainLooper()).idle();
        return service[0];
    }

    @Test
    public void withNotificationsOffTheStartChecksTheFavouritesAndMarksThemWithoutNotifying() throws Exception {
        open("fr");
        String title = BackgroundJobsTest.newestTitle();
        BackgroundJobsTest.addFavourite("fr", title);
        StandIn.server().addEpisode(AppHelper.appName, title, "Episode 99", "clip1.mp4");
        try {
            Intent intent = startWithNotificationsOff("fr");
            // The started service must be the "fr" AnimeUpdateService.
            assertEquals(com.normerio.fr.common.AnimeUpdateService.class.getName(), intent.getComponent().getClassName());
            // The FAVORITES extra must carry exactly the one saved favourite.
            assertEquals(Arrays.asList(title), intent.getStringArrayListExtra("FAVORITES"));
            // The service is created with the captured intent and run through onStartCommand with
            // flags 0 and startId 1.
            Robolectric.buildService(com.normerio.fr.common.AnimeUpdateService.class, intent).create().startCommand(0, 1);
            assertTrue(StandIn.await(() -> AnimeStorage.hasUpdate(title)));
        } finally {
            StandIn.server().removeNewestEpisode(AppHelper.appName, title);
        }
        // With notifications off, the check marks the title but posts nothing and leaves no
        // pending job.
        assertEquals(0, notifications());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void aTitleWithoutANewEpisodeOrUnknownToTheSourceIsNotMarked() {
        open("de");
        String title = BackgroundJobsTest.newestTitle();
        BackgroundJobsTest.addFavourite("de", title);
        // A second stored title whose URL points at a path under baseUrl that the source does not
        // list.
        AnimeStorage.save(AnimeStorage.parse("{\"name\":\"Nirgendwo\",\"url\":\"" + AppHelper.baseUrl + "anime/de/nirgendwo\"}"));
        // check is called directly with both names. The favourite gets no new episode here,
        // because addEpisode is not called.
        new com.normerio.de.common.AnimeUpdateService().check(app, new java.util.ArrayList<>(Arrays.asList(title, "Nirgendwo")));
        assertFalse(AnimeStorage.hasUpdate(title));
        assertFalse(AnimeStorage.hasUpdate("Nirgendwo"));
        assertEquals(0, notifications());
    }

    @Test
    public void theAlarmStartsTheUpdateCheckEveryThreeHoursUntilItIsRemoved() {
        open("en");
        // setupAlarm must leave a repeating alarm that the shadow alarm manager can return.
        com.normerio.en.notifications.NotificationEventReceiver.setupAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours.
        assertEquals(3 * 60 * 60 * 1000, alarm.getIntervalMs());

        // The alarm's saved intent is handed to a new receiver by hand; the receiver must then
        // start NotificationIntentService.
        new com.normerio.en.notifications.NotificationEventReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(com.normerio.en.notifications.NotificationIntentService.class.getName(), started.getComponent().getClassName());

        // After removeAlarm no scheduled alarm may remain.
        com.normerio.en.notifications.NotificationEventReceiver.removeAlarm(app);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theMessageIsNotShownFromItsVersionOnAndAnAccountNotOnTheListKeepsTheAds() throws Exception {
        open("tr");
        // The address is stored under "Email" in "AnimeTurkishInfo", but it is not on the server's
        // remove-ads list.
        app.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).edit().putString("Email", "nobody@example.com").commit();
        // Reusing the notifications-off start waits for start-up's last background step, so the
        // message and ads checks have run before the asserts below.
        assertNotNull(startWithNotificationsOff("tr"));
        // No dialog may have been shown at all, and ads must stay on both in the static flag and
        // in the saved preference.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(AdsManager.disabled);
        assertFalse(app.getSharedPreferences("AnimeTurkish_preferences", Context.MODE_PRIVATE).getBoolean("removeads", false));
    }
}
