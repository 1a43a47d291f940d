package com.normerio.shared;

import android.content.Context;
import android.view.MenuItem;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.module.Anime;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import core.AnimeStorage;

/**
 * Favorites, Follow and Download: the names of one saved list, in the OTHER_SORT order (1 A-Z, 2 time added,
 * 3 recent update). Main's edit item shows tick boxes; ok removes the ticked names from the list, cancel keeps them.
 */
public abstract class BaseSavedListFragment extends BaseListFragment {
    private final ArrayList<String> checkedNames = new ArrayList<>();
    private boolean editing;

    /** FAVORITES, FOLLOW or DOWNLOAD. */
    protected abstract String listKey();

    /** The language's AnimeAdapter, with tick boxes over checkedNames. */
    protected abstract BaseAnimeAdapter createAdapter(ArrayList<Anime> list, ArrayList<String> checkedNames);

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list) {
        return createAdapter(list, checkedNames);
    }

    @Override
    protected List<Anime> loadPage(int page) {
        List<Anime> result = new ArrayList<>();
        if (page > 1) return result;
        // the lists keep the latest addition first
        ArrayList<String> names = AppHelper.getInstance().getStorage(getContext()).getList(listKey());
        for (String name : names) {
            Anime anime = AnimeStorage.load(name);
            if (anime == null) {
                anime = new Anime();
                anime.name = name;
            }
            result.add(anime);
        }
        int sort = requireContext().getSharedPreferences(AppHelper.infoPrefsName, Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
        if (sort == 1) Collections.sort(result, (a, b) -> a.name.compareToIgnoreCase(b.name));
        if (sort == 3) Collections.sort(result, Comparator.comparingLong((Anime a) -> a.lastUpdated).reversed());
        return result;
    }

    @Override
    public void onResume() {
        boolean shown = !arrAnime.isEmpty();
        super.onResume();
        // back from Detail: the list may have changed there
        if (shown && !editing) reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            editing = true;
            animeAdapter.setEditMode(true);
        } else if (id == R.id.action_ok) {
            removeEntries(new ArrayList<>(checkedNames));
            editing = false;
            animeAdapter.setEditMode(false);
            reload();
        } else if (id == R.id.action_cancel) {
            editing = false;
            animeAdapter.setEditMode(false);
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeEntries(List<String> removed) {
        ArrayList<String> names = AppHelper.getInstance().getStorage(getContext()).getList(listKey());
        names.removeAll(removed);
        AppHelper.getInstance().getStorage(getContext()).putList(listKey(), names);
        for (String name : removed) {
            Anime anime = AnimeStorage.load(name);
            if ("FAVORITES".equals(listKey()) && anime != null) anime.favorite = false;
            if ("FOLLOW".equals(listKey()) && anime != null) anime.followed = false;
            if ("DOWNLOAD".equals(listKey())) {
                // a removed download stops and its files go, as the episode rows delete them (names in a script that
                // the path form drops share one folder, which goes only once it is empty)
                AppHelper.getInstance().removeDownload(name);
                if (anime != null) {
                    anime.downloaded = false;
                    anime.localPath = "";
                    anime.size = 0;
                    for (Anime.Episode2 episode : anime.episodes) {
                        String file = AppHelper.downloadPath(AppHelper.downloadDir + "/" + name + "/" + episode.fileName + ".mp4");
                        FileUtils.deleteQuietly(new File(file));
                        FileUtils.deleteQuietly(new File(file + ".download"));
                        episode.downloadState = 0;
                        episode.downloadedBytes = 0;
                        episode.parts.clear();
                    }
                }
                new File(AppHelper.downloadPath(new File(AppHelper.downloadDir, name).getPath())).delete();
            }
            if (anime != null) AnimeStorage.save(anime);
        }
    }
}
