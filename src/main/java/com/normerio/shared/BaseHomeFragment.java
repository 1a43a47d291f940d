package com.normerio.shared;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normerio.AppHelper;
import com.normerio.module.Anime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Home (and Search): the language's catalogue without the BLOCK list, narrowed by the drawer filter that Main set
 * and by AppHelper.searchQuery, in the order that ANIME_SORT picks from the options menu.
 */
public abstract class BaseHomeFragment extends BaseListFragment {
    // the orders an ANIME_SORT value stands for
    protected static final int SORT_LIST = 0;   // as the source lists them: last updated first
    protected static final int SORT_NEW = 1;    // newest series first (year, descending)
    protected static final int SORT_ALPHA = 2;
    protected static final int SORT_YEAR = 3;   // by year, oldest first
    protected static final int SORT_RATE = 4;   // best rated first

    /** The language's whole catalogue, from its data singleton. */
    protected abstract List<Anime> getAnimeList() throws Exception;

    /** The drawer filter values that the language's Main sets (blank when unset). */
    protected abstract String[] filters();

    /** The order of each ANIME_SORT value; null when the language has no sort menu. */
    protected abstract int[] sortModes();

    /** ANIME_SORT when the user has chosen none. */
    protected int defaultSort() {
        return 0;
    }

    /** True while Main shows a drawer filter row (a genre or status screen keeps the title Main gave it). */
    protected boolean isFiltered() {
        for (String filter : filters()) {
            if (!AppHelper.isBlank(filter)) return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        animeAdapter.blockOnLongPress = true;
        return rootView;
    }

    @Override
    protected List<Anime> loadPage(int page) throws Exception {
        return loadCatalogPage(page);
    }

    /** The whole filtered and sorted catalogue as page 1. */
    protected final List<Anime> loadCatalogPage(int page) throws Exception {
        if (page > 1) return Collections.emptyList();
        List<Anime> result = new ArrayList<>();
        List<String> blocked = AppHelper.getInstance().getStorage(getContext()).getList("BLOCK");
        List<Anime> all = new ArrayList<>(getAnimeList());
        for (Anime anime : all) {
            if (blocked.contains(anime.name) || !matchesQuery(anime, AppHelper.searchQuery)) continue;
            boolean matches = true;
            for (String filter : filters()) {
                if (!AppHelper.isBlank(filter)) matches &= matchesFilter(anime, filter);
            }
            if (matches) result.add(anime);
        }
        int[] modes = sortModes();
        if (modes != null) {
            int sort = requireContext().getSharedPreferences(AppHelper.infoPrefsName, Context.MODE_PRIVATE).getInt("ANIME_SORT", defaultSort());
            sort(result, sort >= 0 && sort < modes.length ? modes[sort] : SORT_LIST);
        }
        return result;
    }

    static boolean matchesQuery(Anime anime, String query) {
        if (AppHelper.isBlank(query)) return true;
        String q = query.trim().toLowerCase(Locale.ROOT);
        return anime.name.toLowerCase(Locale.ROOT).contains(q) || anime.englishName.toLowerCase(Locale.ROOT).contains(q);
    }

    /** A drawer value names a genre (one of Anime.category), a status (releaseInfo) or a year (seasonInfo). */
    static boolean matchesFilter(Anime anime, String value) {
        String v = value.trim();
        if (v.equalsIgnoreCase(anime.releaseInfo.trim()) || v.equalsIgnoreCase(anime.seasonInfo.trim())) return true;
        for (String genre : anime.category.split(",")) {
            if (v.equalsIgnoreCase(genre.trim())) return true;
        }
        return false;
    }

    static void sort(List<Anime> list, int mode) {
        Comparator<Anime> byYear = Comparator.comparingInt(a -> number(a.seasonInfo).intValue());
        switch (mode) {
            case SORT_NEW:
                Collections.sort(list, byYear.reversed());
                break;
            case SORT_ALPHA:
                Collections.sort(list, (a, b) -> a.name.compareToIgnoreCase(b.name));
                break;
            case SORT_YEAR:
                Collections.sort(list, byYear);
                break;
            case SORT_RATE:
                Collections.sort(list, Comparator.comparingDouble((Anime a) -> number(a.rating).doubleValue()).reversed());
                break;
            default:
                break;
        }
    }

    private static Double number(String text) {
        try {
            return Double.valueOf(text.trim());
        } catch (Throwable t) {
            return 0d;
        }
    }
}
