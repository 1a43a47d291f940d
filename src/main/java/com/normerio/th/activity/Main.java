/*
 * Hosts the app's main screen, where a navigation drawer picks the fragment that fills
 * R.id.container, and mTitle (set by onSectionAttached or from a drawer item's name) decides which
 * options menu onCreateOptionsMenu inflates. onCreate resolves the anime source, wires the drawer
 * and calls initMain, which loads settings, ads, notification scheduling and cookies, then starts
 * background threads for menu data, drawer badges and startup checks. Filters and the search query
 * reach fragments through static AppHelper fields, so they are set before each fragment
 * transaction is committed. Remote-control keys are mapped to drawer actions in dispatchKeyEvent.
 */
package com.normerio.th.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.module.Anime;
import com.normerio.th.common.AnimeUpdateService;
import com.normerio.th.common.DownloadTask;
import com.normerio.th.notifications.NotificationEventReceiver;
import com.normerio.th.notifications.NotificationIntentService;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.MenuData3;

public class Main extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private String mTitle;
    /**
     * Non-null only while the settings section is shown, so onActivityResult can forward results
     * to it; onNavigationDrawerItemSelected clears it before every switch.
     */
    private SettingFragment settingFragment;

    /**
     * Badge refresh job, built in the constructor and run on a new thread by initMain.
     */
    private Runnable runBadge;

    /**
     * Created in onCreate and reused by drawer position 6, so the comment section keeps one
     * fragment instance across visits.
     */
    private CommentFragment commentFragment;

    /**
     * volatile because the badge thread clears it while initMain reads and sets it on the main
     * thread.
     */
    private volatile boolean isLoadingBadge = false;

    /**
     * Static, so the time of the last back press outlives a recreated activity; see onBackPressed.
     */
    private static long back_pressed;

    /**
     * Assigned only when the default main_th menu is inflated; onOptionsItemSelected and
     * onQueryTextSubmit use it.
     */
    private SearchView mSearchView;

    /**
     * The badge job runs the comment count (handed off to an executor), then counts the favorites
     * and follow badges on the badge thread itself, and finally clears isLoadingBadge so a later
     * initMain can start it again.
     */
    public Main() {

        runBadge = () -> {
            // Badge Counting ===
            showBadgeComments();
            showBadgeFavorites();
            showBadgeFollow();
            isLoadingBadge = false;
        };

    }

    /**
     * Runs on the startup thread only while ads are on. It fetches a newline-separated list from a
     * URL built from the package name, and if the stored email (lowercased and trimmed) is one of
     * its entries, ads are turned off in prefs and for this process. An empty stored email never
     * matches, and any fetch or parse failure is printed and leaves ads as they were.
     */
    private void checkAccount() {
        try {

            // Entries are compared as whole strings after splitting on "\n", with no trimming or
            // lowercasing of the fetched side.
            List<String> emails = Arrays.asList(AppHelper.fetchText(String.format(AppHelper.ACCOUNT_URL_FORMAT, getPackageName())).split("\n"));

            SharedPreferences prefs = getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
            String email = prefs.getString("Email", "").toLowerCase().trim();

            if (!email.isEmpty() && emails.contains(email)) {

                AppHelper.getInstance().getPrefs().putBoolean("removeads", true);
                AdsManager.disabled = true;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the saved favorite and followed lists to AnimeUpdateService; initMain calls this only
     * when notifications are disabled.
     */
    private void checkAnimeUpdate() {
        Intent intent = new Intent(Main.this, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStorage(Main.this).getList("FAVORITES"));
        intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStorage(Main.this).getList("FOLLOW"));
        startService(intent);
    }

    /**
     * Reconciles saved download records with the files on disk, then re-queues anime still marked
     * as downloaded. A name without a stored record is skipped, and any failure stops the whole
     * pass with a printed trace.
     */
    private void checkDownloadAnime() {
        try {
            ArrayList<String> chkList = AppHelper.getInstance().getStorage(Main.this).getList("DOWNLOAD");
            // Reversed, so the last stored name is checked and queued first.
            Collections.reverse(chkList);
            for (String udName : chkList) {

                if (!AnimeStorage.exists(udName)) continue;

                Anime anime = AnimeStorage.load(udName);
                if (anime != null) {
                    for (Anime.Episode2 ep : anime.episodes) {
                        String epName = udName + "/" + ep.fileName + ".mp4";
                        // a finished episode whose file is gone is marked as not downloaded
                        if (ep.downloadState == 2 && !AppHelper.fileExists(epName, AppHelper.downloadDir)) {
                            ep.downloadState = 1;
                        }
                        // Partial progress is cleared for every episode, finished or not.
                        ep.downloadedBytes = 0;
                    }
                    // The stored size is recomputed from the folder on disk, replacing the saved
                    // value.
                    anime.size = AppHelper.getInstance().getFolderSize(AppHelper.downloadDir + "/" + udName);
                    AnimeStorage.save(anime);

                    // isQueued keeps a name from being queued a second time.
                    if (anime.downloaded && !AppHelper.getInstance().isQueued(udName)) {
                        AppHelper.getInstance().addQueue(udName, new DownloadTask(udName));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a message file named after the package: line one is the text, line two the target,
     * an optional line three the minimum app version. For example, lines "New version",
     * "some.package", "2.0" show nothing on app version 2.1 but show the dialog on 1.9. With fewer
     * than two lines the message stays empty and nothing is shown. If an error comes after the
     * first two lines were read, the caught exception is printed and the dialog is still shown.
     */
    private void checkMessage() {
        String msgMain = "";
        String msgUrl = "";
        String[] lines = null;
        int lineNum = 0;
        String pkg = getPackageName();

        try {
            String txt = AppHelper.fetchText(AppHelper.MESSAGE_URL_PREFIX + pkg + ".msg");
            lines = txt.split("\n");
            lineNum = lines.length;
            if (lineNum > 1) {
                msgMain = lines[0];
                msgUrl = "";
                msgUrl = lines[1];
            }
            if (lineNum > 2) {
                String minVer = lines[2];
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String appVer = pInfo.versionName;
                if (AppHelper.parseVersion(appVer) >= AppHelper.parseVersion(minVer)) {
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        if (!msgMain.isEmpty()) {

            final String msg = msgMain;
            final String url = msgUrl;
            // checkMessage runs on the startup thread, so the dialog is built on the UI thread and
            // skipped if the activity is already finishing.
            this.runOnUiThread(() -> {

                if (isFinishing()) return;

                final String finalDlUrl = url;
                AlertDialog alertDialog;

                alertDialog = new AlertDialog.Builder(Main.this).create();
                alertDialog.setMessage(msg);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.msg_yes), (dialog, which) -> {

                    // A target not starting with "http" is treated as a package id: the market:
                    // scheme is tried first, and the https store page is opened if no app handles
                    // it.
                    if (!finalDlUrl.startsWith("http")) {
                        try {
                            Main.startActivitySafe(this,new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + finalDlUrl)));
                        } catch (ActivityNotFoundException anfe) {
                            Main.startActivitySafe(this,new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + finalDlUrl)));
                        }
                    } else {
                        Main.startActivitySafe(this,new Intent(Intent.ACTION_VIEW,
                                Uri.parse(finalDlUrl)));
                    }

                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.msg_no),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            });
        }
    }

    /**
     * Toggles the edit-mode items: edit shows ok and cancel and hides itself, while ok or cancel
     * restores the reverse. Each listener returns false, so the click still goes on to the normal
     * menu handling, such as onOptionsItemSelected.
     */
    private void editSetting(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(menuItem -> {
            menu.findItem(R.id.action_ok).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener listener = menuItem -> {
            menu.findItem(R.id.action_ok).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };

        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(listener);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(listener);
    }

    private void initMain() {
        // initApp comes first because the following calls go through AppHelper.getInstance().
        AppHelper.initApp(this);

        AppHelper.getInstance().getPrefs().putBoolean("ConfirmSSL", true);
        AppHelper.getInstance().loadSettings(this);

        if (!AdsManager.disabled) {
            AdsManager.initAds(this);
        }

        // With notifications on, shown notifications are cleared and periodic checks are
        // scheduled: a job when SDK_INT is above N_MR1 (API 26 or later), an alarm below that.
        if (AppHelper.getInstance().isNotifyEnabled(this)) {
            final NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifyMgr.cancelAll();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                MenuData3.getInstance().scheduleJob(this);
            } else {
                NotificationEventReceiver.setupAlarm(Main.this);
            }
        }

        AppHelper.getInstance().restoreState(this);

        // Domains without a cookie are left out of cookies.
        for (String d : MenuData3.cookieDomains) {
            String r = CookieManager.getInstance().getCookie(d);
            if (r != null) AppHelper.cookies.put(d, r);
        }

        AppHelper.createChannels(this, "AnimeThai_DL", "AnimeThai_CV");

        // Menu data refresh runs on its own thread so onCreate does not wait for it.
        new Thread(MenuData3.getInstance()::refresh).start();

        // The flag keeps a second badge thread from starting while one is still counting.
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            new Thread(runBadge).start();
        }

        // Startup checks run in this order on a low-priority thread and are all skipped when there
        // is no network. The account check runs only while ads are still enabled, and the update
        // service starts only when notifications are off, the case where initMain scheduled no job
        // or alarm above.
        Thread t = new Thread(() -> {

            if (!AppHelper.isNetworkAvailable(this)) return;

            if (!AdsManager.disabled) checkAccount();

            checkDownloadAnime();

            checkMessage();

            if (!AppHelper.getInstance().isNotifyEnabled(AppHelper.getInstance().getContext())) {
                checkAnimeUpdate();
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

    }


    /**
     * Closing the search clears the stored query and puts a fresh home fragment back; returning
     * true tells the SearchView the close was handled here. Losing focus hides the soft keyboard.
     */
    private void setupSearchView(MenuItem searchItem) {
        mSearchView.setIconifiedByDefault(true);

        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(() -> {

            mSearchView.onActionViewCollapsed();
            AppHelper.searchQuery = "";

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, HomeFragment.newInstance())
                    .commit();

            return true;

        });

        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {

            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        mSearchView.getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Remote Control Support
        //
        // Navigation with menu key on Remote Control
        // Scroll and focus navigation with arrow keys on Remote Control
        // Only respond to Key Up events
        final ActionBar actionBar = this.getSupportActionBar();
        // Keys are handled here only when both the action bar and the drawer fragment exist; the
        // non-short-circuit & evaluates both sides.
        boolean mKeyHandled = (actionBar != null) & (mNavigationDrawerFragment != null);
        if (mKeyHandled & (event.getAction() == KeyEvent.ACTION_UP)) {
            // MENU toggles the drawer from any state. With the drawer open, up and down move the
            // selection, center opens it and right toggles the drawer; with it closed, left
            // toggles it. Every other key, and every key-down event, falls through to super.
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                mNavigationDrawerFragment.touchDrawer();
                return true;
            } else if (mNavigationDrawerFragment.isDrawerOpen()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    mNavigationDrawerFragment.scrollAndSelectDown();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    mNavigationDrawerFragment.scrollAndSelectUp();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    mNavigationDrawerFragment.openSelected();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mNavigationDrawerFragment.touchDrawer();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                mNavigationDrawerFragment.touchDrawer();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded so the settings fragment receives results for requests it started while shown.
        if (settingFragment != null) settingFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Two presses within 3000 ms exit. For example, a press at 10000 ms shows the toast and
        // stores 10000; a second press at 12000 ms sees 13000 > 12000 and exits. back_pressed
        // starts at 0, so the first press after process start only shows the toast, and the time
        // is stored on every press, including the exiting one.
        if (back_pressed + 3000 > System.currentTimeMillis()) {

            super.onBackPressed();

            // On API 21 and later the task is also removed from the recent-apps list.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!",
                    Toast.LENGTH_SHORT).show();
        }

        back_pressed = System.currentTimeMillis();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, since it must be in place before the layout
        // is inflated.
        AppHelper.applyTheme(this, AppHelper.getInstance().getThemeId(this));

        // animeSource is static, so the source is resolved only once per process. A missing
        // preference gives an empty name.
        if (AppHelper.animeSource == null) {

            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String name = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.setSource(getApplicationContext(), name);
            AppHelper.animeSource = name;

        }


        setContentView(R.layout.act_main_th);

        // Preference names are set before initMain, which loads settings through AppHelper.
        AppHelper.infoPrefsName = "AnimeThaiInfo";
        AppHelper.settingsPrefsName = "AnimeThai_preferences";

        // A running NotificationIntentService is stopped whenever the main screen is created.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            AppHelper.getInstance().getContext().stopService(new Intent(this, NotificationIntentService.class));
        }

        // The drawer fragment comes from the inflated layout, so this lookup depends on
        // setContentView above.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = AppHelper.getStringRes(R.string.menu_home);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        commentFragment = CommentFragment.newInstance();

        initMain();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is chosen by comparing mTitle with localized section names; while the drawer is
        // open, or before the drawer exists, only the default menu handling runs.
        if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {

            if (AppHelper.isBlank(mTitle)) mTitle = AppHelper.getStringRes(R.string.menu_home);

            if (AppHelper.getStringRes(R.string.menu_recent).contentEquals(mTitle)) {

                getMenuInflater().inflate(R.menu.recent, menu);

            } else if (AppHelper.getStringRes(R.string.menu_favorite).contentEquals(mTitle)) {

                getMenuInflater().inflate(R.menu.favorites, menu);
                editSetting(menu);

                SharedPreferences prefs = getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                // Favorites, follow and download share the single OTHER_SORT value: 1 checks A-Z,
                // 2 checks time, and the default 3 or any other value checks recent.
                int f = prefs.getInt("OTHER_SORT", 3);

                switch (f) {

                    case 1:
                        menu.findItem(R.id.sortAZ).setChecked(true);
                        break;
                    case 2:
                        menu.findItem(R.id.sortTime).setChecked(true);
                        break;

                    default:
                        menu.findItem(R.id.sortRecent).setChecked(true);
                        break;
                }

            } else if (AppHelper.getStringRes(R.string.menu_follow).contentEquals(mTitle)) {

                getMenuInflater().inflate(R.menu.follow, menu);
                editSetting(menu);

                SharedPreferences prefs = getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                int f = prefs.getInt("OTHER_SORT", 3);

                switch (f) {

                    case 1:
                        menu.findItem(R.id.sortAZ).setChecked(true);
                        break;
                    case 2:
                        menu.findItem(R.id.sortTime).setChecked(true);
                        break;

                    default:
                        menu.findItem(R.id.sortRecent).setChecked(true);
                        break;
                }

            } else if (AppHelper.getStringRes(R.string.menu_download).contentEquals(mTitle)) {

                getMenuInflater().inflate(R.menu.download, menu);
                editSetting(menu);

                SharedPreferences prefs = getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                int f = prefs.getInt("OTHER_SORT", 3);

                switch (f) {

                    case 1:
                        menu.findItem(R.id.sortAZ).setChecked(true);
                        break;
                    case 2:
                        menu.findItem(R.id.sortTime).setChecked(true);
                        break;

                    default:
                        menu.findItem(R.id.sortRecent).setChecked(true);
                        break;
                }
            } else if (AppHelper.getStringRes(R.string.menu_setting).contentEquals(mTitle)) {

                getMenuInflater().inflate(R.menu.setting, menu);

            } else if (AppHelper.getStringRes(R.string.menu_comment).contentEquals(mTitle)) {


            } else {
                getMenuInflater().inflate(R.menu.main_th, menu);

                // mSearchView is assigned only on this branch, so search handling depends on the
                // main_th menu having been shown.
                MenuItem searchItem = menu.findItem(R.id.action_search);
                mSearchView = (SearchView) searchItem.getActionView();

                setupSearchView(searchItem);

            }


            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] name) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Filters and the search query are cleared on every selection, so a genre or category
        // never carries over into another section.
        AppHelper.categoryFilter = "";
        AppHelper.genreFilter = "";
        AppHelper.searchQuery = "";

        settingFragment = null;

        // A pending section greater than zero overrides the tapped position and is consumed once.
        if (AppHelper.pendingSection > 0) {
            position = AppHelper.pendingSection;
            AppHelper.pendingSection = 0;
        }

        switch (position) {

            case 0:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, HomeFragment.newInstance())
                        .commit();
                break;
            case 1:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, FavoritesFragment.newInstance())
                        .commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, FollowFragment.newInstance())
                        .commit();
                break;
            case 3:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, DownloadFragment.newInstance())
                        .commit();
                break;
            case 4:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, RecentFragment.newInstance())
                        .commit();
                break;
            case 5:
                settingFragment = SettingFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, settingFragment)
                        .commit();
                break;
            case 6:
                if (commentFragment == null) commentFragment = CommentFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, commentFragment)
                        .commit();
                break;
            default:
                if (name != null) {

                    mTitle = name[0];

                    // name[0] becomes the title and name[1] the filter. Positions BASE_INDEX+1
                    // through BASE_INDEX+genreNames.length select a genre; any other position
                    // selects a category. For example, with BASE_INDEX 7 and 10 genres, positions
                    // 8 to 17 are genres. A null name does nothing.
                    if (position >= AppHelper.BASE_INDEX + 1 &&
                            position < AppHelper.BASE_INDEX + 1 + MenuData3.genreNames.length) {

                        AppHelper.genreFilter = name[1];
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, HomeFragment.newInstance())
                                .commit();
                    } else {
                        AppHelper.categoryFilter = name[1];
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, HomeFragment.newInstance())
                                .commit();
                    }

                }
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int vId = item.getItemId();

        // Opening the search item starts with an empty query.
        if (item.getItemId() == R.id.action_search) {
            mSearchView.setQuery("", false);
        }

        // Sort items map to 1, 2 or 3, are stored in OTHER_SORT, and the current list fragment is
        // replaced by a new instance that reads the new order. Any other item leaves f at 0 and
        // changes nothing here.
        if (mTitle.equals(AppHelper.getStringRes(R.string.menu_follow)) ||
                mTitle.equals(AppHelper.getStringRes(R.string.menu_favorite)) ||
                mTitle.equals(AppHelper.getStringRes(R.string.menu_download))
        ) {

            int f = 0;
            if (vId == R.id.sortAZ) f = 1;
            if (vId == R.id.sortTime) f = 2;
            if (vId == R.id.sortRecent) f = 3;
            if (f > 0) {
                item.setChecked(true);

                SharedPreferences prefs = getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("OTHER_SORT", f);
                editor.apply();

                if (mTitle.equals(AppHelper.getStringRes(R.string.menu_favorite)))
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, FavoritesFragment.newInstance())
                            .commit();
                else if (mTitle.equals(AppHelper.getStringRes(R.string.menu_follow)))
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, FollowFragment.newInstance())
                            .commit();
                else if (mTitle.equals(AppHelper.getStringRes(R.string.menu_download))) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, DownloadFragment.newInstance())
                            .commit();
                }
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false keeps the default behaviour, so typing alone starts no search.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String keyword) {

        // An empty keyword is ignored; otherwise the query is stored in the static field before
        // SearchFragment is committed, and focus is cleared to drop the keyboard. Returning false
        // lets the SearchView run its default submit handling as well.
        if (!keyword.isEmpty()) {

            FragmentManager fragmentManager = getSupportFragmentManager();

            AppHelper.searchQuery = keyword;

            fragmentManager.beginTransaction()
                    .replace(R.id.container, SearchFragment.newInstance())
                    .commit();

            mSearchView.clearFocus();

        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // Orientation is reapplied on each resume so a changed setting takes effect; any error
            // is printed and the current orientation kept.
            setRequestedOrientation(AppHelper.getInstance().getOrientation(this));

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void onSectionAttached(int number) {
        // Numbers 1 to 7 follow the same section order as drawer positions 0 to 6; any other
        // number leaves mTitle as set elsewhere, such as a genre or category name.
        switch (number) {
            case 1:
                mTitle = AppHelper.getStringRes(R.string.menu_home);
                break;
            case 2:
                mTitle = AppHelper.getStringRes(R.string.menu_favorite);
                break;
            case 3:
                mTitle = AppHelper.getStringRes(R.string.menu_follow);
                break;
            case 4:
                mTitle = AppHelper.getStringRes(R.string.menu_download);
                break;
            case 5:
                mTitle = AppHelper.getStringRes(R.string.menu_recent);
                break;
            case 6:
                mTitle = AppHelper.getStringRes(R.string.menu_setting);
                break;
            case 7:
                mTitle = AppHelper.getStringRes(R.string.menu_comment);
                break;
        }
    }

    public void restoreActionBar() {
        // This method relies on the activity having an action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(mTitle);
    }

    public void showBadgeComments() {
        // The comment count arrives as text and is parsed as an integer; a non-numeric result is
        // printed and the badge left unchanged.
        new AppHelper.CommentCountTask(AppHelper.BASE_URL + "AnimeThai", count -> {

            try {
                if (mNavigationDrawerFragment != null)
                    mNavigationDrawerFragment.setCommentsBadge(Integer.parseInt(count));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        })
                .executeOnExecutor(AppHelper.executor, new Void[0]);
    }

    /**
     * Counts favorites whose stored record reports updates on the calling thread, then posts the
     * count to the drawer on the UI thread; any failure while counting leaves the badge unchanged.
     */
    public void showBadgeFavorites() {

        try {
            final List<String> list = AppHelper.getInstance().getStorage(this).getList("FAVORITES");
            int count = 0;

            for (String it : list) {
                if (AnimeStorage.hasUpdates(it)) count++;
            }
            final int fcount = count;

            this.runOnUiThread(() -> {
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setFavoritesBadge(fcount);
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same counting as showBadgeFavorites, over the FOLLOW list and the follow badge.
     */
    public void showBadgeFollow() {

        try {
            final List<String> list = AppHelper.getInstance().getStorage(this).getList("FOLLOW");
            int count = 0;

            for (String it : list) {
                if (AnimeStorage.hasUpdates(it)) count++;
            }

            final int fcount = count;

            this.runOnUiThread(() -> {
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setFollowBadge(fcount);
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
      Safe Start Activity
     */
    public static void startActivitySafe(Activity activity, Intent intent) {
        // Logs a fixed marker line before each start. A null intent is ignored, while
        // ActivityNotFoundException still reaches the caller, which checkMessage relies on for its
        // store-page fallback.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
