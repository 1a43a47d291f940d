package com.normerio.shared;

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
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.DownloadJob;
import com.normerio.module.Anime;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import app.core.AdsManager;
import core.AnimeStorage;

/**
 * The main screen of the languages that share it (ar en es id pl pt ru vi), as de's and fr's Main:
 * the navigation drawer and its pages, the options menu of each page, search, the badges, the
 * D-pad, and the start-up work (ads, update checks, downloads left unfinished, the server's
 * message). The language's subclass names its app, layout, services and pages.
 */
public abstract class BaseMain extends AppCompatActivity implements NavigationDrawer.Callbacks, SearchView.OnQueryTextListener {
    /** The page after the seven drawer pages: the search results. */
    protected static final int SEARCH_PAGE = 7;
    private static long back_pressed;
    private final String appName;
    private final int layoutId;
    private final Class<?> updateService;
    private final Class<?> notificationService;
    private final Supplier<Fragment>[] pages;
    /** The number of status rows after the header at AppHelper.MENU_COUNT; the genre rows follow. */
    protected int statusRows = 2;
    private Fragment commentFragment;
    private Fragment settingFragment;
    private volatile boolean isLoadingBadge = false;
    private NavigationDrawer mNavigationDrawerFragment;
    private SearchView mSearchView;
    private String mTitle;
    private final Runnable runBadge = () -> {
        showBadgeComments();
        showBadgeFavorites();
        showBadgeFollow();
        isLoadingBadge = false;
    };

    /**
     * @param appName             the language's app name, e.g. "AnimeOnline": its prefs, folders and comments
     * @param layoutId            the layout with drawer_layout, container and the drawer at navigation_drawer
     * @param updateService       the service that checks the favourites and follows for new episodes
     * @param notificationService the notification service, stopped at start when it still runs
     * @param pages               the language's pages for drawer positions 0-6 (Home, Favorites, Follow, Download, Recent,
     *                            Settings, Comments), then SEARCH_PAGE
     */
    @SafeVarargs
    protected BaseMain(String appName, int layoutId, Class<?> updateService, Class<?> notificationService, Supplier<Fragment>... pages) {
        this.appName = appName;
        this.layoutId = layoutId;
        this.updateService = updateService;
        this.notificationService = notificationService;
        this.pages = pages;
    }

    /** A new page of the language for a drawer position 0-6 (Home, Favorites, Follow, Download, Recent, Settings, Comments) or SEARCH_PAGE. */
    private Fragment newPage(int position) {
        return pages[position].get();
    }

    /** Schedules the update notifications through the language's data (API 26 and above). */
    protected abstract void scheduleUpdates();

    /** Schedules the update notifications with an alarm (up to API 25). */
    protected abstract void setupAlarm();

    /** Loads the language's catalogue; runs on its own thread at start. */
    protected abstract void loadCatalog();

    private SharedPreferences infoPrefs() {
        return getSharedPreferences(appName + "Info", Context.MODE_PRIVATE);
    }

