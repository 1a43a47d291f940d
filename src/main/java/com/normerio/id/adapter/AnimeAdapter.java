/*
 * Row adapter for id's lists. BaseAnimeAdapter does the work and asks detailClass which activity
 * belongs to a row; here that is id's Detail.
 */
package com.normerio.id.adapter;

import android.app.Activity;

import com.normerio.id.activity.Detail;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;

import java.util.ArrayList;

public class AnimeAdapter extends BaseAnimeAdapter {
    public AnimeAdapter(Activity activity, ArrayList<Anime> arrAnime, int selectedPos, ArrayList<String> checkedNames) {
        // All four arguments go to the base unchanged.
        super(activity, arrAnime, selectedPos, checkedNames);
    }

    @Override
    protected Class<? extends Activity> detailClass() {
        return Detail.class;
    }
}
