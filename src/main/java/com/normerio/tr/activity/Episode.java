package com.normerio.tr.activity;

import com.normerio.DownloadJob;
import com.normerio.module.Anime;
import com.normerio.shared.BaseEpisode;
import com.normerio.tr.common.AnimeItem;

import java.util.ArrayList;
import java.util.List;

import app.core.AnimeRepository;

public class Episode extends BaseEpisode {

    /** The sources read from each link's episode page. */
    @Override
    protected List<Anime.VideoLink> loadLinks(Anime anime, Anime.Episode2 episode) {
        List<Anime.VideoLink> links = new ArrayList<>();
        for (Anime.VideoLink link : super.loadLinks(anime, episode)) {
            Anime.VideoLink loaded = AnimeRepository.getInstance().loadVideoLinks(null, episode.fileName, episode.fileName, link.url);
            if (!loaded.sources.isEmpty()) links.add(loaded);
        }
        return links;
    }

    @Override
    protected String videoUrl(String source) {
        return videoOf(source);
    }

    @Override
    protected DownloadJob createDownload(String name) {
        return new AnimeItem(name);
    }

    /** Episode urls are pages: the video of the page's first source (common.AnimeItem downloads it). */
    public static String firstVideo(Anime.Episode2 episode) {
        Anime.VideoLink link = AnimeRepository.getInstance().loadVideoLinks(null, episode.fileName, episode.fileName, episode.url);
        return link.sources.isEmpty() ? episode.url : videoOf(link.sources.get(0));
    }

    /**
     * A source is "page->player", where player is the video's address or a player call whose
     * video address follows "&v=" up to the closing quote.
     */
    public static String videoOf(String source) {
        int arrow = source.indexOf("->");
        String player = arrow < 0 ? source : source.substring(arrow + 2);
        int start = player.indexOf("&v=");
        if (start < 0) return player;
        player = player.substring(start + 3);
        int end = player.indexOf('\'');
        return end < 0 ? player : player.substring(0, end);
    }
}
