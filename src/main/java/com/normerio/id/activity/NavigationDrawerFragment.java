package com.normerio.id.activity;

import com.normerio.shared.BaseDrawerFragment;

import java.util.List;

import app.core.SyncManager2;

/**
 * id's navigation drawer: the fixed pages, then the status and the genre rows of SyncManager2.
 */
public class NavigationDrawerFragment extends BaseDrawerFragment {
    @Override
    protected void addFilterRows(List<String[]> rows) {
        addStatusAndGenreRows(rows, SyncManager2.statusValues, SyncManager2.genreNames, SyncManager2.genreValues);
    }
}
