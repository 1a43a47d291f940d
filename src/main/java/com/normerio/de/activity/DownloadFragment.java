/*
 * Saved-list page for de downloads: once attached it reports section 4 to Main, gives DOWNLOAD as
 * its list key and shows its rows through de's AnimeAdapter.
 */
package com.normerio.de.activity;

import android.app.Activity;

import com.normerio.de.adapter.AnimeAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseSavedListFragment;

import java.util.ArrayList;

public class DownloadFragment extends BaseSavedListFragment {
    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(4);
    }

    @Override
    protected String listKey() {
        return "DOWNLOAD";
    }

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list, ArrayList<String> checkedNames) {
        // -1 means no preselected row; the checked names are forwarded exactly as the base
        // supplied them.
        return new AnimeAdapter(getActivity(), list, -1, checkedNames);
    }
}
