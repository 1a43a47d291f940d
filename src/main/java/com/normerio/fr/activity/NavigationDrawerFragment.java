package com.normerio.fr.activity;

import com.animeworldapp.one.R;
import com.normerio.fr.common.NotificationScheduler;
import com.normerio.shared.BaseDrawerFragment;
import com.normerio.shared.NavigationDrawer;

import java.util.List;

/**
 * fr's navigation drawer: the fixed pages, then the genres and the types (statuses) of
 * NotificationScheduler, each under a header (a row's value is its title).
 */
public class NavigationDrawerFragment extends BaseDrawerFragment {
    public interface OnNavigationDrawerItemSelectedListener extends NavigationDrawer.Callbacks {
    }

    @Override
    protected void addFilterRows(List<String[]> rows) {
        addRows(rows, getString(R.string.string_genres), NotificationScheduler.GENRES, NotificationScheduler.GENRES);
        addRows(rows, getString(R.string.string_status), NotificationScheduler.TYPES, NotificationScheduler.TYPES);
    }
}
