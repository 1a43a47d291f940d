package com.normerio.pt.activity;

import com.normerio.shared.BaseDrawerFragment;

import java.util.List;

import app.core.SyncManager;

/**
 * pt's navigation drawer: the fixed pages, then the status and the genre rows of SyncManager.
 */
public class NavigationDrawerFragment extends BaseDrawerFragment {
    @Override
    protected void addFilterRows(List<String[]> rows) {
        addStatusAndGenreRows(rows, SyncManager.statusValues, SyncManager.genreNames, SyncManager.genreValues);
    }
}
