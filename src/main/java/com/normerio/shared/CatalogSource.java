package com.normerio.shared;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.normerio.AppHelper;
import com.normerio.module.Anime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntConsumer;

import core.AnimeStorage;

/**
 * The shared part of the language data singletons (app.core.MenuData, BackgroundJobs ...): the
 * language's catalogue, details and episode links through the app's list and detail proxy
 * (AppHelper.listUrlFormat / detailUrlFormat with the language's app name), the new-episode check,
 * the restore of a cloud backup, and the background update job. The genre and status tables of the
 * drawer are built from the loaded catalogue and kept with it, so that they are there at the next
 * start before the list is loaded again. Each language class adds only the names its files call.
 */
public abstract class CatalogSource {
    private static final long DAY = 86400000;
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    // the language's code ("de") and app name ("AnimeGerman")
    public final String code;
    public final String appName;
    // the drawer's tables: the genres of the catalogue and its statuses, finished ones first
    public String[] catalogGenres = {};
    public String[] catalogStatuses = {};
    private long lastUpdateTime;

    protected CatalogSource(String code, String appName) {
        this.code = code;
        this.appName = appName;
        try {
            buildTables(AnimeStorage.parseList(catalogPrefs().getString("LIST", "[]")));
        } catch (Throwable e) {
            e.printStackTrace();
            publishTables();
        }
    }

    /** Hands the tables (genres, statuses) and the hosts to the language's own static names. */
    protected abstract void publishTables();

    /** Runs after each load that changed the tables (the drawer rebuilds its rows). */
    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** The one host the catalogue is read from, whose WebView cookies Main copies. */
    protected static String[] hosts() {
        return AppHelper.baseUrl == null ? new String[0] : new String[] {AppHelper.baseUrl};
    }

    private SharedPreferences catalogPrefs() {
        return AppHelper.getInstance().getContext().getSharedPreferences(appName + "Catalog", Context.MODE_PRIVATE);
    }

    // ================================================================ lists and details

