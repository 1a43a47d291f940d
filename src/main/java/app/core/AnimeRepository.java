/*
 * Scrapes and caches anime catalogue data from two site layouts, told apart by an integer host
 * type, and restores user data from an account backup. loadConfig reads a line-based remote config
 * that rewrites the static URLs, the parallel host arrays and AppHelper flags, so later calls see
 * the configured hosts only after it has run. getAnimeList fills the shared AppHelper.animeCache,
 * either from a list host or by scraping each host in turn. loadAnimeDetails fills one Anime in
 * place, trying a detail host before parsing HTML itself. refreshAnime uses it to flag new
 * episodes, and loadVideoLinks collects player sources. restoreBackup, syncWithAccount and the job
 * methods merge a backup into SharedPreferences and schedule the background sync.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.normerio.AppHelper;
import com.normerio.HtmlSource;
import com.normerio.MyApplication;
import com.normerio.module.Anime;
import com.normerio.module.Anime.Episode2;
import com.normerio.module.Anime.VideoLink;
import com.normerio.tr.activity.SettingFragment;
import com.normerio.tr.notifications.AnimeJobService;
import core.AnimeStorage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Declares no instance fields: all scraping state lives in static fields and in AppHelper, so the
 * single instance only gives callers a receiver for the instance methods.
 */
public class AnimeRepository {
    // instance of singleton
    private static AnimeRepository instance;

    /**
     * Remote config file that loadConfig fetches and parses line by line.
     */
    public static final String turkishTvtUrl = AppHelper.configBaseUrl + "turkish.tvt";
    public static final String mapTurkishTvtUrl = AppHelper.mapBaseUrl + "map_turkish.tvt";

    public static final String[] recentListKeys = new String[] {
        "yenieklenenanime",
        "yenieklenenseriler",
        "rankagore"
    };
    public static final String[] sortSuffixes = new String[] {
        "0&sirala=ASC",
        "1&sirala=DESC",
        "2&sirala=DESC",
        "3&sirala=DESC",
        "4&sirala=DESC"
    };

    /**
     * Replaced by a HOST_URL_CHANGE config line. The formats below then have their first match of
     * AppHelper.hostFormatOld swapped for this value.
     */
    public static String baseUrl = "https://turkanime.co";
    /**
     * The %s takes a list key, and the page number is appended after the trailing "sayfa=".
     */
    public static String ajaxListFormat = "https://www.turkanime.co/ajax/%s&sayfa=";
    /**
     * The first %s takes a genre id from genreIds and the second a listing mode; the page number
     * is appended at the end.
     */
    public static String genreListFormat = "https://www.turkanime.co/ajax/animeler?tur[]=%s&sezon=&listele=%s&sayfa=";
    /**
     * Starts out as listLinks[0]. The array holds the string value taken at class initialisation,
     * so rewriting this field later does not change listLinks.
     */
    public static String fullListUrl = "https://www.turkanime.co/ajax/tamliste";

    /**
     * getRecentNames appends the page number, for example "...sayfa=1".
     */
    public static String recentAnimeUrl = "https://www.turkanime.co/ajax/yenieklenenanime&sayfa=";

    public static String mainUrl = "https://www.turkanime.co";
    /**
     * Default base used to normalise URLs and resolve relative links. hostUrls[0] holds the value
     * this field had at class initialisation.
     */
    public static String hostUrl = "https://www.turkanime.co";
    public static String extraUrl = "";

    public static final List<String> adultGenres = Arrays.asList(new String[] {"18+", "Josei", "Adult", "Seinen", "Hentai", "Mature", "Smut"});

    /**
     * hostUrls, listLinks and hostTypes are read by the same index i: the host base, its catalogue
     * list URL and the parser family used for it. loadConfig can replace each array separately.
     */
    public static String[] hostUrls = new String[] {
        hostUrl,
        "http://www.anizm.tv"
    };
    public static String[] listLinks = new String[] {
        fullListUrl,
        "http://www.anizm.tv/json/TumAnimeListe.asp"
    };

    /**
     * Type 0 selects the table-and-ajax page parser and type 1 selects the episodeBlockList/JSON
     * parser in every method that branches on host type.
     */
    public static int[] hostTypes = new int[] { 0, 1 };

    /**
     * Epoch milliseconds of the last daily cache reset. Starting at 0 makes the first getAnimeList
     * call clear the cache.
     */
    public static long lastUpdateTime = 0;

