package com.normerio.tr.activity;

import com.normerio.module.Anime;

import java.util.List;

public class SearchFragment extends HomeFragment {
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    // the search looks through the whole list of both sites, whatever genre was open
    @Override
    protected String[] filters() {
        return new String[0];
    }

    @Override
    protected List<Anime> loadPage(int page) throws Exception {
        return loadCatalogPage(page);
    }
}
