/*
 * ru's detail adapter: BaseDetailAdapter does the work, and the two overrides name ru's Detail and
 * Episode activities. The constructor passes its arguments on unchanged.
 */
package com.normerio.ru.adapter;

import android.content.Context;

import com.normerio.ru.activity.Detail;
import com.normerio.ru.activity.Episode;
import com.normerio.module.Anime;
import com.normerio.shared.BaseDetail;
import com.normerio.shared.BaseDetailAdapter;
import com.normerio.shared.BaseEpisode;

public class DetailAdapter extends BaseDetailAdapter
{
    public DetailAdapter(Context context, Anime anime, int selected_position) {
        // ru's Detail builds this adapter in createAdapter with the position it was given.
        super(context, anime, selected_position);
    }

    @Override
    protected Class<? extends BaseDetail> detailClass() {
        return Detail.class;
    }

    @Override
    protected Class<? extends BaseEpisode> episodeClass() {
        return Episode.class;
    }
}
