/*
 * Hosts the app's main screen: a navigation drawer that swaps fragments into one container, plus
 * an action-bar menu and sort options that depend on the current section title. onCreate applies
 * the theme, loads the content source once, wires the drawer and then calls initMain. initMain
 * sets up notifications and cookies, then starts background threads for the drawer badges and for
 * the account, download, message and update checks. Section state lives in mTitle and in static
 * AppHelper filter fields, which navigation resets and fragments are created after. Background
 * work reports to the UI through runOnUiThread.
 */
package com.normerio.fr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
import com.normerio.fr.common.AnimeUpdateService;
import com.normerio.fr.common.DownloadEntry;
import com.normerio.fr.common.NotificationScheduler;
import com.normerio.fr.notifications.NotificationEventReceiver;
import com.normerio.fr.notifications.NotificationIntentService;
import com.normerio.module.Anime;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.AdsManager;
import core.AnimeStorage;

public class Main extends AppCompatActivity
		implements NavigationDrawerFragment.OnNavigationDrawerItemSelectedListener, SearchView.OnQueryTextListener {

	private NavigationDrawerFragment mNavigationDrawerFragment;
	private CommentFragment commentFragment;
	private SettingFragment settingFragment;
	/**
	 * Holds the current section's display title; the options menu and the sort handling choose
	 * their behaviour by comparing it with localized menu strings.
	 */
	private String mTitle;
	private SearchView mSearchView;
	/**
	 * Static, so the double-press exit timing survives activity recreation within the same
	 * process.
	 */
	private static long back_pressed;
	/**
	 * Volatile because initMain reads and sets it on the UI thread while the badge thread clears
	 * it.
	 */
	private volatile boolean isLoadingBadge = false;

	/**
	 * isLoadingBadge is cleared once the three calls return. The comment count runs on
	 * executor, so its result may arrive after the flag is already cleared.
	 */
	private Runnable runBadge = () -> {
		showBadgeComments();
		showBadgeFavorites();
		showBadgeFollow();
		isLoadingBadge = false;
	};

	/**
	 * Runs on a background thread and blocks on the network fetch. The fetched text is treated as
	 * one address per line. A match with the stored address, lower-cased and trimmed, turns on the
	 * remove-ads preference and disables ads for this process. Any failure is only logged.
	 */
	private void checkAccount() {
		try {
			String accounts = AppHelper.fetchText(String.format(AppHelper.ACCOUNT_URL_FORMAT, getPackageName()));
			List<String> arrAccounts = Arrays.asList(accounts.split("\n"));
			String email = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
			if (!email.isEmpty() && arrAccounts.contains(email)) {
				AppHelper.getInstance().getPrefs().putBoolean("removeads", true);
				AdsManager.disabled = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void checkAnimeUpdate() {
		Intent intent = new Intent(this, AnimeUpdateService.class);
		intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStorage(this).getList("FAVORITES"));
		intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStorage(this).getList("FOLLOW"));
		startService(intent);
	}
	private void checkDownloadAnime() {
		try {
			// Reversed so the newest entries are processed first.
			ArrayList<String> downloads = AppHelper.getInstance().getStorage(this).getList("DOWNLOAD");
			Collections.reverse(downloads);
			for (String url : downloads) {
				// Entries with no saved record, or one that fails to load, are skipped rather than
				// treated as errors.
				if (!AnimeStorage.exists(url)) continue;
				Anime anm = AnimeStorage.load(url);
				if (anm == null) continue;
				for (Anime.Episode2 ep : anm.episodes) {
					String filePath = url  + "/" +  ep.fileName + ".mp4";
					// Episode marked as downloaded but its file is gone
					if (ep.downloadState == 2 && !AppHelper.fileExists(filePath, AppHelper.downloadDir)) {
						ep.downloadState = 1;
					}
					// Progress counters are reset for every episode, not only the repaired ones.
					ep.downloadedBytes = 0;
				}
				// Size is recomputed from the folder on disk, so it reflects what is actually
				// present after the repair above.
				anm.size = AppHelper.getInstance().getFolderSize(AppHelper.downloadDir + "/" + url);
				AnimeStorage.save(anm);
				// Registers a download entry only if none exists yet, so repeated launches do not
				// duplicate entries.
				if (anm.downloaded && !AppHelper.getInstance().hasDownloadEntry(url)) {
					DownloadEntry entry = new DownloadEntry(url);
					AppHelper.getInstance().putDownloadEntry(url, entry);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	private void checkMessage() {
		String message = "";
		String link = "";
		try {
			String messages = AppHelper.fetchText(AppHelper.MESSAGE_URL_PREFIX + getPackageName() + ".msg");
			String[] msg = messages.split("\n");
			if (msg.length > 1) {
				message = msg[0];
				link = msg[1];
			}
			if (msg.length > 2) {
				String version = msg[2];
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				if(AppHelper.versionNumber(versionName) >= AppHelper.versionNumber(version)) {
					return;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (!message.isEmpty()) {
			final String finalMessage = message;
			final String finalLink = link;
			runOnUiThread(() -> {
				// The fetch can finish after the user has left, and building a dialog on a
				// finishing activity would fail.
				if (isFinishing()) return;

				AlertDialog alert = new AlertDialog.Builder(Main.this).create();
				alert.setMessage(finalMessage);
				alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
					// A link without an http prefix is treated as a package id: the store app URI
					// is tried first, and the store web page is the fallback when no app can
					// handle it.
					if (!finalLink.startsWith("http")) {
						try {
							startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + finalLink)));
						} catch (ActivityNotFoundException e) {
							startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + finalLink)));
						}
					} else {
						startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink)));
					}
				});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> {
					dialog.dismiss();
				});
				alert.show();
			});
		}
	}

	/**
	 * Toggles the edit, ok and cancel items so that only one state shows at a time. Ok and cancel
	 * share one listener that only restores the items. Each listener returns false, so the click
	 * still reaches onOptionsItemSelected and the fragments.
	 */
	private void editSetting(Menu menu) {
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
	private void initMain() {

		// App init must come before the prefs writes and reads that follow, since they go through
		// the same helper instance.
		AppHelper.initApp(this);
		AppHelper.getInstance().getPrefs().putBoolean("ConfirmSSL", true);
		AppHelper.getInstance().initPrefs(this);

		if (!AdsManager.disabled) AdsManager.initAds(this);

		if(AppHelper.getInstance().isNotificationEnabled(this)) {
			// Clear notifications
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancelAll();
			// Devices above API 25 use the scheduler, and older ones fall back to the alarm-based
			// receiver.
			if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
				NotificationScheduler.getInstance().schedule(this);
			} else {
				NotificationEventReceiver.setupAlarm(this);
			}
		}
		AppHelper.getInstance().restoreSession(this);
		for (String s : NotificationScheduler.SITES) {
			String cookie = CookieManager.getInstance().getCookie(s);
			// For this one site, the flag pair is added to the cookie when missing and written
			// back to the WebView cookie store; an existing cookie such as "a=1" becomes
			// "a=1;nsfw=true".
			if (s.equalsIgnoreCase("https://www.neko-sama.fr")) {
				if (AppHelper.isNullOrEmpty(cookie)) {
					cookie = "nsfw=true";
				} else if (!cookie.contains("nsfw=true")) {
					cookie += ";nsfw=true";
				}
				CookieManager.getInstance().setCookie(s, cookie);
			}
			// Sites with no cookie are left out of the shared map.
			if (cookie != null) {
				AppHelper.cookies.put(s, cookie);
			}
		}

		// Notification channels
		AppHelper.createChannels(this, "AnimeFrench_DL", "AnimeFrench_CV");
		new Thread(NotificationScheduler.getInstance()::syncAll).start();
		// Badge
		if(!isLoadingBadge) {
			isLoadingBadge = true;
			Thread thread = new Thread(runBadge);
			thread.start();
		}

		// Background checks: account, downloads, message, anime updates
		Thread thread = new Thread(() -> {
			// All four checks need the network and are skipped entirely when offline. The account
			// check only runs while ads are still enabled. The update service only starts when
			// notifications are off, since the notification scheduler otherwise covers updates.
			if (AppHelper.isNetworkAvailable(this)) {
				if (!AdsManager.disabled) {
					checkAccount();
				}
				checkDownloadAnime();
				checkMessage();
				if(!AppHelper.getInstance().isNotificationEnabled(AppHelper.getInstance().getContext())) {
					checkAnimeUpdate();
				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Closing the search clears the shared query and returns to the home fragment. Losing focus
	 * hides the soft keyboard so it does not stay on screen after a submit.
	 */
	private void setupSearchView(MenuItem searchItem) {
		mSearchView.setIconifiedByDefault(true);

		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(() -> {
			mSearchView.onActionViewCollapsed();
			AppHelper.searchQuery = "";
			getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
			return true;
		});
		mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-up events (action 1) are handled, so each press acts once while the matching
		// down event goes to the default dispatch. The menu key always toggles the drawer. While
		// the drawer is open, D-pad up, down and center move and open the selection, and right
		// closes it. While it is closed, left opens it. Clearing focus first keeps the focused
		// view from consuming the next key.
		if (getSupportActionBar() != null & mNavigationDrawerFragment != null & event.getAction() == 1) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if(getCurrentFocus()!=null){ getCurrentFocus().clearFocus(); }
				mNavigationDrawerFragment.touchDrawer();
				return true;
			} else if(mNavigationDrawerFragment.isDrawerOpen()){
				if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
					mNavigationDrawerFragment.scrollAndSelectDown();
					return true;
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
					mNavigationDrawerFragment.scrollAndSelectUp();
					return true;
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
					mNavigationDrawerFragment.openSelected();
					return true;
				}else  if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
					mNavigationDrawerFragment.touchDrawer();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if(getCurrentFocus()!=null){ getCurrentFocus().clearFocus(); }
				mNavigationDrawerFragment.touchDrawer();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded only while the settings section is shown, because every navigation nulls
		// settingFragment.
		if (settingFragment != null) {
			settingFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The exit needs two presses within 3000 ms: a press at 10000 ms stores that time, and a
		// second press at 12000 ms passes because 10000 + 3000 > 12000. A press outside the window
		// only shows the hint, and either way the time is updated.
		if (back_pressed + 3000 > System.currentTimeMillis()) {
			super.onBackPressed();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

		// The theme has to be applied before setContentView to take effect on the inflated views.
		AppHelper.applyTheme(this, AppHelper.getInstance().getThemeId(this));
		// The source is read from prefs once per process. The static animeSource keeps it across
		// activity recreation, and a missing value gives "".
		if(AppHelper.animeSource == null) {
			SharedPreferences prefs = getSharedPreferences("RootInfo", MODE_PRIVATE);
			String source = prefs.getString("ANIME-SOURCE", "");
			source = source.toLowerCase();
			AppHelper.setSource(getApplicationContext(), source);
			AppHelper.animeSource = source;
		}

		setContentView(R.layout.act_main_fr);
		// These names are set before initMain, which reads preferences through the helper.
		AppHelper.infoPrefsName = "AnimeFrenchInfo";
		AppHelper.settingsPrefsName = "AnimeFrench_preferences";

		// Stops a leftover instance of this service, since initMain sets up its own notification
		// scheduling.
		if(AppHelper.getInstance().isServiceRunning(NotificationIntentService.class)) {
			AppHelper.getInstance().getContext().stopService(new Intent(this, NotificationIntentService.class));
		}

		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = AppHelper.getString(R.string.menu_home);
		// The drawer fragment comes from the layout, so this has to run after setContentView.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Created once here and reused by the comment section, so the fragment is kept across
		// navigations.
		commentFragment = CommentFragment.newInstance();

		initMain();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The section menu is only built while the drawer is closed; otherwise the default menu
		// handling applies.
		if (mNavigationDrawerFragment != null && !mNavigationDrawerFragment.isDrawerOpen()) {

			if (AppHelper.isNullOrEmpty(mTitle)) mTitle = AppHelper.getString(R.string.menu_home);
			if (AppHelper.getString(R.string.menu_recent).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.recent, menu);
			} else if (AppHelper.getString(R.string.menu_favorite).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.favorites, menu);
				editSetting(menu);
				int sort = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
				// OTHER_SORT is shared by the favorites, follow and download sections and defaults
				// to 3. Any unknown value falls into the default label, which shares the case 3
				// body, so "recent" is checked.
				switch (sort) {
					default:
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
				}
			} else if (AppHelper.getString(R.string.menu_follow).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.follow, menu);
				editSetting(menu);
				int sort = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
				switch (sort) {
					default:
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
				}
			} else if (AppHelper.getString(R.string.menu_download).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.download, menu);
				editSetting(menu);
				int sort = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
				switch (sort) {
					default:
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
				}
			} else if (AppHelper.getString(R.string.menu_setting).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.setting, menu);
			} else if (!AppHelper.getString(R.string.menu_comment).contentEquals(mTitle)) {
				getMenuInflater().inflate(R.menu.main_fr, menu);
				// ANIME_SORT defaults to 0, and unknown values check "last" in the same way.
				int sort = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).getInt("ANIME_SORT", 0);
				switch (sort) {
					default:
					case 0:
						menu.findItem(R.id.sortLast).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortRate).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortAlpha).setChecked(true);
						break;
					case 3:
						menu.findItem(R.id.sortYear).setChecked(true);
						break;
				}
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
	public void onNavigationDrawerItemSelected(int position, String[] objects) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Filters and query are cleared on each navigation so that a new HomeFragment does not
		// keep the previous filter.
		AppHelper.genreFilter = "";
		AppHelper.sectionFilter = "";
		AppHelper.typeFilter = "";
		AppHelper.searchQuery = "";
		settingFragment = null;

		// A pending section, when set, overrides the tapped position and is consumed so that it
		// only applies once.
		if(AppHelper.pendingSection > 0) {
			position = AppHelper.pendingSection;
			AppHelper.pendingSection = 0;
		}

		// Positions 0 to 6 are the fixed sections. Their titles come from onSectionAttached, whose
		// numbers run one higher than these positions.
		if (position == 0) {
			fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
		}
		else if (position == 1) {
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
			if (commentFragment == null) { commentFragment = CommentFragment.newInstance(); }
			fragmentManager.beginTransaction().replace(R.id.container, commentFragment).commit();
		} else if (objects != null) {
			mTitle = objects[0];
			if (position <= (AppHelper.BASE_INDEX + NotificationScheduler.GENRES.length)
					&& NotificationScheduler.GENRES.length > 0) {
				AppHelper.genreFilter = objects[0];
			} else if (position <= (AppHelper.BASE_INDEX + NotificationScheduler.GENRES.length + (NotificationScheduler.TYPES.length + 1))
					&& NotificationScheduler.TYPES.length > 0) {
				AppHelper.typeFilter = objects[0];
			} else {
				AppHelper.sectionFilter = objects[0];
			}
			fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
		}
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		if (id == R.id.action_search) {
			// Opening search does not return early; the id simply matches none of the sort ids
			// below.
			startActivitySafely(this, new Intent(Main.this, Search.class));
		}

		final boolean isFollowFragment = mTitle.equals(AppHelper.getString(R.string.menu_follow));
		if (isFollowFragment || mTitle.equals(AppHelper.getString(R.string.menu_favorite)) || mTitle.equals(AppHelper.getString(R.string.menu_download))) {
			// Sort ids map to 2 for time, 1 for A-Z and 3 for recent; -1 means the item was not a
			// sort item. The current fragment is then replaced with a fresh one so it reloads in
			// the new order.
			int sortOrder = -1;
			if(id == R.id.sortTime) sortOrder = 2;
			if(id == R.id.sortAZ) sortOrder = 1;
			if(id == R.id.sortRecent) sortOrder = 3;
			if (sortOrder > 0) {
				item.setChecked(true);
				SharedPreferences.Editor editor = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).edit();
				editor.putInt("OTHER_SORT", sortOrder);
				editor.apply();

				if(mTitle.equals(AppHelper.getString(R.string.menu_favorite))) {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
				} else if(mTitle.equals(AppHelper.getString(R.string.menu_follow))) {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FollowFragment.newInstance()).commit();
				} else if(mTitle.equals(AppHelper.getString(R.string.menu_download))) {
					getSupportFragmentManager().beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
				}
			}
		} else {
			// The main list uses 0 to 3, so 0 is a valid value here and the check is >= 0.
			int sortOrder = -1;
			if(id == R.id.sortLast) sortOrder = 0;
			if(id == R.id.sortRate) sortOrder = 1;
			if(id == R.id.sortAlpha) sortOrder = 2;
			if(id == R.id.sortYear) sortOrder = 3;
			if (sortOrder >= 0) {
				item.setChecked(true);
				SharedPreferences.Editor editor = getSharedPreferences("AnimeFrenchInfo", MODE_PRIVATE).edit();
				editor.putInt("ANIME_SORT", sortOrder);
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

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// An empty query is ignored. The query is stored before SearchFragment is created.
		// Returning false keeps the SearchView's default submit handling.
		if (!query.isEmpty()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			AppHelper.searchQuery = query;
			fragmentManager.beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
			mSearchView.clearFocus();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Orientation comes from the helper on each resume, so a changed setting applies when
			// returning; failures are only logged.
			setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Numbers 1 to 7 map to the fixed sections; any other number leaves the title unchanged.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
		case 1:
			mTitle = AppHelper.getString(R.string.menu_home);
			break;
		case 2:
			mTitle = AppHelper.getString(R.string.menu_favorite);
			break;
		case 3:
			mTitle = AppHelper.getString(R.string.menu_follow);
			break;
		case 4:
			mTitle = AppHelper.getString(R.string.menu_download);
			break;
		case 5:
			mTitle = AppHelper.getString(R.string.menu_recent);
			break;
		case 6:
			mTitle = AppHelper.getString(R.string.menu_setting);
			break;
		case 7:
			mTitle = AppHelper.getString(R.string.menu_comment);
			break;
		}
	}

	/**
	 * Called at the end of menu creation so the title matches the section the menu was built for;
	 * it assumes the activity has an action bar.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@SuppressWarnings("deprecation")
	public void showBadgeComments() {

		// The count is fetched by an async task on the shared executor, so this returns at once
		// and the badge updates later. A response that is not a number is caught and leaves the
		// badge unchanged.
		new AppHelper.CommentCountTask(AppHelper.BASE_URL + "AnimeFrench", s -> {
			try {
				if (mNavigationDrawerFragment != null) {
					mNavigationDrawerFragment.setCommentsBadge(Integer.parseInt(s));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}).executeOnExecutor(AppHelper.executor);
	}
	@SuppressWarnings("deprecation")
	public void showBadgeFavorites() {
		// Runs on the badge thread: counts the favorites for which AnimeStorage.isTracked is true,
		// then posts the number to the UI thread because the drawer views can only change there.
		try {
			int num = 0;
			ArrayList<String> favorites = AppHelper.getInstance().getStorage(this).getList("FAVORITES");
			for (String obj : favorites) {
				if(AnimeStorage.isTracked(obj)) {
					num += 1;
				}
			}

			int finalNum = num;
			runOnUiThread(() -> {
				if (mNavigationDrawerFragment != null) {
					mNavigationDrawerFragment.setFavoritesBadge(finalNum);
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	@SuppressWarnings("deprecation")
	public void showBadgeFollow() {
		// Same count as the favorites badge but over the FOLLOW list, posted to the drawer's
		// follow badge.
		try {
			int num = 0;
			ArrayList<String> follows = AppHelper.getInstance().getStorage(this).getList("FOLLOW");
			for (String obj : follows) {
				if(AnimeStorage.isTracked(obj)) {
					num += 1;
				}
			}

			int finalNum = num;
			runOnUiThread(() -> {
				if (mNavigationDrawerFragment != null) {
					mNavigationDrawerFragment.setFollowBadge(finalNum);
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
 /**
  * Logs a fixed message, ignores a null intent and otherwise starts the activity directly. A
  * missing handler still throws ActivityNotFoundException, which the store link fallback in
  * checkMessage depends on.
  */
 public static void startActivitySafely(Activity activity, Intent intent){Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V"); if (intent == null) return; activity.startActivity(intent); }
}
