/*
 * Builds the navigation drawer as a RecyclerView of fixed page rows followed by a Type header,
 * extra filter rows, a Genres header and one row per genre from MenuData3, shown through
 * MyDrawerAdapter. Taps and the up/down helpers move selectedposition, and selectItem closes the
 * drawer and passes the row's label and value to the host activity, which onAttach requires to
 * implement NavigationDrawerCallbacks. The host must call setUp with its DrawerLayout to wire the
 * action bar toggle; until then mDrawerLayout is null and drawer open, close and check calls are
 * skipped. A CatalogSource listener rebuilds the filter rows after a catalogue load, and the badge
 * setters edit the desc array that was passed to the adapter.
 */
package com.normerio.th.activity;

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
import com.normerio.th.adapter.MyDrawerAdapter;
import com.normerio.shared.CatalogSource;

import java.util.ArrayList;
import java.util.List;

import app.core.MenuData3;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks mCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Stays null until setUp runs, so selectItem, isDrawerOpen and touchDrawer check it first.
	 */
	private DrawerLayout mDrawerLayout;
	private RecyclerView mDrawerListView;

	/**
	 * Created in onCreateView with menuItems, desc, images and selectedposition, so those must all
	 * be built before it.
	 */
	private MyDrawerAdapter mMyDrawerAdapter;
	// after a catalogue load the filter rows are built again from the new tables
	private final Runnable rowsListener = () -> {
		// The rebuild is posted to the UI thread because menuItems backs the adapter; a null
		// activity means the fragment is detached and nothing is done.
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(() -> {
			if (!isAdded()) return;
			// Drops every row from index AppHelper.MENU_COUNT to the end and keeps the fixed page
			// rows, so addFilterRows can append fresh headers and filters without duplicating
			// them.
			this.menuItems.subList(AppHelper.MENU_COUNT, this.menuItems.size()).clear();
			addFilterRows();
			mMyDrawerAdapter.notifyDataSetChanged();
		});
	};

	/**
	 * The drawer view found in setUp; DrawerLayout open, close and isDrawerOpen calls all target
	 * it.
	 */
	private View mFragmentContainerView;

	/**
	 * Last row passed to selectItem, and the value written to and read back from instance state.
	 */
	private int mCurrentSelectedPosition = 0;

	/**
	 * Set when onCreate gets a saved state; setUp then skips the first-run auto-open of the
	 * drawer.
	 */
	private boolean mFromSavedInstanceState;

	/**
	 * Persisted under PREF_USER_LEARNED_DRAWER; becomes true the first time the drawer is opened.
	 */
	private boolean mUserLearnedDrawer;

	/**
	 * Badge text per fixed row, in the same order as the fixed rows; null means no badge. Slots 1,
	 * 2 and 6 are written by the favorites, follow and comments badge setters.
	 */
	private String[] desc;

	/**
	 * One icon per fixed row, in row order; the click listener rewrites slots 0 to 6, so it needs
	 * exactly these seven entries.
	 */
	private int[] images;
	/**
	 * The highlighted row, which the scroll helpers can move without opening it; openSelected
	 * commits it through selectItem.
	 */
	private int selectedposition;

	/**
	 * Each entry is {label, value}; fixed rows and headers carry "0", filter rows carry the value
	 * from the MenuData3 tables.
	 */
	private List<String[]> menuItems;

	public NavigationDrawerFragment() {
	}

	/**
	 * Casts the host activity, so the host must be an AppCompatActivity or this throws
	 * ClassCastException.
	 */
	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * Called when an item in the navigation drawer is selected.
	 */
	private void selectItem(int position) {

		// Every failure in here, including a null adapter, is caught and logged, so a bad
		// selection never propagates to the caller.
		try {
			mCurrentSelectedPosition = position;

			if (mDrawerLayout != null) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			}

			if (mCallbacks != null) {
				// A position past the end of the list, e.g. 40 when only 30 rows exist, is still
				// reported, but with null data.
				if (this.menuItems != null && this.menuItems.size() > position) {
					mCallbacks.onNavigationDrawerItemSelected(position,
							this.menuItems.get(position));
				} else {
					mCallbacks.onNavigationDrawerItemSelected(position, null);
				}
			}

			// Keeps the highlight in step with the committed row so later scrolling starts from
			// it.
			selectedposition = mCurrentSelectedPosition;

			mMyDrawerAdapter.setSelectedPos(selectedposition);

		} catch (Throwable e)

		{
			Log.e("NavigationDrawer", "Drawer item selection failed at position " + position, e);
		}

	}

	/**
	 * Updates the action bar to show the global app 'context', rather than
	 * just what's in the current screen.
	 */
	private void showGlobalContextActionBar() {
		// Called only from onCreateOptionsMenu while the drawer is open.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public boolean isDrawerOpen() {
		// Returns false before setUp has supplied the DrawerLayout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of
		// actions in the action
		// bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Rethrows with a clearer message when the host does not implement the callbacks
			// interface.
			mCallbacks = (NavigationDrawerCallbacks) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If no source is cached yet, reads "ANIME-SOURCE" from the "RootInfo" preferences (empty
		// when unset), lower-cases it, initialises it and caches it in AppHelper.animeSource.
		if(AppHelper.animeSource==null){
			SharedPreferences globalValues = getActivity().getSharedPreferences(
					"RootInfo", Context.MODE_PRIVATE);

			String source2=globalValues.getString("ANIME-SOURCE", "").toLowerCase();
			Context context=getActivity().getApplicationContext();
			AppHelper.initSource(context,source2);
			AppHelper.animeSource=source2;
		}
		// Read in the flag indicating whether or not the user has demonstrated awareness of
		// the drawer.
		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// A restored state supplies the last committed row and marks the fragment as recreated for
		// setUp.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);

			mFromSavedInstanceState = true;

		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the drawer is open, show the global app actions in the action bar.
		// See also
		// showGlobalContextActionBar, which controls the top-left area of the
		// action bar.
		if (mDrawerLayout != null && isDrawerOpen()) {

			// Global actions are added only while the drawer is open; otherwise the host's own
			// menu stands.
			inflater.inflate(R.menu.global, menu);
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Repeats the source setup for a view created while AppHelper.animeSource is still null.
		if (AppHelper.animeSource == null) {
			SharedPreferences globalValues = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

			AppHelper.animeSource = globalValues.getString("ANIME-SOURCE", "").toLowerCase();

			Context context = getActivity().getApplicationContext();
			AppHelper.initSource(context, AppHelper.animeSource);
		}

		mDrawerListView = (RecyclerView) inflater.inflate(
				R.layout.frag_navigation_drawer, container, false);

		mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// After a rebuild the rows from MENU_COUNT on come from addFilterRows, whose first
				// row is the Type header, so that index is ignored outright.
				if (position == AppHelper.MENU_COUNT) {
					return;
				} else if (position >= 0 && position < AppHelper.MENU_COUNT) {
					// A tap on a fixed row resets all seven icons to their defaults before the row
					// is highlighted.
					images[0] = R.drawable.home_icon;
					images[1] = R.drawable.favorites_icon;
					images[2] = R.drawable.follow_icon;
					images[3] = R.drawable.download_green;
					images[4] = R.drawable.recent_icon;
					images[5] = R.drawable.setting_icon;
					images[6] = R.drawable.comment_icon;

				}
				// Section header rows cannot be selected.
				if (NavigationDrawerFragment.this.menuItems != null
						&& NavigationDrawerFragment.this.menuItems.size() > position
						&& position > AppHelper.MENU_COUNT) {
					// Header rows are recognised by label, ignoring case, so any filter row whose
					// name equals one of these four header strings is ignored too.
					if (NavigationDrawerFragment.this.menuItems.get(
							position)[0]
							.equalsIgnoreCase(AppHelper
									.getStringRes(R.string.string_status))) {
						return;
					} else if (NavigationDrawerFragment.this.menuItems
							.get(position)[0]
							.equalsIgnoreCase(AppHelper
									.getStringRes(R.string.string_genres))) {
						return;
					} else if (NavigationDrawerFragment.this.menuItems
							.get(position)[0]
							.equalsIgnoreCase(AppHelper
									.getStringRes(R.string.string_type))) {
						return;
					} else if (NavigationDrawerFragment.this.menuItems
							.get(position)[0]
							.equalsIgnoreCase(AppHelper
									.getStringRes(R.string.string_alphabet))) {
						return;
					}
				}

				// Highlights the tapped row at once; selectItem then reports it and sets the
				// adapter's selected position again.
				selectedposition = position;
				mMyDrawerAdapter.notifyDataSetChanged();

				selectItem(position);
			}
		}));

		// The click listener reads this array only when a tap arrives, so filling it after
		// registering the listener is enough.
		images = new int[]{R.drawable.home_icon, //
				R.drawable.favorites_icon, //
				R.drawable.follow_icon, //
				R.drawable.download_green, //
				R.drawable.recent_icon, //
				R.drawable.setting_icon, //
				R.drawable.comment_icon,//
		};

		// A recreated view keeps its restored row. A launch from a notification opens row 1
		// (favorites) and ignores any saved position.
		if (savedInstanceState != null) {
			// Uses the current value as the default, so a saved state without the key keeps what
			// onCreate restored.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
		} else if (getActivity().getIntent().getBooleanExtra("Notification-Flag",
				false)) {
			mCurrentSelectedPosition = 1;
		}

		else {
			// A normal launch opens the position stored by AppHelper, or index 3 (the download
			// row) when none is stored.
			if (AppHelper.hasSavedPosition(getContext())) {
				mCurrentSelectedPosition = AppHelper.getInstance().getSavedPosition(getContext());
			} else {
				mCurrentSelectedPosition = 3;
			}
		}

		selectedposition = mCurrentSelectedPosition;

		// Seven nulls, one per fixed row, so no badge shows until a setter fills a slot.
		desc = new String[]{

				null,

				null,

				null,

				null,

				null,

				null,

				null

		};

		// The order of these seven rows fixes the indexes used by images and desc, e.g. favorites
		// at index 1 matches images[1] and desc[1].
		this.menuItems = new ArrayList<String[]>();

		this.menuItems.add(new String[]{getString(R.string.menu_home), "0"});
		this.menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
		this.menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
		this.menuItems.add(new String[]{getString(R.string.menu_download), "0"});
		this.menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
		this.menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
		this.menuItems.add(new String[]{getString(R.string.menu_comment), "0"});


		// The listener added here is removed in onDetach, so catalogue loads after detach do not
		// touch this list.
		addFilterRows();
		CatalogSource.addListener(rowsListener);

		this.mMyDrawerAdapter = new MyDrawerAdapter(getActivity(),
				this.menuItems, this.desc, this.images, this.selectedposition);

		mDrawerListView.setAdapter(this.mMyDrawerAdapter);

		mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));

		mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(
				getContext(), 0
		));


		mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Reports the starting row to the host; it has to follow adapter creation because
		// selectItem calls setSelectedPos on the adapter.
		selectItem(mCurrentSelectedPosition);
		return mDrawerListView;
	}

	/**
	 * The rows after the fixed pages: the headers and the filter rows of the language's tables.
	 */
	private void addFilterRows() {
		// Appends the Type header, two rows from extraNames/extraValues at indexes 0 and 1, the
		// Genres header and one row per genre; genreValues must be at least as long as genreNames.
		this.menuItems.add(new String[]{getString(R.string.string_type), "0"});
		this.menuItems.add(new String[]{MenuData3.extraNames[0], MenuData3.extraValues[0]});
		this.menuItems.add(new String[]{MenuData3.extraNames[1],MenuData3.extraValues[1]});


		this.menuItems.add(new String[]{getString(R.string.string_genres), "0"});

		List<String[]> genres = new ArrayList();

		for (int i = 0; i < MenuData3.genreNames.length; i++) {
			genres.add(new String[]{MenuData3.genreNames[i], MenuData3.genreValues[i]});
		}
		this.menuItems.addAll(genres);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters the rebuild listener and drops the host reference so neither outlives the
		// attachment.
		CatalogSource.removeListener(rowsListener);
		mCallbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press that opens or closes the drawer.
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

	/**
	 * Commits the highlighted row, reporting it to the host and closing the drawer.
	 */
	public void openSelected() {
		selectItem(selectedposition);
	}

	public void scrollAndSelectDown() {
		// Stops at the last row. Moving from 4 to 5 refreshes rows 4 and 5 via
		// notifyItemRangeChanged(4, 2), so the old highlight is cleared.
		if (selectedposition >= menuItems.size() - 1)
			return;
		selectedposition++;

		mMyDrawerAdapter.setSelectedPos(selectedposition);

		mDrawerListView.scrollToPosition(selectedposition);

		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
	}

	public void scrollAndSelectUp() {
		// Stops at row 0. Moving from 5 to 4 refreshes rows 4 and 5 via notifyItemRangeChanged(4,
		// 2).
		if (selectedposition <= 0)
			return;
		selectedposition--;

		mMyDrawerAdapter.setSelectedPos(selectedposition);

		mDrawerListView.scrollToPosition(selectedposition);

		mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
	}

	/**
	 * A positive count shows as text on the comments row; zero or a negative count removes the
	 * badge.
	 */
	public void setCommentsBadge(int value) {
		if (value > 0) {
			this.desc[6] = String.valueOf(value);
		} else {
			this.desc[6] = null;
		}
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Same rule as the comments badge, for the favorites row at slot 1.
	 */
	public void setFavoritesBadge(int value) {
		if (value > 0) {
			this.desc[1] = String.valueOf(value);
		} else {
			this.desc[1] = null;
		}
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	/**
	 * Same rule, for the follow row at slot 2.
	 */
	public void setFollowBadge(int value) {
		if (value > 0) {
			this.desc[2] = String.valueOf(value);
		} else {
			this.desc[2] = null;
		}
		mMyDrawerAdapter.notifyDataSetChanged();
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the activity's action bar and the drawer view, so it runs after the host layout
		// exists; it enables every drawer operation that checks mDrawerLayout.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Tints the drawer icon with the theme's menuColor attribute so it matches the current
		// theme.
		Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);

		Resources.Theme theme = getActivity().getTheme();
		TypedValue typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.menuColor, typedValue, true);

		drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
		actionBar.setHomeAsUpIndicator(drawable);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.drawable.ic_drawer) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is removed, when getActivity
				// would return null, so they stop early.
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

				// The first manual open persists the flag with a synchronous commit, so later
				// setUp calls no longer auto-open the drawer.
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag to prevent
					// auto-showing
					// the navigation drawer automatically in the future.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true)
							.commit();
				}

				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(() -> mDrawerToggle.syncState());

		// Routes drawer open and close events to the toggle so the icon and the options menu
		// follow the drawer state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	/**
	 * Toggles the drawer between open and closed; does nothing before setUp.
	 */
	public void touchDrawer() {
		if (this.mDrawerLayout != null) {
			if (this.mDrawerLayout
					.isDrawerOpen(this.mFragmentContainerView)) {
				this.mDrawerLayout
						.closeDrawer(this.mFragmentContainerView);
			} else {
				this.mDrawerLayout.openDrawer(
						this.mFragmentContainerView);
			}
		}
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position, String[] data);
	}

	/**
	 * Preference key read in onCreate and written on the first drawer open.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
}
