/*
 * tr's detail screen: createAdapter stores its DetailAdapter in a field, and setLoading and
 * setSelectedPos act through that field, so both need createAdapter to have run first. fetchDetail
 * hands the anime, its name and url to AnimeRepository and returns the same object.
 */
package com.normerio.tr.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.normerio.tr.adapter.DetailAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseDetail;

import app.core.AnimeRepository;

public class Detail extends BaseDetail {
    private DetailAdapter adapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(Anime anime, int selectedPos) {
        adapter = new DetailAdapter(this, anime, selectedPos);
        return adapter;
    }

    @Override
    protected void setLoading(boolean loading) {
        adapter.isLoading = loading;
    }

    @Override
    protected void setSelectedPos(int pos) {
        adapter.setSelectedPos(pos);
    }

    /** The details and episodes scraped from the title's page. */
    @Override
    protected Anime fetchDetail(Anime anime) {
        // The return value of loadAnimeDetails is dropped; any details must be written onto the
        // anime passed in.
        AnimeRepository.getInstance().loadAnimeDetails(anime.name, anime, anime.url);
        return anime;
    }
}
