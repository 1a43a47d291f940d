/*
 * Builds a side drawer that lists seven fixed pages followed by status and genre filter rows, and
 * reports the chosen row to the hosting activity. onAttach takes the activity as
 * NavigationDrawerCallbacks, and onCreateView fills menuItems plus the parallel images and desc
 * arrays, creates the adapter and selects a starting row. setUp receives the DrawerLayout and
 * wires the action bar toggle. selectedposition is the highlighted row moved by the step methods,
 * while mCurrentSelectedPosition is the last opened row and is saved across recreation. A
 * catalogue listener rebuilds the filter rows after each load and is removed in onDetach.
 */
package com.normerio.vi.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.RecyclerItemClickListener;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.vi.adapter.MyDrawerAdapter;
import com.normerio.shared.CatalogSource;

import java.util.ArrayList;
import java.util.List;

import app.core.BackgroundTasks;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment implements com.normerio.shared.NavigationDrawer {
	
	
	
	/**
	 * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition and onCreate and
	 * onCreateView read it back.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	/**
	 * Default-preferences key for the flag that stops setUp from opening the drawer automatically.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	private RecyclerView mDrawerListView;
	private View mFragmentContainerView;
	/**
	 * Last row passed to selectItem, which is the row whose page the host is showing.
	 */
	private int mCurrentSelectedPosition = 0;
	/**
	 * True when onCreate received saved state; setUp then skips the automatic first-run opening.
	 */
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	/**
	 * Icon per fixed page, indexed 0 to 6 in the same order as the first seven menuItems rows.
	 */
	private int[] images;
	/**
	 * Each row is {title, value}; the value "0" marks fixed pages and section headers, and filter
	 * rows carry the value from BackgroundTasks.
	 */
	private List<String[]> menuItems;
	/**
	 * Badge text per fixed page, where null hides the badge; only indexes 1, 2 and 6 are ever set,
	 * by the badge setters.
	 */
	private String[] desc;

	private MyDrawerAdapter mMyDrawerAdapter;
	// after a catalogue load the filter rows are built again from the new tables
	private final Runnable rowsListener = () -> {
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(() -> {
			// The work is queued on the UI thread, so it can run after the fragment has gone;
			// isAdded stops it touching a detached fragment.
			if (!isAdded()) return;
			// Removes every row from MENU_COUNT onward so the fixed pages stay and the old filter
			// rows are not duplicated when addFilterRows appends the new ones.
			menuItems.subList(AppHelper.MENU_COUNT, menuItems.size()).clear();
			addFilterRows();
			mMyDrawerAdapter.notifyDataSetChanged();
		});
	};
	/**
	 * Row highlighted in the adapter; scrollAndSelectUp and scrollAndSelectDown move it without
	 * opening anything, so it can differ from mCurrentSelectedPosition until openSelected runs.
	 */
	private int selectedposition;
	
	
	
	public NavigationDrawerFragment() {
	}


	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Records the row, closes the drawer, and passes the host the row's {title, value} pair, or
	 * null when the position is past the end of the list; then moves the adapter highlight. Any
	 * error is logged and swallowed, so a throwing callback leaves the highlight where it was.
	 */
	private void selectItem(int position) {
		try {
			mCurrentSelectedPosition = position;
			// mDrawerLayout stays null until setUp runs, so a selection made before then only
			// notifies the host.
			if (mDrawerLayout != null)
			{
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}
			if (mCallbacks != null) {
				if (this.menuItems != null && this.menuItems.size() > position) {
					mCallbacks.onNavigationDrawerItemSelected(position, this.menuItems.get(position));
				} else {
					mCallbacks.onNavigationDrawerItemSelected(position, null);
				}
			}
			this.selectedposition = mCurrentSelectedPosition;
			mMyDrawerAdapter.setSelectedPos(this.selectedposition);
		} catch (Throwable e) {
			Log.e("NavigationDrawer", "Drawer item selection failed at position " + position, e);
		}
	}

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public boolean isDrawerOpen() {
		// Returns false before setUp has supplied the layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement NavigationDrawerCallbacks; any other activity fails
			// here with a clearer message.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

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

		// When no source is set yet, it is read from the "RootInfo" preferences in lower case,
		// with "" when the key is missing, and is applied before the drawer rows are built.
		if (AppHelper.animeSource == null)
		{
			String source = getActivity().getSharedPreferences("RootInfo", android.content.Context.MODE_PRIVATE)
					.getString("ANIME-SOURCE", "").toLowerCase();
			AppHelper.setSource(getActivity().getApplicationContext(), source);
			AppHelper.animeSource = source;
		}

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Stays false until the user opens the drawer by hand, which onDrawerOpened then persists.
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// The global menu is inflated only while the drawer is open, so the page's own menu shows
		// when it is closed.
		if (mDrawerLayout != null && isDrawerOpen()) {
			menuInflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, menuInflater);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//ui on the side. built at runtime....
		if (AppHelper.animeSource == null)
		{
			// Repeats the source fallback from onCreate in case animeSource is still null here.
			AppHelper.animeSource = getActivity().getSharedPreferences("RootInfo", android.content.Context.MODE_PRIVATE)
					.getString("ANIME-SOURCE", "").toLowerCase();
			AppHelper.setSource(getActivity().getApplicationContext(), AppHelper.animeSource);
		}
		mDrawerListView = (RecyclerView) inflater.inflate(R.layout.frag_navigation_drawer, container, false);
			// Taps on the MENU_COUNT row, on filter rows whose value is "0", and on rows titled
			// with a section header string are ignored. Fixed pages also carry "0", but that check
			// only applies from MENU_COUNT onward, so they still open.
			mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), (view, position) -> {
			if (position == AppHelper.MENU_COUNT) {
				return;// head
			}
			if (position >= 0 && position < AppHelper.MENU_COUNT) {
				// A tap on a fixed page writes the same seven default icons that onCreateView
				// sets.
				this.images[0] = R.drawable.home_icon;
				this.images[1] = R.drawable.favorites_icon;
				this.images[2] = R.drawable.follow_icon; //follow
				this.images[3] = R.drawable.download_green; //download
				this.images[4] = R.drawable.recent_icon; //recent
				this.images[5] = R.drawable.setting_icon; //setting
				this.images[6] = R.drawable.comment_icon;

			}
			if (this.menuItems.size() > position && position >= AppHelper.MENU_COUNT) {
				String menuTitle = this.menuItems.get(position)[0];
				// A row with only a title gets "", which passes the "0" header test.
				String pairValue = this.menuItems.get(position).length > 1 ? this.menuItems.get(position)[1] : "";
				if (pairValue.equalsIgnoreCase("0")) {
					return;// head
				}
				if (menuTitle.equalsIgnoreCase(AppHelper.getResString(R.string.string_status))
				|| menuTitle.equalsIgnoreCase(AppHelper.getResString(R.string.string_type)) 
				|| menuTitle.equalsIgnoreCase(AppHelper.getResString(R.string.string_genres)) 
				|| menuTitle.equalsIgnoreCase(AppHelper.getResString(R.string.string_alphabet))) 
				{
					return;// head
				}
			}
			this.selectedposition = position;
			mMyDrawerAdapter.notifyDataSetChanged();
			selectItem(position);
		}));
		this.images = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
				R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};
		// A recreated instance keeps its restored position. Otherwise a notification launch opens
		// index 1 (favorites in menuItems below), else the saved position is used, else index 3
		// (download).
		if (savedInstanceState != null) {
			// onCreate has already restored this value, so the restored position is kept and the
			// current value is only the fallback.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		} else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
			mCurrentSelectedPosition = 1;
		} else if (AppHelper.hasSavedPosition(getContext())) {
			mCurrentSelectedPosition = AppHelper.getStorage().getSavedPosition(getContext());
		}
		else
		{
			mCurrentSelectedPosition = 3;
		}
		this.selectedposition = mCurrentSelectedPosition;
		// No badges at first; the badge setters fill these slots later.
		this.desc = new String[7];
		this.desc[0] = null;
		this.desc[1] = null;
		this.desc[2] = null;
		this.desc[3] = null;
		this.desc[4] = null;
		this.desc[5] = null;
		this.desc[6] = null;
		this.menuItems = new ArrayList<>();
		
		// The seven fixed pages, in the same order as images and desc; their value "0" is what
		// selectItem hands the host with the title.
		this.menuItems.add(new String[]{getString(R.string.menu_home),"0"});
		this.menuItems.add(new String[]{getString(R.string.menu_favorite),"0"});
		this.menuItems.add(new String[]{getString(R.string.menu_follow),"0"});
		this.menuItems.add(new String[]{getString(R.string.menu_download),"0"});
		this.menuItems.add(new String[]{getString(R.string.menu_recent),"0"});
		this.menuItems.add(new String[]{getString(R.string.menu_setting),"0"});
		this.menuItems.add(new String[]{getString(R.string.menu_comment),"0"});
		addFilterRows();
		// The listener reruns the filter rows after each catalogue load until onDetach removes it.
		CatalogSource.addListener(rowsListener);

		this.mMyDrawerAdapter = new MyDrawerAdapter(getActivity(), this.menuItems, this.desc, this.images,
				this.selectedposition);
		this.mDrawerListView.setAdapter(mMyDrawerAdapter);
		this.mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
		this.mDrawerListView
				.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		this.mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Opening the start row here notifies the host at once, so each view creation shows a page
		// without a tap.
		selectItem(mCurrentSelectedPosition);
		return mDrawerListView;
	}

	/**
	 * The rows after the fixed pages: the headers and the filter rows of the language's tables.
	 */
	private void addFilterRows() {
		// Appends a status header, two status rows, a genres header and one row per genre.
		// genreValues must be at least as long as genreNames. For example, with three genres,
		// seven rows are added after the fixed pages.
		this.menuItems.add(new String[]{getString(R.string.string_status),"0"});
		this.menuItems.add(new String[]{getString(R.string.string_status_completed), BackgroundTasks.statusValues[0]});
		this.menuItems.add(new String[]{getString(R.string.string_status_ongoing), BackgroundTasks.statusValues[1]});
		this.menuItems.add(new String[]{getString(R.string.string_genres),"0"});
		List<String[]> genreList = new ArrayList<>();
		for (int i = 0; i < BackgroundTasks.genreNames.length; i++) {
			genreList.add(new String[]{BackgroundTasks.genreNames[i], BackgroundTasks.genreValues[i]});
		}
		this.menuItems.addAll(genreList);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops catalogue loads from calling into a detached fragment; clearing mCallbacks makes
		// selectItem skip the host.
		CatalogSource.removeListener(rowsListener);
		mCallbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home icon to open or close the drawer.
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
		// Opens the row currently highlighted by the step methods.
		selectItem(this.selectedposition);
	}

	public void scrollAndSelectDown() {
		// Stops at the last row. Header rows are not skipped, so the highlight can rest on a
		// header.
		if (this.selectedposition >= menuItems.size() - 1)
			return;
		this.selectedposition++;
		mMyDrawerAdapter.setSelectedPos(this.selectedposition);
		this.mDrawerListView.scrollToPosition(this.selectedposition);
		// Redraws the old and new rows; for example, moving from 4 to 5 refreshes rows 4 and 5.
		mMyDrawerAdapter.notifyItemRangeChanged(this.selectedposition - 1, 2);
	}

	public void scrollAndSelectUp() {
		// Stops at the first row.
		if (this.selectedposition <= 0) {
			return;
		}
		this.selectedposition--;
		mMyDrawerAdapter.setSelectedPos(this.selectedposition);
		this.mDrawerListView.scrollToPosition(this.selectedposition);
		// Moving from 5 to 4 refreshes rows 4 and 5, the new row and the one below it.
		this.mMyDrawerAdapter.notifyItemRangeChanged(this.selectedposition, 2);

	}

	/**
	 * A count above zero shows as text on the comments row (index 6); zero or less removes the
	 * badge. The favourites and follow setters below use the same rule for indexes 1 and 2.
	 */
	public void setCommentsBadge(int newCount) {

		if (newCount > 0) 
		{
			(this.desc)[6] = String.valueOf(newCount);
		}
		else
		{			(this.desc)[6] = null;
		}
		this.mMyDrawerAdapter.notifyDataSetChanged();

	}

	public void setFavoritesBadge(int newCount) {
		if (newCount > 0) 
		{
			(this.desc)[1] = String.valueOf(newCount);
		}
		else
		{			(this.desc)[1] = null;
		}
		this.mMyDrawerAdapter.notifyDataSetChanged();
		
	}

	public void setFollowBadge(int newCount) {
		if (newCount > 0) 
		{
			(this.desc)[2] = String.valueOf(newCount);
		}
		else
		{			(this.desc)[2] = null;
		}
		this.mMyDrawerAdapter.notifyDataSetChanged();
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the fragment to be attached, because the container view and the action bar both
		// come from the activity.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Drawable d = getResources().getDrawable(R.drawable.ic_drawer);
		Resources.Theme theme = getActivity().getTheme();
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's menuColor attribute into typedValue.data, which tints the drawer
		// icon.
		theme.resolveAttribute(R.attr.menuColor, typedValue, true);

		d.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(d);

		// ActionBarDrawerToggle provides convenient helpers for tying together
		// the prescribed interactions between a top-level sliding drawer and
		// the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.drawable.ic_drawer
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}

				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			// Shown only on a fresh start, so a recreated activity does not open the drawer again.
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(() -> mDrawerToggle.syncState());

		// Registers the toggle so it receives the drawer's open and close events that drive the
		// callbacks above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Opens a closed drawer and closes an open one; it does nothing before setUp.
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

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		public void onNavigationDrawerItemSelected(int position, String[] values);
	}

}
