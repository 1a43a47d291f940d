/*
 * Builds and drives a navigation drawer list. onCreateView fills menuItems with seven fixed page
 * rows plus the rows a subclass adds through addFilterRows, picks the starting position and
 * reports it to the host activity at once through selectItem. The host calls setUp later to bind
 * the DrawerLayout and the action bar toggle; until then, closing the drawer and the open-state
 * checks do nothing. A listener registered with CatalogSource rebuilds the filter rows on the UI
 * thread after each catalogue load and is removed on detach. Two positions are kept:
 * mCurrentSelectedPosition is the page last opened and saved across recreation, while
 * selectedposition is the highlighted row that D-pad moves until openSelected commits it.
 */
package com.normerio.shared;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer of the languages that share it (ar de fr id pl pt tr), as en's drawer:
 * rows 0-6 are the fixed pages, then the language's filter rows, {title, value} each, where a
 * header row has the value "0". The host activity implements {@link NavigationDrawer.Callbacks}.
 */
public abstract class BaseDrawerFragment extends Fragment implements NavigationDrawer {
    /**
     * Shared preference that tracks whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition; onCreateView
     * reads it back first when choosing the start page.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Index of the page last passed to selectItem; this is the value that survives recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Highlighted row; the D-pad methods move it without opening anything, and selectItem resets
     * it to the opened page.
     */
    private int selectedposition;
    /**
     * Set when onCreate received a saved state; setUp then skips opening the drawer on its own.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Mirrors PREF_USER_LEARNED_DRAWER; while false, setUp opens the drawer at start.
     */
    private boolean mUserLearnedDrawer;
    /**
     * Icons of the fixed rows, in the same order as the first seven entries of menuItems.
     */
    private int[] images;
    /**
     * Badge texts of the fixed rows, indexed like images; null means no badge. Only indexes 1, 2
     * and 6 are written, by the setXxxBadge methods.
     */
    private String[] desc;
    /**
     * Every drawer row as {title, value}; it is edited in place and the adapter is then notified.
     */
    private List<String[]> menuItems;
    private NavigationDrawer.Callbacks mCallbacks;
    private DrawerAdapter mDrawerAdapter;
    // after a catalogue load the filter rows are built again from the new tables
    private final Runnable rowsListener = () -> {
        // With no activity the rebuild is dropped; otherwise it is posted to the UI thread, and
        // isAdded is checked again there because the fragment can be detached by the time the
        // posted work runs.
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (isAdded()) refreshFilterRows();
        });
    };

    /**
     * Adds the rows after the seven fixed pages, built from the language's data.
     */
    protected abstract void addFilterRows(List<String[]> rows);

    private ActionBar getActionBar() {
        // The host must be an AppCompatActivity for this cast; callers use the result without a
        // null check.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Records the position, closes the drawer and reports the choice to the activity.
     */
    private void selectItem(int position) {
        // Anything thrown here, by the callback or the adapter, is printed and swallowed.
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                // The row's {title, value} goes to the host; a position at or past the end of
                // menuItems sends null instead, e.g. position 40 with 30 rows.
                mCallbacks.onNavigationDrawerItemSelected(position, menuItems != null && menuItems.size() > position ? menuItems.get(position) : null);
            }
            // The highlight follows the opened page, so D-pad movement continues from it.
            selectedposition = mCurrentSelectedPosition;
            mDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu add the global menu while the drawer is open.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationDrawer.Callbacks, or this cast throws
        // ClassCastException at attach.
        mCallbacks = (NavigationDrawer.Callbacks) activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // The toggle keeps its own layout state and has to be told about configuration
            // changes.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; onDrawerOpened later updates both this field and the preference.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // the global menu and the app title while the drawer is open
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (RecyclerView) inflater.inflate(R.layout.frag_navigation_drawer, container, false);
        // Ignores the row at index AppHelper.MENU_COUNT and any position outside menuItems.
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), (view, position) -> {
            if (position == AppHelper.MENU_COUNT || position < 0 || position >= menuItems.size()) {
                return;
            }
            // header rows and rows without anime are not selectable
            if (position > AppHelper.MENU_COUNT && "0".equals(menuItems.get(position)[1])) {
                return;
            }
            // Moving the highlight and redrawing before selectItem shows the tapped row as
            // selected at once; selectItem then sets the same position on the adapter again.
            selectedposition = position;
            mDrawerAdapter.notifyDataSetChanged();
            selectItem(position);
        }));
        // Order must match the fixed rows added below: Home, Favorites, Follow, Download, Recent,
        // Settings, Comments.
        images = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
                R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

        // a restored state keeps its page, else a notification opens Favorites, else the saved default screen, else Download
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SELECTED_POSITION)) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else if (getActivity().getIntent().getBooleanExtra("Notification-Flag", false)) {
            mCurrentSelectedPosition = 1;
        } else if (AppHelper.hasSavedPosition(getContext())) {
            mCurrentSelectedPosition = AppHelper.getInstance().getSavedPosition(getContext());
        } else {
            mCurrentSelectedPosition = 3;
        }
        selectedposition = mCurrentSelectedPosition;
        // One empty badge slot per fixed row; setBadge fills it later.
        desc = new String[]{null, null, null, null, null, null, null};

        // The fixed rows carry the value "0", the same as header rows, but the click handler only
        // applies that test past MENU_COUNT, so these stay clickable.
        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.menu_home), "0"});
        menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
        menuItems.add(new String[]{getString(R.string.menu_download), "0"});
        menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
        menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
        menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
        // Subclass rows are appended after the seven fixed rows; addRows and addStatusAndGenreRows
        // are the helpers for this.
        addFilterRows(menuItems);
        // Removed again in onDetach.
        CatalogSource.addListener(rowsListener);

        // Built after all rows exist, starting with selectedposition highlighted.
        mDrawerAdapter = new DrawerAdapter(getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Reports the starting page to the host right away; if setUp has not run yet, the close
        // step is skipped.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;
    }

    /**
     * Adds a header row and one row per title, with its value.
     */
    protected static void addRows(List<String[]> rows, String header, String[] titles, String[] values) {
        // Header rows get "0", which makes the click handler skip them. titles and values are read
        // by the same index, so values needs at least as many entries as titles; header "Genres"
        // with titles {A, B} and values {a, b} adds three rows.
        rows.add(new String[]{header, "0"});
        for (int i = 0; i < titles.length; i++) {
            rows.add(new String[]{titles[i], values[i]});
        }
    }

    /**
     * Adds the status header with its completed and ongoing rows, then the genres header with a
     * row per genre.
     */
    protected void addStatusAndGenreRows(List<String[]> rows, String[] statusValues, String[] genreNames, String[] genreValues) {
        // statusValues needs two entries, completed first and ongoing second, to match the titles
        // built here.
        addRows(rows, getString(R.string.string_status), new String[]{getString(R.string.string_status_completed), getString(R.string.string_status_ongoing)}, statusValues);
        addRows(rows, getString(R.string.string_genres), genreNames, genreValues);
    }

    private void refreshFilterRows() {
        // Checked again here because a catalogue reload can arrive after detach.
        if (!isAdded()) return;
        // Clearing the live subList view drops every row from AppHelper.MENU_COUNT onward, keeps
        // the fixed rows, and lets the subclass add fresh rows from the new data.
        menuItems.subList(AppHelper.MENU_COUNT, menuItems.size()).clear();
        addFilterRows(menuItems);
        mDrawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters so later catalogue loads no longer reach this fragment; with the callback
        // cleared, selectItem stops reporting.
        CatalogSource.removeListener(rowsListener);
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the opened page, not the D-pad highlight.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items pass on.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the row that the D-pad cursor is on.
     */
    public void openSelected() {
        // Unlike a tap, this applies no header or MENU_COUNT check, so it reports whatever row is
        // highlighted.
        selectItem(selectedposition);
    }

    public void scrollAndSelectDown() {
        // Stops at the last row. The old and new rows are redrawn: moving from 4 to 5 refreshes
        // rows 4 and 5.
        if (selectedposition >= menuItems.size() - 1) return;
        selectedposition++;
        mDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);
    }

    public void scrollAndSelectUp() {
        // Stops at row 0. Moving from 5 to 4 refreshes rows 4 and 5, the new one and the old one.
        if (selectedposition <= 0) return;
        selectedposition--;
        mDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    private void setBadge(int row, int count) {
        // A positive count becomes its text, so 3 gives "3"; zero or less clears the badge.
        desc[row] = count > 0 ? String.valueOf(count) : null;
        mDrawerAdapter.notifyDataSetChanged();
    }

    public void setCommentsBadge(int count) {
        // Row 6 is the Comments page.
        setBadge(6, count);
    }

    public void setFavoritesBadge(int count) {
        // Row 1 is the Favorites page.
        setBadge(1, count);
    }

    public void setFollowBadge(int count) {
        // Row 2 is the Follow page.
        setBadge(2, count);
    }

    /**
     * Ties the drawer to the action bar; fragmentId is the view that slides in and out.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the fragment attached and the activity's layout to contain fragmentId.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // the drawer icon in the theme's menuColor
        Drawable drawable = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        // The resolved value's data is used directly as the tint colour, so menuColor has to
        // resolve to a colour value.
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(drawable);

        // Each callback returns early once the fragment is detached, because getActivity would
        // then be null.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Rebuilds the options menu so onCreateOptionsMenu leaves out the global menu.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // opened once by the user: later starts no longer open it on their own
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The preference is written in the background, and the field is updated at
                    // once, so the save happens only once.
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                // Rebuilds the options menu so onCreateOptionsMenu adds the global menu and title.
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Opens the drawer on its own only on a fresh start, for a user who has never opened it.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // syncState is posted so it runs after the DrawerLayout has laid out and restored its own
        // state, keeping the indicator in step with the drawer.
        mDrawerLayout.post(() -> mDrawerToggle.syncState());
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public void touchDrawer() {
        // Toggles the drawer; before setUp it does nothing.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }
}
