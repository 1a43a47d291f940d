/*
 * BaseRecentFragment runs the screen. This subclass only reports section 5 to Main and builds its
 * rows with id's AnimeAdapter.
 */
package com.normerio.id.activity;

import android.app.Activity;

import com.normerio.id.adapter.AnimeAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseRecentFragment;

import java.util.ArrayList;

/**
 * id's Recent screen.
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
        // Passes null for checkedNames, where the saved-list screens pass the names they are
        // given.
        return new AnimeAdapter(getActivity(), list, -1, null);
    }
}
