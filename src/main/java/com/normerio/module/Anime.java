package com.normerio.module;

import java.util.ArrayList;
import java.util.List;

/**
 * One anime as the app keeps it: kept by AnimeStorage as its Gson JSON, so every field is a plain
 * public field. The list and detail proxy answers use the same JSON keys.
 */
public class Anime {
    // the title, also the storage key and the name of the download folder
    public String name = "";
    // index 0 is the newest episode
    public List<Episode2> episodes = new ArrayList<>();
    // downloads are active for this anime (re-queued at start)
    public boolean downloaded;
    // local download folder, "" when nothing is downloaded
    public String localPath = "";
    // size of the downloaded folder in bytes
    public long size;

    public String url = "";
    public String description = "";
    public String rating = "";
    public String englishName = "";
    public String category = "";
    public String studio = "";
    public String broadcast = "";
    public String imageUrl = "";
    public String malId = "";
    public String anilistId = "";
    public String latestEpisodeTitle = "";
    public String latestEpisodeUrl = "";
    public String seasonInfo = "";
    public String releaseInfo = "";

    public boolean hasNewEpisode;
    // System.currentTimeMillis() of the last detail load
    public long lastUpdated;
    public boolean favorite;
    public boolean followed;

    public static class Episode2 {
        // the episode's name, also its file name: <anime name>/<fileName>.mp4
        public String fileName = "";
        // first line under the name, and the extra text shown as detail + " [" + subDetail + "]"
        public String detail = "";
        public String subDetail = "";
        // 0 not downloaded, 1 queued or downloading, 2 finished
        public int downloadState;
        public long downloadedBytes;
        // total size of the episode file in bytes, 0 when unknown
        public long fileSize;
        // downloaded parts of the file
        public List<String> parts = new ArrayList<>();
        public boolean read;
        // read progress, 0 to 1
        public float progress;

        public String url = "";
        public String malId = "";
        public List<VideoLink> links = new ArrayList<>();
    }

    public static class VideoLink {
        public String name = "";
        public String url = "";
        public List<String> sources = new ArrayList<>();
    }
}
