/*
 * Drives Root, the app's first screen, through Robolectric. It covers the language list with
 * favourite counts, saving a tapped choice and starting that language's Main, reopening a saved
 * choice, refusing a code with no Main, the first-launch version check and the offline message. It
 * also checks that each language's Main shows a home list of the server's titles. launch() writes
 * the "RootInfo" preferences that Root reads at start, then builds the activity, so each test sets
 * up the start state it needs. setUp points the app at the shared server. tearDown lets background
 * work finish inside the same test and clears the server version property.
 */
package com.normerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.module.Anime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import core.AnimeStorage;

@RunWith(RobolectricTestRunner.class)
public class RootTest {
    private Application app;

    @Before
    public void setUp() {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        // Granting the storage permission up front lets Root's storage checks pass without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Delivers what this test's threads still post to the main looper, so none of it lands in
        // the next test.
        StandIn.settle();
        // Only firstLaunchChecksTheVersionFileOfTheServer sets this property; clearing it lets
        // later launches get the server's default version.
        System.clearProperty("stubs.server.version");
    }

    private SharedPreferences rootInfo() {
        return app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
    }

    private Root launch(boolean validated, String savedCode) {
        // ValidData false makes Root run its first-launch check, as
        // firstLaunchChecksTheVersionFileOfTheServer shows.
        SharedPreferences.Editor editor = rootInfo().edit().putBoolean("ValidData", validated);
        if (savedCode != null) editor.putString("ANIME-SOURCE", savedCode).putString("ANIME-SOURCE-NAME", savedCode);
        else editor.remove("ANIME-SOURCE");
        // commit writes synchronously, so the values are in place before Root's onCreate reads
        // them.
        editor.commit();
        return Robolectric.buildActivity(Root.class).setup().get();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row with no recycled view. The row is not attached to the list, so its
        // texts and flags are read straight from the adapter.
        return list.getAdapter().getView(position, null, list);
    }

    private static AlertDialog awaitDialog() {
        // Passes only when the latest dialog is an AlertDialog that is showing; background checks
        // can take several looper rounds to open it.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsEachLanguageWithItsFavouritesAndChineseDimmedAndClosed() {
        // Two favourites joined by the list separator, so the German row must show "2".
        app.getSharedPreferences("AnimeGerman_preferences", Context.MODE_PRIVATE).edit()
                .putString("FAVORITES", "Harbor Lights\u201a\u2017\u201aMonster").commit();
        Root root = launch(true, null);
        ListView list = root.findViewById(R.id.lstAnime);

        // Fourteen rows: the thirteen languages in the order of the codes used below, plus Chinese
        // last at position 13.
        assertEquals(14, list.getCount());
        assertEquals("Anime auf Deutsch", ((TextView) row(list, 1).findViewById(R.id.txtName)).getText().toString());
        assertEquals("2", ((TextView) row(list, 1).findViewById(R.id.txtFavorites)).getText().toString());
        // Position 4 is French, whose preferences were never written, so its count is "0".
        assertEquals("0", ((TextView) row(list, 4).findViewById(R.id.txtFavorites)).getText().toString());
        View chinese = row(list, 13);
        assertFalse(chinese.isEnabled());
        // Chinese is shown disabled, with its flag at 0.3 alpha (the delta allows float rounding).
        assertEquals(0.3f, chinese.findViewById(R.id.imgFlag).getAlpha(), 0.001f);

        // Even a direct click on the disabled row must start no activity.
        list.performItemClick(chinese, 13, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(root).getNextStartedActivity());
    }

    @Test
    public void tapSavesTheChoiceOpensThatMainAndBackingOutClosesTheApp() {
        Root root = launch(true, null);
        ListView list = root.findViewById(R.id.lstAnime);
        list.performItemClick(row(list, 1), 1, 0);

        // Waits, because Main is started from a worker thread and not at once.
        Intent main = StandIn.nextStarted(root);
        assertNotNull(main);
        assertEquals(com.normerio.de.activity.Main.class.getName(), main.getComponent().getClassName());
        // The tapped choice is saved in upper case ("DE") under ANIME-SOURCE; that value is what
        // the next launch reads.
        assertEquals("DE", rootInfo().getString("ANIME-SOURCE", ""));

        // Main coming back cancelled, as a back press does, must finish Root as well.
        shadowOf(root).receiveResult(main, Activity.RESULT_CANCELED, null);
        assertTrue(root.isFinishing());
    }

