/*
 * Shows one episode of an anime. onCreate resolves the Anime from AppHelper.currentAnime or
 * AnimeStorage, builds the list of video links on AppHelper.executor, and plays a tapped link in a
 * VideoView. Watch progress, the read flag and download requests are written to the copy that
 * storedAnime loads again from AnimeStorage for each write. The download state text polls itself
 * every second while the episode downloads; onPause stops that loop and saves the played fraction.
 * Subclasses can change how links are found, how a source becomes a playable address and which
 * download job is created.
 */
package com.normerio.shared;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.DownloadJob;
import com.normerio.module.Anime;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.AnimeStorage;

/**
 * The Episode screen of every language, started by the DetailAdapter rows with the extras
 * "iPosEpisode" (the episode's index) and "AnimeName" after AppHelper.currentAnime is set. It lists
 * the episode's video links, plays the chosen one (the downloaded file when there is one), keeps the
 * watch progress, and queues the episode for download.
 */
public abstract class BaseEpisode extends AppCompatActivity {
    protected Anime anime;
    /**
     * Index into anime.episodes; onCreate finishes the activity when it is out of range.
     */
    protected int position;
    private VideoView videoView;
    private Button btnDownload;
    private TextView txtDownloadState;
    /**
     * True once play has started a video; onPause saves progress only after that.
     */
    private boolean started;
    /**
     * labels and videos are filled together, so list row i shows labels[i] and plays videos[i].
     */
    private final List<String> labels = new ArrayList<>();
    private final List<String> videos = new ArrayList<>();
    private ArrayAdapter<String> linkAdapter;
    /**
     * Main-looper handler that runs the repeating showDownloadState poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so the same Runnable can be removed again.
     */
    private final Runnable showProgress = this::showDownloadState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the views are inflated with it.
        AppHelper.applyTheme(this, AppHelper.getInstance().getThemeId(this));
        super.onCreate(savedInstanceState);
        position = getIntent().getIntExtra("iPosEpisode", 0);
        String name = getIntent().getStringExtra("AnimeName");
        // The in-memory anime is reused only when its name matches the extra; otherwise it is
        // loaded from storage, which can give null.
        anime = AppHelper.currentAnime != null && AppHelper.currentAnime.name.equals(name) ? AppHelper.currentAnime : AnimeStorage.load(name);
        if (anime == null || position < 0 || position >= anime.episodes.size()) {
            // Returning here skips all view setup, so the view fields stay null; onPause and
            // onResume check for that.
            finish();
            return;
        }
        setContentView(R.layout.act_episode);
        setTitle(anime.name);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Anime.Episode2 episode = anime.episodes.get(position);
        ((TextView) findViewById(R.id.txtEpisodeTitle)).setText(episode.fileName);

        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // Playing to the end counts as full progress, which also marks the episode read.
        videoView.setOnCompletionListener(player -> saveProgress(1f));
        linkAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        ListView listLinks = findViewById(R.id.listLinks);
        listLinks.setAdapter(linkAdapter);
        // Row i plays videos.get(i), relying on labels and videos staying in step.
        listLinks.setOnItemClickListener((parent, view, i, id) -> play(videos.get(i)));

