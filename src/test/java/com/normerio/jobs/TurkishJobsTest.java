/*
 * Runs the Turkish source's screens under Robolectric against the local server from
 * StandIn.server() and checks what each screen shows. Each test starts from setUp, which selects
 * the "TR" source in preferences and initialises AppHelper for "tr". Most tests then open Main
 * through startMain. The helpers read the shown titles by walking the views and waiting until they
 * match, so lists that load in the background can be checked without fixed sleeps. Static state
 * such as AnimeRepository's config, AppHelper.animeCache and AdsManager.disabled outlives a test,
 * so tests that change it put it back in a finally block.
 */
package com.normerio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.StandIn;
import com.normerio.module.Anime;
import com.normerio.tr.activity.Detail;
import com.normerio.tr.activity.Episode;
import com.normerio.tr.activity.Main;
import com.normerio.tr.activity.Search;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.AnimeRepository;
import core.AnimeStorage;

/** tr's jobs: its Home lists and sorts, genre screens, search, details, episodes and remote config, read from the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class TurkishJobsTest {
    /**
     * Only text equal to one of these titles is collected by collect, so other labels in a row
     * never reach the compared list.
     */
    private static final List<String> TITLES = Arrays.asList("Rüzgar Vadisi", "Demir Kanatlar", "Gece Postası");
    private Application app;

    @After
    public void settle() {
        // Runs after every test, so work still pending from one test does not leak into the next.
        StandIn.settle();
    }

    @Before
    public void setUp() {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes synchronously, so the "TR" source is stored before AppHelper.init and the
        // activities read preferences.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", "TR").commit();
        AppHelper.init(app, "tr");
    }

    private Main startMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Row 0 of the drawer's list opens Home, and the drawer is then closed so Main's own list
        // is the one on screen.
        StandIn.tapRow(StandIn.findList(main.findViewById(R.id.navigation_drawer)), 0);
        closeDrawer(main);
        return main;
    }

    /** Ends the drawer's closing at once (its animation never ends here), as it ends on a device. */
    private static void closeDrawer(Main main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // Idling the main looper runs whatever the instant close posted before the test reads
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action bar's menu as Main builds it for the screen now shown. */
    private static Menu menu(Main main) {
        // Invalidating and idling makes Main rebuild its menu now, so checked states reflect the
        // current screen.
        main.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Waits until the screen's list shows these titles, top to bottom, and checks it. */
    private static void assertShows(Activity screen, String... expected) {
        List<String> titles = new ArrayList<>();
        StandIn.await(() -> {
            // The lambda may run many times while waiting, so each pass starts from an empty list.
            titles.clear();
            RecyclerView list = screen.findViewById(R.id.animeList);
            if (list != null) {
                // Rows are read from the list's child views, so the list is laid out before it is
                // walked.
                StandIn.layout(list);
                collect(list, titles);
            }
            return titles.equals(Arrays.asList(expected));
        });
        // await's result is ignored here; this assertion reports the last titles seen against the
        // expected ones if the wait gave up.
        assertEquals(Arrays.asList(expected), titles);
    }

    private static void collect(View view, List<String> titles) {
        // Views are visited depth first in child order, so titles come out in the order the rows
        // sit in the list.
        if (view instanceof TextView && TITLES.contains(((TextView) view).getText().toString()))
            titles.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), titles);
    }

    @Test
    public void homeListsTheSitesLastUpdatedAndEachSortOfItsMenu() {
        Main main = startMain();
        // Home's first order matches the sortLast order at the end, so Home opens on the
        // last-updated sort.
        assertShows(main, "Rüzgar Vadisi", "Gece Postası", "Demir Kanatlar");
        shadowOf(main).clickMenuItem(R.id.sortNew);
        assertShows(main, "Rüzgar Vadisi", "Demir Kanatlar", "Gece Postası");
        shadowOf(main).clickMenuItem(R.id.sortPopular);
        assertShows(main, "Demir Kanatlar", "Rüzgar Vadisi", "Gece Postası");
        // The menu must mark the sort in use as checked.
        assertTrue(menu(main).findItem(R.id.sortPopular).isChecked());
        shadowOf(main).clickMenuItem(R.id.sortLast);
        assertShows(main, "Rüzgar Vadisi", "Gece Postası", "Demir Kanatlar");
    }

    @Test
    public void aGenreRowListsThatGenreInEachSortOfItsMenu() {
        Main main = startMain();
        // the drawer: seven fixed rows, the Genres header, then a row per genre
        int macera = 8 + Arrays.asList(AnimeRepository.genres).indexOf("Macera");
        StandIn.tapRow(StandIn.findList(main.findViewById(R.id.navigation_drawer)), macera);
        closeDrawer(main);
        assertEquals("Macera", main.getSupportActionBar().getTitle().toString());
        assertShows(main, "Demir Kanatlar", "Rüzgar Vadisi", "Gece Postası");
        // A genre screen opens on the popular sort, shown as checked, and its menu carries
        // sortGoodRate.
        assertTrue(menu(main).findItem(R.id.sortPopular).isChecked());
        assertNotNull(menu(main).findItem(R.id.sortGoodRate));
        shadowOf(main).clickMenuItem(R.id.sortAlpha);
        assertShows(main, "Demir Kanatlar", "Gece Postası", "Rüzgar Vadisi");
        shadowOf(main).clickMenuItem(R.id.sortTime);
        assertShows(main, "Rüzgar Vadisi", "Demir Kanatlar", "Gece Postası");
        shadowOf(main).clickMenuItem(R.id.sortRate);
        assertShows(main, "Demir Kanatlar", "Rüzgar Vadisi", "Gece Postası");
        // Choosing sortTime again after sortRate gives the same order as the first time, so a sort
        // does not toggle on a second pick.
        shadowOf(main).clickMenuItem(R.id.sortTime);
        assertShows(main, "Rüzgar Vadisi", "Demir Kanatlar", "Gece Postası");
        shadowOf(main).clickMenuItem(R.id.sortGoodRate);
        assertShows(main, "Demir Kanatlar", "Rüzgar Vadisi", "Gece Postası");
    }

    @Test
    public void searchFindsTitlesOfBothSites() {
        Main main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_search);
        Intent intent = StandIn.nextStarted(main);
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        ((androidx.appcompat.widget.SearchView) search.findViewById(R.id.searchView)).setQuery("posta", true);
        assertShows(search, "Gece Postası");
        ((androidx.appcompat.widget.SearchView) search.findViewById(R.id.searchView)).setQuery("DEMIR", true);
        assertShows(search, "Demir Kanatlar");
    }

    /** From Home's row to the Detail screen's info and episodes, then an episode's source played. */
    private void openAndPlay(String title, int homeRow, String info, String[] episodes, int episodeRow, String video) {
        Main main = startMain();
        assertShows(main, "Rüzgar Vadisi", "Gece Postası", "Demir Kanatlar");
        // homeRow counts rows in Home's last-updated order: 0 is "Rüzgar Vadisi" and 1 is "Gece
        // Postası".
        StandIn.tapRow(main.findViewById(R.id.animeList), homeRow);
        Detail detail = Robolectric.buildActivity(Detail.class, StandIn.nextStarted(main)).setup().get();
        RecyclerView list = detail.findViewById(R.id.listEpisodes);
        // Episodes arrive in the background, so the test waits until the adapter holds exactly as
        // many rows as expected.
        assertTrue(StandIn.await(() -> list.getAdapter().getItemCount() == episodes.length));
        assertEquals(title, ((TextView) detail.findViewById(R.id.txtAnimeName)).getText().toString());
        assertEquals(info, ((TextView) detail.findViewById(R.id.txtAnimeInfo)).getText().toString());
        StandIn.layout(list);
        // Rows must appear in the given order; both callers list the highest episode number first.
        for (int i = 0; i < episodes.length; i++)
            assertEquals(episodes[i], ((TextView) list.getLayoutManager().findViewByPosition(i).findViewById(R.id.txtEpisodeName)).getText().toString());

        StandIn.tapRow(list, episodeRow);
        Episode episode = Robolectric.buildActivity(Episode.class, StandIn.nextStarted(detail)).setup().get();
        ListView links = episode.findViewById(R.id.listLinks);
        // The links load in the background; exactly one source row is expected before it is
        // clicked.
        assertTrue(StandIn.await(() -> links.getCount() == 1));
        links.performItemClick(links.getAdapter().getView(0, null, links), 0, 0);
        assertEquals(StandIn.server().baseUrl().replace("/127.0.0.1:", video.startsWith("1") ? "/localhost:" : "/127.0.0.1:") + "media/" + video.substring(2),
                shadowOf((VideoView) episode.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void detailAndEpisodeOfATurkanimeStyleTitle() {
        openAndPlay("Rüzgar Vadisi", 0, "Macera, Fantastik · 2026 · 8.3/10", new String[]{"3. Bölüm", "2. Bölüm", "1. Bölüm"}, 1, "0:clip2.mp4");
    }

    @Test
    public void detailAndEpisodeOfAnAnizmStyleTitle() {
        // Episode row 0 is "2. Bölüm", whose source is clip1.mp4 on the localhost host.
        openAndPlay("Gece Postası", 1, "Gizem, Dram, Macera · Stüdyo Lodos · 7.9/10", new String[]{"2. Bölüm", "1. Bölüm"}, 0, "1:clip1.mp4");
    }

    /** turkish.tvt, read at the start, moves both sites to the hosts it names; its USE_* switches pick the list and detail proxy. */
    @Test
    public void remoteConfigMovesTheSitesAndItsSwitchesTakeEffect() {
        startMain();
        // The trailing slash is stripped so that paths can be appended with their own leading
        // slash.
        String host0 = StandIn.server().baseUrl().replaceAll("/$", "");
        String host1 = host0.replace("127.0.0.1", "localhost");
        // The config may be applied after startMain returns, so the test waits for the first host
        // to change.
        assertTrue(StandIn.await(() -> AnimeRepository.hostUrls[0].equals(host0)));
        assertEquals(Arrays.asList(host0, host1), Arrays.asList(AnimeRepository.hostUrls));
        // A title URL on the second host maps to host type 1.
        assertEquals(1, AnimeRepository.hostTypeOf(host1 + "/seri/gece-postasi"));
        assertEquals(host0 + "/ajax/yenieklenenanime&sayfa=", AnimeRepository.recentAnimeUrl);
        assertEquals(Arrays.asList("Rüzgar Vadisi", "Gece Postası", "Demir Kanatlar"), AnimeRepository.getInstance().getRecentNames());

        // This config text replaces the server's answer until the property is cleared; with
        // USE_HOST_UPDATED:NO the recent list comes back empty.
        System.setProperty("stubs.server.turkish", "USE_LIST_HOST:YES\nUSE_DETAIL_HOST:YES\nUSE_HOST_UPDATED:NO\n");
        try {
            AnimeRepository.getInstance().loadConfig();
            assertTrue(AnimeRepository.getInstance().getRecentNames().isEmpty());
            // Clearing the cache makes getAnimeList fill it from the proxy list rather than from
            // earlier reads.
            AppHelper.animeCache.clear();
            // only the proxy's list and detail carry the genres and the status
            AnimeRepository.getInstance().getAnimeList();
            assertEquals("Macera, Fantastik", AnimeRepository.getInstance().findCachedAnime("Rüzgar Vadisi").category);
            Anime anime = AnimeRepository.getInstance().fetchAnime("Gece Postası");
            assertEquals("Devam ediyor", anime.releaseInfo);
        } finally {
            // Clearing the property, reloading and emptying the cache restore the default config
            // for later tests that share these statics.
            System.clearProperty("stubs.server.turkish");
            AnimeRepository.getInstance().loadConfig();
            AppHelper.animeCache.clear();
        }
    }

    /** At the start, an account that the server lists as owning remove-ads turns the ads off. */
    @Test
    public void startWithAListedAccountTurnsAdsOff() {
        StandIn.server().addRemoveAdsAccount(app.getPackageName(), "ayse@example.com");
        // The stored address differs from the listed one only in letter case, so the account match
        // must ignore case.
        app.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE).edit().putString("Email", "Ayse@example.com").commit();
        try {
            startMain();
            assertTrue(StandIn.await(() -> AdsManager.disabled));
            // The switch must also be stored in preferences, not just held in AdsManager.
            assertTrue(app.getSharedPreferences("AnimeTurkish_preferences", Context.MODE_PRIVATE).getBoolean("removeads", false));
        } finally {
            // AdsManager.disabled is static, so it is reset here or later tests would run without
            // ads.
            AdsManager.disabled = false;
        }
    }

    /** The update check: a stored title is flagged (and reported) only when its site lists a newer episode. */
    @Test
    public void updateCheckFlagsOnlyATitleWithANewerEpisode() {
        AnimeRepository repo = AnimeRepository.getInstance();
        // loadConfig is called directly because this test never starts Main.
        repo.loadConfig();
        Anime anime = repo.getAnimeList().stream().filter(a -> a.name.equals("Rüzgar Vadisi")).findFirst().get();
        repo.loadAnimeDetails(anime.name, anime, anime.url);
        anime.lastUpdated = 0;
        AnimeStorage.save(anime);
        // The stored copy holds every episode the site lists, so refreshAnime reports no update.
        assertFalse(repo.refreshAnime(anime.name));

        // With one stored episode fewer, the site now lists one more than is stored.
        anime.episodes.remove(0);
        AnimeStorage.save(anime);
        assertTrue(repo.refreshAnime(anime.name));
        // The flag is saved as well as returned, so a fresh load sees it.
        assertTrue(AnimeStorage.load(anime.name).hasNewEpisode);
    }
}
