/*
 * Holds the views of one episode row, looked up once in the row view when the holder is built
 * rather than on every bind. It only stores references and sets no text or listeners.
 */
package com.normerio.module;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.daimajia.swipe.SwipeLayout;

/**
 * The views of one episode row (layout cell_detail). The loading row has none of them, so its
 * fields stay null.
 */
public class EpisodesHolder extends RecyclerView.ViewHolder {
    public SwipeLayout swipeLayout;
    public View contentLayout;
    public View readView;
    public View readOffView;
    public TextView txtEpisodeName;
    public TextView txtEpisodeDetail;
    public TextView txtDownload;

    public EpisodesHolder(Context context, View view) {
        // findViewById searches only this row view and returns null for an id it lacks, which is
        // how a layout without these views ends up with null fields.
        super(view);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        contentLayout = view.findViewById(R.id.contentLayout);
        readView = view.findViewById(R.id.readView);
        readOffView = view.findViewById(R.id.readOffView);
        txtEpisodeName = view.findViewById(R.id.txtEpisodeName);
        txtEpisodeDetail = view.findViewById(R.id.txtEpisodeDetail);
        txtDownload = view.findViewById(R.id.txtDownload);
    }
}
