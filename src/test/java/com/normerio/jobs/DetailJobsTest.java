/*
 * Per-language tests of the Detail and Episode screens and the saved-list screens, each activity
 * started from com.normerio.<code>.activity by reflection. A title either comes from the server
 * through openDetail, or is built in memory with title and saved through openStored or openList.
 * Results are read back through AnimeStorage and AppHelper's named lists FAVORITES, FOLLOW, RECENT
 * and DOWNLOAD. rows lays the episode RecyclerView out and keeps only children holding
 * txtEpisodeName, so every row index refers to what is laid out. choose idles the main looper
 * after each menu action so the list has redrawn before it is read.
 */
package com.normerio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.StandIn;
import com.normerio.module.Anime;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import core.AnimeStorage;

/**
 * The Detail and Episode screens and the Favourites, Follow and Download lists of each language, run as a person
 * runs them: Main's Home row opens a title of the server stand-in, its Detail screen the episode, and so on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DetailJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> languages() {
        List<Object[]> codes = new ArrayList<>();
        // The same thirteen codes as BackgroundJobsTest, in the same order.
        for (String code : new String[]{"ar", "de", "en", "es", "fr", "id", "it", "pl", "pt", "ru", "th", "tr", "vi"})
            codes.add(new Object[]{code});
        return codes;
    }

    private final String code;

    public DetailJobsTest(String code) {
        this.code = code;
    }

    @After
    public void settle() {
        // StandIn.settle runs after every test, whether it passed or failed.
        StandIn.settle();
    }

    @Before
    public void setUp() {
        StandIn.server();
        Application app = RuntimeEnvironment.getApplication();
        // Only storage is granted, because these screens post no notifications.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as Root does before it opens the language; the drawer stays shut once its user has opened it
        AppHelper.animeSource = code;
        AppHelper.init(app, code);
        // The flag is committed before any Main starts, so Main reads it on its first run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    private Activity start(String screen, Intent intent) throws Exception {
        // For "it" with screen "Detail" this loads com.normerio.it.activity.Detail.
        Class<? extends Activity> type = Class.forName("com.normerio." + code + ".activity." + screen).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Main, its drawer's Home row, then a tap on the first title: the Detail screen that opens, loaded. */
    private Activity openDetail() throws Exception {
        Activity main = start("Main", null);
        // Drawer row 0 is Home. openList and the Download test tap rows 1 to 3 of the same drawer.
        StandIn.tapRow(StandIn.findList(main.findViewById(R.id.navigation_drawer)), 0);
        RecyclerView home = main.findViewById(R.id.animeList);
        // More than one name must be shown before the first row is tapped.
        assertTrue(StandIn.await(() -> StandIn.shownNames(home).size() > 1));
        StandIn.tapRow(home, 0);
        // The started intent is only recorded, so the test starts Detail with it itself.
        Intent intent = StandIn.nextStarted(main);
        assertNotNull(intent);
        return loaded(start("Detail", intent));
    }

    private static Activity loaded(Activity detail) {
        RecyclerView episodes = detail.findViewById(R.id.listEpisodes);
        // Waits until at least one row is laid out and the count of laid-out rows equals the
        // adapter's item count.
        assertTrue(StandIn.await(() -> rows(detail).size() > 0 && rows(detail).size() == episodes.getAdapter().getItemCount()));
        return detail;
    }

    /** The Detail screen of a stored title, opened as a list row opens it. */
    private Activity openStored(Anime anime) throws Exception {
        AnimeStorage.save(anime);
        // Detail receives only the name in "AnimeName". The title is saved and also set as
        // AppHelper.currentAnime before Detail starts.
        AppHelper.currentAnime = anime;
        return loaded(start("Detail", new Intent().putExtra("AnimeName", anime.name)));
    }

    private static List<View> rows(Activity detail) {
        RecyclerView list = detail.findViewById(R.id.listEpisodes);
        // Children are only counted after layout, which is why rows lays the list out on every
        // call.
        StandIn.layout(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.txtEpisodeName) != null) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Activity openEpisode(Activity detail, int row) throws Exception {
        // The tap goes to contentLayout, the part of a row that opens its episode.
        rows(detail).get(row).findViewById(R.id.contentLayout).performClick();
        Intent intent = StandIn.nextStarted(detail);
        assertNotNull(intent);
        return start("Episode", intent);
    }

    private static File file(String name, String episode) {
        // The path is downloadDir/<name>/<episode>.mp4 passed through downloadPath, for example
        // downloadDir + "/Kept Title/Kept Title 1.mp4".
        return new File(AppHelper.downloadPath(AppHelper.downloadDir + "/" + name + "/" + episode + ".mp4"));
    }

    private static Anime title(String name, long updated, String... episodes) {
        Anime anime = new Anime();
        anime.name = name;
        // Each episode gets only its fileName; read, downloadState and the rest keep their
        // defaults.
        anime.lastUpdated = updated;
        for (String fileName : episodes) {
            Anime.Episode2 episode = new Anime.Episode2();
            episode.fileName = fileName;
            anime.episodes.add(episode);
        }
        return anime;
    }

    @Test
    public void detailKeepsFavouriteFollowAndReadStateAndOpensAnEpisode() throws Exception {
        Activity detail = openDetail();
        String name = text(detail, R.id.txtAnimeName);
        // A non-empty description shows the detail has loaded from the server.
        assertNotEquals("", text(detail, R.id.txtDescription));
        ((CheckBox) detail.findViewById(R.id.chkFavorite)).performClick();
        ((CheckBox) detail.findViewById(R.id.chkFollow)).performClick();
        // One click on each box must put the title alone into FAVORITES and into FOLLOW.
        assertEquals(Collections.singletonList(name), AppHelper.getInstance().getList("FAVORITES"));
        assertEquals(Collections.singletonList(name), AppHelper.getInstance().getList("FOLLOW"));

        // Two taps on btnRead toggle the first episode to read and back to unread.
        rows(detail).get(0).findViewById(R.id.btnRead).performClick();
        assertTrue(AnimeStorage.load(name).episodes.get(0).read);
        rows(detail).get(0).findViewById(R.id.btnRead).performClick();
        assertFalse(AnimeStorage.load(name).episodes.get(0).read);
        // After idling, the redrawn row's btnRead tag reads 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(detail).get(0).findViewById(R.id.btnRead).getTag());

        // Opening row 1 must not touch row 0's read flag, must pass position 1 as "iPosEpisode",
        // and must put the title first in RECENT.
        rows(detail).get(1).findViewById(R.id.contentLayout).performClick();
        Intent episode = StandIn.nextStarted(detail);
        assertFalse(AnimeStorage.load(name).episodes.get(0).read);
        assertEquals("com.normerio." + code + ".activity.Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("iPosEpisode", -1));
        assertEquals(name, AppHelper.getInstance().getList("RECENT").get(0));
    }

    @Test
    public void episodePlaysDownloadsWithProgressAndTheRowDeletesItsFiles() throws Exception {
        Activity detail = openDetail();
        String name = text(detail, R.id.txtAnimeName);
        Activity episode = openEpisode(detail, 1);
        ListView links = episode.findViewById(R.id.listLinks);
        assertTrue(StandIn.await(() -> links.getCount() > 0));
        // Clicks the first link, using a freshly made view for that position.
        links.performItemClick(links.getAdapter().getView(0, null, links), 0, 0);
        // Playing a link sets a URI containing "/media/" and marks episode 1 read.
        assertTrue(shadowOf((VideoView) episode.findViewById(R.id.videoView)).getVideoURIString().contains("/media/"));
        assertTrue(AnimeStorage.load(name).episodes.get(1).read);

        episode.findViewById(R.id.btnDownload).performClick();
        // Right after the tap the state text ends in "%". Once downloadState reaches 2 and a
        // second of looper time passes, it ends in "KB".
        assertTrue(text(episode, R.id.txtDownloadState).endsWith("%"));
        assertTrue(StandIn.await(() -> AnimeStorage.load(name).episodes.get(1).downloadState == 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(episode, R.id.txtDownloadState).endsWith("KB"));
        File file = file(name, AnimeStorage.load(name).episodes.get(1).fileName);
        // The finished file must exceed 1000 bytes, and the title alone must be in DOWNLOAD.
        assertTrue(file.length() > 1000);
        assertEquals(Collections.singletonList(name), AppHelper.getInstance().getList("DOWNLOAD"));

        ((com.normerio.shared.BaseDetail) detail).refreshData();
        rows(detail).get(1).findViewById(R.id.btnDelete).performClick();
        assertFalse(file.exists());
        // Deleting the only downloaded episode resets its state to 0 and empties DOWNLOAD.
        assertEquals(0, AnimeStorage.load(name).episodes.get(1).downloadState);
        assertEquals(new ArrayList<String>(), AppHelper.getInstance().getList("DOWNLOAD"));
    }

    @Test
    public void nextStartDownloadsARemovedFileAgain() throws Exception {
        Activity detail = openDetail();
        String name = text(detail, R.id.txtAnimeName);
        openEpisode(detail, 0).findViewById(R.id.btnDownload).performClick();
        assertTrue(StandIn.await(() -> AnimeStorage.load(name).episodes.get(0).downloadState == 2));
        File file = file(name, AnimeStorage.load(name).episodes.get(0).fileName);
        // The file is deleted outside the app while storage still says state 2. The next Main
        // start must download it again.
        assertTrue(file.delete());
        start("Main", null);
        assertTrue(StandIn.await(() -> file.exists() && AnimeStorage.load(name).episodes.get(0).downloadState == 2));
    }

    /** A title the source no longer answers for still shows the episodes kept with it. */
    @Test
    public void titleTheSourceDoesNotKnowShowsItsStoredEpisodes() throws Exception {
        // Two stored episodes with lastUpdated 0, of which the second is read.
        Anime anime = title("Unknown Title", 0, "Unknown Title 1", "Unknown Title 2");
        anime.episodes.get(1).read = true;
        Activity detail = openStored(anime);
        assertEquals(2, rows(detail).size());
        // Opening Detail must keep both episodes in storage, with the second still read.
        assertEquals(2, AnimeStorage.load("Unknown Title").episodes.size());
        assertTrue(AnimeStorage.load("Unknown Title").episodes.get(1).read);
    }

    /**
     * Deleting one of two downloaded episodes keeps the title in Download; deleting the last, a part downloaded one,
     * takes it out, with the part.
     */
    @Test
    public void titleLeavesDownloadsWithItsLastDownloadedEpisode() throws Exception {
        Anime anime = title("Kept Title", 0, "Kept Title 1", "Kept Title 2");
        // State 2 is the fully downloaded file and state 1 the part download, whose file carries
        // the ".download" suffix.
        anime.episodes.get(0).downloadState = 2;
        anime.episodes.get(1).downloadState = 1;
        FileUtils.writeStringToFile(file(anime.name, "Kept Title 1"), "video", "UTF-8");
        File part = new File(file(anime.name, "Kept Title 2") + ".download");
        FileUtils.writeStringToFile(part, "vid", "UTF-8");
        // The title is flagged downloaded and listed in DOWNLOAD, as a finished download would
        // leave it.
        anime.downloaded = true;
        AppHelper.getInstance().putList("DOWNLOAD", Collections.singletonList(anime.name));
        Activity detail = openStored(anime);
        // After row 0 is deleted, row 1 still holds a part download, so the title stays in
        // DOWNLOAD. Deleting row 1 then empties the list and removes both files.
        rows(detail).get(0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Collections.singletonList(anime.name), AppHelper.getInstance().getList("DOWNLOAD"));
        rows(detail).get(1).findViewById(R.id.btnDelete).performClick();
        assertEquals(new ArrayList<String>(), AppHelper.getInstance().getList("DOWNLOAD"));
        assertFalse(file(anime.name, "Kept Title 1").exists() || part.exists());
    }

    // ------------------------------------------------------------ Favourites, Follow, Download

    /** Chooses menu items one after the other and answers the names the list then shows. */
    private static List<String> choose(Activity main, int... ids) {
        // The options menu is fetched once and reused for every id.
        MenuBuilder menu = StandIn.optionsMenu(main);
        for (int id : ids) {
            menu.performIdentifierAction(id, 0);
            // Each action's redraw finishes before the next action runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(main);
    }

    private static List<String> shown(Activity main) {
        // Waits until the list shows at least one name before reading it.
        StandIn.await(() -> !StandIn.shownNames(main.findViewById(R.id.animeList)).isEmpty());
        return StandIn.shownNames(main.findViewById(R.id.animeList));
    }

    /**
     * The saved list `key` holds Gamma (added last), Alpha and Beta, of which Alpha was updated last; Main opens
     * the drawer row of that list.
     */
    private Activity openList(String key, int row) throws Exception {
        String[] names = {"Gamma", "Alpha", "Beta"};
        // lastUpdated values: Gamma 1000, Alpha 3000, Beta 2000.
        long[] updated = {1000, 3000, 2000};
        for (int i = 0; i < names.length; i++) AnimeStorage.save(title(names[i], updated[i]));
        AppHelper.getInstance().putList(key, Arrays.asList(names));
        Activity main = start("Main", null);
        // Two seconds of main-looper time let Main's start-up tasks run before the drawer is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.tapRow(StandIn.findList(main.findViewById(R.id.navigation_drawer)), row);
        return main;
    }

    @Test
    public void favouritesSortAndEditModeRemovesTheTicked() throws Exception {
        Activity main = openList("FAVORITES", 1);
        // The list opens sorted A to Z. sortTime gives Gamma, Alpha, Beta, the saved order, which
        // neither sorting by lastUpdated ascending (Gamma, Beta, Alpha) nor descending (Alpha,
        // Beta, Gamma) would give.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), shown(main));
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), choose(main, R.id.sortTime));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), choose(main, R.id.sortAZ));
        choose(main, R.id.action_edit);
        // After sortAZ, row 1 is Beta, so OK removes Beta. The saved list keeps the rest in saved
        // order: Gamma, Alpha.
        StandIn.tapRow(main.findViewById(R.id.animeList), 1);
        assertEquals(Arrays.asList("Alpha", "Gamma"), choose(main, R.id.action_ok));
        assertEquals(Arrays.asList("Gamma", "Alpha"), AppHelper.getInstance().getList("FAVORITES"));
    }

    /** Titles in a script that the path form drops share one download folder: removing one keeps the other's files. */
    @Test
    public void downloadEditModeRemovesATitleWithItsOwnFilesOnly() throws Exception {
        // Two names in one non-Latin script, saved with lastUpdated 2 and 1.
        List<String> names = Arrays.asList("\u30a2\u30eb\u30d5\u30a1", "\u30d9\u30fc\u30bf");
        for (int i = 0; i < 2; i++) {
            Anime anime = title(names.get(i), 2 - i, "Part " + i);
            anime.downloaded = true;
            anime.episodes.get(0).downloadState = 2;
            // Each title's file has its own name, "Part 0" or "Part 1", even where the folders
            // coincide.
            FileUtils.writeStringToFile(file(anime.name, "Part " + i), "video", "UTF-8");
            AnimeStorage.save(anime);
        }
        AppHelper.getInstance().putList("DOWNLOAD", names);
        Activity main = start("Main", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Drawer row 3 opens the Download list, which shows both names in saved order.
        StandIn.tapRow(StandIn.findList(main.findViewById(R.id.navigation_drawer)), 3);
        assertEquals(names, shown(main));
        choose(main, R.id.action_edit);
        // Ticking row 0 and choosing OK removes the first title. Its file is deleted and its state
        // reset to 0, while the second title's file stays.
        StandIn.tapRow(main.findViewById(R.id.animeList), 0);
        assertEquals(names.subList(1, 2), choose(main, R.id.action_ok));
        assertFalse(file(names.get(0), "Part 0").exists());
        assertTrue(file(names.get(1), "Part 1").exists());
        assertEquals(0, AnimeStorage.load(names.get(0)).episodes.get(0).downloadState);
    }

    @Test
    public void followEditModeRemovesTheTickedAndCancelKeepsThem() throws Exception {
        // Drawer row 2 opens the Follow list.
        Activity main = openList("FOLLOW", 2);
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), choose(main, R.id.sortTime));
        choose(main, R.id.action_edit);
        // Cancel leaves all three names even though one was ticked.
        StandIn.tapRow(main.findViewById(R.id.animeList), 0);
        assertEquals(3, choose(main, R.id.action_cancel).size());
        choose(main, R.id.action_edit);
        StandIn.tapRow(main.findViewById(R.id.animeList), 0);
        // After sortTime, row 0 is Gamma, so OK removes Gamma from FOLLOW and clears its stored
        // followed flag.
        assertEquals(Arrays.asList("Alpha", "Beta"), choose(main, R.id.action_ok));
        assertEquals(Arrays.asList("Alpha", "Beta"), AppHelper.getInstance().getList("FOLLOW"));
        assertFalse(AnimeStorage.load("Gamma").followed);
    }
}
