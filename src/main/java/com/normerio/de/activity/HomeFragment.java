/*
 * Home catalogue page for de: its rows come from the anime list of BackgroundJobs, are shown
 * through de's AnimeAdapter, are narrowed by three AppHelper filters and can be sorted in four
 * modes, with 1 as the default.
 */
package com.normerio.de.activity;

import android.app.Activity;

import com.normerio.AppHelper;
import com.normerio.de.adapter.AnimeAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseHomeFragment;

import java.util.ArrayList;
import java.util.List;

import app.core.BackgroundJobs;

public class HomeFragment extends BaseHomeFragment {
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Section 1 is reported only to a Main host and only when isFiltered() is false, so a
        // filtered view skips the report, and the instanceof check keeps any other host from a
        // ClassCastException.
        if (activity instanceof Main && !isFiltered()) ((Main) activity).onSectionAttached(1);
    }

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list) {
        return new AnimeAdapter(getActivity(), list, -1, null);
    }

    @Override
    protected List<Anime> getAnimeList() {
        return BackgroundJobs.getInstance().getAnimeList();
    }

    @Override
    protected String[] filters() {
        // SearchFragment overrides this with an empty array.
        return new String[]{AppHelper.subFilter, AppHelper.langFilter, AppHelper.categoryFilter};
    }

    @Override
    protected int[] sortModes() {
        return new int[]{SORT_NEW, SORT_LIST, SORT_ALPHA, SORT_YEAR};
    }

    @Override
    protected int defaultSort() {
        return 1;
    }
}
