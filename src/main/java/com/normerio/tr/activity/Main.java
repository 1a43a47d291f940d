/*
 * Main screen of the app: a navigation drawer swaps fragments into one container, and the action
 * bar menu, sort choices and back behaviour follow the current section title held in mTitle.
 * onCreate sets the language, anime source and preference names, then runs initMain. initMain
 * starts background threads for config loading, the drawer badge counts and network checks
 * (ad-free account, download repair, a remote message and update polling). Sort choices are saved
 * in the "AnimeTurkishInfo" preferences, and changing one rebuilds the current fragment so it
 * picks up the new order. Several static AppHelper fields carry the filters and search query to
 * the fragments.
 */
package com.normerio.tr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.normerio.tr.common.AnimeItem;
import com.normerio.tr.common.AnimeUpdateService;
import com.normerio.tr.notifications.NotificationEventReceiver;
import com.normerio.tr.notifications.NotificationIntentService;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.AdsManager;
import app.core.AnimeRepository;
import core.AnimeStorage;

/**
 * The drawer fragment reports selections through DrawerItemListener, and this activity is the
 * query listener for the search view that setupSearchView configures.
 */
public class Main extends AppCompatActivity
        implements NavigationDrawerFragment.DrawerItemListener, SearchView.OnQueryTextListener {

    /**
     * Found in the layout during onCreate; every key, menu and badge path checks it for null
     * before use.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Created once in onCreate and reused whenever the comments section is opened, so that section
     * keeps one instance for the life of the activity.
     */
    private CommentFragment commentFragment;
    /**
     * Non-null only while the settings section is shown: onNavigationDrawerItemSelected clears it
     * on every navigation and sets it for position 5.
     */
    private SettingFragment settingFragment;
    /**
     * Current section title; it picks the menu in onCreateOptionsMenu and the sort branch in
     * onOptionsItemSelected, and it is the action bar title.
     */
    private String mTitle;
    private SearchView mSearchView;
    /**
     * Volatile because initMain reads and sets it on the UI thread while runBadge clears it on the
     * badge thread.
     */
    private volatile boolean isLoadingBadge = false;
    /**
     * Static, so the time of the last back press outlives this activity instance within the
     * process.
     */
    private static long back_pressed;

    /**
     * Runs the three badge refreshes one after another on one background thread, then clears the
     * flag so a later initMain can start another refresh.
     */
    private Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    /**
     * Drives the drawer from a remote control or hardware keys, acting only on key release so each
     * press is handled once.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Drawer handling needs both the action bar and the drawer fragment; otherwise the event
        // goes straight to the default dispatch.
        if (getSupportActionBar() != null && mNavigationDrawerFragment != null &
                event.getAction() == KeyEvent.ACTION_UP) {
            int key = event.getKeyCode();
            // The menu key clears focus first so the focused view does not keep the key, then
            // calls touchDrawer, whether the drawer is open or closed.
            if (key == KeyEvent.KEYCODE_MENU) {
                if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                mNavigationDrawerFragment.touchDrawer();
                return true;
            } else {
                // While the drawer is open, up and down move the drawer selection, center opens
                // the selected entry and right calls touchDrawer; each handled key returns true so
                // it does not also reach the focused view.
                if (mNavigationDrawerFragment.isDrawerOpen()) {
                    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                        mNavigationDrawerFragment.scrollAndSelectDown();
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_UP) {
                        mNavigationDrawerFragment.scrollAndSelectUp();
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_CENTER) {
                        mNavigationDrawerFragment.openSelected();
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        mNavigationDrawerFragment.touchDrawer();
                        return true;
                    }
                } else {
                    // While the drawer is closed, only left is taken over, to call touchDrawer;
                    // any other key falls through to normal dispatch.
                    if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
                        mNavigationDrawerFragment.touchDrawer();
                        return true;
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Results are forwarded only while the settings section is current, since settingFragment is
     * null in every other section.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (settingFragment != null) {
            settingFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Exit needs two presses within 3000 ms. With back_pressed at 0 and a press at time 10000,
     * 3000 is not greater than 10000, so only the toast shows and back_pressed becomes 10000; a
     * press at 12000 gives 13000 > 12000 and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            // On Lollipop and later the task is also removed from recents; older versions only
            // finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAndRemoveTask();
            else finish();
        } else
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        // Set on every press, so a slow second press only restarts the 3000 ms window.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the inflated layout uses the chosen language.
        AppHelper.applyLanguage(this, AppHelper.getInstance().getLanguage(this));

        // The source is read from "RootInfo" only when the static field is still null, so an
        // already set value is kept; it is lowercased, and a missing entry gives an empty string.
        if (AppHelper.animeSource == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String animeSource = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.setAnimeSource(getApplicationContext(), animeSource);
            AppHelper.animeSource = animeSource;
        }

        setContentView(R.layout.act_main_tr);
        // These static preference names are set before initMain, which runs code that may read
        // them through AppHelper.
        AppHelper.infoPrefsName = "AnimeTurkishInfo";
        AppHelper.settingsPrefsName = "AnimeTurkish_preferences";

        // Stops the notification service if it is running; initMain then schedules notification
        // work again if notifications are enabled.
        if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
            AppHelper.getInstance().getAppContext().stopService(new Intent(this, NotificationIntentService.class));
        }
        mNavigationDrawerFragment =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Home is the starting title until the drawer reports a section.
        mTitle = AppHelper.getText(R.string.menu_home);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        commentFragment = CommentFragment.newInstance();
        initMain();
    }

    /**
     * Builds the menu only while the drawer is closed; with the drawer open the default menu is
     * used and the action bar title is not reset.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {
            // An empty title falls back to Home so the comparisons below always have a section to
            // match.
            if (AppHelper.isEmptyTitle(mTitle)) {
                mTitle = AppHelper.getText(R.string.menu_home);
            }
            if (AppHelper.getText(R.string.menu_recent).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.recent, menu);
            } else if (AppHelper.getText(R.string.menu_favorite).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.favorites, menu);
                editSetting(menu);
                SharedPreferences item = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                // OTHER_SORT uses 1 for A to Z, 2 for time and 3 for recent; the default 3 and any
                // other value check the recent item. Favorites, follow and download share this one
                // key.
                int key = item.getInt("OTHER_SORT", 3);
                switch (key) {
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

            } else if (AppHelper.getText(R.string.menu_follow).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.follow, menu);
                editSetting(menu);
                SharedPreferences item = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                int key = item.getInt("OTHER_SORT", 3);
                switch (key) {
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
            } else if (AppHelper.getText(R.string.menu_download).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.download, menu);
                editSetting(menu);
                SharedPreferences item = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                int key = item.getInt("OTHER_SORT", 3);
                switch (key) {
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
            } else if (AppHelper.getText(R.string.menu_setting).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.setting, menu);
            } else if (AppHelper.getText(R.string.menu_comment).contentEquals(mTitle)) {
                // the comments section has no options menu
                ;
            } else if (getString(R.string.menu_home).contentEquals(mTitle)) {
                getMenuInflater().inflate(R.menu.main_tr, menu);
                SharedPreferences item = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                // ANIME_SORT uses 0 last, 1 new, 2 popular; a missing or unknown value checks
                // sortLast.
                int key = item.getInt("ANIME_SORT", 0);
                switch (key) {
                    case 0:
                        menu.findItem(R.id.sortLast).setChecked(true);
                        break;
                    case 1:
                        menu.findItem(R.id.sortNew).setChecked(true);
                        break;
                    case 2:
                        menu.findItem(R.id.sortPopular).setChecked(true);
                        break;
                    default:
                        menu.findItem(R.id.sortLast).setChecked(true);
                        break;
                }
            } else {
                // Any title that matches none of the fixed sections is a category chosen in the
                // drawer, which gets the genre menu.
                getMenuInflater().inflate(R.menu.genres_tr, menu);
                SharedPreferences item = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                // ANIME_GENRES_SORT uses 0 to 4 for alpha, rate, popular, time and good rate; the
                // default 2 checks popular and an unknown value checks time.
                int key = item.getInt("ANIME_GENRES_SORT", 2);
                switch (key) {
                    case 0:
                        menu.findItem(R.id.sortAlpha).setChecked(true);
                        break;
                    case 1:
                        menu.findItem(R.id.sortRate).setChecked(true);
                        break;
                    case 2:
                        menu.findItem(R.id.sortPopular).setChecked(true);
                        break;
                    case 3:
                        menu.findItem(R.id.sortTime).setChecked(true);
                        break;
                    case 4:
                        menu.findItem(R.id.sortGoodRate).setChecked(true);
                        break;
                    default:
                        menu.findItem(R.id.sortTime).setChecked(true);
                        break;
                }
            }
            // The title is set after the menu is built so the bar shows the section the menu was
            // built for.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only calls through to the superclass; the background threads started in initMain are not
     * stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String[] category) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppHelper.categoryFilter = "";
        AppHelper.genreFilter = "";
        AppHelper.searchQuery = "";
        settingFragment = null;
        // A pending section set elsewhere overrides the tapped position once and is then reset to
        // 0.
        if (AppHelper.pendingSection > 0) {
            position = AppHelper.pendingSection;
            AppHelper.pendingSection = 0;
        }
        // Positions 0 to 6 map to home, favorites, follow, download, recent, settings and
        // comments; a new fragment replaces the container each time, except comments, which reuses
        // one instance.
        if (position == 0) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, HomeFragment.newInstance()).commit();
        } else if (position == 1) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FavoritesFragment.newInstance()).commit();
        } else if (position == 2) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FollowFragment.newInstance()).commit();
        } else if (position == 3) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, DownloadFragment.newInstance()).commit();
        } else if (position == 4) {
            fragmentManager.beginTransaction()
                    .replace(R.id.container, RecentFragment.newInstance()).commit();
        } else if (position == 5) {
            settingFragment = SettingFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, settingFragment).commit();
        } else if (position == 6) {
            if (commentFragment == null) commentFragment = CommentFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, commentFragment).commit();
        } else if (category != null) {
            mTitle = category[0];
            AppHelper.categoryFilter = category[1];
            fragmentManager.beginTransaction()
                    .replace(R.id.container, HomeFragment.newInstance()).commit();
        }
    }

    /**
     * Search opens a separate activity; every other item is treated as a possible sort choice for
     * the current section, and the item always continues to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            safeStartActivity(this, new Intent(this, Search.class));
        }

        // Favorites, follow and download share OTHER_SORT with codes 1 to 3, matching what
        // onCreateOptionsMenu checks; ids that are not sort items leave key at 0 and change
        // nothing.
        if (mTitle.equals(AppHelper.getText(R.string.menu_follow)) ||
                mTitle.equals(AppHelper.getText(R.string.menu_favorite)) ||
                mTitle.equals(AppHelper.getText(R.string.menu_download))) {
            int key = 0;
            if (id == R.id.sortAZ) key = 1;
            if (id == R.id.sortTime) key = 2;
            if (id == R.id.sortRecent) key = 3;
            if (key > 0) {
                item.setChecked(true);
                SharedPreferences prefs = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("OTHER_SORT", key);
                editor.apply();
                // The fragment of the current section is rebuilt so it reads the saved sort.
                if (mTitle.equals(AppHelper.getText(R.string.menu_favorite)))
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
                else if (mTitle.equals(AppHelper.getText(R.string.menu_follow)))
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, FollowFragment.newInstance()).commit();
                else if (mTitle.equals(AppHelper.getText(R.string.menu_download)))
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
            }
        } else if (getString(R.string.menu_home).contentEquals(mTitle)) {
            // Home uses ANIME_SORT codes 0 to 2; -1 means the item was not a home sort entry.
            int key = -1;
            if (id == R.id.sortLast) key = 0;
            if (id == R.id.sortNew) key = 1;
            if (id == R.id.sortPopular) key = 2;
            if (key >= 0) {
                item.setChecked(true);
                SharedPreferences prefs = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ANIME_SORT", key);
                editor.apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            }
        } else {
            // Category screens use ANIME_GENRES_SORT codes 0 to 4, and HomeFragment is rebuilt
            // because categories are shown in it.
            int key = -1;
            if (id == R.id.sortAlpha) key = 0;
            if (id == R.id.sortRate) key = 1;
            if (id == R.id.sortPopular) key = 2;
            if (id == R.id.sortTime) key = 3;
            if (id == R.id.sortGoodRate) key = 4;
            if (key >= 0) {
                item.setChecked(true);
                SharedPreferences prefs = getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ANIME_GENRES_SORT", key);
                editor.apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * An empty query is ignored; otherwise the query goes into AppHelper.searchQuery before
     * SearchFragment is created to read it.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.isEmpty()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            AppHelper.searchQuery = query;
            fragmentManager.beginTransaction()
                    .replace(R.id.container, SearchFragment.newInstance()).commit();
            // Clearing focus triggers the focus listener from setupSearchView, which hides the
            // keyboard.
            mSearchView.clearFocus();
        }
        // Returning false leaves the search view's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Orientation comes from the app setting on each resume; any failure is only logged,
            // so the current orientation stays.
            setRequestedOrientation(AppHelper.getInstance().getOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Numbers 1 to 7 give the fixed section titles; any other number leaves mTitle as it was,
     * which keeps a category title set during drawer selection.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = AppHelper.getText(R.string.menu_home);
                break;
            case 2:
                mTitle = AppHelper.getText(R.string.menu_favorite);
                break;
            case 3:
                mTitle = AppHelper.getText(R.string.menu_follow);
                break;
            case 4:
                mTitle = AppHelper.getText(R.string.menu_download);
                break;
            case 5:
                mTitle = AppHelper.getText(R.string.menu_recent);
                break;
            case 6:
                mTitle = AppHelper.getText(R.string.menu_setting);
                break;
            case 7:
                mTitle = AppHelper.getText(R.string.menu_comment);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the saved favorite and follow lists to the update service; initMain calls it only when
     * notifications are disabled.
     */
    private void checkAnimeUpdate() {
        Intent intent = new Intent(this, AnimeUpdateService.class);
        intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStorage(this).getList("FAVORITES"));
        intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStorage(this).getList("FOLLOW"));
        startService(intent);
    }

    /**
     * Runs on the background network thread. The remote text is split into lines and the stored
     * email, lowercased and trimmed, must match one line exactly; a match saves removeads and
     * disables ads. An empty stored email never matches, and any failure is only logged.
     */
    private void checkAccount() {
        try {
            String url = String.format(AppHelper.ACCOUNT_URL_FORMAT, getPackageName());
            List<String> emailList = Arrays.asList(AppHelper.readUrlText(url).split("\n"));
            SharedPreferences prefs = getSharedPreferences("AnimeTurkishInfo", MODE_PRIVATE);
            String enteredEmail = prefs.getString("Email", "").toLowerCase().trim();
            if (!enteredEmail.isEmpty() && emailList.contains(enteredEmail)) {
                AppHelper.getInstance().getPreferences().putBoolean("removeads", true);
                AdsManager.disabled = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background network thread and shows a dialog only when the remote text has a
     * message line and a link line.
     */
    private void checkMessage() {
        String textMsg = "";
        String textLink = "";
        try {
            String url = AppHelper.MESSAGE_URL_PREFIX + getPackageName() + ".msg";
            String[] msg = AppHelper.readUrlText(url).split("\n");
            if (msg.length > 1) {
                textMsg = msg[0];
                textLink = msg[1];
            }
            // An optional third line is a version: if AppHelper.parseVersion of the installed
            // versionName is at least parseVersion of that line, the message is dropped.
            if (msg.length > 2) {
                String versionCode = msg[2];
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                if (AppHelper.parseVersion(versionName) >= AppHelper.parseVersion(versionCode)) {
                    textMsg = "";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (textMsg != null && !textMsg.isEmpty()) {
            final String titleMsg = textMsg;
            final String titleLink = textLink;
            // The dialog must be built on the UI thread, and it is skipped if the activity is
            // already finishing when the post runs.
            runOnUiThread(() -> {
                if (isFinishing()) return;
                AlertDialog alertDialog = new AlertDialog.Builder(Main.this).create();
                alertDialog.setMessage(titleMsg);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getText(R.string.msg_yes),
                        (dialog, which) -> {
                            // A link not starting with "http" is a package id: the store app URI
                            // is tried first and the web page is the fallback, reached because
                            // safeStartActivity lets ActivityNotFoundException propagate.
                            if (!titleLink.startsWith("http")) {
                                try {
                                    safeStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + titleLink)));
                                } catch (ActivityNotFoundException e) {
                                    safeStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + titleLink)));
                                }
                            } else {
                                safeStartActivity(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse(titleLink)));
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getText(R.string.msg_no),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            });
        }
    }

    /**
     * Repairs saved download records against the files on disk.
     */
    private void checkDownloadAnime() {
        try {
            ArrayList<String> urls = AppHelper.getInstance().getStorage(this).getList("DOWNLOAD");
            // The stored list is reversed before the walk, so the records are processed from the
            // end of the list first.
            Collections.reverse(urls);
            for (String downloadUrl : urls) {
                if (AnimeStorage.isDownloaded(downloadUrl)) {
                    Anime anime = AnimeStorage.getAnime(downloadUrl);
                    if (anime != null) {
                        for (Anime.Episode2 episode : anime.episodes) {
                            // Episode file paths are relative to the download directory; for url
                            // "abc" and fileName "ep1" the checked path is "abc/ep1.mp4".
                            String path = downloadUrl + "/" + episode.fileName + ".mp4";
                            // An episode in state 2 whose file is gone is moved back to state 1.
                            if (episode.downloadState == 2 && !AppHelper.fileExists(path, AppHelper.downloadDir))
                                episode.downloadState = 1;
                            // Byte progress is zeroed for every episode.
                            episode.downloadedBytes = 0L;
                        }
                        // The stored size is replaced by the measured size of the folder on disk.
                        anime.size = AppHelper.getInstance().getDirSize(AppHelper.downloadDir + "/" + downloadUrl);
                        AnimeStorage.saveAnime(anime);
                        // An anime marked downloaded gets a download entry again if it lacks one;
                        // any failure ends the whole pass and is only logged.
                        if (anime.downloaded && !AppHelper.getInstance().hasDownloadEntry(downloadUrl))
                            AppHelper.getInstance().putDownloadEntry(downloadUrl, new AnimeItem(downloadUrl));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles edit mode: edit shows ok and cancel and hides itself, and ok or cancel reverse it.
     * Each listener returns false, so the click also reaches onOptionsItemSelected.
     */
    private void editSetting(final Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
            menu.findItem(R.id.action_ok).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener listener = item -> {
            menu.findItem(R.id.action_ok).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(listener);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(listener);
    }

    /**
     * Called once from onCreate after the drawer is set up; app state is initialised before any
     * preference or setup call.
     */
    private void initMain() {
        AppHelper.initAppState(this);
        // Ads start only if the account check of an earlier run has not already disabled them.
        AppHelper.getInstance().getPreferences().putBoolean("ConfirmSSL", true);
        AppHelper.getInstance().setup(this);
        if (!AdsManager.disabled) AdsManager.initAds(this);

        // With notifications on, shown notifications are cleared and update checks are scheduled:
        // a sync job above API 25, an alarm on older versions.
        if (AppHelper.getInstance().isNotificationEnabled(this)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                AnimeRepository.getInstance().scheduleSyncJob(this);
            else
                NotificationEventReceiver.setupAlarm(this);
        }

        AppHelper.getInstance().refresh(this);

        // Copies the WebView cookies for each known host into AppHelper.cookies; hosts without a
        // cookie are skipped.
        for (String url : AnimeRepository.hostUrls) {
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) AppHelper.cookies.put(url, cookie);
        }

        AppHelper.createNotificationChannels(this, "AnimeTurkish_DL", "AnimeTurkish_CV");

        // Config loads first, then the HomeFragment.configRead latch is counted down so code
        // waiting on it can continue, and only then is the anime list fetched.
        new Thread(() -> {
            AnimeRepository.getInstance().loadConfig();
            HomeFragment.configRead.countDown();
            AnimeRepository.getInstance().getAnimeList();
        }).start();
        // The flag stops a second badge thread from starting while one is still running.
        if (!isLoadingBadge) {
            isLoadingBadge = true;
            new Thread(runBadge).start();
        }
        // Network checks run at minimum priority and only when a network is available; polling
        // through checkAnimeUpdate runs only when notifications are off, since scheduled checks
        // cover the other case.
        Thread t = new Thread(() -> {
            if (AppHelper.isNetworkAvailable(this)) {
                if (!AdsManager.disabled) checkAccount();
                checkDownloadAnime();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationEnabled(AppHelper.getInstance().getAppContext()))
                    checkAnimeUpdate();
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Requires mSearchView to be set first. Closing the search clears the query and returns to
     * HomeFragment; losing focus hides the keyboard.
     */
    private void setupSearchView(MenuItem searchItem) {
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.searchQuery = "";
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, HomeFragment.newInstance()).commit();
            return true;
        });
        mSearchView.setOnQueryTextFocusChangeListener((View view, boolean hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    /**
     * Uses mTitle as the bar title and sets the standard navigation mode.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    public void showBadgeComments() {
        // Fetches the comment count on AppHelper.executor; a result that does not parse as an
        // integer is caught and leaves the badge as it was.
        new AppHelper.CommentCountTask(AppHelper.BASE_URL + "AnimeTurkish", result -> {
            try {
                if (mNavigationDrawerFragment != null)
                    mNavigationDrawerFragment.setCommentsBadge(Integer.parseInt(result));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }).executeOnExecutor(AppHelper.executor);
    }

    /**
     * Runs on the badge thread: counts favorites whose link is marked, so 5 favorites with 2
     * marked give a badge of 2, and then posts the count to the UI thread.
     */
    public void showBadgeFavorites() {
        try {
            int count = 0;
            ArrayList<String> list = AppHelper.getInstance().getStorage(this).getList("FAVORITES");
            for (String link : list) if (AnimeStorage.isMarked(link)) count++;
            final int titleCount = count;
            runOnUiThread(() -> {
                if (mNavigationDrawerFragment != null)
                    mNavigationDrawerFragment.setFavoritesBadge(titleCount);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same counting as the favorites badge, over the FOLLOW list.
     */
    public void showBadgeFollow() {
        try {
            int count = 0;
            ArrayList<String> list = AppHelper.getInstance().getStorage(this).getList("FOLLOW");
            for (String link : list) if (AnimeStorage.isMarked(link)) count++;
            final int titleCount = count;
            runOnUiThread(() -> {
                if (mNavigationDrawerFragment != null)
                    mNavigationDrawerFragment.setFollowBadge(titleCount);
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Logs the call, then starts the activity; a null intent is ignored.
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Exceptions from startActivity are not caught here, so callers such as checkMessage can
        // handle ActivityNotFoundException.
        activity.startActivity(intent);
    }
}
