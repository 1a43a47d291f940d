/*
 * Stand-in for the two anime sites that tr (app.core.AnimeRepository) scrapes (test and start use
 * only): the turkanime-style HTML pages (host type 0, served as http://127.0.0.1:PORT) and the
 * anizm-style JSON list and pages (host type 1, served as http://localhost:PORT), computed from
 * data/anime/tr.txt, and turkish.tvt, the remote config that points tr's hosts here.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class TurkishSites {
    static final int RECENT_PAGE_SIZE = 10;
    static final String CONFIG_PROPERTY = "stubs.server.turkish";

    private final Catalog catalog;
    final String host0;
    final String host1;

    TurkishSites(Catalog catalog, int port) {
        this.catalog = catalog;
        host0 = "http://127.0.0.1:" + port;
        host1 = "http://localhost:" + port;
    }

    String config() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : catalog.lines("turkish.tvt"))
            sb.append(line.replace("{host0}", host0).replace("{host1}", host1)).append('\n');
        // a test's own KEY:value lines after the file's; AnimeRepository.loadConfig keeps a key's last value
        return sb.append(System.getProperty(CONFIG_PROPERTY, "")).toString();
    }

    /** The page of a title on the site that lists it. */
    String pageUrl(Catalog.Title t) {
        return t.host == 0 ? host0 + "/anime/" + t.slug : host1 + "/seri/" + t.slug;
    }

    /** The answer to a site path (query: the request's decoded parameters), or null when the path is not one of the sites'. */
    String page(String path, Map<String, String> query) throws IOException {
        if (path.equals("/ajax/tamliste")) {
            StringBuilder sb = new StringBuilder("<html><body><div id=\"anime-list\"><ul>");
            for (Catalog.Title t : catalog.titles("tr"))
                if (t.host == 0)
                    sb.append("<li><a href=\"/anime/").append(t.slug).append("\" title=\"").append(html(t.name))
                            .append("\">").append(html(t.name)).append("</a></li>");
            return sb.append("</ul></div></body></html>").toString();
        }
        if (path.equals("/json/TumAnimeListe.asp")) {
            StringBuilder sb = new StringBuilder("{\"Seriler\":[");
            for (Catalog.Title t : catalog.titles("tr"))
                if (t.host == 1)
                    sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"SeriAdi\":")
                            .append(Catalog.quote(t.name)).append(",\"Link\":").append(Catalog.quote("/seri/" + t.slug)).append('}');
            return sb.append("]}").toString();
        }
        if (path.startsWith("/anime/"))
            return seriesPage(catalog.find("tr", path.substring("/anime/".length())));
        if (path.startsWith("/ajax/bolumler&animeId="))
            return episodeList(catalog.find("tr", path.substring("/ajax/bolumler&animeId=".length())));
        if (path.startsWith("/video/") && path.endsWith("-bolum"))
            return videoPage(path.substring("/video/".length(), path.length() - "-bolum".length()));
        if (path.equals("/ajax/animeler"))
            return genrePage(query);
        if (path.startsWith("/ajax/") && path.contains("&sayfa="))
            return recentPage(path.substring("/ajax/".length(), path.indexOf("&sayfa=")), path.substring(path.indexOf("&sayfa=") + 7));
        if (path.startsWith("/seri/"))
            return anizmPage(catalog.find("tr", path.substring("/seri/".length())), -1);
        if (path.startsWith("/bolum/")) {
            String id = path.substring("/bolum/".length());
            int dash = id.lastIndexOf('-');
            return dash < 0 ? null : anizmPage(catalog.find("tr", id.substring(0, dash)), Integer.parseInt(id.substring(dash + 1)));
        }
        return null;
    }

    private String seriesPage(Catalog.Title t) {
        if (t == null)
            return null;
        return "<html><body><div class=\"table-responsive\"><img data-src=\"/cover/tr/" + t.slug + ".png\">"
                + "<div class=\"rank\">" + html(t.rating) + "</div><div class=\"ozet\">" + html(t.description) + "</div>"
                + "<table id=\"animedetay\"><tr><td>Anime Türü:</td><td>" + html(t.genres) + "</td></tr>"
                + "<tr><td>Başlama Tarihi:</td><td>" + html(t.year) + "</td></tr>"
                + "<tr><td>Bölüm Sayısı:</td><td>" + t.episodes.size() + "</td></tr></table>"
                + "<div data-url=\"/ajax/bolumler&amp;animeId=" + t.slug + "\"></div></div></body></html>";
    }

    private String episodeList(Catalog.Title t) {
        if (t == null)
            return null;
        StringBuilder sb = new StringBuilder("<html><body><ul id=\"bolum-list\">");
        for (int i = 0; i < t.episodes.size(); i++)
            sb.append("<li><a href=\"/video/").append(t.slug).append('-').append(i + 1).append("-bolum\">")
                    .append(html(t.name + " " + t.episodes.get(i))).append("</a></li>");
        return sb.append("</ul></body></html>").toString();
    }

    /** id is "<slug>-<episode number from 1>". */
    private String videoPage(String id) {
        int dash = id.lastIndexOf('-');
        Catalog.Title t = dash < 0 ? null : catalog.find("tr", id.substring(0, dash));
        int n = dash < 0 ? 0 : Integer.parseInt(id.substring(dash + 1));
        if (t == null || n < 1 || n > t.episodes.size())
            return null;
        String video = host0 + "/media/" + t.videos.get(n - 1);
        return "<html><body><ol class=\"breadcrumb\"><li><a href=\"/anime/" + t.slug + "\">" + html(t.name) + "</a></li>"
                + "<li>" + html(t.episodes.get(n - 1)) + "</li></ol><div class=\"video-icerik\">"
                + "<button class=\"btn btn-sm btn-default\">Alternatif</button><div id=\"videodetay\">"
                + "<button class=\"btn btn-sm btn-default\" onclick=\"playVideo('?b=" + id + "&amp;v=" + video
                + "'); return false;\">Default</button></div></div></body></html>";
    }

    /**
     * key yenieklenenanime: every episode, newest title and episode first; yenieklenenseriler: the
     * series by year, rankagore: by rating; RECENT_PAGE_SIZE items a page.
     */
    private String recentPage(String key, String page) {
        List<String> items = new ArrayList<>();
        List<Catalog.Title> list = new ArrayList<>(catalog.titles("tr"));
        switch (key) {
            case "yenieklenenanime":
                list.sort(Comparator.comparing((Catalog.Title t) -> t.updated).reversed());
                for (Catalog.Title t : list)
                    for (int i = t.episodes.size(); i >= 1; i--)
                        items.add("<a href=\"/video/" + t.slug + "-" + i + "-bolum\">" + html(t.name + " " + t.episodes.get(i - 1)) + "</a>");
                break;
            case "yenieklenenseriler":
            case "rankagore":
                list.sort(Comparator.comparing((Catalog.Title t) -> key.equals("rankagore") ? t.rating : t.year).reversed());
                for (Catalog.Title t : list)
                    items.add("<a href=\"/anime/" + t.slug + "\">" + html(t.name) + "</a>");
                break;
            default:
                return null;
        }
        return rows(items, page);
    }

    /**
     * The titles of one genre (tur[] = its id in data/tr-genres.txt), ordered by listele (0 name, 3 year,
     * else rating) in the sirala direction, RECENT_PAGE_SIZE a page (sayfa).
     */
    private String genrePage(Map<String, String> query) throws IOException {
        String genre = null;
        for (String line : catalog.lines("tr-genres.txt"))
            if (line.split(":")[0].trim().equals(query.getOrDefault("tur[]", "")))
                genre = line.substring(line.indexOf(':') + 1).trim();
        List<Catalog.Title> list = new ArrayList<>();
        for (Catalog.Title t : catalog.titles("tr"))
            for (String g : t.genres.split(","))
                if (g.trim().equalsIgnoreCase(genre))
                    list.add(t);
        String by = query.getOrDefault("listele", "0");
        Comparator<Catalog.Title> order = by.equals("0") ? Comparator.comparing((Catalog.Title t) -> t.name)
                : Comparator.comparing((Catalog.Title t) -> by.equals("3") ? t.year : t.rating);
        list.sort("DESC".equalsIgnoreCase(query.get("sirala")) ? order.reversed() : order);
        List<String> items = new ArrayList<>();
        for (Catalog.Title t : list)
            items.add("<a href=\"/anime/" + t.slug + "\">" + html(t.name) + "</a>");
        return rows(items, query.getOrDefault("sayfa", "1"));
    }

    /** Page `page` (from 1) of the items, each in a ".col-md-6.col-sm-6.col-xs-12" row. */
    private static String rows(List<String> items, String page) {
        int from = Math.min(items.size(), (Math.max(1, Integer.parseInt(page)) - 1) * RECENT_PAGE_SIZE);
        StringBuilder sb = new StringBuilder("<html><body><div class=\"row\">");
        for (String item : items.subList(from, Math.min(items.size(), from + RECENT_PAGE_SIZE)))
            sb.append("<div class=\"col-md-6 col-sm-6 col-xs-12\">").append(item).append("</div>");
        return sb.append("</div></body></html>").toString();
    }

    /** The anizm-style series page (episode -1) or episode page (from 1). */
    private String anizmPage(Catalog.Title t, int episode) {
        if (t == null || episode == 0 || episode > t.episodes.size())
            return null;
        StringBuilder sb = new StringBuilder("<html><body><div class=\"anizm_pageTitle\"><a href=\"/seri/")
                .append(t.slug).append("\">").append(html(t.name)).append("</a></div>");
        if (episode > 0)
            return sb.append("<div class=\"videoPlayerButtons\"></div><div class=\"episodePlayers\"><a video=\"")
                    .append(host1).append("/media/").append(t.videos.get(episode - 1)).append("\">Default</a></div></body></html>").toString();
        sb.append("<div class=\"infoPosterImg\"><img src=\"/cover/tr/").append(t.slug).append(".png\"></div>")
                .append("<div class=\"circle-chart__percent\">").append(html(t.rating)).append("</div>")
                .append("<div class=\"dataRow\">TÜRLER ").append(html(t.genres)).append("</div>")
                .append("<div class=\"dataRow\">STÜDYO ").append(html(t.studio)).append("</div><div class=\"episodeBlockList\">");
        for (int i = 0; i < t.episodes.size(); i++)
            sb.append("<a href=\"/bolum/").append(t.slug).append('-').append(i + 1).append("\">")
                    .append(html(t.name + " " + t.episodes.get(i))).append("</a>");
        return sb.append("</div></body></html>").toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
