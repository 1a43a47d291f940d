/*
 * Runs the main screen. onCreate reads the stored source, sets up the navigation drawer and calls
 * initMain, which configures shared AppHelper state, ads, notification scheduling, cookies and
 * folders. initMain then starts background threads that load menu data, refresh the drawer badges
 * and, when online, check the account list, restore downloads, fetch a remote message and possibly
 * start the update service. Drawer selections, sort menu items and search submissions each swap a
 * fragment into R.id.container, first resetting or setting the static filters and search query
 * held in AppHelper. mTitle decides which options menu onCreateOptionsMenu inflates and which sort
 * preference onOptionsItemSelected writes.
 */
package com.normerio.it.activity;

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
import com.normerio.it.common.AnimeUpdateService;
import com.normerio.it.common.DownloadTask;
import com.normerio.it.notifications.NotificationEventReceiver;
import com.normerio.it.notifications.NotificationIntentService;
import com.normerio.module.Anime;
import com.safedk.android.utils.Logger;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.MenuData2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements the drawer callbacks so the drawer fragment can report selections here, and the query
 * listener so SearchView submissions reach onQueryTextSubmit.
 */
public class Main extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, SearchView.OnQueryTextListener
{
	/** Fragment managing the behaviors, interactions and presentation of the navigation drawer. */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Built once in onCreate and reused each time position 6 is selected; it is recreated only if
	 * it is null.
	 */
	private CommentFragment commentFragment;
	/**
	 * Holds the settings fragment only while the last drawer selection was position 5; every
	 * drawer selection clears it first, so onActivityResult forwards results only in that case.
	 */
	private SettingFragment settingFragment;

