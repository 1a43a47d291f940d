package com.normerio.pl.activity;

import com.normerio.shared.BaseDrawerFragment;

import java.util.List;

import app.core.CloudSync;

/**
 * pl's navigation drawer: the fixed pages, then the status and the genre rows of CloudSync.
 */
public class NavigationDrawerFragment extends BaseDrawerFragment {
    @Override
    protected void addFilterRows(List<String[]> rows) {
        addStatusAndGenreRows(rows, CloudSync.statusValues, CloudSync.genreNames, CloudSync.genreValues);
    }
}
