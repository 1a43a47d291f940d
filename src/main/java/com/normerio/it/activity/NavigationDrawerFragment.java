/*
 * Builds a navigation drawer list with fixed page rows first and then filter rows (status and
 * genre headers and values read from MenuData2), shown by MyDrawerAdapter in a RecyclerView. Taps
 * and the up and down moves change the highlighted row in selectedposition. selectItem closes the
 * drawer and hands the position and its row array to the host activity through
 * NavigationDrawerCallbacks. The host must call setUp after the view is built so that
 * mDrawerLayout and mFragmentContainerView exist; before that, selection skips closing the drawer.
 * From onCreateView until onDetach, a CatalogSource listener rebuilds the filter rows, and the
 * badge setters write counts into desc.
 */
package com.normerio.it.activity;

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
import com.normerio.it.adapter.MyDrawerAdapter;
import com.normerio.shared.CatalogSource;

import java.util.ArrayList;
import java.util.List;

import app.core.MenuData2;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Key in the default SharedPreferences; while it is false and no state was restored, setUp
     * opens the drawer on start.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Bundle key, written in onSaveInstanceState and read in both onCreate and onCreateView.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * The last position passed to selectItem, which is what gets saved; selectedposition below is
     * only the highlight, which the up and down moves change without opening anything.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    /**
     * Each row is {title, value}; the first AppHelper.MENU_COUNT rows are the fixed pages, and a
     * value of "0" marks a filter row that ignores taps.
     */
    private List<String[]> menuItems;
    /**
     * Badge text for the fixed rows by index (1 favorites, 2 follow, 6 comments), null when the
     * count is not positive.
     */
    private String[] desc;
    /**
     * Icon ids for the seven fixed rows, in the same order as the first menuItems entries.
     */
    private int[] images;
    private int selectedposition;

    private boolean isLoadingGenres = false;

    private MyDrawerAdapter mMyDrawerAdapter;
    // after a catalogue load the filter rows are built again from the new tables
    private final Runnable rowsListener = () -> {
        // A null activity means the fragment is detached and nothing is rebuilt; otherwise the
        // rebuild is posted to the UI thread.
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            // Checked again inside the post because the fragment may be removed before the posted
            // code runs.
            if (!isAdded()) return;
            // Clears indices MENU_COUNT and up in place, so the fixed page rows must be exactly
            // the first MENU_COUNT entries.
            menuItems.subList(AppHelper.MENU_COUNT, menuItems.size()).clear();
            addFilterRows();
            // A full refresh is needed because the row count may change.
            mMyDrawerAdapter.notifyDataSetChanged();
        });
    };

    public NavigationDrawerFragment() {

    }

    private ActionBar getActionBar() {
        // The host must be an AppCompatActivity, or this cast throws.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private void selectItem(int position) {
        try {
            mCurrentSelectedPosition = position;
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            if (mCallbacks != null) {
                // A position past the end sends null data, e.g. position 30 with 20 rows; a
                // negative position makes get throw, which the catch below logs.
                if(menuItems!=null && menuItems.size()>position)
                    mCallbacks.onNavigationDrawerItemSelected(position, menuItems.get(position));
                else
                    mCallbacks.onNavigationDrawerItemSelected(position, null);
            }
            selectedposition = mCurrentSelectedPosition;
            // Needs the adapter, so this only works once onCreateView has built it.
            mMyDrawerAdapter.setSelectedPos(selectedposition);
        } catch (Throwable e) {
            Log.e("NavigationDrawer", "Drawer item selection failed at position " + position, e);
        }
    }

    private void showGlobalContextActionBar() {
        // Called only from onCreateOptionsMenu while the drawer is open.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public boolean isDrawerOpen() {
        // Stays false until setUp has given it a layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called, which lets the
        // toggle handle the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity has to implement the callbacks; the exception is rethrown with a
            // clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Keeps the toggle icon in step after a rotation or other configuration change.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ///check source
        if(AppHelper.animeSource == null) {
            // The source id is read from the "RootInfo" preferences, lowercased, applied, and then
            // cached in AppHelper.animeSource.
            String sourceId = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.setSource(getActivity().getApplicationContext(), sourceId);
            AppHelper.animeSource = sourceId;
        }

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            // Marks the restore so that setUp does not open the drawer automatically.
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu appears only while the drawer is open.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ///check source
        if(AppHelper.animeSource == null) {
            // Same check as in onCreate; it does nothing if onCreate already set animeSource.
            String sourceId = getActivity().getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("ANIME-SOURCE", "").toLowerCase();
            AppHelper.animeSource = sourceId;
            AppHelper.setSource(getActivity().getApplicationContext(), sourceId);
        }
        // The root of the inflated layout is the RecyclerView itself.
        mDrawerListView = (RecyclerView) inflater.inflate(
                R.layout.frag_navigation_drawer, container, false);

        mDrawerListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(),
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Taps on the row at index AppHelper.MENU_COUNT are ignored.
                        if(position == AppHelper.MENU_COUNT){
                            return;
                        }
                        // Tapping a fixed row writes the seven default icon ids back into images,
                        // the array given to MyDrawerAdapter.
                        if(position>=0 && position<AppHelper.MENU_COUNT){
                            ///get image resources
                            images[0] = R.drawable.home_icon;
                            images[1] = R.drawable.favorites_icon;
                            images[2] = R.drawable.follow_icon;
                            images[3] = R.drawable.download_green;
                            images[4] = R.drawable.recent_icon;
                            images[5] = R.drawable.setting_icon;
                            images[6] = R.drawable.comment_icon;
                        }

                        // Only filter rows are filtered here; the fixed rows also carry "0" but
                        // stay tappable because they sit below MENU_COUNT.
                        if(menuItems.size()>position  && position>=AppHelper.MENU_COUNT) {
                            String title = menuItems.get(position)[0];

                            ///desc
                            String desc = "";
                            // A one-element row keeps desc as an empty string and is treated as
                            // tappable.
                            if(menuItems.get(position).length>1){
                                desc = menuItems.get(position)[1];
                            }

                            ///items with value "0" are not clickable
                            if(desc.equalsIgnoreCase("0")){
                                return;
                            }
                            else if (title.equalsIgnoreCase(AppHelper.getLocalString(R.string.string_status))
                                    || title.equalsIgnoreCase(AppHelper.getLocalString(R.string.string_type))
                                    || title.equalsIgnoreCase(AppHelper.getLocalString(R.string.string_genres))
                                    || title.equalsIgnoreCase(AppHelper.getLocalString(R.string.string_alphabet))){
                                return; ///headers are not clickable
                            }
                        }
                        // The highlight is updated before selectItem runs, so the tapped row shows
                        // as selected even if selectItem fails.
                        selectedposition = position;
                        mMyDrawerAdapter.notifyDataSetChanged();
                        selectItem(position);
                    }
                })
        );

        // Filled in before any tap can reach the listener above.
        images = new int[]{R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.follow_icon,
                R.drawable.download_green,
                R.drawable.recent_icon,
                R.drawable.setting_icon,
                R.drawable.comment_icon,
        };

        // Start position priority: a restored position wins, then the notification extra, then a
        // saved position, then row 3.
        if(savedInstanceState != null){
            // Falls back to the value onCreate already read if the key is missing.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        }
        else if(getActivity().getIntent().getBooleanExtra("Notification-Flag", false)){
            mCurrentSelectedPosition = 1; ///Favorite menu
        }
        else if(AppHelper.hasSavedPosition(getContext())){
            mCurrentSelectedPosition = AppHelper.getInstance().getSavedPosition(getContext());
        }
        else{
            mCurrentSelectedPosition = 3; ///Download menu
        }

        // The highlight and the opened item start out the same.
        selectedposition = mCurrentSelectedPosition;
        // Seven badge slots, one for each fixed row, all empty at first.
        desc = new String[]{null, null, null, null,
                null, null, null
        };

        menuItems = new ArrayList<>();
        menuItems.add(new String[]{getString(R.string.menu_home), "0"});
        menuItems.add(new String[]{getString(R.string.menu_favorite), "0"});
        menuItems.add(new String[]{getString(R.string.menu_follow), "0"});
        menuItems.add(new String[]{getString(R.string.menu_download), "0"});
        menuItems.add(new String[]{getString(R.string.menu_recent), "0"});
        menuItems.add(new String[]{getString(R.string.menu_setting), "0"});
        menuItems.add(new String[]{getString(R.string.menu_comment), "0"});
        // The filter rows are appended right after the fixed rows, so their indices start at
        // MENU_COUNT.
        addFilterRows();
        // Registered after the rows exist so that a rebuild has a list to trim; removed in
        // onDetach.
        CatalogSource.addListener(rowsListener);

        mMyDrawerAdapter = new MyDrawerAdapter(getActivity(), menuItems, desc, images, selectedposition);

        mDrawerListView.setAdapter(mMyDrawerAdapter);
        mDrawerListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDrawerListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        mDrawerListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Opens the start page at once; if setUp has not run yet, only the callback and the
        // highlight happen.
        selectItem(mCurrentSelectedPosition);

        return mDrawerListView;
    }

    /**
     * The rows after the fixed pages: the headers and the filter rows of the language's tables.
     */
    private void addFilterRows() {
        // Appends the status header, two status rows, the genres header and then one row per
        // genre; with three genres that adds 4 + 3 = 7 rows.
        menuItems.add(new String[]{getString(R.string.string_status), "0"}); ///add header status
        // statusValues needs at least two entries.
        menuItems.add(new String[]{getString(R.string.string_status_completed), MenuData2.statusValues[0]});
        menuItems.add(new String[]{getString(R.string.string_status_ongoing), MenuData2.statusValues[1]});
        menuItems.add(new String[]{getString(R.string.string_genres), "0"});///add header genres
        List<String[]> genresList = new ArrayList<>();
        for(int i=0; i<MenuData2.genreNames.length; i++){
            // genreValues must be at least as long as genreNames, or indexing throws.
            genresList.add(new String[]{MenuData2.genreNames[i], MenuData2.genreValues[i]});
        }

        menuItems.addAll(genresList);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops rebuilds after detach; with mCallbacks null, selectItem no longer calls the host.
        CatalogSource.removeListener(rowsListener);
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer.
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

    public void openSelected(){
        // Opens whatever row the up and down moves last highlighted.
        selectItem(selectedposition);
    }

    public void scrollAndSelectDown(){
        // Stops at the last row; otherwise, e.g. going from 4 to 5, rows 4 and 5 are refreshed to
        // move the highlight.
        if(selectedposition >= menuItems.size() - 1){
            return;
        }
        selectedposition++;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition -1, 2);
    }

    public void scrollAndSelectUp(){
        // Stops at row 0; going from 5 to 4, rows 4 and 5 are refreshed. Neither move opens a
        // page.
        if(selectedposition<=0){
            return;
        }
        selectedposition--;
        mMyDrawerAdapter.setSelectedPos(selectedposition);
        mDrawerListView.scrollToPosition(selectedposition);
        mMyDrawerAdapter.notifyItemRangeChanged(selectedposition, 2);
    }

    public void setFavoritesBadge(int count){
        // Counts of zero or less clear the badge; this and the next two setters need the adapter,
        // so they can only be called after onCreateView.
        if(count>0) {
            desc[1] = String.valueOf(count);
        }
        else{
            desc[1] = null;
        }
        ///notify change
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setFollowBadge(int count){
        if(count>0) {
            desc[2] = String.valueOf(count);
        }
        else{
            desc[2] = null;
        }
        ///notify change
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setCommentsBadge(int count){
        if(count>0) {
            desc[6] = String.valueOf(count);
        }
        else{
            desc[6] = null;
        }
        ///notify change
        mMyDrawerAdapter.notifyDataSetChanged();
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The host passes the id of the drawer's container view and its DrawerLayout; this must
        // run after the activity's views exist.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable mDrawable = getResources().getDrawable(R.drawable.ic_drawer);
        // tint the drawer icon with the theme's menu color
        Resources.Theme theme = getActivity().getTheme();
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's menuColor attribute so that its data can be used as the tint color.
        theme.resolveAttribute(R.attr.menuColor, typedValue, true);
        mDrawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        actionBar.setHomeAsUpIndicator(mDrawable);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.drawable.ic_drawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is removed, and then getActivity
                // would be null.
                if (!isAdded()) {
                    return;
                }
                // Rebuilds the options menu so that onCreateOptionsMenu can drop the global menu.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                if (!mUserLearnedDrawer) {
                    // The first open stores the learned flag with commit, a synchronous write, so
                    // the drawer is not auto-opened again.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).commit();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // First-time users see the drawer open, unless the state is being restored.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // syncState is posted so that it runs after the layout has settled its open or closed
        // state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // This replaces any listener that was set on the layout before.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }
    public void touchDrawer(){
        // Does nothing before setUp; otherwise it flips the drawer between open and closed.
        if(mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            } else {
                mDrawerLayout.openDrawer(mFragmentContainerView);
            }
        }
    }

    /**
     * Implemented by the host; data is the tapped row's array, or null when the position has no
     * row.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position, String[] data);
    }
}
