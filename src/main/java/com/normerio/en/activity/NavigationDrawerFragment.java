/*
 * Shows the app's page menu as a drawer list: first the fixed pages, then a Status header with two
 * status rows and a Genres header with one row per genre from MenuData. A tap or a call to
 * openSelected goes through selectItem, which closes the drawer and passes the row's label and
 * count pair to the hosting activity. The activity must call setUp with its DrawerLayout before
 * the drawer toggle, action bar icon and first-run auto-open exist. A catalogue listener rebuilds
 * the filter rows, and the badge setters write counts into the shared desc array that the adapter
 * reads.
 */
package com.normerio.en.activity;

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
import com.normerio.en.adapter.MyDrawerAdapter;
import com.normerio.shared.CatalogSource;

import java.util.ArrayList;
import java.util.List;

import app.core.MenuData;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements com.normerio.shared.NavigationDrawer {
    /**
     * Shared preference that tracks whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Stays null until setUp runs, which is why isDrawerOpen, selectItem and touchDrawer check it.
     */
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Last row actually opened, and the row written to the saved state; it can differ from
     * selectedposition.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Highlighted row, which scrollAndSelectUp and scrollAndSelectDown move without opening;
     * openSelected opens it.
     */
    private int selectedposition;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * Seven icon ids, one per fixed row in menu order, given by reference to the adapter.
     */
    private int images[];
    /**
     * Badge text for the fixed rows, read by the adapter; null shows no badge, and only indices 1,
     * 2 and 6 are ever written.
     */
    private String[] desc;
    /**
     * Each row is a label and a count string; for filter rows a count of "0" marks a header or an
     * empty filter, and the click handler ignores it.
     */
    private List<String[]> menuItems;
    private NavigationDrawerCallbacks mCallbacks;
    private MyDrawerAdapter mMyDrawerAdapter;
    // after a catalogue load the filter rows are built again from the new tables
    private final Runnable rowsListener = () -> {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (!isAdded()) return;
            menuItems.subList(AppHelper.MENU_COUNT, menuItems.size()).clear();
            addFilterRows();
            mMyDrawerAdapter.notifyDataSetChanged();
        });
    };

    public NavigationDrawerFragment() {
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * mCurrentSelectedPosition is set before anything can fail, so if the activity callback
     * throws, the exception is only logged, the opened row is already recorded, but the highlight
     * is not moved. A position past the end of menuItems sends a null page instead of failing.
     */
    private void selectItem(int position) {
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                if (menuItems != null && menuItems.size() > position) {
                    mCallbacks.onNavigationDrawerItemSelected(position,
                            menuItems.get(position));
                } else {
                    mCallbacks.onNavigationDrawerItemSelected(position,
                            null);
                }

            }
            selectedposition = mCurrentSelectedPosition;
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable e) {
            Log.e("NavigationDrawer", "Drawer item selection failed at position " + position, e);
        }
    }

    /**
     * Used only while the drawer is open and the global menu is being built.
     */
    private void showGlobalContextActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }


    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Fails at attach time with a clear message if the host does not implement the callbacks,
     * instead of failing later at the first selection.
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

        // Sets up the catalogue source once per process from the stored source name, lowercased;
        // with nothing stored the name is the empty string.
        if (AppHelper.animeSource == null) {
            SharedPreferences prefs = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

            String source = prefs.getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.initSource(getActivity().getApplicationContext(), source);
            AppHelper.animeSource = source;
        }

        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // Stops setUp from opening the drawer by itself on a recreated fragment.
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu appears only while the drawer is open; the toggle's open and close
        // handlers invalidate the options menu, so this runs again on each change.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Same lazy source setup as onCreate, guarded the same way, so it runs at most once while
        // animeSource stays set.
        if (AppHelper.animeSource == null) {
            String source = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.animeSource = source;
            AppHelper.initSource(getActivity().getApplicationContext(), source);

        }

        mDrawerListView = (RecyclerView) inflater.inflate(
                R.layout.frag_navigation_drawer, container, false);

        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), (view, position) -> {
            // The row at exactly MENU_COUNT is never selectable.
            if (position == AppHelper.MENU_COUNT) {
                return;
            }
            // Resets the fixed-row icons to the same ids used at creation, undoing any later
            // change to the shared array.
            if (position >= 0 && position < AppHelper.MENU_COUNT) {
                images[0] = R.drawable.home_icon;
                images[1] = R.drawable.favorites_icon;
                images[2] = R.drawable.follow_icon;
                images[3] = R.drawable.download_green;
                images[4] = R.drawable.recent_icon;
                images[5] = R.drawable.setting_icon;
                images[6] = R.drawable.comment_icon;
            }
            // Only filter rows are checked: a fixed row is always selectable even though its count
            // is "0". For example, a genre row whose count is "0" is ignored, while one with "12"
            // opens.
            if (menuItems.size() > position && position >= AppHelper.MENU_COUNT) {
                String menuItemName = menuItems.get(position)[0];

                // Entries without anime and section headers are not selectable
                String menuNumAnime = (menuItems.get(position).length > 1) ? menuItems.get(position)[1] : "";
                if (menuNumAnime.equalsIgnoreCase("0")) {
                    return;
                }
                if (menuItemName.equalsIgnoreCase(AppHelper.getLocalizedString(R.string.string_status))
                        || menuItemName.equalsIgnoreCase(AppHelper.getLocalizedString(R.string.string_type))
                        || menuItemName.equalsIgnoreCase(AppHelper.getLocalizedString(R.string.string_genres))
                        || menuItemName.equalsIgnoreCase(AppHelper.getLocalizedString(R.string.string_alphabet))) {
                    return;
                }
            }

            // The highlight is set here, before selectItem, so the row repaints as highlighted
            // even if the selection callback then fails.
            selectedposition = position;
            mMyDrawerAdapter.notifyDataSetChanged();
            selectItem(position);
        }));
        images = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
                R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

        // Starting row: a recreated view keeps its restored row; otherwise a notification launch
        // opens row 1, then a saved position is used, and otherwise row 3.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        } else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
            mCurrentSelectedPosition = 1;
        } else if (AppHelper.hasSavedPosition(getContext())) {
            mCurrentSelectedPosition = AppHelper.getPrefs().getSavedPosition(getContext());
        } else {
            mCurrentSelectedPosition = 3;
        }
        selectedposition = mCurrentSelectedPosition;

        // No badges at first; the badge setters fill entries 1, 2 and 6 later.
        desc = new String[]{null, null, null, null, null, null, null};

        menuItems = new ArrayList<>();
        // The order of these seven rows must match the images array and the desc indices used by
        // the badge setters.
        menuItems.add(new String[]{getString(R.string.menu_home), "0"});
        menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
        menuItems.add(new String[]{getString(R.string.menu_download), "0"});
        menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
        menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
        menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
        addFilterRows();
        // Registered on every view creation and removed only in onDetach.
        CatalogSource.addListener(rowsListener);

        // The adapter keeps these same list and array objects, so later changes to them show up
        // after a notify call, with no new adapter needed.
        mMyDrawerAdapter = new MyDrawerAdapter(getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);

        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Opens the starting page at once, so the activity receives a selection callback during
        // view creation.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;
    }


    /**
     * The rows after the fixed pages: the headers and the filter rows of the language's tables.
     */
    private void addFilterRows() {
        // genreValues must have at least as many entries as genreNames, because both are read with
        // the same index.
        menuItems.add(new String[]{getString(R.string.string_status), "0"});
        menuItems.add(new String[]{getString(R.string.string_status_completed), MenuData.statusValues[0]});
        menuItems.add(new String[]{getString(R.string.string_status_ongoing), MenuData.statusValues[1]});
        menuItems.add(new String[]{getString(R.string.string_genres), "0"});
        List<String[]> genres = new ArrayList<>();
        for (int g = 0; g < MenuData.genreNames.length; g++) {
            genres.add(new String[]{MenuData.genreNames[g], MenuData.genreValues[g]});
        }
        menuItems.addAll(genres);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the catalogue listener; with mCallbacks cleared, any later selectItem only
        // updates positions and does not call the activity.
        CatalogSource.removeListener(rowsListener);
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last opened row, not the highlighted one, so a moved but unopened highlight is
        // lost on recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, String[] page);
    }

    public void openSelected() {
        selectItem(selectedposition);
    }

    /**
     * Moves the highlight one row down without opening it. From row 3 to 4, it refreshes rows 3
     * and 4. Stops at the last row.
     */
    public void scrollAndSelectDown() {
        if (selectedposition >= menuItems.size() - 1) return;
        selectedposition++;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition-1,2);

    }

    /**
     * Mirrors scrollAndSelectDown: going from row 4 to row 3 refreshes rows 3 and 4, and it stops
     * at row 0.
     */
    public void scrollAndSelectUp() {
        if (selectedposition<=0) return;
        selectedposition--;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition,2);
    }

    public void setCommentsBadge(int count) {
        // Zero or a negative count removes the badge instead of showing "0".
        if (count > 0) {
            desc[6] = String.valueOf(count);
        } else {
            desc[6] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFavoritesBadge(int count) {
        if (count > 0) {
            desc[1] = String.valueOf(count);
        } else {
            desc[1] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFollowBadge(int count) {
        if (count > 0) {
            desc[2] = String.valueOf(count);
        } else {
            desc[2] = null;
        }
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must be called after the activity's layout holds fragmentId and after onCreateView,
        // since the toggle and the drawer list are used together.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The drawer icon is tinted with the theme's menuColor attribute; SRC_IN keeps the icon's
        // shape and replaces its colour.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue1 = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, typedValue1, true);
        drawable.setColorFilter(typedValue1.data, PorterDuff.Mode.SRC_IN);

        actionBar.setHomeAsUpIndicator(drawable);
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.drawable.ic_drawer
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The toggle can still send events after the fragment is detached; getActivity
                // would then be null.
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

                // The learned flag is written only on the first opening, using commit, which
                // writes synchronously.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu();
            }

        };

        // Only on a fresh start for a user who has never opened the drawer is it opened
        // automatically.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted so that the toggle's icon syncs after the DrawerLayout has restored its open or
        // closed state.
        mDrawerLayout.post(() -> mDrawerToggle.syncState());

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public void touchDrawer() {
        // Does nothing until setUp has supplied the layout.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }
}