    /**
     * The whole catalogue, cached in AppHelper.animeCache and dropped once a day. A caller that
     * finds another one loading waits up to 30 seconds for its list.
     */
    public synchronized List<Anime> getAnimeList() {
        // the cache holds the open language's list only
        if (!appName.equals(AppHelper.appName))
            return new ArrayList<>();
        if (lastUpdateTime < System.currentTimeMillis() - DAY) {
            lastUpdateTime = System.currentTimeMillis();
            AppHelper.animeCache.clear();
        }
        try {
            for (int waited = 0; AppHelper.animeCache.isEmpty() && AppHelper.loadingAnimeList && waited < 30000; waited += 1000)
                Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!AppHelper.animeCache.isEmpty())
            return AppHelper.animeCache;
        AppHelper.loadingAnimeList = true;
        try {
            String text = AppHelper.fetchText(listUrl(), 20000);
            if (!text.isEmpty()) {
                List<Anime> list = AnimeStorage.parseList(text);
                if (list != null && !list.isEmpty()) {
                    AppHelper.animeCache.clear();
                    AppHelper.animeCache.addAll(list);
                    catalogPrefs().edit().putString("LIST", text).apply();
                    buildTables(list);
                    for (Runnable listener : listeners)
                        listener.run();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            AppHelper.loadingAnimeList = false;
        }
        return AppHelper.animeCache;
    }

    private String listUrl() {
        return String.format(AppHelper.listUrlFormat, AppHelper.encodeUrl(appName),
                AppHelper.encodeUrl(AppHelper.baseUrl + "anime/" + code));
    }

    /** The anime with its episodes (index 0 the newest) and their links, or null when it cannot be had. */
    public Anime fetchDetails(String title, String url) {
        try {
            String text = AppHelper.fetchText(String.format(AppHelper.detailUrlFormat, AppHelper.encodeUrl(appName),
                    AppHelper.encodeUrl(url == null ? "" : url), AppHelper.encodeUrl(title == null ? "" : title)), 20000);
            return text.isEmpty() ? null : AnimeStorage.parse(text);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The update check of a stored anime: true when it is marked as having a new episode, or
     * when the newest episode of the source differs from the newest one stored, which marks it.
     */
    public boolean refreshAnime(String title) {
        Anime anime = AnimeStorage.load(title);
        if (anime == null)
            return false;
        if (anime.hasNewEpisode)
            return true;
        Anime remote = fetchDetails(title, anime.url);
        if (remote == null || remote.episodes == null || remote.episodes.isEmpty())
            return false;
        String stored = anime.episodes != null && !anime.episodes.isEmpty() ? anime.episodes.get(0).fileName : anime.latestEpisodeTitle;
        Anime.Episode2 latest = remote.episodes.get(0);
        boolean changed = !AppHelper.isBlank(stored) && !stored.equalsIgnoreCase(latest.fileName);
        if (!changed && latest.fileName.equals(anime.latestEpisodeTitle))
            return false;
        anime.hasNewEpisode = changed;
        anime.latestEpisodeTitle = latest.fileName;
        anime.latestEpisodeUrl = latest.url;
        if (changed)
            anime.lastUpdated = System.currentTimeMillis();
        AnimeStorage.save(anime);
        return changed;
    }

    // ================================================================ drawer tables

    private void buildTables(List<Anime> list) {
        Set<String> genreSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // each status with the oldest year of its titles: finished series are the older ones
        Map<String, String> statusYears = new LinkedHashMap<>();
        if (list != null) {
            for (Anime anime : list) {
                if (anime.category != null) {
                    for (String genre : anime.category.split(",")) {
                        if (!genre.trim().isEmpty()) genreSet.add(genre.trim());
                    }
                }
                String status = anime.releaseInfo == null ? "" : anime.releaseInfo.trim();
                String year = anime.seasonInfo == null ? "" : anime.seasonInfo;
                if (!status.isEmpty() && (!statusYears.containsKey(status) || year.compareTo(statusYears.get(status)) < 0))
                    statusYears.put(status, year);
            }
        }
        List<String> statusList = new ArrayList<>(statusYears.keySet());
        Collections.sort(statusList, (a, b) -> statusYears.get(a).compareTo(statusYears.get(b)));
        catalogGenres = genreSet.toArray(new String[0]);
        catalogStatuses = statusList.toArray(new String[0]);
        publishTables();
    }

    /** The array padded with "" to at least length entries, as the drawer reads fixed rows. */
    protected static String[] atLeast(String[] values, int length) {
        if (values.length >= length) return values;
        String[] padded = new String[length];
        for (int i = 0; i < length; i++)
            padded[i] = i < values.length ? values[i] : "";
        return padded;
    }

    /** The drawer rows {title, value} of the words: each word is its own filter value. */
    protected static String[][] rows(String[] words) {
        String[][] rows = new String[words.length][];
        for (int i = 0; i < words.length; i++)
            rows[i] = new String[] {words[i], words[i]};
        return rows;
    }

    // ================================================================ cloud backup

    /**
     * Restores a cloud backup (the language's preferences as uploaded): the saved lists are
     * merged, the stored anime of those lists are restored (one being downloaded here keeps its
     * local copy), and settings not set here are written. progress gets 50, 60 and 80.
     */
    public void restore(HashMap<String, ?> backup, IntConsumer progress) {
        if (backup == null)
            return;
        AppHelper store = AppHelper.getInstance();
        String[] lists = {"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"};
        for (String list : lists)
            store.mergeEntries(backup, list);
        if (progress != null)
            progress.accept(50);
        List<String> names = new ArrayList<>();
        for (String list : lists)
            names.addAll(store.getList(list));
        List<String> downloads = store.getList("DOWNLOAD");
        SharedPreferences.Editor editor = app.core.PrefsUtils.getEditor();
        for (Map.Entry<String, ?> entry : backup.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.startsWith("ANIME-")) {
                String title = key.substring("ANIME-".length());
                if (value instanceof String && names.contains(title) && !(AnimeStorage.exists(title) && downloads.contains(title)))
                    editor.putString(key, (String) value);
            } else if (!store.hasKey(key)) {
                if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof String) editor.putString(key, (String) value);
                else if (value instanceof Long) editor.putLong(key, (Long) value);
                else if (value instanceof Float) editor.putFloat(key, (Float) value);
            }
        }
        if (progress != null)
            progress.accept(60);
        editor.commit();
        if (progress != null)
            progress.accept(80);
    }

    // ================================================================ background update job

    /** Schedules the update check of this language's AnimeUpdateService as a job (3 to 5 hours). */
    public void scheduleJob(Context context, Class<? extends UpdateService> service) {
        UpdateJobService.schedule(context, new ComponentName(context, UpdateJobService.class), service.getName());
    }

    public void cancelJob(Context context) {
        context.getSystemService(JobScheduler.class).cancelAll();
    }
}
