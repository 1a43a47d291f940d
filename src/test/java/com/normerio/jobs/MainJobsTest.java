/*
 * Runs each language's Main activity under Robolectric, once per code from languages(), and checks
 * what a user sees after drawer taps, key presses, menu choices and searches. The expected lists
 * are read back from the source through AppHelper.fetchText and AnimeStorage.parseList. setUp
 * writes the language into the RootInfo preferences and AppHelper before any Main starts, because
 * start() builds the Main class by name from that same code. Lists fill asynchronously, so most
 * checks poll with StandIn.await. The helpers idle the main looper before reading the fragment
 * container or rows, so that queued transactions have run.
 */
package com.normerio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import core.AnimeStorage;

/**
 * The jobs of each language's Main, as its user runs them: the drawer's pages and filter rows, the badges, the
 * D-pad, back twice, the saved start screen and orientation, Home (list, sorts, search), Recent and Comments.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Languages whose search menu item starts a separate search activity; for the others the
     * search box is the action view in Main's own options menu.
     */
    private static final List<String> SEARCH_SCREEN = Arrays.asList("fr", "it", "tr");

    /**
     * The display name {0} puts the language code in each test's name, so a failure report names
     * the language that failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> languages() {
        List<Object[]> codes = new ArrayList<>();
        // Thirteen codes, each wrapped in a one-element array because the runner passes each array
        // as the constructor's arguments.
        for (String code : "ar de en es fr id it pl pt ru th tr vi".split(" ")) codes.add(new Object[] {code});
        return codes;
    }

    /**
     * Set once per run; it picks the Main class, the stored source and the language-specific
     * branches in the tests.
     */
    private final String code;
    private Application app;

    public MainJobsTest(String code) {
        this.code = code;
    }

    @After
    public void settle() {
        StandIn.settle();
    }

    @Before
    public void setUp() {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The stored source is the upper-case code, while the Main class's package uses the
        // lower-case one.
        app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().putString("ANIME-SOURCE", code.toUpperCase()).commit();
        // a catalogue load of an earlier test's language ends first (this test's load would wait for it)
        StandIn.await(() -> !AppHelper.loadingAnimeList);
        // as Root does before it opens the language
        AppHelper.animeSource = code;
        AppHelper.init(app, code);
        // the drawer no longer opens by itself once its user has opened it
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
    }

    /**
     * Loads com.normerio.<code>.activity.Main by reflection, since each language has its own Main
     * class, and takes it through setup() to a resumed, visible state; the cast requires that Main
     * be an AppCompatActivity.
     */
    private AppCompatActivity start() throws Exception {
        Class<? extends Activity> main = Class.forName("com.normerio." + code + ".activity.Main").asSubclass(Activity.class);
        return (AppCompatActivity) Robolectric.buildActivity(main).setup().get();
    }

    private static RecyclerView drawer(Activity main) {
        return StandIn.findList(main.findViewById(R.id.navigation_drawer));
    }

    /** A finger's tap on a drawer row, a moment after the last one. */
    private static void tap(RecyclerView list, int position) {
        // Two seconds of looper time pass before each tap, so taps in a loop are spaced apart. The
        // list is then scrolled to the position so that StandIn.tapRow has a row view to tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.layout(list);
        list.scrollToPosition(position);
        StandIn.tapRow(list, position);
    }

    private static Fragment page(AppCompatActivity main) {
        // Idling the main looper first lets a fragment transaction queued by a tap commit, so the
        // container holds the new page.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String pageName(AppCompatActivity main) {
        return page(main).getClass().getSimpleName();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        StandIn.layout(list);
        list.scrollToPosition(position);
        // Layout runs again after scrollToPosition because the scroll only takes effect on the
        // next layout pass; without it findViewByPosition could return null for a row that was off
        // screen.
        StandIn.layout(list);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** The names shown in the anime list of the page, once it has loaded. */
    private static List<String> names(AppCompatActivity main) {
        RecyclerView list = main.findViewById(R.id.animeList);
        List<String> names = new ArrayList<>();
        // Each poll clears the list and reads the shown names again until the list is non-empty,
        // so names holds the last reading, not an accumulation.
        StandIn.await(() -> {
            names.clear();
            names.addAll(StandIn.shownNames(list));
            return !names.isEmpty();
        });
        return names;
    }


    private static void choose(AppCompatActivity main, int id) {
        // Fires the menu item by id as if it were tapped, then idles so the work its handler posts
        // has run.
        StandIn.optionsMenu(main).performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The language's titles as its source lists them, with a filter of the list proxy (e.g. "genre=Drama"). */
    private static List<Anime> source(String filter) {
        // The format gets the app name and an empty second argument, and the filter is appended as
        // one more query parameter; for example, source("genre=Drama") adds "&genre=Drama".
        String url = String.format(AppHelper.listUrlFormat, AppHelper.appName, "") + "&" + filter;
        return AnimeStorage.parseList(AppHelper.fetchText(url, 5000));
    }

    private static int rowOf(RecyclerView drawer, String title) {
        // Starts after the first MENU_COUNT rows, so a page row with the same text never matches;
        // returns -1 when no row carries the title.
        for (int i = AppHelper.MENU_COUNT; i < drawer.getAdapter().getItemCount(); i++) {
            if (rowText(drawer, i, R.id.drawerTitle).equals(title)) return i;
        }
        return -1;
    }

    @Test
    public void drawerRowsOpenTheirPagesAndFilterRowsAFilteredHome() throws Exception {
        AppCompatActivity main = start();
        RecyclerView drawer = drawer(main);
        // Drawer rows 0 to 6 in order; tapping row i must show pages[i].
        String[] pages = {"HomeFragment", "FavoritesFragment", "FollowFragment", "DownloadFragment", "RecentFragment", "SettingFragment", "CommentFragment"};
        for (int row = 0; row < pages.length; row++) {
            tap(drawer, row);
            assertEquals(pages[row], pageName(main));
        }
        if (code.equals("tr")) return; // tr's genre pages are scraped: its own test

        // the genre rows come with the first catalogue load
        Anime first = source("").get(0);
        // The first comma-separated entry of the first title's category, trimmed; for example,
        // "Drama, Action" gives "Drama".
        String genre = first.category.split(",")[0].trim();
        // rowOf returns -1 until the genre rows arrive with the catalogue, so this waits for them.
        assertTrue(StandIn.await(() -> rowOf(drawer, genre) > 0));
        tap(drawer, rowOf(drawer, main.getString(R.string.string_genres)));
        // Comments is still shown because it was the last page opened in the loop above.
        assertEquals("header rows open nothing", "CommentFragment", pageName(main));
        tap(drawer, rowOf(drawer, genre));
        assertEquals("HomeFragment", pageName(main));
        List<String> expected = new ArrayList<>();
        for (Anime anime : source("genre=" + AppHelper.encodeUrl(genre))) expected.add(anime.name);
        // Waits for a title that is known to carry the genre before taking the snapshot below, so
        // the list from before the tap isn't the one read.
        assertTrue(StandIn.await(() -> names(main).contains(first.name)));
        List<String> shown = names(main);
        // Only containment is checked: the page may show fewer titles than the source lists for
        // the genre.
        assertTrue(shown + " within " + expected, expected.containsAll(shown));

        // the first status row: the titles of one status
        tap(drawer, rowOf(drawer, main.getString(code.equals("th") ? R.string.string_type : R.string.string_status)) + 1);
        assertEquals("HomeFragment", pageName(main));
        List<String> ofStatus = names(main);
        boolean oneStatus = false;
        for (Anime anime : source("")) {
            List<String> sameStatus = new ArrayList<>();
            for (Anime other : source("status=" + AppHelper.encodeUrl(anime.releaseInfo))) sameStatus.add(other.name);
            // Passes if any title's status gives a source list with the same size as the shown
            // list and containing all of it, so the test needn't know which status the first row
            // names; this fetches the source once per title.
            oneStatus |= sameStatus.containsAll(ofStatus) && ofStatus.size() == sameStatus.size();
        }
        assertTrue(ofStatus.toString(), oneStatus);
    }

    @Test
    public void badgesCountNewEpisodesOfFavouritesAndFollowsAndTheComments() throws Exception {
        List<Anime> titles = source("");
        Anime updated = titles.get(0);
        // Only the first title is flagged as new; both are saved so the badges have stored entries
        // to read.
        updated.hasNewEpisode = true;
        AnimeStorage.save(updated);
        AnimeStorage.save(titles.get(1));
        // Both titles are favourites but only one is new, so Favourites expects a badge of 1;
        // Follow holds just the new one, which also gives 1.
        AppHelper.getInstance().putList("FAVORITES", Arrays.asList(updated.name, titles.get(1).name));
        AppHelper.getInstance().putList("FOLLOW", Arrays.asList(updated.name));
        // someone comments, as the comments page's form posts
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(AppHelper.BASE_URL + AppHelper.appName).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("name=Mia&text=Great".getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        // The Comments badge is expected to equal the trimmed body of a GET on the same address
        // that was posted to.
        String comments = AppHelper.fetchText(AppHelper.BASE_URL + AppHelper.appName, 5000).trim();

        RecyclerView drawer = drawer(start());
        // Rows 1, 2 and 6 are Favourites, Follow and Comments in the drawer order that the first
        // test checks.
        StandIn.await(() -> "1".equals(rowText(drawer, 1, R.id.drawerBadge)) && "1".equals(rowText(drawer, 2, R.id.drawerBadge))
                && comments.equals(rowText(drawer, 6, R.id.drawerBadge)));
        // Asserted again after await so that a timeout reports the three actual values.
        assertEquals(Arrays.asList("1", "1", comments), Arrays.asList(rowText(drawer, 1, R.id.drawerBadge), rowText(drawer, 2, R.id.drawerBadge), rowText(drawer, 6, R.id.drawerBadge)));
    }

    @Test
    public void dpadKeysOpenTheDrawerMoveAndOpenARow() throws Exception {
        AppCompatActivity main = start();
        // With no start screen saved in this test, Main opens on Downloads, which is drawer row 3.
        assertEquals("DownloadFragment", pageName(main));
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // MENU opens the drawer, DPAD_DOWN moves one row and CENTER opens it: from Downloads (row
        // 3), one step down reaches Recent (row 4).
        for (int key : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // the drawer slides as frames are drawn
            for (int frame = 0; frame < 40; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // computeScroll advances DrawerLayout's slide step by step; 40 frames of 20 ms
                // give 800 ms of sliding after each key.
                layout.computeScroll();
            }
        }
        assertEquals("RecentFragment", pageName(main));
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        AppCompatActivity main = start();
        // Five seconds of looper time let the startup work finish before the presses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(3100); // the time of the last press is kept across Mains, in real time
        main.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press right after the toast finishes Main.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startsOnTheSavedScreenInTheSavedOrientation() throws Exception {
        // Screen index 4 is Recent in drawer order, which matches the assertion below.
        AppHelper.getInstance().setDefaultScreen(app, 4);
        AppHelper.getInstance().setOrientation(app, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AppCompatActivity main = start();
        assertEquals("RecentFragment", pageName(main));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // a notification's start opens Favourites
        Intent notification = new Intent(app, main.getClass()).putExtra("Notification-Flag", true);
        // The Notification-Flag extra overrides the saved Recent screen.
        assertEquals("FavoritesFragment", pageName(Robolectric.buildActivity(main.getClass(), notification).setup().get()));
    }

    @Test
    public void aTurnedScreenKeepsTheChosenPage() throws Exception {
        // Builds through a controller instead of start() so that recreate() can be called on this
        // same activity.
        Class<? extends Activity> main = Class.forName("com.normerio." + code + ".activity.Main").asSubclass(Activity.class);
        ActivityController<? extends Activity> turned = Robolectric.buildActivity(main).setup();
        tap(drawer(turned.get()), 4);
        assertEquals("RecentFragment", pageName((AppCompatActivity) turned.get()));
        // recreate() destroys and rebuilds the activity the way a configuration change does.
        turned.recreate();
        assertEquals("RecentFragment", pageName((AppCompatActivity) turned.get()));
    }

    @Test
    public void homeListsTheSourceInEachSortOfTheMenuAndSearches() throws Exception {
        AppCompatActivity main = start();
        tap(drawer(main), 0);
        List<String> titles = new ArrayList<>();
        for (Anime anime : source("")) titles.add(anime.name);
        List<String> shown = names(main);
        // Checks at most the first three shown names; for example, only two are checked if two are
        // shown.
        assertTrue(shown + " of " + titles, !shown.isEmpty() && titles.containsAll(shown.subList(0, Math.min(3, shown.size()))));

        // each sort of the menu (tr's menus are its own test): the order, and the choice kept
        Comparator<Anime> year = Comparator.comparingDouble(anime -> number(anime.seasonInfo));
        Comparator<Anime> rate = Comparator.comparingDouble((Anime anime) -> number(anime.rating)).reversed();
        Comparator<Anime> alpha = (a, b) -> a.name.compareToIgnoreCase(b.name);
        // Each pair is a menu id and the order it must give, where null means the source order
        // unchanged. Newest is year descending, Rate and Views both put the highest rating first,
        // and the two alphabetical items share a case-insensitive name order.
        Object[][] sorts = {{R.id.sortNew, year.reversed()}, {R.id.sortLast, null}, {R.id.sortUpdate, null}, {R.id.sortAlpha, alpha},
                {R.id.sortAZ, alpha}, {R.id.sortYear, year}, {R.id.sortRate, rate}, {R.id.sortViews, rate}};
        for (Object[] sort : sorts) {
            // A sort item that this language's menu lacks is skipped.
            if (code.equals("tr") || StandIn.optionsMenu(main).findItem((Integer) sort[0]) == null) continue;
            choose(main, (Integer) sort[0]);
            List<Anime> ordered = source("");
            // List.sort is stable, so titles with equal keys keep the source's relative order,
            // which the shown list has to match.
            if (sort[1] != null) ordered.sort((Comparator<Anime>) sort[1]);
            List<String> expected = new ArrayList<>();
            for (Anime anime : ordered) expected.add(anime.name);
            assertTrue(main.getResources().getResourceEntryName((Integer) sort[0]) + " " + expected,
                    StandIn.await(() -> names(main).equals(expected.subList(0, names(main).size()))));
            assertTrue("the sort is kept", StandIn.optionsMenu(main).findItem((Integer) sort[0]).isChecked());
        }

        String wanted = titles.get(titles.size() - 1);
        // The last source title is searched by at most its first four characters; for example,
        // "Monster" gives "Mons".
        String part = wanted.substring(0, Math.min(4, wanted.length()));
        Activity searching = main;
        if (SEARCH_SCREEN.contains(code)) {
            choose(main, R.id.action_search);
            Intent search = StandIn.nextStarted(main);
            // The started search activity is built from its intent by hand, since Robolectric
            // records started activities without launching them.
            searching = Robolectric.buildActivity(Class.forName(search.getComponent().getClassName()).asSubclass(Activity.class), search).setup().get();
        }
        // A BaseSearch screen has an androidx SearchView somewhere in its view tree; otherwise the
        // platform SearchView is Main's action view. Passing true submits the query.
        if (searching instanceof com.normerio.shared.BaseSearch) find(searching.getWindow().getDecorView(), SearchView.class).setQuery(part, true);
        else ((android.widget.SearchView) StandIn.optionsMenu(main).findItem(R.id.action_search).getActionView()).setQuery(part, true);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = names((AppCompatActivity) searching);
        assertTrue(found + " for " + part, found.contains(wanted));
        // Every result must contain the query, ignoring case, so a search that ignored the query
        // would fail here.
        for (String name : found) assertTrue(name, name.toLowerCase().contains(part.toLowerCase()));
    }

    /**
     * Returns 0 for null or non-numeric text, since both the NullPointerException from trim and
     * NumberFormatException are RuntimeExceptions.
     */
    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Depth-first walk that checks the view itself, then its children in order, and returns the
     * first match of the type, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void recentListsTheAnimeOfAnOpenedEpisodeShowsUpdatesOnlyAndClears() throws Exception {
        AppCompatActivity main = start();
        tap(drawer(main), 0);
        // The first title on Home is the one expected at the head of RECENT after one of its
        // episodes is opened.
        String name = names(main).get(0);
        StandIn.tapRow(main.findViewById(R.id.animeList), 0);
        Intent detailIntent = StandIn.nextStarted(main);
        // The detail screen is built from the intent that the row tap started.
        Activity detail = Robolectric.buildActivity(Class.forName(detailIntent.getComponent().getClassName()).asSubclass(Activity.class), detailIntent).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.listEpisodes);
        assertTrue(StandIn.await(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() > 0));
        // tapped again while the list is still being refilled from the source
        assertTrue(StandIn.await(() -> {
            // Done once the title sits at index 0 of RECENT; each failed poll taps the first
            // episode again.
            if (AppHelper.getInstance().getList("RECENT").indexOf(name) == 0) return true;
            StandIn.tapRow(episodes, 0);
            return false;
        }));

        // one more, that the update check has marked
        Anime updated = source("").stream().filter(anime -> !anime.name.equals(name)).findFirst().get();
        updated.hasNewEpisode = true;
        AnimeStorage.save(updated);
        List<String> recent = AppHelper.getInstance().getList("RECENT");
        // Appended after the opened title, so RECENT reads [opened, updated].
        recent.add(updated.name);
        AppHelper.getInstance().putList("RECENT", recent);

        tap(drawer(main), 4);
        assertEquals(Arrays.asList(name, updated.name), names(main));
        // The first showUpdate choice keeps only titles with a new episode; the second brings the
        // full list back.
        choose(main, R.id.action_showUpdate);
        assertTrue(StandIn.await(() -> namesNow(main).equals(Arrays.asList(updated.name))));
        choose(main, R.id.action_showUpdate);
        assertTrue(StandIn.await(() -> namesNow(main).equals(Arrays.asList(name, updated.name))));
        choose(main, R.id.action_clear);
        assertTrue(AppHelper.getInstance().getList("RECENT").isEmpty());
        // Clear empties both the stored list and the shown one.
        assertTrue(namesNow(main).isEmpty());
    }

    /**
     * Reads the list once, without waiting, unlike names(), so it can return an empty list.
     */
    private static List<String> namesNow(AppCompatActivity main) {
        return StandIn.shownNames(main.findViewById(R.id.animeList));
    }

    @Test
    public void commentsShowTheServersCommentPage() throws Exception {
        AppCompatActivity main = start();
        tap(drawer(main), 6);
        // The Comments page's root view is a WebView, and it must have loaded the server's comment
        // page.
        WebView page = (WebView) page(main).getView();
        String url = AppHelper.BASE_URL + AppHelper.appName + "/page";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The same address must also return a non-empty body when fetched directly.
        assertFalse(AppHelper.fetchText(url, 5000).isEmpty());
    }
}
