/*
 * Opens the Settings page of each language's Main under Robolectric and drives one settings row
 * per test. Each test checks what that row changes: the stored preference, files, dialogs, pending
 * jobs or started activity. openSettings writes the language to RootInfo and initialises
 * AppHelper. start() then builds Main by reflection, taps drawer row 5 and waits until the
 * settings list exists and no progress dialog is showing. Rows are found by the resource id of
 * their icon after a forced layout. Storage tests set AppHelper.storageVolumes before start(), and
 * forgetVolumes empties it after each test.
 */
package com.normerio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.Root;
import com.normerio.StandIn;
import com.normerio.StorageUtils;
import com.normerio.module.Anime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import core.AnimeStorage;

/** The Settings rows of each language's settings screen, as a person uses them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SettingsJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> languages() {
        List<Object[]> codes = new ArrayList<>();
        // Thirteen codes, each in a one-element array that the runner passes to the constructor.
        for (String code : "ar de en es fr id it pl pt ru th tr vi".split(" ")) codes.add(new Object[]{code});
        return codes;
    }

    private final String code;
    private Application app;
    /**
     * Kept so a test can compare the current activity, as controller.get() returns it, with the
     * first main.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The Main built by start(); it is still this first instance after a recreate.
     */
    private Activity main;

    public SettingsJobsTest(String code) {
        this.code = code;
    }

    @Before
    public void openSettings() throws Exception {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putBoolean("ValidData", true)
                .putString("ANIME-SOURCE", code.toUpperCase()).putString("ANIME-SOURCE-NAME", code.toUpperCase()).commit();
        AppHelper.animeSource = code;
        AppHelper.init(app, code);
    }

    @After
    public void forgetVolumes() {
        StandIn.settle();
        // Volumes set on the static field would otherwise carry into the next test.
        AppHelper.storageVolumes = new ArrayList<>();
    }

    private void start() throws Exception {
        Class<? extends Activity> type = Class.forName("com.normerio." + code + ".activity.Main").asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type).setup();
        main = controller.get();
        // Drawer row 5 opens Settings.
        StandIn.tapRow(StandIn.findList(main.findViewById(R.id.navigation_drawer)), 5);
        // Done once listSetting exists and the latest dialog is not a ProgressDialog that is still
        // showing.
        assertTrue(StandIn.await(() -> main.findViewById(R.id.listSetting) != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing())));
    }

    /** The settings row with the given icon, laid out. */
    private View row(int icon) {
        RecyclerView list = main.findViewById(R.id.listSetting);
        // Measured exactly 720 by 6000 pixels so the list is tall enough for its rows to be laid
        // out as children; with a shorter height, lower rows might not be children and row() would
        // throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView image = row.findViewById(R.id.itemIcon);
            // Compares the resource id that Robolectric's shadow recorded for the drawable; rows
            // whose icon is hidden or empty are passed over.
            if (image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() == icon) return row;
        }
        // The language code in the message shows which screen lacks the row.
        throw new AssertionError(code + ": no row with icon " + icon);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void select(View row, int position) {
        Spinner spinner = row.findViewById(R.id.spinner);
        // The row() result is dropped; the call is there only for its fresh measure and layout of
        // the list after the selection.
        spinner.setSelection(position, true);
        row(R.drawable.info_icon);
        idle();
    }

    @Test
    public void animeSourceRowGoesBackToRootsList() throws Exception {
        start();
        // The launcher icon marks the source row; confirming its dialog must clear ANIME-SOURCE,
        // start Root and finish Main.
        row(R.drawable.ic_launcher).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).contains("ANIME-SOURCE"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Root.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Root root = Robolectric.buildActivity(Root.class, next).setup().get();
        assertEquals(14, ((ListView) root.findViewById(R.id.lstAnime)).getCount());
        idle();
        // After idling, Root must start no further activity on its own.
        assertNull(shadowOf(root).getNextStartedActivity());
    }

    @Test
    public void orientationRowTurnsAndKeepsTheScreen() throws Exception {
        start();
        row(R.drawable.orientation_icon).findViewById(R.id.btnLandscape).performClick();
        // Landscape is requested at once as SENSOR_LANDSCAPE, while Both is checked in the stored
        // orientation as SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        row(R.drawable.orientation_icon).findViewById(R.id.btnBoth).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AppHelper.getInstance().getOrientation(app));
    }

    @Test
    public void defaultScreenRowKeepsTheChoice() throws Exception {
        start();
        // Spinner position 1 is stored as default screen 1.
        select(row(R.drawable.defaultscreen_icon), 1);
        assertEquals(1, AppHelper.getInstance().getDefaultScreen(app));
    }

    @Test
    public void themeRowRecreatesTheScreen() throws Exception {
        start();
        assertEquals(0xFF1565C0, primaryColor(main));
        select(row(R.drawable.theme_icon), 1);
        assertEquals(1, AppHelper.getInstance().getThemeIndex(app));
        // Choosing a theme replaces the activity, so the controller now holds a new instance with
        // the second theme's colour.
        assertNotSame(main, controller.get());
        assertEquals(0xFF2E7D32, primaryColor(controller.get()));
    }

    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so data holds the final colour value.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void adultRowSwitchesAdultTitles() throws Exception {
        start();
        // Each click toggles both the stored flag and the row's switch.
        row(R.drawable.adult_icon).performClick();
        assertTrue(AppHelper.getInstance().isAdultContent(app));
        assertTrue(((SwitchCompat) row(R.drawable.adult_icon).findViewById(R.id.switchButton)).isChecked());
        row(R.drawable.adult_icon).performClick();
        assertFalse(AppHelper.getInstance().isAdultContent(app));
    }

    @Test
    public void notificationRowCancelsAndSchedulesTheUpdateJob() throws Exception {
        start();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Notifications start enabled here; the first click disables them and leaves no pending
        // job, and the second enables them and leaves exactly one.
        row(R.drawable.notification_icon).performClick();
        assertFalse(AppHelper.getInstance().isNotificationsEnabled(app));
        assertEquals(0, jobs.getAllPendingJobs().size());
        row(R.drawable.notification_icon).performClick();
        assertTrue(AppHelper.getInstance().isNotificationsEnabled(app));
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void cleanDataRowEmptiesDownloadsThenFavouritesThenAll() throws Exception {
        File episode = new File(AppHelper.downloadDir, "Harbor Lights/Episode1.mp4");
        episode.getParentFile().mkdirs();
        // A 100-byte episode file, a saved title marked downloaded with one episode in
        // downloadState 2, and the title in DOWNLOAD, FAVORITES and FOLLOW.
        Files.write(episode.toPath(), new byte[100]);
        Anime anime = new Anime();
        anime.name = "Harbor Lights";
        anime.downloaded = true;
        anime.episodes.add(new Anime.Episode2());
        anime.episodes.get(0).downloadState = 2;
        AnimeStorage.save(anime);
        AppHelper.getInstance().putList("DOWNLOAD", Arrays.asList("Harbor Lights"));
        AppHelper.getInstance().putList("FAVORITES", Arrays.asList("Harbor Lights"));
        AppHelper.getInstance().putList("FOLLOW", Arrays.asList("Harbor Lights"));
        start();

        // Choice 1 removes the downloads: the file, the DOWNLOAD entry and the episode's state,
        // which goes back to 0; favourites stay.
        clean(1);
        assertFalse(episode.exists());
        assertEquals(0, AppHelper.getInstance().getList("DOWNLOAD").size());
        assertEquals(0, AnimeStorage.load("Harbor Lights").episodes.get(0).downloadState);
        assertEquals(1, AppHelper.getInstance().getList("FAVORITES").size());
        // Choice 2 then empties favourites but leaves follows; choice 0 empties what remains.
        clean(2);
        assertEquals(0, AppHelper.getInstance().getList("FAVORITES").size());
        assertEquals(1, AppHelper.getInstance().getList("FOLLOW").size());
        clean(0);
        assertEquals(0, AppHelper.getInstance().getList("FOLLOW").size());
    }

    private void clean(int choice) {
        // Each call opens the clean dialog, clicks the item at the given index and waits until no
        // progress dialog is showing.
        row(R.drawable.db_icon).performClick();
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(choice);
        assertTrue(StandIn.await(() -> main.findViewById(R.id.listSetting) != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing())));
    }

    private static StorageUtils.StorageVolume volume(File path, boolean removable) throws Exception {
        // The (path, removable) constructor is reached through reflection with setAccessible.
        Constructor<StorageUtils.StorageVolume> make = StorageUtils.StorageVolume.class.getDeclaredConstructor(String.class, boolean.class);
        make.setAccessible(true);
        // The folder is created first so the volume points at an existing directory, except when
        // its path runs through a file.
        path.mkdirs();
        return make.newInstance(path.getAbsolutePath(), removable);
    }

    @Test
    public void storageRowMovesTheDataToTheChosenVolume() throws Exception {
        File episode = new File(AppHelper.downloadDir, "Harbor Lights/Episode1.mp4");
        episode.getParentFile().mkdirs();
        Files.write(episode.toPath(), new byte[100]);
        File second = new File(app.getFilesDir(), "card");
        // Volume 0 is the app's external files folder and volume 1 a folder in internal files;
        // spinner position 1 picks the second.
        AppHelper.storageVolumes = new ArrayList<>(Arrays.asList(volume(app.getExternalFilesDir(null), false), volume(second, false)));
        start();
        // The 100-byte episode appears as "100 bytes" on the clean-data row.
        assertEquals("100 bytes", ((TextView) row(R.drawable.db_icon).findViewById(R.id.itemValue)).getText().toString());
        assertTrue(((TextView) row(R.drawable.storage_icon).findViewById(R.id.storageInfo)).getText().toString().contains(" / "));
        row(R.drawable.storage_icon).findViewById(R.id.btnInfo).performClick();
        assertEquals(AppHelper.defaultStoragePath, ShadowToast.getTextOfLatestToast());

        // Choosing volume 1 while data exists asks first; confirming then moves the files and
        // repoints downloadDir.
        select(row(R.drawable.storage_icon), 1);
        assertEquals(main.getString(R.string.msg_change_storage), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(episode.exists());
        assertTrue(AppHelper.downloadDir.startsWith(second.getAbsolutePath()));
        assertTrue(new File(AppHelper.downloadDir, "Harbor Lights/Episode1.mp4").exists());
    }

    /** A volume with no room (here one that can't be made: its path runs through a file) refuses the move. */
    @Test
    public void storageRowWithoutRoomKeepsTheOldVolumeAndTheFiles() throws Exception {
        File episode = new File(AppHelper.downloadDir, "Harbor Lights/Episode1.mp4");
        episode.getParentFile().mkdirs();
        Files.write(episode.toPath(), new byte[100]);
        String before = AppHelper.downloadDir;
        File full = new File(app.getFilesDir(), "plain-file");
        Files.write(full.toPath(), new byte[1]);
        // The second volume's path runs through a regular file, so the folder can't be made and
        // the move ends in the not-enough-space message.
        AppHelper.storageVolumes = new ArrayList<>(Arrays.asList(volume(app.getExternalFilesDir(null), false), volume(new File(full, "card"), false)));
        start();
        select(row(R.drawable.storage_icon), 1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.await(() -> main.getString(R.string.msg_not_enough_sd).equals(String.valueOf(shadowOf(dialog()).getMessage()))));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // After the negative button, downloadDir and the file are unchanged.
        assertEquals(before, AppHelper.downloadDir);
        assertTrue(episode.exists());
    }

    @Test
    public void storageRowRefusesARemovableVolume() throws Exception {
        String before = AppHelper.downloadDir;
        // A removable second volume is refused with the sdcard message before anything moves.
        AppHelper.storageVolumes = new ArrayList<>(Arrays.asList(volume(app.getExternalFilesDir(null), false), volume(new File(app.getFilesDir(), "sd"), true)));
        start();
        select(row(R.drawable.storage_icon), 1);
        assertEquals(main.getString(R.string.msg_sdcard), shadowOf(dialog()).getMessage().toString());
        assertEquals(before, AppHelper.downloadDir);
    }

    @Test
    public void storageRowWithNothingToMoveSwitchesWithoutAsking() throws Exception {
        File second = new File(app.getFilesDir(), "card");
        AppHelper.storageVolumes = new ArrayList<>(Arrays.asList(volume(app.getExternalFilesDir(null), false), volume(second, false)));
        start();
        // With no downloads the switch happens directly: the only dialog is a progress dialog,
        // with no question asked.
        select(row(R.drawable.storage_icon), 1);
        assertTrue(StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(AppHelper.downloadDir.startsWith(second.getAbsolutePath()));
    }

    /** On a phone-sized screen the rows' holders are reused while scrolling: no row may take another row's action. */
    @Test
    public void scrollingTheRowsChangesNothingAndInfoOpensNothing() throws Exception {
        start();
        RecyclerView list = main.findViewById(R.id.listSetting);
        // Seven passes of 40 steps of 37 pixels in a 470-pixel-tall view; passes 0, 2, 4 and 6 go
        // down, so the net move is one pass, 40 × 37 = 1480 pixels down.
        for (int pass = 0; pass < 7; pass++)
            for (int step = 0; step < 40; step++) {
                list.scrollBy(0, pass % 2 == 0 ? 37 : -37);
                list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 720, 470);
            }
        // The notification and adult settings must still hold their starting values after all the
        // rebinding.
        assertTrue(AppHelper.getInstance().isNotificationsEnabled(app));
        assertFalse(AppHelper.getInstance().isAdultContent(app));
        // Clicking the last row must start no activity.
        list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void blockRowForgetsTheUncheckedTitles() throws Exception {
        // Two blocked titles; one item click at index 0, then OK, must leave only Monster stored
        // and the row's count at 1.
        AppHelper.getInstance().putList("BLOCK", Arrays.asList("Monster", "Harbor Lights"));
        start();
        row(R.drawable.block_icon).performClick();
        AlertDialog dialog = dialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Monster"), AppHelper.getInstance().getList("BLOCK"));
        assertEquals("1", ((TextView) row(R.drawable.block_icon).findViewById(R.id.itemValue)).getText().toString());
    }
}
