/*
 * Tests AppHelper against a Robolectric application and the local server that StandIn.server()
 * starts once for the class. Each test first calls start(code), which runs AppHelper.init for a
 * language code. AppHelper's static fields, such as downloadDir, cacheDir and defaultStoragePath,
 * and its shared instance are then set up for that language. The tests cover where saved lists
 * land in preferences, the numeric comparison of version strings, download and cache folders and
 * their sizes, and a DownloadJob run against the server's media files. They also cover the round
 * trip of a cloud backup and the remove-ads account check, which flips the static
 * AdsManager.disabled flag.
 */
package com.normerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.normerio.module.Anime;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.core.AdsManager;
import core.AnimeStorage;
import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // StandIn.server() starts the server only on its first call and sets the
        // "animeworld.server" system property to its address, so it runs before any
        // AppHelper.init.
        server = StandIn.server();
    }

    private static Context start(String code) {
        Context context = RuntimeEnvironment.getApplication();
        // Called again for each language, so the later steps see the paths and preference names
        // for that code rather than for the last test's code.
        AppHelper.init(context, code);
        return context;
    }

    /** Root counts a language's favourites from the file and with the separator it reads itself. */
    private static int rootCount(Context context, String prefsFile) {
        // Reads the raw stored string; a language that never saved favourites gives "".
        String favorites = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).getString("FAVORITES", "");
        // TextUtils.split returns an empty array for an empty string, so a missing value counts 0.
        // "One" and "Two, Three" joined by the separator count 2, because the comma inside an
        // entry does not split it.
        return Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a")).size();
    }

    @Test
    public void savedListsAreWhereRootCountsThem() {
        String[][] rootFiles = {{"ar", "AnimeArabic"}, {"de", "AnimeGerman"}, {"en", "AnimeOnline"}, {"es", "AnimeSpanish"},
                {"fr", "AnimeFrench"}, {"id", "AnimeIndo"}, {"it", "AnimeItalian"}, {"pl", "AnimePolish"}, {"pt", "AnimeBrasil"},
                {"th", "AnimeThai"}, {"tr", "AnimeTurkish"}, {"ru", "AnimeRussian"}, {"vi", "AnimeViet"}};
        for (String[] language : rootFiles) {
            Context context = start(language[0]);
            AppHelper.getInstance().getPrefs(context).putList("FAVORITES", new ArrayList<>(Arrays.asList("One", "Two, Three")));
            // The code is the assertion message, so a failure names the language whose list landed
            // in the wrong file.
            assertEquals(language[0], 2, rootCount(context, language[1] + "_preferences"));
        }
        Context context = start("de");
        // For "de", getStorage must read back what getPrefs wrote in the loop, keeping both
        // entries and their order.
        assertEquals(Arrays.asList("One", "Two, Three"), AppHelper.getInstance().getStorage(context).getList("FAVORITES"));
        AppHelper.getInstance().getStorage(context).putList("FAVORITES", new ArrayList<>());
        // Saving an empty list must leave a value that splits to no entries, not one empty entry.
        assertEquals(0, rootCount(context, "AnimeGerman_preferences"));
        // A key that was never written reads as an empty list rather than null.
        assertTrue(AppHelper.getInstance().getStorage(context).getList("FOLLOW").isEmpty());
    }

    @Test
    public void versionsCompareByNumber() {
        // Parts compare as numbers: 9 < 10 in the third part. As plain strings, "2.12.9" would
        // sort after "2.12.10".
        assertTrue(AppHelper.versionCode("2.12.9") < AppHelper.versionCode("2.12.10"));
        // A trailing newline, as read from a text line, must not make the version compare as
        // larger; <= also allows the two to be equal.
        assertTrue(AppHelper.versionCode("2.12.9") <= AppHelper.versionCode("2.12.9\n"));
        // A shorter version still compares by its parts: 13 > 12 in the second part decides the
        // result before the missing third part matters.
        assertTrue(AppHelper.versionCode("2.13") > AppHelper.versionCode("2.12.9"));
        // The first part outweighs any values in the later parts.
        assertTrue(AppHelper.versionCode("3.0.0") > AppHelper.versionCode("2.99.99"));
    }

    @Test
    public void foldersFollowTheChosenStorageAndSizesCountTheFiles() throws Exception {
        Context context = start("de");
        File root = new File(AppHelper.getStoragePath(context, false));
        // stored paths drop what the episode rows' delete drops (here the spaces of "Anime World" and "Ep 1")
        assertEquals(new File(new File(root, "AnimeWorld"), "AnimeGerman_DL").getPath(), AppHelper.downloadDir);
        // A finished file of 10 bytes, and next to it an unfinished one of 5 bytes that still
        // carries the ".download" suffix.
        FileUtils.writeByteArrayToFile(new File(AppHelper.downloadDir, "Show/Ep1.mp4"), new byte[10]);
        FileUtils.writeByteArrayToFile(new File(AppHelper.downloadDir, "Show/Ep2.mp4.download"), new byte[5]);
        // The stored name "Ep 1.mp4" resolves to the file Ep1.mp4 written above, so the size is
        // its 10 bytes.
        assertEquals(10, AppHelper.getFileSize("Show/Ep 1.mp4", AppHelper.downloadDir));
        // Only the unfinished ".download" file exists for episode 2, so its finished name has size
        // 0.
        assertEquals(0, AppHelper.getFileSize("Show/Ep 2.mp4", AppHelper.downloadDir));
        assertTrue(AppHelper.fileExists("Show/Ep 2.mp4.download", AppHelper.downloadDir));
        // The folder size adds every file, finished or not: 10 + 5 = 15.
        assertEquals(15, AppHelper.getInstance().getFolderSize(AppHelper.downloadDir + "/Show"));
        // A folder that does not exist measures 0 and does not throw.
        assertEquals(0, AppHelper.getInstance().getFolderSize(AppHelper.downloadDir + "/Missing"));
        // No volume has Long.MAX_VALUE bytes free, so the space check must say no.
        assertFalse(AppHelper.getInstance().hasEnoughSpace(Long.MAX_VALUE));

        String oldPath = AppHelper.defaultStoragePath;
        File other = new File(root.getParentFile(), "other-volume");
        // The volume is changed first, then the folder keys are set again. The asserts below
        // expect both paths to be rebuilt on the new default path.
        AppHelper.setStorageVolume(context, new StorageUtils.StorageVolume(other.getPath(), false));
        AppHelper.setStorageKeys(context, "AnimeGerman_DL", "AnimeGerman_CV");
        assertEquals(other.getPath(), AppHelper.getStoragePath(context, true));
        assertEquals(new File(AppHelper.defaultStoragePath, "AnimeGerman_CV").getPath(), AppHelper.cacheDir);
        assertFalse(oldPath.equals(AppHelper.defaultStoragePath));
        // Setting the keys also creates the download folder on the new volume.
        assertTrue(new File(AppHelper.downloadDir).isDirectory());
    }

    @Test
    public void downloadJobSavesQueuedEpisodesAndMarksThemDone() throws Exception {
        start("de");
        Anime anime = new Anime();
        anime.name = "Clip Show";
        Anime.Episode2 queued = new Anime.Episode2();
        queued.fileName = "Episode 1";
        queued.url = server.baseUrl() + "media/clip1.mp4";
        // downloadState 1 marks the episode as queued. The second episode keeps the default 0 and
        // must be skipped by the job.
        queued.downloadState = 1;
        Anime.Episode2 notQueued = new Anime.Episode2();
        notQueued.fileName = "Episode 2";
        notQueued.url = server.baseUrl() + "media/clip2.mp4";
        anime.episodes.add(queued);
        anime.episodes.add(notQueued);
        AnimeStorage.save(anime);

        AppHelper.getInstance().addDownload(anime.name, new DownloadJob(anime.name));
        // Polls every 50 ms, up to 200 times (about 10 s), until the job is gone. If it never
        // ends, the asserts below report the failure.
        for (int i = 0; i < 200 && AppHelper.getInstance().hasDownload(anime.name); i++) Thread.sleep(50);

        Anime stored = AnimeStorage.load(anime.name);
        // The spaces of "Clip Show" and "Episode 1" are dropped in the stored path, as for the
        // episode rows above.
        File file = new File(AppHelper.downloadDir, "ClipShow/Episode1.mp4");
        assertEquals(2, stored.episodes.get(0).downloadState);
        // After the download, the stored episode records the real length of the finished file and
        // is marked state 2.
        assertEquals(file.length(), stored.episodes.get(0).fileSize);
        assertTrue(file.length() > 0);
        // A finished download must not leave its ".download" partial behind.
        assertFalse(new File(file.getPath() + ".download").exists());
        assertEquals(0, stored.episodes.get(1).downloadState);
        assertFalse(new File(AppHelper.downloadDir, "ClipShow/Episode2.mp4").exists());
    }

    @Test
    public void cloudBackupComesBackWithItsTypes() {
        Context context = start("it");
        AppHelper.getInstance().getStorage(context).putList("FOLLOW", new ArrayList<>(Arrays.asList("A", "B")));
        AppHelper.getInstance().setThemeIndex(context, 1);
        AppHelper.getInstance().setAdultContent(context, true);
        // Uploads the whole preference set under the app name and e-mail; true means the server
        // accepted it.
        assertTrue(AppHelper.uploadUserData("AnimeItalian", "someone@example.com"));

        HashMap<String, Object> backup = AppHelper.fetchBackupMap("AnimeItalian", "someone@example.com");
        // assertEquals(Object, Object) boxes 1 as an Integer, so the backup must bring THEME back
        // as an Integer and ADULT as a Boolean, not as strings or longs.
        assertEquals(1, backup.get("THEME"));
        assertEquals(true, backup.get("ADULT"));
        // Clears the local data first, so the list read next can only come from the merged backup.
        AppHelper.getInstance().clear();
        AppHelper.getInstance().mergeEntries(backup, "FOLLOW");
        assertEquals(Arrays.asList("A", "B"), AppHelper.getInstance().getList("FOLLOW"));
        // An e-mail with no backup on the server yields null rather than an empty map.
        assertEquals(null, AppHelper.fetchBackupMap("AnimeItalian", "nobody@example.com"));
    }

    @Test
    public void adsStayOnUnlessTheAccountIsListed() throws Exception {
        Context context = start("fr");
        boolean[] confirmed = {false};
        AppHelper.getInstance().checkAccount("unlisted@example.com", () -> confirmed[0] = true);
        // Gives the background lookup time to finish, then runs the main looper so any posted
        // callback would run before the asserts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirmed[0]);
        assertFalse(AdsManager.disabled);

        // The account is added in lower case; the check below passes it with a capital letter and
        // a trailing space and still expects a match.
        server.addRemoveAdsAccount(context.getPackageName(), "listed@example.com");
        AppHelper.getInstance().checkAccount("Listed@example.com ", () -> confirmed[0] = true);
        // Polls every 20 ms, up to 100 times (about 2 s), running the main looper each time,
        // because the confirm callback is posted there.
        for (int i = 0; i < 100 && !confirmed[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(confirmed[0]);
        assertTrue(AdsManager.disabled);
        // This class has no @After reset, so the test turns ads back on itself to keep later tests
        // independent of it.
        AdsManager.disabled = false;
    }
}
