package com.normerio.de.activity;

import com.animeworldapp.one.R;
import com.normerio.shared.BaseDrawerFragment;
import com.normerio.shared.NavigationDrawer;

import java.util.List;

import app.core.BackgroundJobs;

/**
 * de's navigation drawer: the fixed pages, then the primary (genres) and the secondary (statuses)
 * sections of BackgroundJobs, each under a header.
 */
public class NavigationDrawerFragment extends BaseDrawerFragment {
    public interface OnNavigationDrawerItemSelectedListener extends NavigationDrawer.Callbacks {
    }

    @Override
    protected void addFilterRows(List<String[]> rows) {
        rows.add(new String[]{getString(R.string.string_genres), "0"});
        for (String[] section : BackgroundJobs.primarySections) {
            rows.add(section);
        }
        rows.add(new String[]{getString(R.string.string_status), "0"});
        for (String[] section : BackgroundJobs.secondarySections) {
            rows.add(section);
        }
    }
}
