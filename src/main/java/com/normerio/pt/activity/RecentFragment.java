/*
 * Supplies BaseRecentFragment with pt's AnimeAdapter and reports section 5 to pt's Main when
 * attached; under any other activity the cast throws ClassCastException.
 */
package com.normerio.pt.activity;

import android.app.Activity;

import com.normerio.pt.adapter.AnimeAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseRecentFragment;

import java.util.ArrayList;

/**
 * pt's Recent screen.
 */
public class RecentFragment extends BaseRecentFragment {
    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list) {
        // No checked names are passed, unlike the saved-list pages, and -1 is the selected
        // position.
        return new AnimeAdapter(getActivity(), list, -1, null);
    }
}