        btnDownload = findViewById(R.id.btnDownload);
        txtDownloadState = findViewById(R.id.txtDownloadState);
        btnDownload.setOnClickListener(view -> download());
        showDownloadState();
        showLinks(episode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is applied again on each resume, so a changed setting takes effect on
        // return.
        setRequestedOrientation(AppHelper.getInstance().getOrientation(this));
        // Restarts the state display and its poll, which onPause removed; a null button means
        // onCreate finished early.
        if (btnDownload != null) showDownloadState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView == null) return;
        handler.removeCallbacks(showProgress);
        if (started && videoView.getDuration() > 0) {
            // Progress is the played fraction, capped at 1: 30 s of 120 s stores 0.25.
            saveProgress(Math.min(1f, (float) videoView.getCurrentPosition() / videoView.getDuration()));
            videoView.pause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The episode's video links, with their sources. Runs off the UI thread. */
    protected List<Anime.VideoLink> loadLinks(Anime anime, Anime.Episode2 episode) {
        // Links already on the episode win; with none and a blank url, the empty list is returned.
        // Otherwise the episode url becomes a single link named Default.
        if (!episode.links.isEmpty() || AppHelper.isBlank(episode.url)) return episode.links;
        Anime.VideoLink link = new Anime.VideoLink();
        link.name = "Default";
        link.url = episode.url;
        List<Anime.VideoLink> links = new ArrayList<>();
        links.add(link);
        return links;
    }

    /** The address a player can open for one source of a link. */
    protected String videoUrl(String source) {
        return source;
    }

    /** The download job of the anime, which downloads its queued episodes one after the other. */
    protected DownloadJob createDownload(String name) {
        return new DownloadJob(name);
    }

    private void showLinks(Anime.Episode2 episode) {
        // The expected local file of a finished download, downloadDir/anime name/fileName.mp4,
        // resolved through AppHelper.downloadPath.
        File file = new File(AppHelper.downloadPath(AppHelper.downloadDir + "/" + anime.name + "/" + episode.fileName + ".mp4"));
        AppHelper.executor.execute(() -> {
            List<Anime.VideoLink> links = new ArrayList<>();
            try {
                links = loadLinks(anime, episode);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            List<String> names = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            // State 2 with an existing file puts the local file first in the list.
            if (episode.downloadState == 2 && file.exists()) {
                names.add(getString(R.string.menu_download) + ": " + file.getName());
                urls.add(Uri.fromFile(file).toString());
            }
            for (Anime.VideoLink link : links) {
                // A link with no sources counts as one source, its own url; entries are numbered
                // per link, so two sources of "Default" become "Default 1" and "Default 2".
                List<String> sources = link.sources.isEmpty() ? Collections.singletonList(link.url) : link.sources;
                for (int i = 0; i < sources.size(); i++) {
                    names.add(link.name + " " + (i + 1));
                    urls.add(sources.get(i));
                }
            }
            // The lists are changed only on the UI thread, where the adapter reads them.
            runOnUiThread(() -> {
                labels.addAll(names);
                videos.addAll(urls);
                linkAdapter.notifyDataSetChanged();
            });
        });
    }

    private void play(String source) {
        String url = videoUrl(source);
        // A blank address from videoUrl skips the link without playing it.
        if (AppHelper.isBlank(url)) return;
        videoView.setVideoURI(Uri.parse(url));
        videoView.requestFocus();
        videoView.start();
        started = true;
        // The read flag goes into the stored copy, not into this.anime.
        Anime stored = storedAnime();
        Anime.Episode2 episode = stored.episodes.get(position);
        episode.read = true;
        AnimeStorage.save(stored);
    }

    private void saveProgress(float progress) {
        Anime stored = storedAnime();
        Anime.Episode2 episode = stored.episodes.get(position);
        episode.progress = progress;
        // Reaching 1 also marks the episode read; lower fractions leave read as it was.
        if (progress >= 1f) episode.read = true;
        AnimeStorage.save(stored);
    }

    private void download() {
        Anime stored = storedAnime();
        Anime.Episode2 episode = stored.episodes.get(position);
        // Only state 0 can be queued; states 1 and 2 return here, matching the disabled button.
        if (episode.downloadState != 0) return;
        episode.downloadState = 1;
        stored.downloaded = true;
        AnimeStorage.save(stored);
        // The anime name is added to the front of the DOWNLOAD list once.
        ArrayList<String> downloads = AppHelper.getInstance().getStorage(this).getList("DOWNLOAD");
        if (!downloads.contains(anime.name)) {
            downloads.add(0, anime.name);
            AppHelper.getInstance().getStorage(this).putList("DOWNLOAD", downloads);
        }
        // One job per anime; an existing job is left to pick up the newly queued episode.
        if (!AppHelper.getInstance().hasDownload(anime.name)) {
            AppHelper.getInstance().addDownload(anime.name, createDownload(anime.name));
        }
        showDownloadState();
    }

    /** The download state of the episode, as the episode rows show it; repeats while it downloads. */
    private void showDownloadState() {
        // Removes any pending poll first, so only one repeats at a time.
        handler.removeCallbacks(showProgress);
        Anime.Episode2 episode = storedAnime().episodes.get(position);
        String path = anime.name + "/" + episode.fileName + ".mp4";
        btnDownload.setEnabled(episode.downloadState == 0);
        if (episode.downloadState == 2) {
            // A finished download shows the recorded size, or the size of the file on disk when
            // none was recorded.
            long size = episode.fileSize > 0 ? episode.fileSize : AppHelper.getFileSize(path, AppHelper.downloadDir);
            txtDownloadState.setText(FileUtils.byteCountToDisplaySize(size));
        } else if (episode.downloadState == 1) {
            long done = AppHelper.getFileSize(path + ".download", AppHelper.downloadDir);
            // Percent is the size of the .download file over the expected size, so 25 MB of 100 MB
            // shows 25%; with no known size it shows 0%. The poll reruns every second while the
            // state stays 1.
            txtDownloadState.setText(episode.fileSize > 0 ? (done * 100 / episode.fileSize) + "%" : "0%");
            handler.postDelayed(showProgress, 1000);
        } else {
            txtDownloadState.setText("");
        }
    }

    /** The stored copy, which the download job also writes; the shown one when nothing is stored. */
    private Anime storedAnime() {
        Anime stored = AnimeStorage.load(anime.name);
        // A stored copy with too few episodes is ignored, so position stays a valid index.
        return stored != null && position < stored.episodes.size() ? stored : anime;
    }
}
