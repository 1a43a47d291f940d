/*
 * Search activity whose newSearchFragment gives BaseSearch a new tr SearchFragment on each call.
 */
package com.normerio.tr.activity;

import androidx.fragment.app.Fragment;

import com.normerio.shared.BaseSearch;

public class Search extends BaseSearch {
    @Override
    protected Fragment newSearchFragment() {
        return SearchFragment.newInstance();
    }
}
