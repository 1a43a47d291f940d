/*
 * Stand-in for the app's own server (test and start use only): the anime catalogue read from
 * stubs/server/data/anime/<code>.txt, and the list and detail proxy answers computed from it in the
 * Gson JSON of com.normerio.module.Anime.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {
    static final int PAGE_SIZE = 20;

    static final class Title {
        String lang;
        String name = "";
        String slug;
        int host;
        String genres = "";
        String status = "";
        String rating = "";
        String year = "";
        String studio = "";
        String updated = "";
        String description = "";
        // episode names and their video files, oldest first as in the data file
        final List<String> episodes = new ArrayList<>();
        final List<String> videos = new ArrayList<>();
    }

    private final Path dataDir;
    private final Map<String, String> langOfApp = new LinkedHashMap<>();
    private final Map<String, List<Title>> titles = new LinkedHashMap<>();

    Catalog(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        if (!Files.isRegularFile(dataDir.resolve("apps.txt")))
            throw new IOException("stand-in data folder not found: " + dataDir.toAbsolutePath());
        for (String line : lines("apps.txt")) {
            String[] p = line.split("\\s+");
            langOfApp.put(p[0], p[1]);
        }
        for (String lang : langOfApp.values())
            titles.put(lang, readTitles(lang));
    }

    /** Lines of a data file without comments and blank lines; none when the file is missing. */
    List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        Path p = dataDir.resolve(file);
        if (!Files.isRegularFile(p))
            return out;
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                out.add(line.trim());
        return out;
    }

    private List<Title> readTitles(String lang) throws IOException {
        List<Title> list = new ArrayList<>();
        Title t = null;
        for (String line : Files.readAllLines(dataDir.resolve("anime/" + lang + ".txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                t = null;
                continue;
            }
            if (t == null) {
                t = new Title();
                t.lang = lang;
                list.add(t);
            }
            int colon = line.indexOf(':');
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            switch (key) {
                case "name":
                    t.name = value;
                    t.slug = slug(value).isEmpty() ? lang + "-" + list.size() : slug(value);
                    break;
                case "host": t.host = Integer.parseInt(value); break;
                case "genres": t.genres = value; break;
                case "status": t.status = value; break;
                case "rating": t.rating = value; break;
                case "year": t.year = value; break;
                case "studio": t.studio = value; break;
                case "updated": t.updated = value; break;
                case "description": t.description = value; break;
                case "episode":
                    String[] e = value.split("\\|");
                    t.episodes.add(e[0].trim());
                    t.videos.add(e[1].trim());
                    break;
                default: throw new IOException("anime/" + lang + ".txt: unknown key " + key);
            }
        }
        return list;
    }

    /** Lower-case ASCII letters and digits joined by "-", accents dropped; "" for other scripts. */
    static String slug(String name) {
        String s = Normalizer.normalize(name.toLowerCase(Locale.ROOT).replace('ı', 'i').replace('đ', 'd').replace('ł', 'l'), Normalizer.Form.NFD);
        return s.replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    String langOf(String app) {
        return app == null ? null : langOfApp.get(app);
    }

    List<Title> titles(String lang) {
        return titles.getOrDefault(lang, List.of());
    }

    Title find(String lang, String slug) {
        for (Title t : titles(lang))
            if (t.slug.equals(slug))
                return t;
        return null;
    }

    /**
     * The titles of a language that pass the filters: genre (one of the title's genres), status,
     * q (part of the name), all ignoring case; page (from 1) cuts PAGE_SIZE titles, none = all.
     */
    List<Title> select(String lang, Map<String, String> filter) {
        List<Title> out = new ArrayList<>();
        String genre = filter.get("genre"), status = filter.get("status"), q = filter.get("q");
        for (Title t : titles(lang)) {
            if (genre != null && !genreList(t).contains(genre.toLowerCase(Locale.ROOT)))
                continue;
            if (status != null && !t.status.equalsIgnoreCase(status))
                continue;
            if (q != null && !t.name.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
                continue;
            out.add(t);
        }
        String page = filter.get("page");
        if (page == null)
            return out;
        int from = Math.min(out.size(), (Math.max(1, Integer.parseInt(page)) - 1) * PAGE_SIZE);
        return out.subList(from, Math.min(out.size(), from + PAGE_SIZE));
    }

    private static List<String> genreList(Title t) {
        List<String> out = new ArrayList<>();
        for (String g : t.genres.split(","))
            out.add(g.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    /** The title whose page URL ends in its slug, else the one of that name (ignoring case). */
    Title match(String lang, String url, String name) {
        if (url != null) {
            String path = url.replaceAll("[?#].*", "").replaceAll("/+$", "");
            Title t = find(lang, path.substring(path.lastIndexOf('/') + 1));
            if (t != null)
                return t;
        }
        for (Title t : titles(lang))
            if (t.name.equalsIgnoreCase(name == null ? "" : name.trim()))
                return t;
        return null;
    }

    long videoSize(String file) {
        try {
            return Files.size(dataDir.resolve("media").resolve(file));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * One anime in the JSON of module.Anime: genres in category, year in seasonInfo, status in
     * releaseInfo; with episodes (index 0 the newest) when asked, each with its video link.
     */
    String animeJson(Title t, String pageUrl, String base, boolean withEpisodes) {
        int last = t.episodes.size() - 1;
        StringBuilder sb = new StringBuilder("{");
        field(sb, "name", t.name).append(',');
        field(sb, "url", pageUrl).append(',');
        field(sb, "description", t.description).append(',');
        field(sb, "rating", t.rating).append(',');
        field(sb, "category", t.genres).append(',');
        field(sb, "studio", t.studio).append(',');
        field(sb, "imageUrl", base + "cover/" + t.lang + "/" + t.slug + ".png").append(',');
        field(sb, "seasonInfo", t.year).append(',');
        field(sb, "releaseInfo", t.status).append(',');
        field(sb, "latestEpisodeTitle", last < 0 ? "" : t.episodes.get(last)).append(',');
        field(sb, "latestEpisodeUrl", last < 0 ? "" : base + "media/" + t.videos.get(last));
        if (withEpisodes) {
            sb.append(",\"episodes\":[");
            for (int i = last; i >= 0; i--) {
                String video = base + "media/" + t.videos.get(i);
                sb.append('{');
                field(sb, "fileName", t.episodes.get(i)).append(',');
                field(sb, "url", video).append(',');
                sb.append("\"fileSize\":").append(videoSize(t.videos.get(i))).append(",\"links\":[{");
                field(sb, "name", "Default").append(',');
                field(sb, "url", video).append(",\"sources\":[").append(quote(video)).append("]}]}");
                if (i > 0)
                    sb.append(',');
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    private static StringBuilder field(StringBuilder sb, String key, String value) {
        return sb.append(quote(key)).append(':').append(quote(value));
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
