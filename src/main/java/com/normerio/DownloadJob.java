package com.normerio;

import com.normerio.module.Anime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import core.AnimeStorage;

/**
 * Downloads the queued episodes (downloadState 1) of one anime, one after the other, to
 * AppHelper.downloadDir + "/" + anime + "/" + fileName + ".mp4". The bytes go to that path +
 * ".download" first, which is renamed when the file is complete; an existing ".download" file is
 * resumed. The episode rows read fileSize, downloadedBytes and downloadState (2 when finished).
 * AppHelper keeps the running jobs by anime name; the language download classes extend this one.
 */
public class DownloadJob implements Runnable {
    // the anime's name: its storage key and its folder under the download folder
    public final String name;
    private volatile boolean cancelled;

    public DownloadJob(String name) {
        this.name = name;
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void cancel() {
        cancelled = true;
    }

    /** The address the episode's video is read from. */
    protected String videoUrl(Anime anime, Anime.Episode2 episode) {
        return episode.url;
    }

    @Override
    public void run() {
        try {
            while (!cancelled) {
                Anime anime = AnimeStorage.load(name);
                if (anime == null) break;
                int index = -1;
                for (int i = 0; i < anime.episodes.size(); i++) {
                    if (anime.episodes.get(i).downloadState == 1) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) break;
                if (!download(anime, index) && !cancelled) {
                    // a failed episode leaves the queue so that the next one can start
                    update(index, -1, 0);
                }
            }
        } finally {
            AppHelper.getInstance().finishDownload(name, this);
        }
    }

    private boolean download(Anime anime, int index) {
        Anime.Episode2 episode = anime.episodes.get(index);
        File folder = new File(AppHelper.downloadPath(new File(AppHelper.downloadDir, anime.name).getPath()));
        File target = new File(AppHelper.downloadPath(new File(folder, episode.fileName + ".mp4").getPath()));
        File part = new File(target.getPath() + ".download");
        HttpURLConnection connection = null;
        try {
            if (!folder.exists() && !folder.mkdirs()) return false;
            long done = part.exists() ? part.length() : 0;
            connection = (HttpURLConnection) new URL(videoUrl(anime, episode)).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return false;
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) done = 0;
            long length = connection.getContentLengthLong();
            long total = length < 0 ? 0 : done + length;
            update(index, total, done);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                // the stored progress moves on about once a second, as often as the episode screen reads it
                long saved = System.currentTimeMillis();
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - saved >= 1000) {
                        update(index, total, done);
                        saved = System.currentTimeMillis();
                    }
                }
            }
            if (cancelled || (total > 0 && done < total)) return cancelled;
            if (target.exists() && !target.delete()) return false;
            if (!part.renameTo(target)) return false;
            Anime stored = AnimeStorage.load(name);
            if (stored != null && index < stored.episodes.size()) {
                Anime.Episode2 ep = stored.episodes.get(index);
                ep.downloadState = 2;
                ep.downloadedBytes = done;
                ep.fileSize = done;
                stored.size = AppHelper.getInstance().getFolderSize(folder.getPath());
                AnimeStorage.save(stored);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Writes the episode's size and progress to the stored anime; a negative total takes it out of the queue. */
    private void update(int index, long total, long done) {
        Anime stored = AnimeStorage.load(name);
        if (stored == null || index >= stored.episodes.size()) return;
        Anime.Episode2 episode = stored.episodes.get(index);
        if (total < 0) episode.downloadState = 0;
        else episode.fileSize = total;
        episode.downloadedBytes = done;
        AnimeStorage.save(stored);
    }
}