    private void showPage(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void checkAccount() {
        try {
            List<String> lines = Arrays.asList(AppHelper.fetchText(String.format(AppHelper.ACCOUNT_URL_FORMAT, getPackageName())).split("\n"));
            String mail = infoPrefs().getString("Email", "").toLowerCase().trim();
            if (!mail.isEmpty() && lines.contains(mail)) {
                AppHelper.getInstance().putBoolean("removeads", true);
                AdsManager.disabled = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void checkAnimeUpdate() {
        Intent intent = new Intent(this, updateService);
        intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getList("FAVORITES"));
        intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getList("FOLLOW"));
        startService(intent);
    }

    /**
     * An episode marked downloaded whose file is gone is queued again; unfinished downloads go on.
     */
    private void checkDownloadAnime() {
        try {
            ArrayList<String> names = AppHelper.getInstance().getList("DOWNLOAD");
            Collections.reverse(names);
            for (String name : names) {
                Anime anime = AnimeStorage.exists(name) ? AnimeStorage.load(name) : null;
                if (anime == null) {
                    continue;
                }
                for (Anime.Episode2 episode : anime.episodes) {
                    if (episode.downloadState == 2 && !AppHelper.fileExists(name + "/" + episode.fileName + ".mp4", AppHelper.downloadDir)) {
                        episode.downloadState = 1;
                    }
                    episode.downloadedBytes = 0;
                }
                anime.size = AppHelper.getInstance().getFolderSize(AppHelper.downloadDir + "/" + name);
                AnimeStorage.save(anime);
                if (anime.downloaded && !AppHelper.getInstance().hasDownload(name)) {
                    AppHelper.getInstance().addDownload(name, new DownloadJob(name));
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The server's message for this package: the text, a link or package id, and the version from
     * which it is no longer shown.
     */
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
        if (title.isEmpty()) {
            return;
        }
        String message = title;
        String target = link;
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setMessage(message);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
                if (!target.startsWith("http")) {
                    try {
                        startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + target)));
                    } catch (ActivityNotFoundException e) {
                        startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + target)));
                    }
                } else {
                    startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
            alert.show();
        });
    }

    /**
     * Edit shows OK and Cancel, which bring Edit back; the list page does the editing.
     */
    private void editSetting(Menu menu) {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
            menu.findItem(R.id.action_ok).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            return false;
        });
        MenuItem.OnMenuItemClickListener editDoneListener = item -> {
            menu.findItem(R.id.action_ok).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            return false;
        };
        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(editDoneListener);
        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(editDoneListener);
    }

    private void initMain() {
        AppHelper.initPaths(this);
        AppHelper.getInstance().putBoolean("ConfirmSSL", true);
        AppHelper.getInstance().attach(this);
        if (!AdsManager.disabled) {
            AdsManager.initAds(this);
        }
        if (AppHelper.getInstance().isNotificationsEnabled(this)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                scheduleUpdates();
            } else {
                setupAlarm();
            }
        }
        AppHelper.getInstance().refresh(this);
        AppHelper.setStorageKeys(this, appName + "_DL", appName + "_CV");
        new Thread(this::loadCatalog).start();

        if (!isLoadingBadge) {
            isLoadingBadge = true;
            new Thread(runBadge).start();
        }

        Thread others = new Thread(() -> {
            if (AppHelper.isOnline(this)) {
                if (!AdsManager.disabled) {
                    checkAccount();
                }
                checkDownloadAnime();
                checkMessage();
                if (!AppHelper.getInstance().isNotificationsEnabled(this)) {
                    checkAnimeUpdate();
                }
            }
        });
        others.setPriority(Thread.MIN_PRIORITY);
        others.start();
    }

    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(() -> {
            mSearchView.onActionViewCollapsed();
            AppHelper.searchQuery = "";
            showPage(newPage(0));
            return true;
        });
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }

    /**
     * Key releases from a remote: MENU toggles the drawer; in the open drawer UP and DOWN move,
     * CENTER opens and RIGHT closes; LEFT opens the closed drawer.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getSupportActionBar() == null || mNavigationDrawerFragment == null || event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        boolean open = mNavigationDrawerFragment.isDrawerOpen();
        if (keyCode == KeyEvent.KEYCODE_MENU || (!open && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            mNavigationDrawerFragment.touchDrawer();
        } else if (open && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            mNavigationDrawerFragment.scrollAndSelectDown();
        } else if (open && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            mNavigationDrawerFragment.scrollAndSelectUp();
        } else if (open && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            mNavigationDrawerFragment.openSelected();
        } else if (open && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            mNavigationDrawerFragment.touchDrawer();
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.isEmpty()) {
            AppHelper.searchQuery = query;
            showPage(newPage(SEARCH_PAGE));
            mSearchView.clearFocus();
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (settingFragment != null) {
            settingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAndRemoveTask();
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        back_pressed = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyTheme(this, AppHelper.getInstance().getThemeIndex(this));
        if (AppHelper.animeSource == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.init(getApplicationContext(), source);
            AppHelper.animeSource = source;
        }
        AppHelper.infoPrefsName = appName + "Info";
        AppHelper.settingsPrefsName = appName + "_preferences";
        setContentView(layoutId);

        if (AppHelper.getInstance().isServiceRunning(notificationService)) {
            stopService(new Intent(this, notificationService));
        }
        mNavigationDrawerFragment = (NavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getString(R.string.menu_home);
        }
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        commentFragment = newPage(6);
        initMain();
    }

    /**
     * The menu of the page shown, chosen by its title, while the drawer is closed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mNavigationDrawerFragment == null || mNavigationDrawerFragment.isDrawerOpen()) {
            return super.onCreateOptionsMenu(menu);
        }
        if (AppHelper.isBlank(mTitle)) {
            mTitle = AppHelper.getString(R.string.menu_home);
        }
        if (AppHelper.getString(R.string.menu_recent).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.recent, menu);
        } else if (AppHelper.getString(R.string.menu_favorite).contentEquals(mTitle) || AppHelper.getString(R.string.menu_follow).contentEquals(mTitle)
                || AppHelper.getString(R.string.menu_download).contentEquals(mTitle)) {
            getMenuInflater().inflate(AppHelper.getString(R.string.menu_favorite).contentEquals(mTitle) ? R.menu.favorites
                    : AppHelper.getString(R.string.menu_follow).contentEquals(mTitle) ? R.menu.follow : R.menu.download, menu);
            editSetting(menu);
            int sort = infoPrefs().getInt("OTHER_SORT", 3);
            menu.findItem(sort == 1 ? R.id.sortAZ : sort == 2 ? R.id.sortTime : R.id.sortRecent).setChecked(true);
        } else if (AppHelper.getString(R.string.menu_setting).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.setting, menu);
        } else if (!AppHelper.getString(R.string.menu_comment).contentEquals(mTitle)) {
            getMenuInflater().inflate(R.menu.main, menu);
            mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            setupSearchView();
            int sort = infoPrefs().getInt("ANIME_SORT", 1);
            menu.findItem(sort == 0 ? R.id.sortNew : sort == 2 ? R.id.sortAlpha : sort == 3 ? R.id.sortYear : R.id.sortLast).setChecked(true);
        }
        restoreActionBar();
        return true;
    }

    /**
     * Drawer rows 0-6 open their page; a status or genre row opens Home with that filter.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, String[] item) {
        AppHelper.categoryFilter = "";
        AppHelper.groupFilter = "";
        AppHelper.searchQuery = "";
        settingFragment = null;
        if (AppHelper.pendingSection > 0) {
            position = AppHelper.pendingSection;
            AppHelper.pendingSection = 0;
        }
        if (position == 5) {
            settingFragment = newPage(5);
            showPage(settingFragment);
        } else if (position == 6) {
            if (commentFragment == null) {
                commentFragment = newPage(6);
            }
            showPage(commentFragment);
        } else if (position >= 0 && position < 5) {
            showPage(newPage(position));
        } else if (item != null) {
            mTitle = item[0];
            if (position <= AppHelper.MENU_COUNT + statusRows) {
                AppHelper.groupFilter = item[1];
            } else {
                AppHelper.categoryFilter = item[1];
            }
            showPage(newPage(0));
        }
    }

    /**
     * A sort choice is kept in the language's info prefs and reloads the page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_search) {
            mSearchView.setQuery("", false);
        }
        boolean favorites = mTitle.equals(AppHelper.getString(R.string.menu_favorite));
        boolean follow = mTitle.equals(AppHelper.getString(R.string.menu_follow));
        boolean download = mTitle.equals(AppHelper.getString(R.string.menu_download));
        if (favorites || follow || download) {
            int sortMode = id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : id == R.id.sortRecent ? 3 : -1;
            if (sortMode > 0) {
                menuItem.setChecked(true);
                infoPrefs().edit().putInt("OTHER_SORT", sortMode).apply();
                showPage(newPage(favorites ? 1 : follow ? 2 : 3));
            }
        } else {
            int sortMode = id == R.id.sortNew ? 0 : id == R.id.sortLast ? 1 : id == R.id.sortAlpha ? 2 : id == R.id.sortYear ? 3 : -1;
            if (sortMode >= 0) {
                menuItem.setChecked(true);
                infoPrefs().edit().putInt("ANIME_SORT", sortMode).apply();
                showPage(newPage(0));
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            setRequestedOrientation(AppHelper.getInstance().getOrientation(this));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The title of the page shown: 1 Home ... 7 Comments, one more than its drawer row.
     */
    public void onSectionAttached(int section) {
        int[] titles = {R.string.menu_home, R.string.menu_favorite, R.string.menu_follow, R.string.menu_download,
                R.string.menu_recent, R.string.menu_setting, R.string.menu_comment};
        if (section >= 1 && section <= titles.length) {
            mTitle = AppHelper.getString(titles[section - 1]);
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    public void showBadgeComments() {
        new AppHelper.CommentCountTask(AppHelper.BASE_URL + appName, result -> {
            try {
                if (mNavigationDrawerFragment != null) {
                    mNavigationDrawerFragment.setCommentsBadge(Integer.parseInt(result));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }).executeOnExecutor(AppHelper.executor);
    }

    /** The number of anime of the list with new episodes. */
    private int countUpdates(String list) {
        int count = 0;
        for (String name : AppHelper.getInstance().getList(list)) {
            if (AnimeStorage.hasUpdate(name)) {
                count++;
            }
        }
        return count;
    }

    public void showBadgeFavorites() {
        try {
            int count = countUpdates("FAVORITES");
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
            int count = countUpdates("FOLLOW");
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
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
