package com.normerio.tr.common;

import com.normerio.DownloadJob;
import com.normerio.module.Anime;
import com.normerio.tr.activity.Episode;

/**
 * tr's download entry: downloads the queued episodes of one anime (com.normerio.DownloadJob).
 */
public class AnimeItem extends DownloadJob {
    public AnimeItem(String name) {
        super(name);
    }

    // tr's episode url is the episode's page: the video is the first one found on it
    @Override
    protected String videoUrl(Anime anime, Anime.Episode2 episode) {
        return Episode.firstVideo(episode);
    }
}
