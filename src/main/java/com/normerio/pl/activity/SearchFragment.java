package com.normerio.pl.activity;

public class SearchFragment extends HomeFragment {
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    // the search looks through the whole catalogue, whatever drawer row was open
    @Override
    protected String[] filters() {
        return new String[0];
    }
}
