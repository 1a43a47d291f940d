/*
 * pt's detail screen: these overrides create pt's DetailAdapter, then forward the loading flag and
 * the selected position to it.
 */
package com.normerio.pt.activity;

import androidx.recyclerview.widget.RecyclerView;

import com.normerio.pt.adapter.DetailAdapter;
import com.normerio.module.Anime;
import com.normerio.shared.BaseDetail;

public class Detail extends BaseDetail {
    private DetailAdapter adapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter(Anime anime, int selectedPos) {
        adapter = new DetailAdapter(this, anime, selectedPos);
        return adapter;
    }

    @Override
    protected void setLoading(boolean loading) {
        // adapter is only assigned in createAdapter, so this and setSelectedPos throw
        // NullPointerException if called before it.
        adapter.isLoading = loading;
    }

    @Override
    protected void setSelectedPos(int pos) {
        adapter.setSelectedPos(pos);
    }
}
