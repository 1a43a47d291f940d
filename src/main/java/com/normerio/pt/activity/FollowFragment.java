/*
 * pt's follow page: a BaseSavedListFragment keyed "FOLLOW", shown through pt's AnimeAdapter with
 * the checked names passed on as given.
 */
package com.normerio.pt.activity;

import android.app.Activity;

import com.normerio.pt.adapter.AnimeAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseSavedListFragment;

import java.util.ArrayList;

public class FollowFragment extends BaseSavedListFragment {
    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // Reports section 3, this page's 1-based place among the factories in Main's constructor;
        // the host must be pt's Main or the cast throws.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(3);
    }

    @Override
    protected String listKey() {
        return "FOLLOW";
    }

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list, ArrayList<String> checkedNames) {
        return new AnimeAdapter(getActivity(), list, -1, checkedNames);
    }
}