    static {
        new HashMap<>();
        new ThreadPoolExecutor(1, 10, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    }

    public static int hostTypeOf(String url) {
        url = AppHelper.normalizeUrl(url, hostUrl).replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//");
        for (int i=0; i < hostUrls.length; i++)
            if (hostUrls[i].replace("https", "http").replaceAll("\\/\\/ww(w|\\d?)+\\.", "//").equalsIgnoreCase(url))
               return hostTypes[i];
        return 0;
    }

    /**
     * Index-aligned with genreIds: genres[i] has the id genreIds[i], so "Aksiyon" maps to "1" and
     * "Arabalar" to "3".
     */
    public static String[] genres = new String[] {"Aksiyon", "Arabalar", "Askeri", "Bilim Kurgu", "Büyü", "Çocuklar", "Doğaüstü Güçler", "Dövüş Sanatları", "Dram", "Ecchi", "Fantastik", "Gerilim", "Gizem", "Harem", "Josei", "Komedi", "Korku", "Macera", "Mecha", "Müzik", "Okul", "Oyun", "Parodi", "Polisiye", "Psikolojik", "Romantizm", "Samuray", "Seinen", "Şeytanlar", "Shoujo", "Shoujo Ai", "Shounen", "Shounen Ai", "Şizofreni", "Spor", "Süper Güçler", "Tarihi", "Uzay", "Vampir", "Yaoi", "Yaşamdan Kesitler", "Yuri"};
    public static String[] genreIds = new String[] {"1", "3", "38", "24", "16", "15", "37", "17", "8", "9", "10", "41", "7", "35", "43", "4", "14", "2", "18", "19", "23", "11", "20", "39", "40", "22", "21", "42", "6", "25", "26", "27", "28", "5", "30", "31", "13", "29", "32", "33", "36", "34"};

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static AnimeRepository getInstance() {
        if (instance == null) {
            instance = new AnimeRepository();
        }
        return instance;
    }
    /**
     * Returns true without any network call if the stored record is already flagged. With no
     * stored URL, fetchAnime runs and false is returned. Otherwise the record is reloaded in
     * place, and its first episode name is compared with the first episode of the stored copy. For
     * example, stored "12" and fetched "13" set the flag and save. If loadAnimeDetails skipped the
     * reload (the 3-hour window), the names match and nothing is flagged. Any failure, such as an
     * empty episode list making get(0) throw, ends in false.
     */
    public boolean refreshAnime(String title) {
        try {
            Anime a = AnimeStorage.load(title);
            if (a.hasNewEpisode)
                return true;
            if (a.url.isEmpty()) {
                fetchAnime(title);
                return false;
            }
            loadAnimeDetails(title, a, a.url);
            // Read after loadAnimeDetails has mutated a, so this is the freshly scraped newest
            // episode. The storage copy loaded next still holds the previous list, because
            // loadAnimeDetails saves only titles that are not stored yet.
            String latest = a.episodes.get(0).fileName;
            Anime updated = AnimeStorage.load(title);
            if (updated.episodes.size() > 0 &&  !latest.isEmpty() && !latest.equalsIgnoreCase(updated.episodes.get(0).fileName)) {
                // The flagged copy is saved, and a itself is reassigned so the returned flag
                // reflects it.
                a = AppHelper.getInstance().copyAnime(a);
                a.hasNewEpisode = true;
                AnimeStorage.save(a);
            }
            // Runs whether or not a new episode was found, passing the current malId for this
            // title.
            AppHelper.updateAnimeField(AppHelper.getInstance().getAccountName(), title, a.malId);
            return a.hasNewEpisode;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Cancels every job this app has scheduled, not only the sync job id 0. API 23 is required for
     * getSystemService(Class).
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelSyncJobs(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        js.cancelAll();
    }
    /**
     * Builds an Anime that holds only the title and lets loadAnimeDetails fill it. With a null
     * URL, data can arrive only from the detail host or a linkOverrides entry; otherwise the
     * blank-URL check returns early. Errors are printed and a non-null object is always returned.
     */
    public Anime fetchAnime(String title) {
        Anime a = new Anime();
        a.name = title;
        try {
            loadAnimeDetails(title, a, null);
            if (!a.url.isEmpty())
            {}
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return a;
    }
    /**
     * Fills a in place, first from the configured detail host and, failing that, by scraping the
     * page at url with the parser for its host type. Values the scrape does not find keep their
     * current values, because every field is first copied into a local and written back at the
     * end. Exceptions in each stage are caught, so a partial scrape still updates what it read.
     */
    public void loadAnimeDetails(String title, Anime a, String url) {
        // Skips the work when the record was refreshed less than 3 hours (10,800,000 ms) ago and
        // already has episodes. A record with an empty list is always refetched.
        long now = System.currentTimeMillis();
        if ((now - a.lastUpdated) < (3 * 60 * 60 * 1000) && a.episodes.size() > 0)
            return;

        String name = a.name;
        String turkishUrl = a.url;
        String description = a.description;
        String imdb = a.rating;
        String englishName = a.englishName;
        String category = a.category;
        String studio = a.studio;
        String broadcast = a.broadcast;
        String cover = a.imageUrl;
        String mal = a.malId;
        String anilistId = a.anilistId;
        String latestTitle = a.latestEpisodeTitle;
        String latestUrl = a.latestEpisodeUrl;
        String seasonInfo = a.seasonInfo;
        String releaseInfo = a.releaseInfo;

        title = title.trim();
        List<Episode2> episodes = new ArrayList<>();
        try {
            // The detail host returns a serialized Anime, read with a 20 s timeout. Its data is
            // used only if it has episodes, and then only its non-blank fields overwrite a. This
            // path returns before lastUpdated is stamped, and it saves only titles not yet in
            // storage.
            if (AppHelper.useDetailHost) {
                String animeTurkishUrl = String.format(AppHelper.detailUrlFormat, "AnimeTurkish", AppHelper.encodeUrl(a.url), AppHelper.encodeUrl(a.name));
                String at = AppHelper.fetchText(animeTurkishUrl, 20000);
                if (at != null && !at.isEmpty()) {
                    Anime detail = AnimeStorage.parse(at);
                    if ((detail.episodes != null && detail.episodes.size() > 0)) {
                        a.description = AppHelper.isBlank(detail.description) ? a.description : detail.description;
                        a.rating = AppHelper.isBlank(detail.rating) ? a.rating : detail.rating;
                        a.englishName =  AppHelper.isBlank(detail.englishName) ? a.englishName : detail.englishName;
                        a.category = AppHelper.isBlank(detail.category) ? a.category : detail.category;
                        a.studio = AppHelper.isBlank(detail.studio) ? a.studio : detail.studio;
                        a.imageUrl = AppHelper.isBlank(detail.imageUrl) ? a.imageUrl : detail.imageUrl;
                        a.url = AppHelper.isBlank(detail.url) ? a.url : detail.url;
                        a.hasNewEpisode = false;
                        a.malId = AppHelper.isBlank(detail.malId) ? a.malId : detail.malId;
                        a.anilistId = AppHelper.isBlank(detail.anilistId) ? a.anilistId : detail.anilistId;
                        a.broadcast = AppHelper.isBlank(detail.broadcast) ? a.broadcast : detail.broadcast;
                        a.latestEpisodeTitle = AppHelper.isBlank(detail.latestEpisodeTitle) ? a.latestEpisodeTitle : detail.latestEpisodeTitle;
                        a.latestEpisodeUrl = AppHelper.isBlank(detail.latestEpisodeUrl) ? a.latestEpisodeUrl : detail.latestEpisodeUrl;
                        a.seasonInfo = AppHelper.isBlank(detail.seasonInfo) ? a.seasonInfo : detail.seasonInfo;
                        a.releaseInfo = AppHelper.isBlank(detail.releaseInfo) ? a.releaseInfo : detail.releaseInfo;
                        a.episodes.clear();
                        a.episodes.addAll(detail.episodes);
                        if (!AnimeStorage.exists(title)) {
                            AnimeStorage.save(a);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // The override array's length picks the host, and its last element is the path resolved
        // against that host. For example, a two-element entry resolves added[1] against
        // hostUrls[1].
        if (AppHelper.linkOverrides.containsKey(title)) {
            String[] added = AppHelper.linkOverrides.get(title);
            url = AppHelper.resolveUrl(hostUrls[added.length - 1], added[added.length - 1]);
        }
        // With neither a passed URL nor an override, there is nothing to scrape, and a keeps
        // whatever the detail-host stage left.
        if (AppHelper.isBlank(url)) {
            return;
        }
        try {
            // Base for resolving relative image and episode links from either layout.
            String basicUrl = AppHelper.normalizeUrl(url, hostUrl);
            int hostType = hostTypeOf(url) ;
            if (hostType == 0) {
                try {
                    // An episode page is first redirected to its series page: the first breadcrumb
                    // link gives the series URL and name, and parsing continues from there.
                    if (url.contains("/video/")) {
                        HtmlSource hs = new HtmlSource(url);
                        Element doc = hs.getDocument();
                        Element breadcrumb = doc.getElementsByClass("breadcrumb").first();
                        Element item = breadcrumb.getElementsByTag("a").first();
                        turkishUrl = AppHelper.getAttr(item, "href");
                        url = turkishUrl = AppHelper.resolveUrl(hostUrl, turkishUrl);
                        name = AppHelper.getText(item, "");
                    }
                    HtmlSource hs = new HtmlSource(url);
                    Element doc = hs.getDocument();

                    // Any of these elements being absent throws, and the inner catch then ends
                    // this layout's parsing with the defaults kept.
                    Element tableReponsive = doc.getElementsByClass("table-responsive").first();
                    Element img = tableReponsive.getElementsByTag("img").first();
                    Element rank = tableReponsive.getElementsByClass("rank").first();
                    Element ozet = tableReponsive.getElementsByClass("ozet").first();
                    Element animedetay = tableReponsive.getElementById("animedetay");
                    Elements rows = animedetay.getElementsByTag("tr");

                    // Prefers the data-src attribute and falls back to src, then makes the result
                    // absolute.
                    cover = AppHelper.getAttr(img, "data-src");
                    if (AppHelper.isBlank(cover))
                        cover = AppHelper.getAttr(img, "src");
                    cover = AppHelper.resolveUrl(basicUrl, cover);
                    description = AppHelper.getText(ozet, "");
                    // The rank text gets "/10" appended, so "8.2" becomes "8.2/10".
                    imdb = AppHelper.getText(rank, "") + "/10";

                    // Each table row is matched by its label prefix. The value is the text after
                    // the last colon, because ".*:" is greedy: "Label: A: B" yields "B".
                    // latestTitle set here is replaced later whenever episodes were found.
                    for (Element tr : rows) {
                        String text = tr.text().trim();
                        if (text.startsWith("Anime Türü")) {
                            category = text.replaceAll(".*:", "").trim();
                        }
                        if (text.startsWith("Başlama Tarihi")) {
                            seasonInfo = text.replaceAll(".*:", "").trim();
                        }
                        if (text.startsWith("Bölüm Sayısı")) {
                            latestTitle = text.replaceAll(".*:", "").trim();
                        }
                    }
                    // The episode list lives on a separate ajax URL held in a data-url attribute.
                    // It is fetched with the series page URL as the second HtmlSource argument.
                    Node bolumler = doc.getElementsByAttributeValueContaining("data-url","ajax/bolumler").first();

                    if (bolumler != null) {
                        String bolumlerUrl = AppHelper.resolveUrl(basicUrl, bolumler.attr("data-url"));
                        Document bolumlerDoc = Jsoup.parse(new HtmlSource(bolumlerUrl, url).getHtml());
                        Element bolumList = bolumlerDoc.getElementById("bolum-list");
                        Elements liList = bolumList.getElementsByTag("li");
                        for (Element li : liList) {
                            // Uses the last link in each list item. The series title is removed
                            // from its text, so "Foo 12" under title "Foo" becomes "12".
                            Element alist = li.getElementsByTag("a").last();
                            String episodeName = AppHelper.getText(alist, "");
                            episodeName = episodeName.replace(title, "");
                            episodeName = episodeName.trim();
                            String episodeUrl = AppHelper.getAttr(alist, "href");
                            episodeUrl = AppHelper.resolveUrl(basicUrl, episodeUrl);
                            Episode2 e = new Episode2();
                            e.fileName = episodeName;
                            e.url = episodeUrl;
                            VideoLink vl = new VideoLink();
                            vl.name = "Default";
                            vl.url = episodeUrl;
                            e.links.add(vl);
                            episodes.add(e);
                        }

                    }
                    // After reversal, the entry listed last on the page sits at index 0. The
                    // latestEpisode fields and refreshAnime treat that index as the newest
                    // episode.
                    Collections.reverse(episodes);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            } else if (hostType == 1) {
                try {
                    HtmlSource hs = new HtmlSource(url);
                    Element doc = hs.getDocument();

                    // When the page has no episode block, the title link names the series page.
                    // That page is then loaded and searched again.
                    Element ep = doc.getElementsByClass("episodeBlockList").first();
                    Element pageTitle = doc.getElementsByClass("anizm_pageTitle").first();
                    Element aTag = pageTitle.getElementsByTag("a").first();
                    turkishUrl = aTag.attr("href");
                    // A page without an episode block is followed to the series page named in the
                    // title link. That link is resolved against the page URL.
                    if (ep == null) {
                        url = turkishUrl = AppHelper.resolveUrl(url, turkishUrl);
                        hs = new HtmlSource(url);
                        doc = hs.getDocument();
                        ep = doc.getElementsByClass("episodeBlockList").first();
                    }

                    Element infoPoster = doc.getElementsByClass("infoPosterImg").first();
                    Element img = infoPoster.getElementsByTag("img").first();
                    Element rank = doc.getElementsByClass("circle-chart__percent").first();
                    Elements dataRows = doc.getElementsByClass("dataRow");

                    cover =  AppHelper.getAttr(img, "data-src");
                    if (AppHelper.isBlank(cover)) cover = AppHelper.getAttr(img, "src");
                    cover = AppHelper.resolveUrl(basicUrl, cover);
                    name = AppHelper.getText(aTag, "");
                    imdb = AppHelper.getText(rank, "") + "/10";
                    // Rows here carry uppercase labels, and the label is removed with replace
                    // instead of the colon split used for the other layout.
                    for (Element tr : dataRows) {
                        String text = tr.text().trim();
                        if (text.startsWith("TÜRLER")) {
                            category = text.replace("TÜRLER", "").trim();
                        }
                        if (text.startsWith("STÜDYO"))
                            studio = text.replace("STÜDYO", "").trim();
                    }
                    Element epList = ep;
                    Elements eps = epList.getElementsByTag("a");

                    // Built the same way as the other layout: the title is stripped from the link
                    // text and one "Default" VideoLink points at the episode URL.
                    for (Element u : eps) {
                        String episodeName = u.text().trim();
                        episodeName = episodeName.replace(title, "");
                        episodeName = episodeName.trim();
                        String episodeUrl = u.attr("href").trim();
                        episodeUrl = AppHelper.resolveUrl(basicUrl, episodeUrl);
                        Episode2 e = new Episode2();
                        e.fileName = episodeName;
                        e.url = episodeUrl;
                        VideoLink vl = new VideoLink();
                        vl.name = "Default";
                        vl.url = episodeUrl;
                        e.links.add(vl);
                        episodes.add(e);
                    }
                    Collections.reverse(episodes);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Replaces the stored episodes only when this scrape found some, so a failed scrape keeps
        // the previous list.
        if (episodes.size() > 0) {
            a.episodes.clear();
            a.episodes.addAll(episodes);
        }
        a.name = name;
        a.url = turkishUrl;
        a.description = description;
        a.rating = imdb;
        a.englishName = englishName;
        a.category = category;
        a.studio = studio;
        a.imageUrl = cover;
        a.url = url;
        a.malId = mal;
        a.anilistId = anilistId;
        a.broadcast = broadcast;
        a.seasonInfo = seasonInfo;
        a.releaseInfo = releaseInfo;
        // Stamped even when nothing was scraped. The 3-hour skip still applies only once the
        // episode list is non-empty.
        a.lastUpdated = System.currentTimeMillis();
        // The newest episode at index 0 sets the latest fields. If the anime has no MAL id, the
        // newest episode's id is used.
        if (a.episodes.size() > 0) {
            latestTitle = a.episodes.get(0).fileName;
            latestUrl = a.episodes.get(0).url;
            if (AppHelper.isBlank(a.malId)) {
                a.malId = a.episodes.get(0).malId;
            }
        }
        a.latestEpisodeTitle = latestTitle;
        a.latestEpisodeUrl = latestUrl;
        // Persists only new titles that got fresh episodes here. Updates to already stored records
        // are saved by callers such as refreshAnime.
        if (!AppHelper.isBlank(title) && episodes.size() > 0 && !AnimeStorage.exists(title))
            AnimeStorage.save(a);
    }
    /**
     * Linear, case-insensitive scan of the shared cache that returns the first match, or null when
     * none matches.
     */
    public Anime findCachedAnime(String name) {
        for (Anime a : AppHelper.animeCache) {
            String title = a.name.toLowerCase();
            if (title.equals(name.toLowerCase())) {
                return a;
            }
        }
        return null;
    }
    /**
     * Returns AppHelper.animeCache itself, not a copy, so callers see later clears and refills.
     * The cache is reset once a day, filled from the list host when enabled, and otherwise built
     * by scraping each configured host.
     */
    public synchronized List<Anime> getAnimeList() {
        // 86,400,000 ms is 24 hours. An older stamp clears the cache so it is rebuilt below.
        if (lastUpdateTime < Calendar.getInstance().getTimeInMillis() - 86400000) {
            lastUpdateTime = Calendar.getInstance().getTimeInMillis();
            AppHelper.animeCache.clear();
        }
        // When the loading flag is set and the cache is still empty, polls once a second for up to
        // 30 polls (j counts milliseconds to 30000). It returns as soon as entries appear.
        if (AppHelper.animeCache.size() == 0 && AppHelper.loadingAnimeList) {
            try
            {
                int j = 0;
                while (j < 30000) {
                    if (!(AppHelper.animeCache.size() == 0))
                        break;
                    Thread.sleep(1000);
                    j = j + 1000;
                }
                if (AppHelper.animeCache.size() > 0) {
                    AppHelper.loadingAnimeList = false;
                    return AppHelper.animeCache;
                }
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        if (AppHelper.animeCache.size() == 0) {
            AppHelper.loadingAnimeList = true;
            try
            {
                if (AppHelper.useListHost)
                {
                    // The list host wraps the first catalogue URL and returns a serialized list.
                    // The read times out after 20 s.
                    String text = AppHelper.fetchText(String.format(AppHelper.listUrlFormat, "AnimeTurkish", AppHelper.encodeUrl(listLinks[0])), 20000);

                    if (text != null && !text.isEmpty()) {
                        List<Anime> list = AnimeStorage.parseList(text);

                        if (list != null && list.size() > 0) {
                            // Duplicates are dropped through the set, which depends on Anime's
                            // equals and hashCode. The result is then sorted by name.
                            Set<Anime> animeSet = new HashSet<Anime>();
                            animeSet.addAll(list);
                            AppHelper.animeCache.clear();
                            AppHelper.animeCache.addAll(animeSet);
                            Collections.sort(AppHelper.animeCache, (a, b) -> compareByTitle(a, b));
                            AppHelper.loadingAnimeList = false;
                            return AppHelper.animeCache;
                        }
                    }
                }
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
            List<Anime> list = new ArrayList<Anime>();

            // Names on the account's favourite and follow lists, used to set the flags on each
            // scraped entry.
            List<String> favorites = AppHelper.getInstance().getUserStorage(AppHelper.getInstance().getAccountName()).getList("FAVORITES");
            List<String> follows = AppHelper.getInstance().getUserStorage(AppHelper.getInstance().getAccountName()).getList("FOLLOW");

            // Each host is scraped inside its own try, so a failing host is skipped and the others
            // still contribute.
            for (int i = 0; i < hostUrls.length; i++)
            {
                try
                {
                    String baseLink = hostUrls[i];
                    String url = listLinks[i];
                    if (AppHelper.isBlank(url)) continue;
                    int hostType = hostTypes[i];

                    if (hostType == 0)
                    {
                        // Each list item's last link gives the name from its title attribute and a
                        // link resolved against hostUrl.
                        Document doc = Jsoup.parse(new HtmlSource(url, hostUrl).getHtml());
                        Element animeList = doc.getElementById("anime-list");
                        Elements liList = animeList.getElementsByTag("li");
                        for (Element li : liList) {
                            Element a = li.getElementsByTag("a").last();
                            String name = a.attr("title").trim();
                            String link = a.attr("href").trim();
                            String fullLink = AppHelper.resolveUrl(hostUrl, link);
                            Anime anime = new Anime();
                            anime.name = name;
                            anime.url = fullLink;
                            anime.favorite = favorites.contains(name);
                            anime.followed = follows.contains(name);
                            // Case-insensitive de-duplication against everything collected so far.
                            // An entry from an earlier host wins over a later one with the same
                            // name.
                            boolean found = false;
                            for (Anime item : list) {
                                if (item.name.equalsIgnoreCase(anime.name)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found)
                                list.add(anime);
                        }
                    }
                    else if (hostType == 1)
                    {
                        // The response is read as JSON from the document text: an object whose
                        // "Seriler" array holds entries with "SeriAdi" (name) and "Link" (path
                        // relative to the host base).
                        HtmlSource hs = new HtmlSource(url);
                        String json = hs.getDocument().text();
                        JSONArray array = new JSONObject(json).getJSONArray("Seriler");
                        for (int z = 0; z < array.length(); z++) {
                            JSONObject jsonObject = array.getJSONObject(z);
                            String name = jsonObject.getString("SeriAdi");
                            String link = jsonObject.getString("Link");
                            String fullLink = AppHelper.resolveUrl(baseLink, link);
                            Anime anime = new Anime();
                            anime.name = name.trim();
                            anime.url = fullLink;
                            anime.favorite = favorites.contains(anime.name);
                            anime.followed = follows.contains(anime.name);
                            boolean found = false;
                            for (Anime item : list) {
                                if (item.name.equalsIgnoreCase(anime.name)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) list.add(anime);
                        }

                    }
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            // Sorted case-sensitively by name before replacing the cache contents in one step.
            Collections.sort(list, (a, b) -> compareByTitleAscending(a, b));
            AppHelper.animeCache.clear();
            AppHelper.animeCache.addAll(list);
        }
        // Cleared on every exit path that reaches here, including when every host failed and the
        // cache is empty.
        AppHelper.loadingAnimeList = false;
        return AppHelper.animeCache;
    }
    /**
     * Natural String order, which is case-sensitive: uppercase letters sort before lowercase, so
     * "Zeta" comes before "alpha".
     */
    private static int compareByTitle(Anime a, Anime b) {
        return (a.name).compareTo(b.name);
    }
    private static int compareByTitleAscending(Anime a, Anime b) {
        return (a.name).compareTo(b.name);
    }
    /**
     * Adds player sources for the episode page name to vl, creating a "Default" link for that page
     * when vl is null. Each source is stored as "<page url>-><raw player value>" and resolved
     * elsewhere. Sources are appended, not replaced, so calling twice with the same vl duplicates
     * them. On failure vl is returned with whatever was collected.
     */
    public VideoLink loadVideoLinks(VideoLink vl, String episodeTitle, String episodeName, String name) {
        if (vl == null) {
            vl = new VideoLink();
            vl.name = "Default";
            vl.url = name;
        }
        try {
            int hostType = hostTypeOf(name);
            if (hostType == 0) {
                // Only URLs without a query string are percent-decoded, so "%2F" becomes "/" while
                // query parameters stay encoded.
                if (!name.contains("?")) {
                    name = URLDecoder.decode(name, "UTF-8");
                }
                // Renders the page and runs the script, which clicks the first element with the
                // given button classes. The server tabs it reveals are read from the videodetay
                // element.
                Element doc = new HtmlSource(name).renderWithScript("video-icerik", "", "document.getElementsByClassName('btn btn-sm btn-default')[0].click();");
                Element server = doc.getElementById("videodetay");
                Iterator<Element> menuTabs = server.getElementsByAttributeValueContaining("onclick","&v=").iterator();
                while (menuTabs.hasNext()) {
                    Element tg = menuTabs.next();
                    // Keeps each tab's onclick handler, with its trailing "; return false;" cut
                    // down to ";".
                    String t = name + "->" + tg.attr("onclick").replace("; return false;", ";");
                    vl.sources.add(t);
                }
            } else if (hostType == 1) {
                if (!name.contains("?")) {
                    name = URLDecoder.decode(name, "UTF-8");
                }
                // Renders until the player button class appears. Then every link in the players
                // block that has a non-blank "video" attribute becomes a source.
                Element doc = new HtmlSource(name).renderUntilClass("videoPlayerButtons");

                Element server = doc.getElementsByClass("episodePlayers").first();
                Iterator<Element> menuTabs = server.getElementsByTag("a").iterator();

                while (menuTabs.hasNext()) {
                    Element a = menuTabs.next();
                    String link = AppHelper.getAttr(a, "video");
                    if (!AppHelper.isBlank(link)) {
                        link = name + "->" + link;
                        vl.sources.add(link);
                    }
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return vl;
    }

    /**
     * Returns recently updated anime names in page order without duplicates, or an empty list when
     * the host-updated feature is off. lastPage = 2 means only page 1 is fetched. The labelled
     * break stops paging at the first page that fails.
     */
    public ArrayList<String> getRecentNames() {
        int lastPage = 2;
        ArrayList<String> recentAnimes = new ArrayList<>();
        if (!AppHelper.useHostUpdated)
            return recentAnimes;
        try
        {	loop:
            for (int i =1; i < lastPage; i++) {
                Document html = null;
                try
                {
                    String urlRequest = String.format("%s%s", recentAnimeUrl, i);

                    HtmlSource hs = new HtmlSource(urlRequest, hostUrl);
                    html = Jsoup.parse(hs.getHtml());
                    Elements episodeList = html.getElementsByClass("col-md-6 col-sm-6 col-xs-12");
                    for (Element element : episodeList) {
                        String animeName = element.getElementsByTag("a").first().text().trim();
                        // Cuts each name at the first match of the pattern (digits, a dot, then a
                        // fixed word) so that different entries for the same series collapse to
                        // one name.
                        animeName = animeName.replaceAll("\\d+\\. B\u00f6l\u00fcm.*", "").trim();
                        if (!recentAnimes.contains(animeName))
                            recentAnimes.add(animeName);
                    }
                }
                catch (Throwable ex) { ex.printStackTrace(); break loop;}

            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        return recentAnimes;
    }

    /**
     * Each line has the form KEY:value and is matched by prefix, including the colon, so
     * "USE_HOST:" never matches "USE_HOST_UPDATED:". Later lines override earlier ones. If the
     * fetch returns null within the 5 s timeout, every setting keeps its current value.
     */
    public void loadConfig() {
        String config = AppHelper.fetchText(turkishTvtUrl, 5000);
        if (config == null)
            return;
        for (String line: config.split("\n")) {
            if (line.startsWith("EXCEPT_LINK:"))
                AppHelper.exceptLink = line.substring("EXCEPT_LINK:".length());
            if (line.startsWith("EXCEPT_TEXT:"))
                AppHelper.exceptText = line.substring("EXCEPT_TEXT:".length());
            if (line.startsWith("USER_AGENT:"))
                AppHelper.setUserAgent(hostUrl, line.substring("USER_AGENT:".length()));
            if (line.startsWith("STRING_CAPCHA:"))
                AppHelper.captchaText = line.substring("STRING_CAPCHA:".length());
            if (line.startsWith("STRING_5SECOND:"))
                AppHelper.fiveSecondText = line.substring("STRING_5SECOND:".length());
            if (line.startsWith("VIDEOS_SUPPORT:"))
                AppHelper.videosSupport = line.substring("VIDEOS_SUPPORT:".length());
            if (line.startsWith("EXCEPT_TEXT:"))
                AppHelper.exceptText = line.substring("EXCEPT_TEXT:".length());

            if (line.startsWith("HOST_FORMAT_OLD:"))
                AppHelper.hostFormatOld = line.substring("HOST_FORMAT_OLD:".length());

            // Uses hostFormatOld as a regex with whatever value it has when this line is read. A
            // HOST_FORMAT_OLD line must therefore come earlier in the file for its value to apply.
            // hostUrls and listLinks are not rewritten here.
            if (line.startsWith("HOST_URL_CHANGE:"))
            {
                baseUrl = line.substring("HOST_URL_CHANGE:".length());
                genreListFormat = genreListFormat.replaceFirst(AppHelper.hostFormatOld, baseUrl);
                ajaxListFormat = ajaxListFormat.replaceFirst(AppHelper.hostFormatOld, baseUrl);
                mainUrl = mainUrl.replaceFirst(AppHelper.hostFormatOld, baseUrl);
                hostUrl = hostUrl.replaceFirst(AppHelper.hostFormatOld, baseUrl);

                recentAnimeUrl = recentAnimeUrl.replaceFirst(AppHelper.hostFormatOld, baseUrl);
                fullListUrl = fullListUrl.replaceFirst(AppHelper.hostFormatOld, baseUrl);
                extraUrl = extraUrl.replaceFirst(AppHelper.hostFormatOld, baseUrl);
            }

            if (line.startsWith("SHOW_SPLASH_ADS:"))
                AppHelper.showSplashAds = line.substring("SHOW_SPLASH_ADS:".length()).equalsIgnoreCase("YES");

            if (line.startsWith("HTTP_ACCEPT:"))
                AppHelper.httpAccept = line.substring("HTTP_ACCEPT:".length());
            if (line.startsWith("HTTP_ACCEPT_LANGUAGE:"))
                AppHelper.httpAcceptLanguage = line.substring("HTTP_ACCEPT_LANGUAGE:".length());
            if (line.startsWith("USE_HOST:"))
                AppHelper.useHost = line.substring("USE_HOST:".length()).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_UPDATED:"))
                AppHelper.useHostUpdated = line.substring("USE_HOST_UPDATED:".length()).equalsIgnoreCase("YES");
            if (line.startsWith("USE_LIST_HOST:"))
                AppHelper.useListHost = line.substring("USE_LIST_HOST:".length()).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_REDIRECT:"))
                AppHelper.useHostRedirect = line.substring("USE_HOST_REDIRECT:".length()).equalsIgnoreCase("YES");
            if (line.startsWith("USE_HOST_WEB:"))
                AppHelper.useHostWeb = line.substring("USE_HOST_WEB:".length()).equalsIgnoreCase("YES");
            if (line.startsWith("USE_DETAIL_HOST:"))
                AppHelper.useDetailHost = line.substring("USE_DETAIL_HOST:".length()).equalsIgnoreCase("YES");
            if (line.startsWith("AUTO_SYNC:"))
                AppHelper.autoSync = line.substring("AUTO_SYNC:".length()).equalsIgnoreCase("YES");

            // The three LIST_ANIME_* lines are semicolon-separated and index-aligned. For example,
            // "0;1" becomes hostTypes {0, 1}, matching hostUrls[0] and hostUrls[1].
            if (line.startsWith("LIST_ANIME_HOST:"))
                hostUrls = line.substring("LIST_ANIME_HOST:".length()).split(";");
            if (line.startsWith("LIST_ANIME_LINK:"))
                listLinks = line.substring("LIST_ANIME_LINK:".length()).split(";");
            if (line.startsWith("HOST_DELAY_ADS:"))
            {
                try {
                    // A value that does not parse as an integer leaves hostDelayAds unchanged.
                    AppHelper.hostDelayAds = Integer.parseInt(line.substring("HOST_DELAY_ADS:".length()));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            if (line.startsWith("LIST_ANIME_TEMPLATE:"))
            {
                // hostTypes is replaced only after every entry parses. A single bad entry keeps
                // the whole previous array.
                String[] linkTypes = line.substring("LIST_ANIME_TEMPLATE:".length()).split(";");
                try {
                    int[] ht = new int[linkTypes.length];
                    for (int i = 0; i < linkTypes.length; i++)
                        ht[i] = Integer.parseInt(linkTypes[i]);
                    hostTypes = ht;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            if (line.startsWith("LINK:"))
                AppHelper.linkPrefix = line.substring("LINK:".length());
        }

    }

    /**
     * Restores one "ANIME-<title>" backup entry through the shared editor; value must be a
     * serialized Anime string. A title stored locally is overwritten with the parsed backup unless
     * it is on the download list, which keeps the local copy. An unknown title gets the raw
     * string. Failures are printed and the entry is skipped.
     */
    private static void restorePreference(Object value, String key, SharedPreferences.Editor editor) {
        String s = (String)value;
        try {
            String animeTitle = key.replaceFirst("ANIME-", "");

            ArrayList<String> downloads = AppHelper.getInstance().getStorage().getList("DOWNLOAD");
            if (AnimeStorage.exists(animeTitle)) {
                if (!downloads.contains(animeTitle)) {
                    Anime a = AnimeStorage.parse(s);
                    if (a != null && !a.name.isEmpty())
                        AnimeStorage.saveToEditor(a, editor);
                }
            } else {
                editor.putString("ANIME-" + animeTitle, s);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Merges a backup map into local preferences. The five user lists are merged first when signed
     * in. Anime records are then restored in a thread pool, only for titles now on one of those
     * lists, while other keys are written only when missing locally. asyncTask must be null or a
     * SettingFragment.SyncDataTask, which receives progress 50, 60 and 80. Any other type throws
     * and aborts the restore.
     */
    public void restoreBackup(HashMap<String, ?> animeBackup, AsyncTask asyncTask) {
        if (animeBackup == null)
            return;
        try
        {
            // Lists are merged from the backup of the signed-in account.
            if (AppHelper.getInstance().isSignedIn(MyApplication.getContext())) {
                AppHelper.getInstance().mergeEntries(animeBackup, "FAVORITES");
                AppHelper.getInstance().mergeEntries(animeBackup, "FOLLOW");
                AppHelper.getInstance().mergeEntries(animeBackup, "BLOCK");
                AppHelper.getInstance().mergeEntries(animeBackup, "DOWNLOAD");
                AppHelper.getInstance().mergeEntries(animeBackup, "RECENT");
            }
            if (asyncTask != null)
                ((SettingFragment.SyncDataTask) asyncTask).updateProgress(50);

            ThreadPoolExecutor executor = new ThreadPoolExecutor(AppHelper.poolCoreSize, AppHelper.poolMaxSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

            // Titles from all five lists after merging. Only their "ANIME-" entries are restored,
            // so records for unlisted titles are skipped.
            ArrayList<String> history = AppHelper.getInstance().getStorage().getList("FAVORITES");
            history.addAll(AppHelper.getInstance().getStorage().getList("FOLLOW"));
            history.addAll(AppHelper.getInstance().getStorage().getList("BLOCK"));
            history.addAll(AppHelper.getInstance().getStorage().getList("DOWNLOAD"));
            history.addAll(AppHelper.getInstance().getStorage().getList("RECENT"));
            AppHelper.getInstance().getStorage();
            SharedPreferences.Editor editor = PrefsUtils.getEditor();
            Set<String> set = animeBackup.keySet();
            // Iterates a snapshot array of the keys rather than the live key set.
            String[] keys = set.toArray(new String[0]);
            for (String key : keys) {
                Object value = animeBackup.get(key);
                if (key.startsWith("ANIME-")) {
                    if (history.contains(key.replaceFirst("ANIME-", "")))
                        executor.execute(() -> restorePreference(value, key, editor));
                } else {
                    // Existing local values take precedence. The cast chain tries Integer, then
                    // Boolean, then String, and values of any other type are printed and dropped.
                    if (AppHelper.getInstance().getStorage() == null || !AppHelper.getInstance().getStorage().hasKey(key)) {
                        try {
                            editor.putInt(key, (Integer)value);
                        }
                        catch (ClassCastException e) {
                            try {
                                editor.putBoolean(key, (Boolean)value);
                            }
                            catch (ClassCastException ex) {
                                try {
                                    editor.putString(key, (String)value);
                                }
                                catch (ClassCastException ex2) { ex2.printStackTrace(); }
                            }
                        }
                    }
                }

            }
            if (asyncTask != null)
                ((SettingFragment.SyncDataTask) asyncTask).updateProgress(60);
            // No new tasks are accepted after shutdown. The wait lasts until all restore tasks end
            // or 3 minutes pass, and commit runs in either case.
            executor.shutdown();
            executor.awaitTermination(3, TimeUnit.MINUTES);
            if (asyncTask != null)
                ((SettingFragment.SyncDataTask) asyncTask).updateProgress(80);
            editor.commit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces any scheduled job with one run of AnimeJobService (job id 0), no sooner than 3
     * hours and at the latest after 5 hours. An exception from cancelAll is ignored so scheduling
     * still happens. API 23 is required for getSystemService(Class).
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleSyncJob(Context context) {
        ComponentName serviceName = new ComponentName(context, AnimeJobService.class);
        int jobId = 0;
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
        long wait = 3 * 60 * 60 * 1000;
        builder.setMinimumLatency(wait);
        long deadline = 5 * 60 * 60 * 1000;
        builder.setOverrideDeadline(deadline);
        JobScheduler js = context.getSystemService(JobScheduler.class);
        try {
            js.cancelAll();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        js.schedule(builder.build());
    }

    /**
     * Reads the stored email from the app's private account preferences, restores that account's
     * backup without progress reporting, stores the account again and refreshes sync. An empty
     * email is passed through unchanged.
     */
    public void syncWithAccount(Context context) {
        SharedPreferences accountPref = context.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        String account = accountPref.getString("Email", "");
        HashMap<String, ?> backup = AppHelper.fetchBackupMap("AnimeTurkish", account);

        restoreBackup(backup, null);

        AppHelper.storeCredentials("AnimeTurkish", account);
        AppHelper.getInstance().refreshSync(context, false);
    }
}
