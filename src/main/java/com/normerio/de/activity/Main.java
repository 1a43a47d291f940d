/*
 * Hosts the main screen: a navigation drawer swaps fragments into the container, and the options
 * menu is built from the current section title held in mTitle. onCreate applies the theme, loads
 * the anime source once per process, wires the drawer and then calls initMain, which starts ads,
 * notification scheduling, cookie capture and tracking. initMain also starts background threads
 * for sync, for the drawer badges, and a low-priority thread for the account, download, message
 * and update checks. Drawer choices clear the shared AppHelper filter and search fields before a
 * fragment is shown. Sort choices are written to the "AnimeGermanInfo" preferences, which the menu
 * reads back to check the matching item, and a D-pad can drive the drawer through
 * dispatchKeyEvent.
 */
package com.normerio.de.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.normerio.de.common.AnimeUpdateService;
import com.normerio.de.common.DownloadRecord;
import com.normerio.de.notifications.NotificationEventReceiver;
import com.normerio.de.notifications.NotificationIntentService;
import com.normerio.module.Anime;
import com.safedk.android.utils.Logger;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.BackgroundJobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Main extends AppCompatActivity implements NavigationDrawerFragment.OnNavigationDrawerItemSelectedListener, SearchView.OnQueryTextListener {
    /**
     * Time in milliseconds of the last back press, compared by onBackPressed against a 3000 ms
     * window; static, so it is shared by every instance of this activity.
     */
    private static long back_pressed;
    private CommentFragment commentFragment;
    /**
     * Stops initMain from starting a second badge thread while one is still running; volatile
     * because runBadge clears it on a worker thread while initMain reads it on the main thread.
     */
    private volatile boolean isLoadingBadge = false;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private SearchView mSearchView;
    private String mTitle;
    private SettingFragment settingFragment;
    /**
     * Runs on a worker thread started by initMain; each badge method posts its own UI update, and
     * the flag is cleared only after all three have returned.
     */
    private final Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    private void checkAccount() {
        try {
            // Downloads a newline-separated list whose address is built from the package name,
            // then looks for the saved email, lowercased and trimmed, as an exact whole line; it
            // does network work, so it is only called from the background thread in initMain.
            List<String> lines = Arrays.asList(AppHelper.fetchText(String.format(AppHelper.ACCOUNT_URL_FORMAT, getPackageName())).split("\n"));
            String mail = getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
            // An empty saved email never unlocks anything, even if the list holds an empty line.
            if (!mail.isEmpty() && lines.contains(mail)) {
                AppHelper.core().prefs().putFlag("removeads", true);
                AdsManager.disabled = true;
            }
        } catch (Throwable t) {
            // Any network or parsing failure is only logged, and the ad flags stay as they were.
            t.printStackTrace();
        }
    }

    private void checkAnimeUpdate() {
        // Hands the current FAVORITES and FOLLOW name lists to AnimeUpdateService as extras;
        // initMain calls this only when notifications are off.
        Intent intent = new Intent(this, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", AppHelper.core().store(this).list("FAVORITES"));
        intent.putStringArrayListExtra("FOLLOW", AppHelper.core().store(this).list("FOLLOW"));
        startService(intent);
    }

    private void checkDownloadAnime() {
        try {
            // Brings saved download state into line with the files on disk, walking the DOWNLOAD
            // names in the reverse of their stored order.
            ArrayList<String> names = AppHelper.core().store(this).list("DOWNLOAD");
            Collections.reverse(names);
            for (String name : names) {
                if (AnimeStorage.exists(name)) {
                    Anime anime = AnimeStorage.load(name);
                    if (anime != null) {
                        for (Anime.Episode2 episode : anime.episodes) {
                            // An episode in state 2 whose video file is gone is set back to state
                            // 1; for anime "X" and fileName "ep1" the file checked is "X/ep1.mp4"
                            // under downloadDir.
                            if (episode.downloadState == 2 && !AppHelper.fileExists(name + "/" + episode.fileName + ".mp4", AppHelper.downloadDir)) {
                                episode.downloadState = 1;
                            }
                            // Byte progress is reset for every episode, whatever its state,
                            // because no download is running at launch.
                            episode.downloadedBytes = 0;
                        }
                        // The size is measured again from the anime's folder, so it matches the
                        // files that are really there.
                        anime.size = AppHelper.core().sizeOf(AppHelper.downloadDir + "/" + name);
                        AnimeStorage.save(anime);
                        // A record is added only when none exists yet, so repeated launches do not
                        // replace existing records.
                        if (anime.downloaded && !AppHelper.core().hasDownloadRecord(name)) {
                            AppHelper.core().putDownloadRecord(name, new DownloadRecord(name));
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    private void checkMessage() {
        String title = "";
        String link = "";
        try {
            String[] msg = AppHelper.fetchText(AppHelper.MESSAGE_URL_PREFIX + getPackageName() + ".msg").split("\n");
            if (msg.length > 1) {
                title = msg[0];
                link = msg[1];
            }
            if (msg.length > 2 && AppHelper.parseVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName) >= AppHelper.parseVersion(msg[2])) {
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (!title.isEmpty()) {
            // Copied into effectively final locals so the lambda below can capture them.
            String msg2 = title;
            String link2 = link;
            runOnUiThread(() -> {
                // The post may run after the activity has begun closing, and a dialog must not be
                // shown on a finishing activity.
                if (!isFinishing()) {
                    AlertDialog alert = new AlertDialog.Builder(this).create();
                    alert.setMessage(msg2);
                    // -1 is the positive button and -2 the negative one, in AlertDialog's button
                    // constants.
                    alert.setButton(-1, AppHelper.string(R.string.msg_yes), (dialog, which) -> {
                        // A link that does not start with "http" is treated as an app id: the
                        // market scheme is tried first, and when no app handles it the store web
                        // page for the same id is opened instead.
                        if (!link2.startsWith("http")) {
                            try {
                                Main.startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + link2)));
                            } catch (ActivityNotFoundException e) {
                                Main.startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + link2)));
                            }
                        } else {
                            Main.startActivitySafely(this, new Intent("android.intent.action.VIEW", Uri.parse(link2)));
                        }
                    });
                    alert.setButton(-2, AppHelper.string(R.string.msg_no), (dialog, which) -> dialog.dismiss());
                    alert.show();
                }
            });
        }
    }

    /**
     * Toggles the edit, ok and cancel items of the menu
     *
     * @param menu The menu holding the edit items
     */
    private void editSetting(Menu menu) {
        // Edit shows ok and cancel and hides itself, while ok and cancel both restore the edit
        // item; returning false leaves the click unconsumed, so onOptionsItemSelected and fragment
        // handlers still receive it.
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item2 -> {
            menu.findItem(R.id.action_ok).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener editDoneListener = item2 -> {
            menu.findItem(R.id.action_ok).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(editDoneListener);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(editDoneListener);
    }

    private void initMain() {
        // Paths, preferences and the core attachment are set up before anything else in this
        // method uses AppHelper.core().
        AppHelper.initPaths(this);
        AppHelper.core().prefs().putFlag("ConfirmSSL", true);
        AppHelper.core().attach(this);
        if (!AdsManager.disabled) {
            AdsManager.initAds(this);
        }

        // When notifications are on, already posted notifications are cleared and background
        // checks are scheduled: through BackgroundJobs above API 25 (N_MR1), through an alarm on
        // older releases.
        if (AppHelper.core().hasNotifications(this)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                BackgroundJobs.instance().schedule(this);
            } else {
                NotificationEventReceiver.setupAlarm(this);
            }
        }

        AppHelper.core().refresh(this);

        // update cookies
        for (String domain : BackgroundJobs.cookieDomains) {
            String cookie = CookieManager.getInstance().getCookie(domain);
            if (cookie != null) {
                AppHelper.cookies.put(domain, cookie);
            }
        }

        AppHelper.initTracking(this, "AnimeGerman_DL", "AnimeGerman_CV");

        // sync
        new Thread(BackgroundJobs.instance()::syncAll).start();

        // show badge
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            new Thread(runBadge).start();
        }

        // other tasks
        Thread others = new Thread(() -> {
            // Nothing here runs offline. The account check is skipped once ads are disabled, and
            // the update service starts only when notifications are off, the opposite of the
            // scheduling branch above.
            if (AppHelper.isOnline(this)) {
                if (!AdsManager.disabled) {
                    checkAccount();
                }
                checkDownloadAnime();
                checkMessage();
                if (!AppHelper.core().hasNotifications(AppHelper.core().appContext())) {
                    checkAnimeUpdate();
                }
            }
        });
        // Minimum priority keeps these checks from competing with UI work during startup.
        others.setPriority(Thread.MIN_PRIORITY);
        others.start();
    }

    /**
     * Set search view
     *
     * @param searchMenuItem The search menu item
     */
    private void setupSearchView(MenuItem searchMenuItem) {
        // Closing the search clears the shared query and shows the home fragment again; returning
        // true tells SearchView the close was handled here.
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.searchQuery = "";
            getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            return true;
        });
        // Hides the soft keyboard as soon as the search field loses focus.
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events are handled here, and only when an action bar and the drawer exist;
        // key-down events and all other cases go to the default dispatch.
        if (getSupportActionBar() == null || !(mNavigationDrawerFragment != null & event.getAction() == KeyEvent.ACTION_UP)) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        // The Menu key always touches the drawer. With the drawer closed only DPAD_LEFT is taken.
        // With it open, up and down move the selection, center opens it and right touches the
        // drawer again.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Focus is cleared first so the focused view does not keep the key events once the
            // drawer is used.
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            mNavigationDrawerFragment.touchDrawer();
            return true;
        } else if (!mNavigationDrawerFragment.isDrawerOpen()) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
                return super.dispatchKeyEvent(event);
            }
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            mNavigationDrawerFragment.touchDrawer();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mNavigationDrawerFragment.scrollAndSelectDown();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mNavigationDrawerFragment.scrollAndSelectUp();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            mNavigationDrawerFragment.openSelected();
            return true;
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.dispatchKeyEvent(event);
        } else {
            mNavigationDrawerFragment.touchDrawer();
            return true;
        }
    }

    public boolean onQueryTextChange(String query) {
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // settingFragment is set only while the settings section is shown, because every drawer
        // selection clears it, so results reach it only from that screen.
        if (settingFragment != null) {
            settingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        // Two presses within 3000 ms exit: a press at 10000 shows the toast, and a press at 12000
        // passes because 10000 + 3000 > 12000. The timestamp is updated on every press.
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, the task is also removed from the recent apps list.
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply theme
        int themeId = AppHelper.core().themeId(this);
        AppHelper.applyTheme(this, themeId);

        // check anime source
        if (AppHelper.animeSource == null) {
            String sourceName = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.loadSource(getApplicationContext(), sourceName);
            AppHelper.animeSource = sourceName;
        }

        setContentView(R.layout.act_main_de);
        // Preference names go into shared AppHelper fields here, before initMain and the fragments
        // read them.
        AppHelper.infoPrefsName = "AnimeGermanInfo";
        AppHelper.settingsPrefsName = "AnimeGerman_preferences";

        // stop service
        if (AppHelper.core().isServiceRunning(NotificationIntentService.class)) {
            AppHelper.core().appContext().stopService(new Intent(this, NotificationIntentService.class));
        }

        // The drawer fragment is declared in the layout, so it can only be found after
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = AppHelper.string(R.string.menu_home);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        commentFragment = CommentFragment.newInstance();
        initMain();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is picked by comparing mTitle with the localized section names, and a blank
        // title counts as home. The comment section gets no items. While the drawer is open, the
        // default menu is used.
        if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
            if (AppHelper.isBlank(mTitle)) {
                mTitle = AppHelper.string(R.string.menu_home);
            }
            if (AppHelper.string(R.string.menu_recent).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.recent, menu);
            } else if (AppHelper.string(R.string.menu_favorite).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.favorites, menu);
                editSetting(menu);
                // Favorites, follow and download share OTHER_SORT with default 3: 1 checks A-Z, 2
                // checks time, and any other value checks recent.
                switch (getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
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
            } else if (AppHelper.string(R.string.menu_follow).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.follow, menu);
                editSetting(menu);
                switch (getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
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
            } else if (AppHelper.string(R.string.menu_download).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.download, menu);
                editSetting(menu);
                switch (getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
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
            } else if (AppHelper.string(R.string.menu_setting).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.setting, menu);
            } else if (AppHelper.string(R.string.menu_comment).contentEquals(mTitle)) {

            } else {
                getMenuInflater().inflate(R.menu.main_de, menu);
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                mSearchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView(searchMenuItem);
                // The home menu reads ANIME_SORT with default 1: 0 checks new, 2 alpha, 3 year,
                // and any other value checks last.
                switch (getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).getInt("ANIME_SORT", 1)) {
                    case 0:
                        menu.findItem(R.id.sortNew).setChecked(true);
                        break;
                    case 2:
                        menu.findItem(R.id.sortAlpha).setChecked(true);
                        break;
                    case 3:
                        menu.findItem(R.id.sortYear).setChecked(true);
                        break;
                    default:
                        menu.findItem(R.id.sortLast).setChecked(true);
                        break;
                }
            }
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onNavigationDrawerItemSelected(int position, String[] categoryInfo) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Filters, the search query and settingFragment are cleared on every selection, so a
        // section never starts with another section's filter.
        AppHelper.categoryFilter = "";
        AppHelper.subFilter = "";
        AppHelper.langFilter = "";
        AppHelper.searchQuery = "";
        settingFragment = null;
        // A positive pendingSection overrides the tapped position once and is then reset to 0.
        if (AppHelper.pendingSection > 0) {
            position = AppHelper.pendingSection;
            AppHelper.pendingSection = 0;
        }
        // Positions 0 to 6 are fixed sections. Higher positions are category entries:
        // categoryInfo[0] becomes the title and categoryInfo[1] fills one filter. If categoryInfo
        // is null, nothing is replaced.
        if (position == 0) {
            fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        } else if (position == 1) {
            fragmentManager.beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
        } else if (position == 2) {
            fragmentManager.beginTransaction().replace(R.id.container, FollowFragment.newInstance()).commit();
        } else if (position == 3) {
            fragmentManager.beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
        } else if (position == 4) {
            fragmentManager.beginTransaction().replace(R.id.container, RecentFragment.newInstance()).commit();
        } else if (position == 5) {
            settingFragment = SettingFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.container, settingFragment).commit();
        } else if (position == 6) {
            // The comment fragment is created once and reused, unlike the other sections, which
            // get a new instance each time.
            if (commentFragment == null) {
                commentFragment = CommentFragment.newInstance();
            }
            fragmentManager.beginTransaction().replace(R.id.container, commentFragment).commit();
        } else if (categoryInfo != null) {
            mTitle = categoryInfo[0];
            int primaryStart = AppHelper.BASE_INDEX;
            // Inclusive ranges set the filter. With BASE_INDEX b, 3 primary and 4 secondary
            // sections, positions up to b+3 set subFilter, positions up to b+3+4+1 set langFilter,
            // and higher ones set categoryFilter. An empty primary or secondary array skips its
            // range.
            if (BackgroundJobs.primarySections.length > 0 && position <= BackgroundJobs.primarySections.length + primaryStart) {
                AppHelper.subFilter = categoryInfo[1];
            } else {
                int langStart = primaryStart + BackgroundJobs.primarySections.length;
                if (BackgroundJobs.secondarySections.length > 0 && position <= langStart + BackgroundJobs.secondarySections.length + 1) {
                    AppHelper.langFilter = categoryInfo[1];
                } else {
                    AppHelper.categoryFilter = categoryInfo[1];
                }
            }
            fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int sortMode;
        int id = menuItem.getItemId();
        if (id == R.id.action_search) {
            // Picking the search item first empties the query text.
            mSearchView.setQuery("", false);
        }
        // In favorites, follow and download, the sort items map to OTHER_SORT codes; only codes
        // above zero (A-Z 1, time 2, recent 3) are stored, and the current section fragment is
        // then recreated to apply them.
        if (mTitle.equals(AppHelper.string(R.string.menu_follow)) || mTitle.equals(AppHelper.string(R.string.menu_favorite)) || mTitle.equals(AppHelper.string(R.string.menu_download))) {
            int sortMode2 = -1;
            if (id == R.id.sortNew) {
                sortMode2 = 0;
            }
            if (id == R.id.sortAZ) {
                sortMode2 = 1;
            }
            if (id == R.id.sortTime) {
                sortMode2 = 2;
            }
            if (id == R.id.sortRecent) {
                sortMode2 = 3;
            }
            if (sortMode2 > 0) {
                menuItem.setChecked(true);
                SharedPreferences.Editor editor = getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).edit();
                editor.putInt("OTHER_SORT", sortMode2);
                editor.apply();
                if (mTitle.equals(AppHelper.string(R.string.menu_favorite))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
                } else if (mTitle.equals(AppHelper.string(R.string.menu_follow))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FollowFragment.newInstance()).commit();
                } else if (mTitle.equals(AppHelper.string(R.string.menu_download))) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
                }
            }
        } else {
            // Elsewhere, new, last, alpha and year map to ANIME_SORT codes 0 to 3. Any other item
            // leaves -1 and changes nothing. A stored code recreates the home fragment.
            int sortMode3 = -1;
            if (id == R.id.sortNew) {
                sortMode3 = 0;
            }
            if (id == R.id.sortLast) {
                sortMode3 = 1;
            }
            if (id == R.id.sortAlpha) {
                sortMode3 = 2;
            }
            if (id == R.id.sortYear) {
                sortMode = 3;
            } else {
                sortMode = sortMode3;
            }
            if (sortMode >= 0) {
                menuItem.setChecked(true);
                SharedPreferences.Editor editor2 = getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE).edit();
                editor2.putInt("ANIME_SORT", sortMode);
                editor2.apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        super.onPause();
    }

    public boolean onQueryTextSubmit(String query) {
        // An empty query is ignored; otherwise the shared query is set before SearchFragment is
        // shown, and focus is dropped so the keyboard closes.
        if (!query.isEmpty()) {
            FragmentManager fm = getSupportFragmentManager();
            AppHelper.searchQuery = query;
            fm.beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
            mSearchView.clearFocus();
        }
        return false;
    }

    protected void onResume() {
        super.onResume();
        try {
            // The orientation is applied again on every resume, so a changed setting takes effect
            // when the user returns; a failure is only logged.
            setRequestedOrientation(AppHelper.core().requestedOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onSectionAttached(int section) {
        // Section numbers here start at 1 (home 1 through comment 7), one above the drawer
        // positions in onNavigationDrawerItemSelected; an unknown number keeps the current title.
        switch (section) {
            case 1:
                mTitle = AppHelper.string(R.string.menu_home);
                return;
            case 2:
                mTitle = AppHelper.string(R.string.menu_favorite);
                return;
            case 3:
                mTitle = AppHelper.string(R.string.menu_follow);
                return;
            case 4:
                mTitle = AppHelper.string(R.string.menu_download);
                return;
            case 5:
                mTitle = AppHelper.string(R.string.menu_recent);
                return;
            case 6:
                mTitle = AppHelper.string(R.string.menu_setting);
                return;
            case 7:
                mTitle = AppHelper.string(R.string.menu_comment);
                return;
            default:
                return;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Mode 0 is the action bar's standard navigation mode.
        actionBar.setNavigationMode(0);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    public void showBadgeComments() {
        // The comment count is fetched on AppHelper.executor, and the result must parse as an
        // integer; a non-numeric result is caught and logged, and no badge is set.
        new AppHelper.CommentCountTask(AppHelper.BASE_URL + "AnimeGerman", result -> {
            try {
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setCommentsBadge(Integer.parseInt(result));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }).executeOnExecutor(AppHelper.executor);
    }

    public void showBadgeFavorites() {
        try {
            int favorites = 0;
            // Runs on the badge thread and counts FAVORITES names that AnimeStorage marks, then
            // posts the count to the UI thread, since drawer views must be touched there.
            for (String name : AppHelper.core().store(this).list("FAVORITES")) {
                if (AnimeStorage.isMarked(name)) {
                    favorites++;
                }
            }
            int count = favorites;
            runOnUiThread(() -> {
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setFavoritesBadge(count);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showBadgeFollow() {
        try {
            int follows = 0;
            // Same counting as the favorites badge, over the FOLLOW list.
            for (String name : AppHelper.core().store(this).list("FOLLOW")) {
                if (AnimeStorage.isMarked(name)) {
                    follows++;
                }
            }
            int count = follows;
            runOnUiThread(() -> {
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setFollowBadge(count);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored. ActivityNotFoundException from startActivity reaches the
        // caller, which checkMessage relies on for its web fallback.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