    @Test
    public void nextLaunchReopensTheSavedLanguage() {
        // With a saved code Root skips its list and starts that language's Main directly.
        Root root = launch(true, "FR");
        Intent main = StandIn.nextStarted(root);
        assertNotNull(main);
        assertEquals(com.normerio.fr.activity.Main.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void savedCodeWithoutAMainSaysTheLanguageIsNotSupported() {
        // "ZH" has no Main class, so Root must show the not-supported dialog instead of starting
        // an activity.
        Root root = launch(true, "ZH");
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("does not support your language"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(root.isFinishing());
    }

    @Test
    public void firstLaunchChecksTheVersionFileOfTheServer() {
        // With the server's default version the check passes: Root stays open and marks the data
        // valid.
        Root root = launch(false, null);
        assertFalse(root.isFinishing());
        assertTrue(rootInfo().getBoolean("ValidData", false));

        // With the server's version set to "2.12.8" the check fails: Root finishes and ValidData
        // stays false, even though launch() reset it before the build.
        System.setProperty("stubs.server.version", "2.12.8");
        root = launch(false, null);
        assertTrue(root.isFinishing());
        assertFalse(rootInfo().getBoolean("ValidData", false));
    }

    @Test
    public void offlineFirstLaunchAsksToConnectAndCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Root root = launch(false, null);
        AlertDialog dialog = awaitDialog();
        assertEquals("Please connect to the internet and try again!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(root.isFinishing());
    }

    /** Each language: Root opens its Main, whose drawer's Home row lists the titles of the language's source. */
    @Test
    public void eachLanguageOpensItsMainWithTheHomeList() throws Exception {
        // Codes in the same order as Root's list rows, so position i is the row for codes[i].
        String[] codes = {"ar", "de", "en", "es", "fr", "id", "it", "pl", "pt", "th", "tr", "ru", "vi"};
        for (int position = 0; position < codes.length; position++) {
            String code = codes[position];
            Root root = launch(true, null);
            ListView list = root.findViewById(R.id.lstAnime);
            // Each round builds a new Root, because the click starts Main and Root's start state
            // is rewritten by launch().
            list.performItemClick(row(list, position), position, 0);
            Intent intent = StandIn.nextStarted(root);
            assertNotNull(code, intent);
            assertEquals(code, "com.normerio." + code + ".activity.Main", intent.getComponent().getClassName());

            // Main is built from the started intent itself, so it gets the same extras Root put
            // there.
            Activity main = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            RecyclerView drawer = StandIn.findList(main.findViewById(R.id.navigation_drawer));
            assertNotNull(code, drawer);
            // Row 0 of the drawer list is Home.
            StandIn.tapRow(drawer, 0);
            RecyclerView home = main.findViewById(R.id.animeList);
            assertNotNull(code, home);
            // Waits for more than one text in the home list, since its titles arrive from the
            // server in the background.
            assertTrue(code, StandIn.await(() -> shown(home).size() > 1));
            List<String> shown = shown(home);
            // shown collects every TextView, labels included, so it is enough that any one of them
            // is a title the server serves.
            assertTrue(code + " shows " + shown, shown.stream().anyMatch(text -> titlesOf(code).contains(text)));
        }
    }

    private static List<String> shown(RecyclerView list) {
        // The list must be measured and laid out before it has child views to read.
        StandIn.layout(list);
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first: a view's own text comes before the texts of its children.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
    }

    /** The titles the server stand-in serves for a language, read through the app's own list proxy. */
    private static List<String> titlesOf(String code) {
        List<String> titles = new ArrayList<>();
        // The URL is built from the current AppHelper.appName and an empty second argument; code
        // is used only in assertion messages.
        String text = AppHelper.fetchText(String.format(AppHelper.listUrlFormat, AppHelper.appName, ""), 5000);
        for (Anime anime : AnimeStorage.parseList(text)) titles.add(anime.name);
        return titles;
    }
}