	/** Used to store the last screen title. For use in {@link #restoreActionBar()}. */
	private String mTitle;
	private SearchView mSearchView;
	/**
	 * Time of the last back press in milliseconds. Because it is static, it keeps its value across
	 * activity instances in the same process; it starts at 0.
	 */
	private static long back_pressed;
	/**
	 * Marks a running badge refresh so initMain does not start a second one; volatile so the reset
	 * done on the badge thread is seen by the thread that checks it.
	 */
	private volatile boolean isLoadingBadge = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before setContentView so any theme it applies is in place when the layout is
		// inflated.
		AppHelper.applyStyle(this, AppHelper.getInstance().getStyle(this));
		// The source is read from preferences only when no earlier instance in this process has
		// set it; a missing key gives an empty string, which is passed on lowercased as is.
		if (AppHelper.animeSource == null)
		{
			String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
			AppHelper.setSource(getApplicationContext(), source);
			AppHelper.animeSource = source;
		}
		setContentView(R.layout.act_main_it);
		// Set before initMain so the helpers it calls run with these preference names in place.
		AppHelper.infoPrefsName = "AnimeItalianInfo";
		AppHelper.settingsPrefsName = "AnimeItalian_preferences";
		if (AppHelper.getInstance().isServiceRunning(NotificationIntentService.class))
		{
			AppHelper.getInstance().getContext().stopService(new Intent(this, NotificationIntentService.class));
		}
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = AppHelper.getResString(R.string.menu_home);
		// setUp relies on the fragment found just above being present in the layout.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		// Created ahead of time so the comments section can reuse one instance.
		commentFragment = CommentFragment.newInstance();
		initMain();
	}

	/**
	 * The synchronous part runs on the UI thread. The network checks go to a minimum-priority
	 * thread so they do not compete with the UI, and menu loading and badges each get their own
	 * thread.
	 */
	private void initMain()
	{
		AppHelper.attachActivity(this);
		AppHelper.getInstance().getPreferences().putBoolean("ConfirmSSL", true);
		AppHelper.getInstance().initialize(this);
		if (!AdsManager.disabled)
		{
			AdsManager.initAds(this);
		}
		if (AppHelper.getInstance().isNotificationEnabled(this))
		{
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			// API 26 and above use the MenuData2 scheduler; API 25 and below use the alarm
			// receiver.
			if (Build.VERSION.SDK_INT > 25)
			{
				MenuData2.getInstance().scheduleNotifications(this);
			}
			else
			{
				NotificationEventReceiver.setupAlarm(this);
			}
		}
		AppHelper.getInstance().prepare(this);
		// Copies WebView cookies into AppHelper.cookies, so the map only gets entries for URLs
		// that have a cookie.
		for (String url : MenuData2.cookieUrls)
		{
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null)
			{
				AppHelper.cookies.put(url, cookie);
			}
		}
		AppHelper.createFolders(this, "AnimeItalian_DL", "AnimeItalian_CV");
		new Thread(MenuData2.getInstance()::load).start();
		// The flag is set here and cleared by runBadge after its three badge updates, so a second
		// call while they run starts nothing.
		if (!isLoadingBadge)
		{
			isLoadingBadge = true;
			new Thread(runBadge).start(); // aggiorno i badge
		}
		// The checks run in order: account, downloads, message, then updates. The update service
		// is started here only when notifications are disabled, that is, when the scheduling above
		// was skipped.
		Thread t = new Thread(() ->
		{
			if (AppHelper.isOnline(Main.this))
			{
				if (!AdsManager.disabled)
				{
					checkAccount();
				}
				checkDownloadAnime();
				checkMessage();
				if (!AppHelper.getInstance().isNotificationEnabled(AppHelper.getInstance().getContext()))
				{
					checkAnimeUpdate();
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	//
	// =============================================================================================
	private Runnable runBadge = () -> { showBadgeComments(); showBadgeFavorites(); showBadgeFollow(); isLoadingBadge = false; };
	// =============================================================================================
	// se l'email salvata è nella lista degli account, disattivo la pubblicità
	private void checkAccount()
	{
		try
		{
			String accounts = AppHelper.fetchText(String.format(AppHelper.ACCOUNT_URL_FORMAT, getPackageName()));
			List<String> aArray = Arrays.asList(accounts.split("\n"));

			String settings = "AnimeItalianInfo";
			SharedPreferences mPrefs = getSharedPreferences(settings, MODE_PRIVATE);
			String email = mPrefs.getString("Email", "").toLowerCase().trim();
			if (!email.isEmpty() && aArray.contains(email))
			{
				// Sets both the stored flag and the static one. initMain checks the static flag
				// before initAds and before running this check.
				AppHelper.getInstance().getPreferences().putBoolean("removeads", true);
				AdsManager.disabled = true;
			}
		} catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	// =============================================================================================
	// ripristino lo stato degli anime scaricati e riprendo i download interrotti
	private void checkDownloadAnime()
	{
		try
		{
			// Walks the stored download list from its last entry to its first, skipping folders
			// that no longer exist.
			ArrayList<String> animes = AppHelper.getInstance().getStorage(this).getList("DOWNLOAD");
			Collections.reverse(animes);
			for (String animeDir : animes)
			{
				if (!AnimeStorage.exists(animeDir))
				{
					continue;
				}
				Anime anime = AnimeStorage.load(animeDir);
				if (anime != null)
				{
					for (Anime.Episode2 episode : anime.episodes)
					{
						String file = animeDir + "/" + episode.fileName + ".mp4";
						// An episode marked 2 whose file is gone is set back to 1. For example,
						// state 2 with animeDir/ep01.mp4 missing becomes 1. Downloaded bytes are
						// reset for every episode, so progress is counted again from zero.
						if (episode.downloadState == 2 && !AppHelper.fileExists(file, AppHelper.downloadDir))
						{
							episode.downloadState = 1;
						}
						episode.downloadedBytes = 0;

					}
					// The size is recomputed from the files on disk before the anime is saved
					// back.
					anime.size = AppHelper.getInstance().getFolderSize(AppHelper.downloadDir + "/" + animeDir);
					AnimeStorage.save(anime);
					// A download task is queued only when the anime is flagged as downloaded and
					// the helper has none for this folder, so repeated runs do not add duplicates.
					if (anime.downloaded && !AppHelper.getInstance().hasDownload(animeDir))
					{
						AppHelper.getInstance().addDownload(animeDir, new DownloadTask(animeDir));
					}
				}
			}
		} catch (Throwable ee)
		{
			ee.printStackTrace();
		}

	}

	//
	// =============================================================================================
	// CONTROLLO AGGIORNAMENTI
	private void checkAnimeUpdate()
	{
		// Hands the current favorites and follow lists to the service as extras.
		Intent intent = new Intent(this, AnimeUpdateService.class);
		intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStorage(this).getList("FAVORITES"));
		intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStorage(this).getList("FOLLOW"));
		startService(intent);
	}

	//
	// =============================================================================================
	public void showBadgeComments()
	{
		// The callback parses the count string. A non-numeric reply throws NumberFormatException,
		// which is caught, and the badge is left unchanged.
		new AppHelper.CommentCountTask(AppHelper.BASE_URL + "AnimeItalian",
    		(String count) ->
			{
				try
				{
					if (mNavigationDrawerFragment != null)
					{
						mNavigationDrawerFragment.setCommentsBadge(Integer.parseInt(count));
					}
				} catch (Throwable ee)
				{
					ee.printStackTrace();
				}
			}).executeOnExecutor(AppHelper.executor);
	}

	//
	// =============================================================================================
	public void showBadgeFavorites()
	{
		try
		{
			// Counts the favorites that have an update: with 5 favorites of which 2 have updates,
			// the badge shows 2. Counting happens on the calling thread, and only the badge update
			// is posted to the UI thread.
			int count = 0;
			ArrayList<String> favorites = AppHelper.getInstance().getStorage(this).getList("FAVORITES");
			for (String anime : favorites)
			{
				if (AnimeStorage.hasUpdate(anime))
				{
					count++;
				}
			}
			// The lambda needs an effectively final copy of the count.
			final int count1 = count;
			runOnUiThread(() ->
			{
				if (mNavigationDrawerFragment != null)
				{
					mNavigationDrawerFragment.setFavoritesBadge(count1);
				}
			});
		} catch (Throwable ee)
		{
			ee.printStackTrace();
		}
	}

	//
	// =============================================================================================
	public void showBadgeFollow()
	{
		try
		{
			// Same counting as showBadgeFavorites, applied to the FOLLOW list and the follow
			// badge.
			int count = 0;
			ArrayList<String> followings = AppHelper.getInstance().getStorage(this).getList("FOLLOW");
			for (String anime : followings)
			{
				if (AnimeStorage.hasUpdate(anime))
				{
					count++;
				}
			}
			final int count1 = count;
			runOnUiThread(() ->
			{
				if (mNavigationDrawerFragment != null)
				{
					mNavigationDrawerFragment.setFollowBadge(count1);
				}
			});
		} catch (Throwable ee)
		{
			ee.printStackTrace();
		}
	}

	//
	// =============================================================================================
	// MESSAGE
	private void checkMessage()
	{
		String message = "";
		String link = "";
		try
		{
			String extra = AppHelper.fetchText(AppHelper.MESSAGE_URL_PREFIX + getPackageName() + ".msg"); // controllo messaggio
			String[] lines = extra.split("\n");
			if (lines.length > 1)
			{
				message = lines[0];
				link = lines[1];
			}
			// With a third line, the message is skipped when the installed version is at least
			// that version. For example, with "2.1" listed, installed 2.3 returns here and
			// installed 2.0 shows the dialog. If reading the installed version throws, the message
			// is already set and is still shown.
			if (lines.length > 2)
			{
				String currentV = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				String newV = lines[2];
				if (AppHelper.parseVersion(currentV) >= AppHelper.parseVersion(newV))
				{
					return;
				}
			}
		} catch (Throwable ee)
		{
			ee.printStackTrace();
		}
		if (!message.isEmpty())
		{
			final String msg = message;
			final String msgLink = link;
			runOnUiThread(() -> // show message
			{
				// Skips the dialog if the activity is closing by the time the UI thread runs this.
				if (isFinishing())
				{
					return;
				}
				AlertDialog alert = new AlertDialog.Builder(Main.this).create();
				alert.setMessage(msg);
				DialogInterface.OnClickListener listener = (di, ii) ->
				{
					// A link without an http prefix is treated as a package id and opened in the
					// store app. If no activity handles that scheme, startActivitySafely throws
					// ActivityNotFoundException, and the store web page is opened instead.
					if (!msgLink.startsWith("http"))
					{
						try
						{
							startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + msgLink)));
						} catch (ActivityNotFoundException anfe)
						{
							startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + msgLink)));
						}
					}
					else
					{
						startActivitySafely(Main.this, new Intent(Intent.ACTION_VIEW, Uri.parse(msgLink)));
					}
				};
				alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getResString(R.string.msg_yes), listener);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getResString(R.string.msg_no), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
				alert.show();
			});
		}
	}

	//
	// =============================================================================================
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	//
	// =============================================================================================
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// Reapplied on every resume, so an orientation setting changed elsewhere takes effect
			// when returning here.
			setRequestedOrientation(AppHelper.getInstance().getOrientation(this));
		} catch (Throwable ee)
		{
			ee.printStackTrace();
		}
	}

	//
	// =============================================================================================
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	//
	// =============================================================================================
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Handles key-up events only, for D-pad navigation. MENU toggles the drawer. With the
		// drawer open, up and down move the selection, center opens the selected item and right
		// toggles the drawer. With it closed, left toggles it. Handled keys return true so views
		// do not also get them, and every other key goes to super.
		if ((getSupportActionBar() != null) && (mNavigationDrawerFragment != null) & (event.getAction() == KeyEvent.ACTION_UP))
		{
			int key = event.getKeyCode();
			if (key == KeyEvent.KEYCODE_MENU)
			{
				// Focus is cleared before toggling so the focused view does not keep handling
				// keys.
				if (getCurrentFocus() != null)
				{
					getCurrentFocus().clearFocus();
				}
				mNavigationDrawerFragment.touchDrawer();
				return true;
			}
			if (mNavigationDrawerFragment.isDrawerOpen())
			{
				if (key == KeyEvent.KEYCODE_DPAD_DOWN)
				{
					mNavigationDrawerFragment.scrollAndSelectDown();
					return true;
				}
				if (key == KeyEvent.KEYCODE_DPAD_UP)
				{
					mNavigationDrawerFragment.scrollAndSelectUp();
					return true;
				}
				if (key == KeyEvent.KEYCODE_DPAD_CENTER)
				{
					mNavigationDrawerFragment.openSelected();
					return true;
				}
				if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
				{
					mNavigationDrawerFragment.touchDrawer();
					return true;
				}
			}
			else if (key == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				if (getCurrentFocus() != null)
				{
					getCurrentFocus().clearFocus();
				}
				mNavigationDrawerFragment.touchDrawer();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	//
	// =============================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the settings fragment only while it is the current section.
		if (settingFragment != null)
		{
			settingFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	//
	// =============================================================================================
	@Override
	public void onNavigationDrawerItemSelected(int position, String[] menu)
	{
		// The filters and the query are reset on every selection so a previous category, group or
		// search does not carry over to the new screen.
		FragmentManager fragmentManager = getSupportFragmentManager();
		AppHelper.categoryFilter = "";
		AppHelper.groupFilter = "";
		AppHelper.searchQuery = "";
		settingFragment = null;
		// A pending section greater than 0 overrides the tapped position once and is then cleared.
		if (AppHelper.pendingSection > 0)
		{
			position = AppHelper.pendingSection;
			AppHelper.pendingSection = 0;
		}
		// Positions 0 to 6 are fixed screens and leave mTitle unchanged here. Higher positions
		// need menu, where menu[0] becomes the title and menu[1] the filter value; with a null
		// menu, only the resets happen.
		if (position == 0)
		{
			fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
		}
		else if (position == 1)
		{
			fragmentManager.beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
		}
		else if (position == 2)
		{
			fragmentManager.beginTransaction().replace(R.id.container, FollowFragment.newInstance()).commit();
		}
		else if (position == 3)
		{
			fragmentManager.beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
		}
		else if (position == 4)
		{
			fragmentManager.beginTransaction().replace(R.id.container, RecentFragment.newInstance()).commit();
		}
		else if (position == 5)
		{
			settingFragment = SettingFragment.newInstance();
			fragmentManager.beginTransaction().replace(R.id.container, settingFragment).commit();
		}
		else if (position == 6)
		{
			if (commentFragment == null)
			{
				commentFragment = CommentFragment.newInstance();
			}
			fragmentManager.beginTransaction().replace(R.id.container, commentFragment).commit();
		}
		else if (menu != null)
		{
			mTitle = menu[0];
			// le tre voci dopo BASE_INDEX usano il filtro di gruppo, le altre quello di categoria
			if (position >= AppHelper.BASE_INDEX + 1 && position < AppHelper.BASE_INDEX + 4)
			{
				// With BASE_INDEX 10, positions 11, 12 and 13 set groupFilter, while 10 and 14
				// fall through to categoryFilter.
				AppHelper.groupFilter = menu[1];
				fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
			}
			else
			{
				AppHelper.categoryFilter = menu[1];
				fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
			}
		}
	}

	//
	// =============================================================================================
	public void onSectionAttached(int number)
	{
		// Section numbers are one more than drawer positions: 1 is home and 7 is comments. Other
		// numbers leave mTitle unchanged.
		switch (number)
		{
			case 1:
				mTitle = AppHelper.getResString(R.string.menu_home);
				break;
			case 2:
				mTitle = AppHelper.getResString(R.string.menu_favorite);
				break;
			case 3:
				mTitle = AppHelper.getResString(R.string.menu_follow);
				break;
			case 4:
				mTitle = AppHelper.getResString(R.string.menu_download);
				break;
			case 5:
				mTitle = AppHelper.getResString(R.string.menu_recent);
				break;
			case 6:
				mTitle = AppHelper.getResString(R.string.menu_setting);
				break;
			case 7:
				mTitle = AppHelper.getResString(R.string.menu_comment);
				break;
		}
	}

	//
	// =============================================================================================
	public void restoreActionBar()
	{
		// Called at the end of onCreateOptionsMenu so the bar title follows the current mTitle.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	//
	// =============================================================================================
	private void setupSearchView(MenuItem item)
	{
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnQueryTextListener(this);
		// Closing clears the query and returns to the home list; returning true marks the close as
		// handled.
		mSearchView.setOnCloseListener(() ->
		{
			mSearchView.onActionViewCollapsed();
			AppHelper.searchQuery = "";
			getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
			return true;
		});
		mSearchView.setOnQueryTextFocusChangeListener((view, hasFocus) ->
		{
			if (!hasFocus)
			{
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			}
		});
	}

	//
	// =============================================================================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// While the drawer is open, no menu is inflated here and super decides. An empty title is
		// treated as home.
		if ((mNavigationDrawerFragment != null) && !mNavigationDrawerFragment.isDrawerOpen())
		{
			if (AppHelper.isEmpty(mTitle))
			{
				mTitle = AppHelper.getResString(R.string.menu_home);
			}
			if (AppHelper.getResString(R.string.menu_recent).contentEquals(mTitle))
			{
				getMenuInflater().inflate(R.menu.recent, menu);
			}
			else if (AppHelper.getResString(R.string.menu_favorite).contentEquals(mTitle))
			{
				getMenuInflater().inflate(R.menu.favorites, menu);
				editSetting(menu);
				// Favorites, follow and download share the OTHER_SORT value, which defaults to 3.
				// Any unknown value falls to the default label grouped with 3 and checks
				// sortRecent.
				int value = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
				switch (value)
				{
					default:
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
				}

			}
			else if (AppHelper.getResString(R.string.menu_follow).contentEquals(mTitle))
			{
				getMenuInflater().inflate(R.menu.follow, menu);
				editSetting(menu);
				int value = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
				switch (value)
				{
					default:
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
				}
			}
			else if (AppHelper.getResString(R.string.menu_download).contentEquals(mTitle))
			{
				getMenuInflater().inflate(R.menu.download, menu);
				editSetting(menu);
				int value = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
				switch (value)
				{
					default:
					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
				}
			}
			else if (AppHelper.getResString(R.string.menu_setting).contentEquals(mTitle))
			{
				// The comments section inflates no menu, but restoreActionBar still runs below.
				getMenuInflater().inflate(R.menu.setting, menu);
			}
			else if (AppHelper.getResString(R.string.menu_comment).contentEquals(mTitle))
			{
				// nessun menu per i commenti
			}
			else
			{
				getMenuInflater().inflate(R.menu.main_it, menu);
				// ANIME_SORT defaults to 1 (A to Z). An unknown value hits the default label
				// grouped with 0 and checks sortUpdate.
				int value = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE).getInt("ANIME_SORT", 1);
				switch (value)
				{
					default:
					case 0:
						menu.findItem(R.id.sortUpdate).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.sortViews).setChecked(true);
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

	private void editSetting(Menu menu)
	{
		// Edit hides itself and shows OK and cancel, and either of those reverses the switch. Each
		// listener returns false, so the click also reaches onOptionsItemSelected.
		menu.findItem(R.id.action_edit).setOnMenuItemClickListener((item) ->
		{
			menu.findItem(R.id.action_ok).setVisible(true);
			menu.findItem(R.id.action_cancel).setVisible(true);
			menu.findItem(R.id.action_edit).setVisible(false);
			return false;
		});
		MenuItem.OnMenuItemClickListener listener = (item) ->
		{
			menu.findItem(R.id.action_ok).setVisible(false);
			menu.findItem(R.id.action_cancel).setVisible(false);
			menu.findItem(R.id.action_edit).setVisible(true);
			return false;
		};
		menu.findItem(R.id.action_ok).setOnMenuItemClickListener(listener);
		menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(listener);
	}

	//
	// =============================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_search)
		{
			// After starting Search, the sort checks below still run, but the search id matches
			// none of them.
			startActivitySafely(this, new Intent(this, Search.class));
		}
		//
		if (mTitle.equals(AppHelper.getResString(R.string.menu_follow)) || mTitle.equals(AppHelper.getResString(R.string.menu_favorite)) || mTitle.equals(AppHelper.getResString(R.string.menu_download)))
		{
			// Writes 1, 2 or 3 to OTHER_SORT, the same numbers onCreateOptionsMenu reads. -1 marks
			// an id that is not a sort item. The section's fragment is then recreated so it picks
			// up the new order.
			int value = -1;
			if (id == R.id.sortAZ)
			{
				value = 1;
			}
			else if (id == R.id.sortTime)
			{
				value = 2;
			}
			else if (id == R.id.sortRecent)
			{
				value = 3;
			}
			if (value > 0)
			{
				item.setChecked(true);
				SharedPreferences info = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = info.edit();
				editor.putInt("OTHER_SORT", value);
				editor.apply();
				if (mTitle.equals(AppHelper.getResString(R.string.menu_favorite)))
				{
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
				}
				else if (mTitle.equals(AppHelper.getResString(R.string.menu_follow)))
				{
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FollowFragment.newInstance()).commit();
				}
				else if (mTitle.equals(AppHelper.getResString(R.string.menu_download)))
				{
					getSupportFragmentManager().beginTransaction().replace(R.id.container, DownloadFragment.newInstance()).commit();
				}
			}
		}
		else
		{
			// Writes 0 to 3 to ANIME_SORT. The test is >= 0 because 0 (by update) is a valid
			// value. For example, choosing sortYear stores 3 and reloads the home list.
			int value = -1;
			if (id == R.id.sortUpdate)
			{
				value = 0;
			}
			if (id == R.id.sortAZ)
			{
				value = 1;
			}
			if (id == R.id.sortViews)
			{
				value = 2;
			}
			if (id == R.id.sortYear)
			{
				value = 3;
			}
			if (value >= 0)
			{
				item.setChecked(true);
				SharedPreferences info = getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = info.edit();
				editor.putInt("ANIME_SORT", value);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	//
	// =============================================================================================
	@Override
	public boolean onQueryTextSubmit(String inputQuery)
	{
		// An empty submission is ignored. Otherwise the query is stored before SearchFragment is
		// created, and returning false leaves the SearchView's default handling in place.
		if (!inputQuery.isEmpty())
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			AppHelper.searchQuery = inputQuery;
			fragmentManager.beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
			mSearchView.clearFocus();
		}
		return false;
	}

	//
	// =============================================================================================
	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Nothing is filtered while typing; only submissions trigger a search.
		return false;
	}

	//
	// =============================================================================================
	@Override
	public void onBackPressed()
	{
		// Two presses within 3 seconds exit. With a press at 10000 ms, a second press at 11500
		// exits because 13000 > 11500, while one at 14000 only shows the toast again. The first
		// press after launch compares against 0 and so shows the toast.
		if (back_pressed + 3000 > System.currentTimeMillis())
		{
			super.onBackPressed();
			// On API 21 and above, finishAndRemoveTask also removes the task from the recent apps
			// list.
			if (Build.VERSION.SDK_INT >= 21)
			{
				finishAndRemoveTask();
			}
			else
			{
				finish();
			}
		}
		else
		{
			Toast toast = Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT);
			toast.show();
		}
		// Updated on both branches, so each press starts a new 3 second window.
		back_pressed = System.currentTimeMillis();
	}

	//
	// =============================================================================================
	public static void startActivitySafely(Activity activity, Intent intent)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored. Otherwise startActivity runs directly, so
		// ActivityNotFoundException reaches the caller; checkMessage relies on this to fall back
		// to the web link.
		if (intent == null)
		{
			return;
		}
		activity.startActivity(intent);
	}
}
