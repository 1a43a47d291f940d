package com.normerio.ar.activity;

import com.normerio.shared.BaseDrawerFragment;

import java.util.List;

import app.core.SyncClient;

/**
 * ar's navigation drawer: the fixed pages, then the status and the genre rows of SyncClient.
 */
public class NavigationDrawerFragment extends BaseDrawerFragment {
    @Override
    protected void addFilterRows(List<String[]> rows) {
        addStatusAndGenreRows(rows, SyncClient.statusValues, SyncClient.genreNames, SyncClient.genreValues);
    }
}
