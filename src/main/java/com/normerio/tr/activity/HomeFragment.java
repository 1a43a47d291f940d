/*
 * tr's home list. It gives BaseHomeFragment the AnimeRepository catalogue, the category filter and
 * tr's AnimeAdapter, and loads list pages from the site itself. loadPage waits on the shared
 * configRead latch, builds the page url from a stored sort choice, fetches the HTML and turns each
 * listing row into an Anime, reusing cached ones and skipping blocked names. The latch is static
 * with a count of 1, so one countdown releases every instance, and later waits return at once.
 */
package com.normerio.tr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.normerio.AppHelper;
import com.normerio.HtmlSource;
import com.normerio.module.Anime;
import com.normerio.shared.BaseAnimeAdapter;
import com.normerio.shared.BaseHomeFragment;
import com.normerio.tr.adapter.AnimeAdapter;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.AnimeRepository;

public class HomeFragment extends BaseHomeFragment {
    /** Counted down by Main's start once turkish.tvt is read: the list pages are on the hosts it names. */
    static final CountDownLatch configRead = new CountDownLatch(1);

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a Main host with an unfiltered list reports section 1; a filtered instance or
        // another host skips the call.
        if (activity instanceof Main && !isFiltered()) ((Main) activity).onSectionAttached(1);
    }

    @Override
    protected BaseAnimeAdapter createAdapter(ArrayList<Anime> list) {
        return new AnimeAdapter(getActivity(), list, -1, null);
    }

    @Override
    protected List<Anime> getAnimeList() {
        return AnimeRepository.getInstance().getAnimeList();
    }

    @Override
    protected String[] filters() {
        return new String[]{AppHelper.categoryFilter};
    }

    @Override
    protected int[] sortModes() {
        return null;
    }

    /**
     * A page of the site's lists: with no genre the ANIME_SORT list (last episodes, new series, popular), with a
     * genre (a genre id) that genre in the ANIME_GENRES_SORT order.
     */
    @Override
    protected List<Anime> loadPage(int page) throws Exception {
        // The wait lasts at most 20 seconds, and its boolean result is ignored, so after a timeout
        // the page is requested anyway.
        configRead.await(20, TimeUnit.SECONDS);
        SharedPreferences prefs = requireContext().getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        String url;
        if (AppHelper.isBlank(AppHelper.categoryFilter)) {
            // The stored choice is clamped into the key array: with three keys, a stored 5 becomes
            // 2 and -1 becomes 0, and an unset value gives 0.
            int sort = Math.min(Math.max(prefs.getInt("ANIME_SORT", 0), 0), AnimeRepository.recentListKeys.length - 1);
            // The page number is appended after formatting, so page 3 adds "3" to the end of the
            // formatted address.
            url = String.format(AnimeRepository.ajaxListFormat, AnimeRepository.recentListKeys[sort]) + page;
        } else {
            // Unset, the genre sort defaults to index 2, clamped the same way as above.
            int sort = Math.min(Math.max(prefs.getInt("ANIME_GENRES_SORT", 2), 0), AnimeRepository.sortSuffixes.length - 1);
            url = String.format(AnimeRepository.genreListFormat, AppHelper.categoryFilter, AnimeRepository.sortSuffixes[sort]) + page;
        }
        // Its return value is dropped, and the call runs before any findCachedAnime lookup below.
        AnimeRepository.getInstance().getAnimeList();
        // Blocked names are matched below by exact string, after the episode suffix is stripped
        // and the name trimmed.
        List<String> blocked = AppHelper.getInstance().getStorage(getContext()).getList("BLOCK");
        Document html = new HtmlSource(url, AnimeRepository.hostUrl).getDocument();
        List<Anime> result = new ArrayList<>();
        for (Element row : html.getElementsByClass("col-md-6 col-sm-6 col-xs-12")) {
            Element link = row.getElementsByTag("a").first();
            // Rows with no anchor are skipped.
            if (link == null) continue;
            // an episode row "One Piece 1050. Bölüm" stands for One Piece
            String name = link.text().replaceAll("\\d+\\. B\u00f6l\u00fcm.*", "").trim();
            // A link whose text is only "12. Bölüm" strips to "" and is dropped, as is any name on
            // the BLOCK list.
            if (name.isEmpty() || blocked.contains(name)) continue;
            Anime anime = AnimeRepository.getInstance().findCachedAnime(name);
            // With no cached entry, a bare Anime gets just the name and the link's absolute href;
            // jsoup gives "" when the href cannot be resolved.
            if (anime == null) {
                anime = new Anime();
                anime.name = name;
                anime.url = link.absUrl("href");
            }
            // Rows keep page order, and a name that appears twice is added twice.
            result.add(anime);
        }
        return result;
    }
}
