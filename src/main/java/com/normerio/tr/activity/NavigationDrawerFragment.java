package com.normerio.tr.activity;

import com.animeworldapp.one.R;
import com.normerio.shared.BaseDrawerFragment;
import com.normerio.shared.NavigationDrawer;

import java.util.List;

import app.core.AnimeRepository;

/**
 * tr's navigation drawer: the fixed pages, then the genres of AnimeRepository under a
 * header (a row's value is the genre id).
 */
public class NavigationDrawerFragment extends BaseDrawerFragment {
    public interface DrawerItemListener extends NavigationDrawer.Callbacks {
    }

    @Override
    protected void addFilterRows(List<String[]> rows) {
        addRows(rows, getString(R.string.string_genres), AnimeRepository.genres, AnimeRepository.genreIds);
    }
}
