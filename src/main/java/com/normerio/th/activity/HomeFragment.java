/*
 * th's home list: gives BaseHomeFragment the MenuData3 catalogue, th's AnimeAdapter and two filter
 * values, category then genre, and returns null for the sort modes.
 */
package com.normerio.th.activity;

import android.app.Activity;

import com.normerio.AppHelper;
import com.normerio.th.adapter.AnimeAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseHomeFragment;

import java.util.ArrayList;
import java.util.List;

import app.core.MenuData3;

public class HomeFragment extends BaseHomeFragment {
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a Main host that shows an unfiltered list is told section 1; a filtered instance or
        // another host skips the call, with no cast to fail.
        if (activity instanceof Main && !isFiltered()) ((Main) activity).onSectionAttached(1);
    }

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list) {
        return new AnimeAdapter(getActivity(), list, -1, null);
    }

    @Override
    protected List<Anime> getAnimeList() {
        return MenuData3.getInstance().getAnimeList();
    }

    @Override
    protected String[] filters() {
        // Both values are read from AppHelper's static fields on each call, so the latest category
        // and genre apply.
        return new String[]{AppHelper.categoryFilter, AppHelper.genreFilter};
    }

    @Override
    protected int[] sortModes() {
        return null;
    }
}
