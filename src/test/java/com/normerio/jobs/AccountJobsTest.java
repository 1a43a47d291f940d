/*
 * Runs the account and link rows of the Settings screen once for each language code, acting as a
 * user would. openSettings builds that language's Main and taps drawer row 5 to reach Settings.
 * Sign-in goes through GoogleSignIn.StandIn and purchases through BillingClient.StandIn. Cloud
 * backups are posted straight to the server's backup endpoint by putBackup and read back with
 * AppHelper.fetchBackupMap. Local lists and anime entries live in the settings preferences file
 * that store() opens. setUp initialises AppHelper for the code and marks RootInfo valid for it.
 * tearDown resets the server address, paid purchases, the saved account, sign-in and the ads flag,
 * so each run starts clean.
 */
package com.normerio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.animeworldapp.one.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.normerio.AppHelper;
import com.normerio.StandIn;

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

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.core.AdsManager;

/** The account and the link rows of each language's Settings screen, against the server stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Joins the entries of one list inside a single stored string, both in local preferences and
     * in backup values.
     */
    private static final String SEPARATOR = "\u201a\u2017\u201a";

    /**
     * "{0}" names each run after its language code, so a failure shows which Main it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> languages() {
        List<Object[]> codes = new ArrayList<>();
        // Thirteen codes; "zh" is not among them, because Root reports that language as not
        // supported.
        for (String code : "ar de en es fr id it pl pt ru th tr vi".split(" "))
            codes.add(new Object[] {code});
        return codes;
    }

    private final String code;
    private Application app;
    private ActivityController<? extends Activity> controller;
    private FragmentActivity main;
    private String email;

    public AccountJobsTest(String code) {
        this.code = code;
    }

    @Before
    public void setUp() {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHelper.init(app, code);
        app.getSharedPreferences("RootInfo", 0).edit().putBoolean("ValidData", true).putString("ANIME-SOURCE", code.toUpperCase()).commit();
        // nanoTime makes the e-mail unique per run. A backup that an earlier run left on the
        // shared server is never found under it.
        email = code + "." + System.nanoTime() + "@mail.example";
        // The ads flag is static, so it is reset before each run as well as after it.
        AdsManager.disabled = false;
    }

    @After
    public void tearDown() {
        StandIn.settle();
        // aSignOutWhoseUploadFailsKeepsTheAccountAndTheData points the app at an unreachable port.
        // This puts the real server address back before the next setUp calls AppHelper.init.
        System.setProperty("animeworld.server", StandIn.server().baseUrl());
        // Clears purchases marked paid, so a later run sees the remove-ads row unpaid.
        BillingClient.StandIn.clearPaid();
        app.getSharedPreferences(AppHelper.infoPrefsName, 0).edit().clear().commit();
        AppHelper.getInstance().getSignInClient().signOut();
        // Saving a null account drops the saved account, so the next run opens Settings signed
        // out.
        AppHelper.getInstance().saveAccount(null);
        AdsManager.disabled = false;
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void signInThenMergeKeepsTheLocalAndTheCloudDataOnBothSides() throws Exception {
        putBackup(email, "Cloud One");
        // Local data holds one favourite plus its stored anime entry; the cloud backup holds a
        // different one.
        store().edit().putString("FAVORITES", "Local One").putString("ANIME-Local One", anime("Local One")).commit();
        openSettings();
        signIn(email);
        // The negative button of the sign-in question merges local and cloud data, per this test's
        // name; the positive button overwrites, as the next test shows.
        alert(R.string.msg_data_signin).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The merge must also upload: the cloud list ends up holding both favourites.
        assertTrue(StandIn.await(() -> cloudList("FAVORITES").contains("Cloud One") && cloudList("FAVORITES").contains("Local One")));
        // Merged order: the local entry first, then the cloud entry.
        assertEquals(Arrays.asList("Local One", "Cloud One"), AppHelper.getInstance().getList("FAVORITES"));
        assertTrue(store().contains("ANIME-Cloud One") && store().contains("ANIME-Local One"));
        assertEquals(View.GONE, settings().findViewById(R.id.sign_in_button).getVisibility());
        // startsWith allows the status to show only the leading part of the e-mail; the isEmpty
        // check stops an empty status from passing.
        assertTrue(email.startsWith(text(R.id.status)) && !text(R.id.status).isEmpty());
    }

    @Test
    public void signInThenOverwriteReplacesTheLocalDataWithTheCloudBackup() throws Exception {
        putBackup(email, "Cloud One");
        store().edit().putString("FAVORITES", "Local One").putString("ANIME-Local One", anime("Local One")).commit();
        openSettings();
        signIn(email);
        alert(R.string.msg_data_signin).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits for the cloud anime entry to arrive and for the progress dialog to close before
        // checking the rest.
        assertTrue(StandIn.await(() -> store().contains("ANIME-Cloud One") && noProgress()));
        assertEquals(Arrays.asList("Cloud One"), AppHelper.getInstance().getList("FAVORITES"));
        // Overwrite drops the local anime entry along with the local favourites.
        assertFalse(store().contains("ANIME-Local One"));
    }

    @Test
    public void syncButtonUploadsTheLocalListsAndShowsTheSyncDate() throws Exception {
        // Starts already signed in, without going through the sign-in screens.
        signedIn();
        store().edit().putString("FOLLOW", "Local One" + SEPARATOR + "Local Two").commit();
        openSettings();
        settings().findViewById(R.id.btnSync).performClick();

        // Waits for the upload to reach the server and for the progress dialog to close.
        assertTrue(StandIn.await(() -> cloudList("FOLLOW").equals(Arrays.asList("Local One", "Local Two")) && noProgress()));
        // Waits for the reloaded screen too: the follow count reads "2", and the sync date label
        // no longer ends with ": -".
        assertTrue(StandIn.await(() -> text(R.id.txtFollow).equals("2") && !text(R.id.txtSyncDate).endsWith(": -")));
    }

    @Test
    public void signOutUploadsFirstThenWipesTheDeviceWhenAsked() throws Exception {
        signedIn();
        store().edit().putString("RECENT", "Local One").putString("ANIME-Local One", anime("Local One")).commit();
        openSettings();
        settings().findViewById(R.id.sign_out_button).performClick();
        // The first question's positive button uploads before signing out; the second, positive on
        // the delete question, wipes the device.
        alert(R.string.msg_data_signout).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(R.string.msg_delete_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits until every key in the settings file is gone, not just the lists.
        assertTrue(StandIn.await(() -> store().getAll().isEmpty() && noProgress()));
        // The upload happened before the wipe, so the cloud still holds the local RECENT entry.
        assertEquals(Arrays.asList("Local One"), cloudList("RECENT"));
        assertEquals("", app.getSharedPreferences(AppHelper.infoPrefsName, 0).getString("Email", ""));
        assertTrue(StandIn.await(() -> settings().findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE));
    }

    @Test
    public void anAccountOnTheRemoveAdsListTurnsTheAdsOffAtSignIn() throws Exception {
        // Registered before sign-in, so the account check made during sign-in finds the e-mail on
        // the list.
        StandIn.server().addRemoveAdsAccount(app.getPackageName(), email);
        openSettings();
        signIn(email);
        alert(R.string.msg_data_signin).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // One wait covers three results: ads off, the progress dialog closed, and the ads row
        // showing the check mark.
        assertTrue(StandIn.await(() -> AdsManager.disabled && noProgress() && rowValue(R.string.setting_ads).equals("\u2714")));
    }

    @Test
    public void removeAdsShowsTheStorePriceAndAnUnpaidPurchaseLeavesTheAds() {
        openSettings();
        // Before any purchase the ads row shows the price from BillingClient.StandIn.
        assertEquals(BillingClient.StandIn.price, rowValue(R.string.setting_ads));
        tapRow(R.string.setting_ads);
        // A condition that is always true returns in the first round, after one idle of the main
        // looper, so posted purchase results run before the assert.
        StandIn.await(() -> true);
        assertFalse(AdsManager.disabled);
    }

    @Test
    public void linkRowsOpenTheStoreShareMoreAppsFacebookMailAndPrivacyAndTheVersionShows() {
        openSettings();
        // The info row shows the version string.
        assertEquals("2.12.9", rowValue(R.string.setting_info));
        Intent store = opened(R.string.setting_rating);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https", store.getData().getScheme());
        // Share and mail are wrapped in a chooser, so the intent to check is the one inside
        // EXTRA_INTENT.
        Intent share = opened(R.string.setting_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must be a content Uri under the app's provider authority.
        assertEquals("com.animeworldapp.one.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals(AppHelper.moreAppsUrl, opened(R.string.setting_more).getDataString());
        assertEquals(AppHelper.facebookUrl, opened("Facebook").getDataString());
        Intent mail = opened(R.string.setting_mail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(AppHelper.privacyUrl, opened(R.string.privacy_info).getDataString());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aPurchaseThatGoesThroughTurnsTheAdsOffAndTheRowShowsTheCheck() {
        // Marked paid before Settings opens, so tapping the ads row completes the purchase.
        BillingClient.StandIn.markPaid("removeads");
        openSettings();
        tapRow(R.string.setting_ads);
        assertTrue(StandIn.await(() -> AdsManager.disabled));
        // The check mark is asserted only after Main is paused and resumed.
        controller.pause().resume();
        assertEquals("\u2714", rowValue(R.string.setting_ads));
    }

    /**
     * No putBackup here, so the server has no backup for this e-mail.
     */
    @Test
    public void overwriteWithoutACloudBackupReportsTheFailedSyncAndKeepsTheLocalData() {
        store().edit().putString("FAVORITES", "Local One").commit();
        openSettings();
        signIn(email);
        alert(R.string.msg_data_signin).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog failed = alertTitled("Sync Failed");
        assertNotNull(failed);
        // A failed overwrite must leave the local favourites as they were.
        assertEquals(Arrays.asList("Local One"), AppHelper.getInstance().getList("FAVORITES"));
    }

    @Test
    public void aSignOutWhoseUploadFailsKeepsTheAccountAndTheData() throws Exception {
        signedIn();
        store().edit().putString("RECENT", "Local One").commit();
        openSettings();
        // Port 1 on the local host refuses connections. AppHelper.init runs again so it picks up
        // the new address before sign-out uploads.
        System.setProperty("animeworld.server", "http://127.0.0.1:1/");
        AppHelper.init(app, code);
        settings().findViewById(R.id.sign_out_button).performClick();
        alert(R.string.msg_data_signout).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertNotNull(alertTitled("Sync Failed"));
        // The upload failed, so the account e-mail stays saved and the RECENT list stays local.
        assertEquals(email, app.getSharedPreferences(AppHelper.infoPrefsName, 0).getString("Email", ""));
        assertEquals(Arrays.asList("Local One"), AppHelper.getInstance().getList("RECENT"));
    }

    @Test
    public void aCancelledSignInKeepsTheSignInButtonAndSaysSo() {
        openSettings();
        settings().findViewById(R.id.sign_in_button).performClick();
        Intent next = StandIn.nextStarted(main);
        // A cancelled sign-in screen result, as from backing out of the account picker.
        shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
        // Waits until a toast appears, since the toast may be posted after the result is handled.
        StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to sign in. Please try again!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, settings().findViewById(R.id.sign_in_button).getVisibility());
        assertEquals("", app.getSharedPreferences(AppHelper.infoPrefsName, 0).getString("Email", ""));
    }

    // ------------------------------------------------------------------ a person's steps

    private void openSettings() {
        Class<? extends Activity> mainClass;
        try {
            // Each language has its own Main class under its code's package. A missing class fails
            // the test with AssertionError instead of a checked exception.
            mainClass = Class.forName("com.normerio." + code + ".activity.Main").asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(mainClass).setup();
        main = (FragmentActivity) controller.get();
        // Row 5 of the drawer list opens Settings.
        StandIn.tapRow(StandIn.findList(main.findViewById(R.id.navigation_drawer)), 5);
        // Settings is ready only once its fragment has a view and no progress dialog is showing.
        assertTrue(StandIn.await(() -> settings() != null && noProgress()));
    }

    /** The Settings screen now shown (a sync reloads it as a new fragment). */
    private View settings() {
        // Returns null before a fragment is in the container, so await can poll it.
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment == null ? null : fragment.getView();
    }

    private void signIn(String account) {
        // Set before the tap, so the sign-in screen returns this account.
        GoogleSignIn.StandIn.signIn(account);
        settings().findViewById(R.id.sign_in_button).performClick();
        Intent next = StandIn.nextStarted(main);
        assertNotNull(next);
        // RESULT_OK with no data intent completes the sign-in that the tap started.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
    }

    /** An account that signed in earlier: its e-mail is saved, its backup is on the server. */
    private void signedIn() throws Exception {
        putBackup(email, "Cloud One");
        // Only the saved e-mail marks the account as signed in here; the backup is on the server.
        app.getSharedPreferences(AppHelper.infoPrefsName, 0).edit().putString("Email", email).commit();
    }

    private AlertDialog alert(int message) {
        String text = app.getString(message);
        AlertDialog[] found = new AlertDialog[1];
        StandIn.await(() -> {
            // ProgressDialog is itself an AlertDialog, so it is excluded explicitly. Dialogs are
            // matched by their message text, and the last match in the shown list wins.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                        && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        // A dialog that never shows fails the test, with the expected message text as the failure
        // message.
        assertNotNull(text, found[0]);
        return found[0];
    }

    /**
     * Unlike alert, no assertion: returns null if no such dialog shows within the wait, and
     * callers assert on the result.
     */
    private AlertDialog alertTitled(String title) {
        AlertDialog[] found = new AlertDialog[1];
        StandIn.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * True when no progress dialog is showing, including before any dialog has shown.
     */
    private boolean noProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return false;
        return true;
    }

    private String text(int id) {
        return ((TextView) settings().findViewById(id)).getText().toString();
    }

    /** The row of the Settings list with that title, laid out. */
    private View row(String title) {
        RecyclerView list = settings().findViewById(R.id.listSetting);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Rows off screen have no view, so each position is scrolled to and laid out before
            // findViewByPosition; otherwise it returns null.
            list.scrollToPosition(position);
            StandIn.layout(list);
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row != null && title.equals(((TextView) row.findViewById(R.id.itemTitle)).getText().toString())) return row;
        }
        // No row with that title at any position fails the test.
        throw new AssertionError("no row " + title);
    }

    private String rowValue(int title) {
        return ((TextView) row(app.getString(title)).findViewById(R.id.itemValue)).getText().toString();
    }

    private void tapRow(int title) {
        row(app.getString(title)).performClick();
    }

    private Intent opened(int title) {
        return opened(app.getString(title));
    }

    private Intent opened(String title) {
        // Clicks the row, then waits for the activity it starts, since some rows start it only
        // after a posted step.
        row(title).performClick();
        Intent intent = StandIn.nextStarted(main);
        assertNotNull(title, intent);
        return intent;
    }

    // ------------------------------------------------------------------ the data

    private SharedPreferences store() {
        // The preferences file that holds the lists and the "ANIME-" entries; it is also what a
        // sign-out wipe empties.
        return app.getSharedPreferences(AppHelper.settingsPrefsName, 0);
    }

    private static String anime(String name) {
        // Minimal JSON with only the name. The name is not escaped, so it must not contain a quote
        // or a backslash.
        return "{\"name\":\"" + name + "\"}";
    }

    /** A backup as the app uploads one: its preferences, here one favourite and its stored anime. */
    private static void putBackup(String account, String favourite) throws Exception {
        // Map of preference keys to values: the favourites string plus that anime's "ANIME-"
        // entry, Java-serialized into the request body.
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("FAVORITES", favourite);
        backup.put("ANIME-" + favourite, anime(favourite));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(backup);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(AppHelper.baseUrl + "backup?app=" + AppHelper.appName
                + "&email=" + AppHelper.encodeUrl(account)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes.toByteArray());
        }
        // Any answer other than 200 fails the test here, before the screen is opened.
        assertEquals(200, connection.getResponseCode());
    }

    private List<String> cloudList(String key) {
        HashMap<String, Object> backup = AppHelper.fetchBackupMap(AppHelper.appName, email);
        // A missing backup or a missing key gives an empty list; otherwise the stored string is
        // split on the separator.
        return backup == null || backup.get(key) == null ? new ArrayList<>() : Arrays.asList(((String) backup.get(key)).split(SEPARATOR));
    }
}
