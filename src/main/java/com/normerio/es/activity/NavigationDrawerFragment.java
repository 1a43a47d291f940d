/*
 * Builds the navigation drawer as a RecyclerView of {title, count} rows: the first
 * AppHelper.MENU_COUNT rows are fixed pages, followed by a status header, two status rows, a
 * genres header and one row per genre from the CloudSyncManager tables. Taps, openSelected and the
 * start-up selection all end in selectItem, which closes the drawer and hands the position and row
 * to the host activity through NavigationDrawerCallbacks. The host must call setUp to wire the
 * DrawerLayout and toggle; until then drawer open/close calls do nothing. A CatalogSource
 * listener, registered in onCreateView and removed in onDetach, rebuilds the filter rows after
 * each catalogue load.
 */
package com.normerio.es.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.RecyclerItemClickListener;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.AppHelper;
import com.normerio.es.adapter.MyDrawerAdapter;
import com.normerio.shared.CatalogSource;

import java.util.ArrayList;
import java.util.List;

import app.core.CloudSyncManager;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment implements com.normerio.shared.NavigationDrawer {

	/**
	 * Host activity, set in onAttach and cleared in onDetach; selectItem skips the callback while
	 * it is null.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private RecyclerView mDrawerListView;
	private View mFragmentContainerView;
	/**
	 * Row last opened through selectItem; this is what onSaveInstanceState stores.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * Highlight cursor moved by scrollAndSelectUp/Down without opening anything; openSelected
	 * opens it and selectItem sets it back to the opened row.
	 */
	private int selectedposition;
	/**
	 * Set when restored from a saved state so that setUp does not open the drawer automatically
	 * again.
	 */
	private boolean mFromSavedInstanceState;
	/**
	 * Persisted flag: once the drawer has been opened, setUp stops opening it on start.
	 */
	private boolean mUserLearnedDrawer;
	/**
	 * One icon per fixed row, in the same order as the fixed rows of menuItems.
	 */
	private int[] images;
	/**
	 * Badge text per fixed row, where null means no badge; indexes 1, 2 and 6 are written by the
	 * set*Badge methods.
	 */
	private String[] desc;
	private MyDrawerAdapter mMyDrawerAdapter;
	// after a catalogue load the filter rows are built again from the new tables
	private final Runnable rowsListener = () -> {
		// The listener can fire off the main thread, so the rebuild is posted to the UI thread;
		// getActivity is null once the fragment is detached.
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(() -> {
			// The posted block may run after the fragment has been removed, when the adapter must
			// no longer be touched.
			if (!isAdded()) return;
			// Removes every row from index MENU_COUNT to the end in place, so the list handed to
			// the adapter stays the same object and keeps its fixed rows.
			this.menuItems.subList(AppHelper.MENU_COUNT, this.menuItems.size()).clear();
			addFilterRows();
			mMyDrawerAdapter.notifyDataSetChanged();
		});
	};
	/**
	 * Each entry is {title, count}; fixed pages and headers carry the count "0".
	 */
	private List<String[]> menuItems;
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	public NavigationDrawerFragment() {
	}

	/**
	 * Requires the host to be an AppCompatActivity; any other activity makes the cast throw.
	 */
	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Passes the row only when the position is inside menuItems, otherwise null. Any Throwable
	 * from the callback or the adapter is logged here and never reaches the caller.
	 */
	private void selectItem(int position) {
		try {
			mCurrentSelectedPosition = position;

			if (mDrawerLayout != null) {

				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}
			if (mCallbacks != null) {
				if (menuItems!=null&&menuItems.size() > position)
					mCallbacks.onNavigationDrawerItemSelected(position,menuItems.get(position));
				else
					mCallbacks.onNavigationDrawerItemSelected(position, null);
			}
			// Moves the cursor back onto the opened row so that later up/down moves start from it.
			selectedposition = mCurrentSelectedPosition;
			mMyDrawerAdapter.setSelectedPos(mCurrentSelectedPosition);
		} catch (Throwable e) {
			Log.e("NavigationDrawer", "Drawer item selection failed at position " + position, e);
		}
	}

	/**
	 * Used only while the drawer is open, so the action bar shows the plain app title instead of
	 * the page's own title.
	 */
	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Returns false before setUp, while mDrawerLayout is still null.
	 */
	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// called.
		setHasOptionsMenu(true);
	}

	/**
	 * The host must implement NavigationDrawerCallbacks; otherwise attaching fails with this
	 * explicit message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	/**
	 * Lets the toggle refresh its indicator after a configuration change; before setUp there is no
	 * toggle.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The source is read once from the "RootInfo" preferences and lowercased when the static
		// field is still unset; onCreateView repeats the same fallback.
		if (AppHelper.animeSource == null) {
			String result = getActivity().getSharedPreferences("RootInfo",
					Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
			result = result.toLowerCase();
			AppHelper.setSource(getActivity().getApplicationContext(), result);
			AppHelper.animeSource = result;
		}
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open, show the global menu in the action bar.
		if (mDrawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (AppHelper.animeSource == null) {
			String result = getActivity().getSharedPreferences("RootInfo",
					Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
			result = result.toLowerCase();
			AppHelper.animeSource = result;
			AppHelper.setSource(getActivity().getApplicationContext(), result);
		}
		mDrawerListView = (RecyclerView) inflater.inflate(
				R.layout.frag_navigation_drawer, container, false);
		// The row at MENU_COUNT is ignored. Filter rows whose count is "0" and the four section
		// headers are also ignored; every other tap updates the cursor and opens the row.
		mDrawerListView.addOnItemTouchListener(
				new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						if(position==AppHelper.MENU_COUNT) return;
						// For fixed rows the icon array is written back with the same seven
						// defaults set below, so indexes 0 to 6 must exist.
						if (position >= 0
								&& position < AppHelper.MENU_COUNT) {

							images[0] = R.drawable.home_icon;
							images[1] = R.drawable.favorites_icon;
							images[2] = R.drawable.follow_icon;
							images[3] = R.drawable.download_green;
							images[4] = R.drawable.recent_icon;
							images[5] = R.drawable.setting_icon;
							images[6] = R.drawable.comment_icon;

						}
						if (menuItems.size()>position&&position>=AppHelper.MENU_COUNT){
							String title=menuItems.get(position)[0];
							String animeCount=menuItems.get(position).length>1?menuItems.get(position)[1]:"";
							// A filter row with no matching titles, such as {name, "0"}, cannot be
							// opened.
							if(animeCount.equalsIgnoreCase("0")) return;
							// Section headers are not selectable
							if (title.equalsIgnoreCase(AppHelper.getText(R.string.string_status))
									||title.equalsIgnoreCase(AppHelper.getText(R.string.string_type))
									||title.equalsIgnoreCase(AppHelper.getText(R.string.string_genres))
									||title.equalsIgnoreCase(AppHelper.getText(R.string.string_alphabet))){
								return;
							}
						}
						selectedposition = position;
						mMyDrawerAdapter.notifyDataSetChanged();
						selectItem(position);
					}
				}));

		images = new int[] { R.drawable.home_icon,
				R.drawable.favorites_icon,R.drawable.follow_icon,
				R.drawable.download_green, R.drawable.recent_icon,
				R.drawable.setting_icon,R.drawable.comment_icon };
		// Start row: the restored row when recreated, else index 1 (favorites) when opened from a
		// notification, then any saved position, otherwise index 3 (download).
		if (savedInstanceState != null) {
			// Prefers the restored row; if the key is missing, the value read in onCreate is kept.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		} else if (getActivity().getIntent().getBooleanExtra("Notification-Flag",
				false)) {
			mCurrentSelectedPosition = 1;
		} else if (AppHelper.hasSavedPosition(getContext())) {
			mCurrentSelectedPosition = AppHelper.getSettings()
					.getSavedPosition(getContext());
		} else {
			mCurrentSelectedPosition=3;
		}
		selectedposition = mCurrentSelectedPosition;
		// Seven nulls, so no fixed row shows a badge until a set*Badge call.
		desc = new String[] {null,null, null,  null, null, null,null};
		menuItems=new ArrayList<>();
		// The fixed rows in order: home 0, favorites 1, follow 2, download 3, recent 4, settings
		// 5, comments 6. These indexes match images and the badge slots in desc.
		menuItems.add(new String[]{getString(R.string.menu_home),"0"});
		menuItems.add(new String[]{getString(R.string.menu_favorite),"0"});
		menuItems.add(new String[]{getString(R.string.menu_follow),"0"});
		menuItems.add(new String[]{getString(R.string.menu_download),"0"});
		menuItems.add(new String[]{getString(R.string.menu_recent),"0"});
		menuItems.add(new String[]{getString(R.string.menu_setting),"0"});
		menuItems.add(new String[]{getString(R.string.menu_comment),"0"});
		addFilterRows();
		CatalogSource.addListener(rowsListener);
		mMyDrawerAdapter = new MyDrawerAdapter(getActivity(), menuItems,
				desc, images, selectedposition);
		mDrawerListView.setAdapter(mMyDrawerAdapter);
		mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
		mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		// Opens the starting page at once through the host callback, which also marks it in the
		// adapter.
		selectItem(mCurrentSelectedPosition);
		return mDrawerListView;
	}

	/**
	 * The rows after the fixed pages: the headers and the filter rows of the language's tables.
	 */
	private void addFilterRows() {
		menuItems.add(new String[]{getString(R.string.string_status),"0"});
		menuItems.add(new String[]{getString(R.string.string_status_completed),CloudSyncManager.statusValues[0]});
		menuItems.add(new String[]{getString(R.string.string_status_ongoing),CloudSyncManager.statusValues[1]});
		menuItems.add(new String[]{getString(R.string.string_genres),"0"});
		List<String[]> LArrayGenre=new ArrayList<>();
		for (int i = 0; i < CloudSyncManager.genreNames.length; i++) {
			LArrayGenre.add(new String[]{CloudSyncManager.genreNames[i],CloudSyncManager.genreValues[i]});
		}
		menuItems.addAll(LArrayGenre);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the addListener in onCreateView so the catalogue source no longer calls back
		// into a detached fragment.
		CatalogSource.removeListener(rowsListener);
		mCallbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home/drawer button; other items fall through to the default
		// handling.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	public void openSelected() {
		selectItem(selectedposition);
	}

	/**
	 * Stops at the last row. The two-row refresh redraws the old and new highlight: moving from 3
	 * to 4 refreshes rows 3 and 4.
	 */
	public void scrollAndSelectDown() {
		if (selectedposition >= menuItems.size() - 1)
			return;
		selectedposition++;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
	}

	/**
	 * Stops at row 0. Moving from 4 to 3 refreshes rows 3 and 4, the new and the old highlight.
	 */
	public void scrollAndSelectUp() {
		if (selectedposition <= 0)
			return;
		selectedposition--;
		mMyDrawerAdapter.setSelectedPos(selectedposition);
		mDrawerListView.scrollToPosition(selectedposition);
		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
	}

	/**
	 * A count above zero shows as text, for example 5 becomes "5"; zero or a negative value clears
	 * the badge.
	 */
	public void setCommentsBadge(int number) {
		if (number > 0)
			desc[6] = String.valueOf(number);
		else
			desc[6] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	public void setFavoritesBadge(int number) {
		if (number > 0)
			desc[1] = String.valueOf(number);
		else
			desc[1] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	public void setFollowBadge(int number) {
		if (number > 0)
			desc[2] = String.valueOf(number);
		else
			desc[2] = null;
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Must run after onCreateView, because selectItem and the drawer callbacks rely on this
	 * wiring. fragmentId is the id of this fragment's container in the activity layout.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {

		mFragmentContainerView = getActivity().findViewById(fragmentId);

		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Tint the drawer icon with the theme's menu color
		Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
		Resources.Theme theme=getActivity().getTheme();
		TypedValue typedValue = new TypedValue();
		// The theme's menuColor is used as a color int; SRC_IN repaints the icon in that color and
		// keeps its alpha.
		theme.resolveAttribute(R.attr.menuColor, typedValue,true);
		drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(drawable);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
				mDrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The drawer can finish closing after the fragment is detached, when getActivity
				// would be null.
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (!isAdded()) {
					return;
				}

				// The first open persists the learned flag synchronously with commit, so the
				// drawer is not opened automatically on later launches.
				if (!mUserLearnedDrawer) {

					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true)
							.commit();
				}

				// Re-running onCreateOptionsMenu switches between the global menu and the page's
				// menu.
				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Opens the drawer on a fresh start until the user has opened it once.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);

		}

		// Posting delays syncState until after the layout has restored its open/closed state, so
		// the indicator matches it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Flips the drawer between open and closed; before setUp it does nothing.
	 */
	public void touchDrawer() {
		if (mDrawerLayout != null) {
			if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			} else {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
		}
	}

	private boolean isLoadingGenres=false;

	/**
	 * objects is the {title, count} row at position, or null when the position is outside the
	 * list.
	 */
	public interface NavigationDrawerCallbacks {
		public void onNavigationDrawerItemSelected(int position,String[] objects);
	}
}
