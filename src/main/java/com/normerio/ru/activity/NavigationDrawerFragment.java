/*
 * Runs the app's side navigation drawer, a RecyclerView drawn by MyDrawerAdapter with seven fixed
 * page rows followed by filter rows built from the ReminderScheduler tables. A tap, or
 * openSelected after scrollAndSelectUp or scrollAndSelectDown has moved the highlight, goes
 * through selectItem, which closes the drawer and passes the row's position and label/value pair
 * to the host. The host must implement NavigationDrawerCallbacks, and it calls setUp after the
 * view is built to tie the DrawerLayout to the action bar. While attached, a CatalogSource
 * listener rebuilds the filter rows, and the badge setters fill desc for three fixed rows.
 */
package com.normerio.ru.activity;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.RecyclerItemClickListener;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.AppHelper;
import com.normerio.ru.adapter.MyDrawerAdapter;
import com.normerio.shared.CatalogSource;

import java.util.ArrayList;
import java.util.List;

import app.core.ReminderScheduler;

public class NavigationDrawerFragment extends Fragment implements com.normerio.shared.NavigationDrawer {
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition; onCreate and
     * onCreateView both read it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default-preferences flag written the first time the drawer reports itself open; until it is
     * set, setUp opens the drawer on a fresh start.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Last row actually opened through selectItem, and the value saved across recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Highlighted row, which scrollAndSelectUp and scrollAndSelectDown move without opening
     * anything; openSelected opens it.
     */
    private int selectedposition;
    /**
     * True when onCreate received saved state; setUp then skips the first-run auto-open so a
     * recreated screen does not force the drawer open again.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    private boolean isLoadingGenres = false;
    private MyDrawerAdapter mMyDrawerAdapter;
    // after a catalogue load the filter rows are built again from the new tables
    private final Runnable rowsListener = () -> {
        // getActivity is null once the fragment is detached, and then the rebuild is simply
        // dropped; otherwise the list change and the adapter refresh are posted to the UI thread.
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            // The posted block can run after the fragment has left its activity, so it quits
            // rather than touch the adapter.
            if (!isAdded()) return;
            // Everything from MENU_COUNT on is removed before addFilterRows appends again, so the
            // fixed rows and their badges stay and the filter rows are not duplicated.
            this.menuItems.subList(AppHelper.MENU_COUNT, this.menuItems.size()).clear();
            addFilterRows();
            mMyDrawerAdapter.notifyDataSetChanged();
        });
    };
    /**
     * Each row is {label, value}. Fixed rows and headers carry "0"; filter rows carry the table
     * value that the host receives on selection.
     */
    private List<String[]> menuItems;
    /**
     * Badge text per fixed row, indexed like menuItems; null means no badge. Only indexes 1, 2 and
     * 6 are written, by the badge setters.
     */
    private String[] desc;
    /**
     * Icons of the seven fixed rows, at the same indexes as those rows.
     */
    private int[] images;

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Records the row as current and closes the drawer if setUp has run. The host gets the row's
     * pair, or null when the position lies past the end of menuItems: position 40 with 30 rows
     * gives null. Any throwable, such as a null adapter, is logged and swallowed so a bad position
     * cannot crash the drawer.
     */
    private void selectItem(int position) {
        try {


        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            if (menuItems != null && menuItems.size() > position) {
                mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
            } else {
                mCallbacks.onNavigationDrawerItemSelected(position, null);
            }
        }
        // The highlight jumps to the opened row, so later up and down moves start from it.
        selectedposition = mCurrentSelectedPosition;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        }catch (Throwable tr) {
            Log.e("NavigationDrawer", "Drawer item selection failed at position " + position, tr);
        }
    }

    /**
     * Called while the drawer is open so the action bar shows a title in standard navigation mode
     * beside the global menu.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Turning on options-menu participation lets onCreateOptionsMenu swap in the global menu while
     * the drawer is open.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * If the host does not implement NavigationDrawerCallbacks, attaching fails with a
     * ClassCastException that names the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        mCallbacks = (NavigationDrawerCallbacks) activity;
        }catch (ClassCastException x){
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * The toggle is told of configuration changes so that its drawer icon stays in step.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * When AppHelper has no catalogue source yet, the one saved under ANIME-SOURCE in the RootInfo
     * preferences is applied in lower case. A missing key gives an empty string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppHelper.animeSource==null){
            SharedPreferences preferences = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String s = preferences.getString("ANIME-SOURCE", "");
            s = s.toLowerCase();
            AppHelper.applyAnimeSource(getActivity().getApplicationContext(),s);
            AppHelper.animeSource = s;
        }


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Restored position from a previous instance; onCreateView may read it again from the same
        // bundle.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;


        }
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu from the toggle, so the global menu
     * appears only while the drawer is open.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();


        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Repeats the source restore when AppHelper.animeSource is still null as the view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (AppHelper.animeSource==null){
            SharedPreferences preferences = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String s = preferences.getString("ANIME-SOURCE", "");
            s = s.toLowerCase();
            AppHelper.animeSource = s;
            AppHelper.applyAnimeSource(getActivity().getApplicationContext(), s);

        }




        mDrawerListView = (RecyclerView) inflater.inflate(
                R.layout.frag_navigation_drawer, container, false);


        // A tap reaches selectItem only when it survives the header checks below. The highlight is
        // set and redrawn before the row is opened.
        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), (view, position) -> {
            // The row at MENU_COUNT never reacts to a click.
            if (position == AppHelper.MENU_COUNT) {
                return;
            }
            // A tap on a fixed row writes back the same seven icons that images receives further
            // down in this method.
            if (position >= 0 && position < AppHelper.MENU_COUNT) {

                images[0] = R.drawable.home_icon;
                images[1] = R.drawable.favorites_icon;
                images[2] = R.drawable.follow_icon;
                images[3] = R.drawable.download_green;
                images[4] = R.drawable.recent_icon;
                images[5] = R.drawable.setting_icon;
                images[6] = R.drawable.comment_icon;
            }


            // Section headers (value "0") and section titles are not selectable
            if (menuItems.size() > position && position >= AppHelper.MENU_COUNT) {
                String label = menuItems.get(position)[0];
                String value = "";
                if (menuItems.get(position).length > 1) {
                    value = menuItems.get(position)[1];
                }
                // Every row carries "0" as its value, fixed rows included, but this check applies
                // only from MENU_COUNT on. Rows there with "0" or a section-title label are
                // headers.
                if (value.equalsIgnoreCase("0")) {

                    return;
                } else if (label.equalsIgnoreCase(AppHelper.resolveString(R.string.string_status)) || label.equalsIgnoreCase(AppHelper.resolveString(R.string.string_type)) || label.equalsIgnoreCase(AppHelper.resolveString(R.string.string_genres)) || label.equalsIgnoreCase(AppHelper.resolveString(R.string.string_alphabet))) {

                    return;
                }
            }


            // selectedposition is updated before selectItem so the redraw already marks the tapped
            // row.
            selectedposition = position;
            mMyDrawerAdapter.notifyDataSetChanged();
            selectItem(position);

        }));
        // Index i is the icon for fixed row i, in the order the rows are added below.
        images = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon, R.drawable.download_green, R.drawable.recent_icon, R.drawable.setting_icon, R.drawable.comment_icon};

        // Set by an intent arriving from a notification; it makes row 1 (favorites) the start
        // page. The fallback, row 3, is downloads.
        boolean isNavigated = getActivity().getIntent().getBooleanExtra("Notification-Flag", false);


        // Initial selection: a recreated view keeps its restored row; otherwise arriving from a
        // notification selects row 1, then any stored selection, otherwise row 3.
        if (savedInstanceState != null)
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        else if (isNavigated)
            mCurrentSelectedPosition = 1;
        else if (AppHelper.hasSavedSelection(getContext())) {
            mCurrentSelectedPosition = AppHelper.getStore().readSelection(getContext());

        } else
            mCurrentSelectedPosition = 3;
        // The highlight starts on the row that will be opened.
        selectedposition = mCurrentSelectedPosition;


        // One badge slot per fixed row, all empty at first.
        desc = new String[]{null, null, null, null, null, null, null};
        menuItems = new ArrayList<String[]>();
        menuItems.add(new String[]{getString(R.string.menu_home), "0"});
        menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
        menuItems.add(new String[]{getString(R.string.menu_download), "0"});
        menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
        menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
        menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
        // Filter rows follow the fixed rows, so the fixed page at index i keeps position i.
        addFilterRows();
        // Registered here and removed in onDetach, so catalogue reloads rebuild the filter rows
        // only while attached.
        CatalogSource.addListener(rowsListener);

        // The badge setters and the rows listener change menuItems and desc and then ask this
        // adapter to redraw.
        mMyDrawerAdapter = new MyDrawerAdapter(getActivity(), menuItems, desc, images, selectedposition);
        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));

        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        // Opening the start row tells the host which page to show first. The adapter must already
        // exist, because selectItem marks the row on it.
        selectItem(mCurrentSelectedPosition);

        return mDrawerListView;
    }

    /**
     * The rows after the fixed pages: the headers and the filter rows of the language's tables.
     */
    private void addFilterRows() {
        // Appends, in order: the status header, three status rows from entries 0 to 2 of labels
        // and values, the genres header, and one row per genre paired with genreValues at the same
        // index. With ten genres that is 1 + 3 + 1 + 10 = 15 rows. genreValues must be at least as
        // long as genres.
        menuItems.add(new String[]{getString(R.string.string_status), "0"});
        menuItems.add(new String[]{ReminderScheduler.labels[0], ReminderScheduler.values[0]});
        menuItems.add(new String[]{ReminderScheduler.labels[1], ReminderScheduler.values[1]});
        menuItems.add(new String[]{ReminderScheduler.labels[2], ReminderScheduler.values[2]});
        menuItems.add(new String[]{getString(R.string.string_genres), "0"});
        List<String[]> genreItems = new ArrayList<>();
        for (int x = 0; x < ReminderScheduler.genres.length; x++) {
            genreItems.add(new String[]{ReminderScheduler.genres[x], ReminderScheduler.genreValues[x]});
        }
        menuItems.addAll(genreItems);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters the rebuild listener and drops the host callback, so no selection reaches a
        // detached host.
        CatalogSource.removeListener(rowsListener);
        mCallbacks = null;
    }

    /**
     * The toggle handles the home button first and opens or closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the opened row is saved; the highlight is rebuilt from it on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Opens the row that the highlight is on.
     */
    public void openSelected() {

        selectItem(selectedposition);
    }

    public void scrollAndSelectDown() {
        // Stops at the last row. The highlight moves one step, the list scrolls to it, and both
        // affected rows are redrawn: moving from 4 to 5 refreshes rows 4 and 5.
        if (selectedposition >= menuItems.size() - 1)
            return;
        selectedposition++;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition - 1, 2);

    }

    public void scrollAndSelectUp() {
        // Stops at row 0. Moving from 5 to 4 refreshes rows 4 and 5.
        if (selectedposition <= 0)
            return;
        selectedposition--;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);

    }

    /**
     * Badge on the comments row (index 6): a positive count shows as its number, and zero or less
     * stores null.
     */
    public void setCommentsBadge(int commentOffline) {
        if (commentOffline > 0) {
            desc[6] = String.valueOf(commentOffline);
        } else desc[6] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Same rule for the favorites row (index 1).
     */
    public void setFavoritesBadge(int nFav) {

        if (nFav > 0) {
            desc[1] = String.valueOf(nFav);
        } else desc[1] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Same rule for the follow row (index 2).
     */
    public void setFollowBadge(int nFollow) {

        if (nFollow > 0) {
            desc[2] = String.valueOf(nFollow);
        } else desc[2] = null;
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * fragmentId must be the id of the view holding this fragment in the activity; it is what the
     * drawer opens and closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The drawer icon is tinted with the theme's menuColor attribute. SRC_IN keeps the icon's
        // shape and replaces its colours.
        Drawable dr = getResources().getDrawable(R.drawable.ic_drawer);
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        int color = typedValue.data;
        dr.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(dr);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.drawable.ic_drawer
        ) {
            // Drawer events can arrive after detaching, when getActivity would be null, hence the
            // isAdded guard.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Rebuilding the options menu lets onCreateOptionsMenu drop the global menu now
                // that the drawer is closed.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The first open is stored with commit, which writes at once, so later fresh
                // starts no longer auto-open the drawer.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Only on a fresh start before the flag is learned does the drawer begin open.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // syncState is posted so it runs after the layout has settled its drawer state, and the
        // icon then matches it.
        mDrawerLayout.post(() -> mDrawerToggle.syncState());

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Toggles the drawer; it does nothing before setUp has supplied the layout.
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
     * item is null when the position lies outside the current rows.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String[] item);
    }
}
