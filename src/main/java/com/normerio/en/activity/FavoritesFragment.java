/*
 * Saved-list page for en favourites: once attached it reports section 2 to Main, gives FAVORITES
 * as its list key and shows its rows through en's AnimeAdapter.
 */
package com.normerio.en.activity;

import android.app.Activity;

import com.normerio.en.adapter.AnimeAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseSavedListFragment;

import java.util.ArrayList;

public class FavoritesFragment extends BaseSavedListFragment {
    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(2);
    }

    @Override
    protected String listKey() {
        return "FAVORITES";
    }

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list, ArrayList<String> checkedNames) {
        // -1 means no preselected row; the checked names are forwarded exactly as the base
        // supplied them.
        return new AnimeAdapter(getActivity(), list, -1, checkedNames);
    }
}
