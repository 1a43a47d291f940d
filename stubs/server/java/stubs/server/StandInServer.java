/*
 * Stand-in for the app's own server and for tr's anime sites (test and start use only; see
 * stubs/server/README.md). One JDK HttpServer on a loopback port computes every answer from the files
 * under stubs/server/data and the request, and keeps what is posted (cloud backups, comments) in
 * memory, and backups also on disk when a store folder is set.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    // data folder: system property stubs.server.data, default stubs/server/data under the working folder
    static final String DATA_PROPERTY = "stubs.server.data";
    // optional folder that keeps posted backups across runs
    static final String STORE_PROPERTY = "stubs.server.store";
    // the version that AnimeWorld.tvt answers instead of the data file's (a test sets it)
    static final String VERSION_PROPERTY = "stubs.server.version";

    private final HttpServer server;
    private final Path dataDir;
    private final Path storeDir;
    private final Catalog catalog;
    private final TurkishSites sites;
    private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> accounts = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> comments = new ConcurrentHashMap<>();

    private StandInServer(int port, Path dataDir, Path storeDir) throws IOException {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        catalog = new Catalog(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sites = new TurkishSites(catalog, server.getAddress().getPort());
        for (String line : catalog.lines("comments.txt")) {
            String[] p = line.split("\\|", 3);
            comments.computeIfAbsent(p[0], k -> new ArrayList<>()).add(new String[] {p[1], p[2]});
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        String store = System.getProperty(STORE_PROPERTY);
        return new StandInServer(port, Paths.get(System.getProperty(DATA_PROPERTY, "stubs/server/data")),
                store == null || store.isEmpty() ? null : Paths.get(store));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs on the port given as the first argument (default 8765, AppHelper's default) until killed; a second argument is the store folder. */
    public static void main(String[] args) throws IOException {
        if (args.length > 1)
            System.setProperty(STORE_PROPERTY, args[1]);
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            boolean post = ex.getRequestMethod().equals("POST");
            String site = post ? null : sites.page(path, query);
            if (site != null)
                send(ex, 200, "text/html; charset=utf-8", site);
            else if (path.equals("/AnimeWorld.tvt"))
                send(ex, 200, "text/plain; charset=utf-8", System.getProperty(VERSION_PROPERTY, catalog.lines("AnimeWorld.tvt").get(0)));
            else if (path.equals("/turkish.tvt"))
                send(ex, 200, "text/plain; charset=utf-8", sites.config());
            else if (path.equals("/list"))
                list(ex, query);
            else if (path.equals("/detail"))
                detail(ex, query);
            else if (path.startsWith("/msg/"))
                file(ex, dataDir.resolve("msg").resolve(Paths.get(path).getFileName()), "text/plain; charset=utf-8");
            else if (path.startsWith("/accounts/"))
                accounts(ex, path.substring(10));
            else if (path.startsWith("/comments/"))
                comments(ex, path.substring(10), post);
            else if (path.equals("/ads"))
                send(ex, 200, "text/plain; charset=utf-8", lookup("ads.txt", query.get("package")));
            else if (path.startsWith("/promo/"))
                promo(ex, path.substring(7));
            else if (path.equals("/backup"))
                backup(ex, query.get("app"), query.get("email"), post);
            else if (path.startsWith("/media/"))
                file(ex, dataDir.resolve("media").resolve(Paths.get(path).getFileName()), "video/mp4");
            else if (path.startsWith("/cover/") && path.endsWith(".png"))
                cover(ex, path.substring(7, path.length() - 4));
            else
                send(ex, 404, "text/plain", "not found");
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        } finally {
            ex.close();
        }
    }

    /** A JSON array of the app's anime that pass the filters of the request and of its list link. */
    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        String lang = catalog.langOf(query.get("app"));
        if (lang == null) {
            send(ex, 404, "text/plain", "unknown app");
            return;
        }
        String url = query.getOrDefault("url", "");
        Map<String, String> filter = params(url.contains("?") ? url.substring(url.indexOf('?') + 1) : null);
        filter.putAll(query);
        StringBuilder sb = new StringBuilder("[");
        for (Catalog.Title t : catalog.select(lang, filter))
            sb.append(sb.length() > 1 ? "," : "").append(catalog.animeJson(t, pageUrl(t), baseUrl(), false));
        send(ex, 200, "application/json; charset=utf-8", sb.append(']').toString());
    }

    private void detail(HttpExchange ex, Map<String, String> query) throws IOException {
        String lang = catalog.langOf(query.get("app"));
        Catalog.Title t = lang == null ? null : catalog.match(lang, query.get("url"), query.get("title"));
        if (t == null)
            send(ex, 404, "text/plain", "unknown anime");
        else
            send(ex, 200, "application/json; charset=utf-8", catalog.animeJson(t, pageUrl(t), baseUrl(), true));
    }

    private String pageUrl(Catalog.Title t) {
        return t.lang.equals("tr") ? sites.pageUrl(t) : baseUrl() + "anime/" + t.lang + "/" + t.slug;
    }

    /** The e-mails that own remove-ads for the package, one a line (none unless a test listed one). */
    private void accounts(HttpExchange ex, String pkg) throws IOException {
        Set<String> list = accounts.getOrDefault(pkg, Set.of());
        send(ex, 200, "text/plain; charset=utf-8", String.join("\n", list));
    }

    /** A test's own call: lists the e-mail as owning remove-ads for the package. */
    public void addRemoveAdsAccount(String pkg, String email) {
        accounts.computeIfAbsent(pkg, k -> new ConcurrentSkipListSet<>()).add(email.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * A test's own call: the title of the app gets a new newest episode (video: a file in data/media), which the
     * list, detail and site answers then show; removeNewestEpisode takes it off again.
     */
    public synchronized void addEpisode(String app, String title, String episode, String video) {
        Catalog.Title t = catalog.match(catalog.langOf(app), null, title);
        t.episodes.add(episode);
        t.videos.add(video);
    }

    public synchronized void removeNewestEpisode(String app, String title) {
        Catalog.Title t = catalog.match(catalog.langOf(app), null, title);
        t.episodes.remove(t.episodes.size() - 1);
        t.videos.remove(t.videos.size() - 1);
    }

    /**
     * "<app>": the number of comments; "<app>/page": an HTML page of them with a form; POST "<app>"
     * with the form fields name and text adds one.
     */
    private void comments(HttpExchange ex, String rest, boolean post) throws IOException {
        boolean page = rest.endsWith("/page");
        String app = page ? rest.substring(0, rest.length() - 5) : rest;
        List<String[]> list = comments.computeIfAbsent(app, k -> new ArrayList<>());
        synchronized (list) {
            if (post) {
                Map<String, String> form = params(body(ex));
                String text = form.getOrDefault("text", "").trim();
                if (!text.isEmpty())
                    list.add(new String[] {form.getOrDefault("name", "").trim(), text});
            }
            if (!page && !post) {
                send(ex, 200, "text/plain", String.valueOf(list.size()));
                return;
            }
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
            for (String[] c : list)
                sb.append("<li><b>").append(TurkishSites.html(c[0])).append("</b> ").append(TurkishSites.html(c[1])).append("</li>");
            sb.append("</ul><form method=\"post\" action=\"/comments/").append(app).append("/page\">")
                    .append("<input name=\"name\"><textarea name=\"text\"></textarea><button type=\"submit\">Send</button></form></body></html>");
            send(ex, 200, "text/html; charset=utf-8", sb.toString());
        }
    }

    /** The promoted app for a key package as {"package","weblink"}, or an empty answer. */
    private void promo(HttpExchange ex, String key) throws IOException {
        String value = lookup("promo.txt", key);
        if (value.isEmpty()) {
            send(ex, 200, "application/json; charset=utf-8", "");
            return;
        }
        String[] p = value.split("\\s+", 2);
        send(ex, 200, "application/json; charset=utf-8", "{\"package\":" + Catalog.quote(p[0]) + ",\"weblink\":"
                + Catalog.quote(p.length > 1 ? p[1] : "") + "}");
    }

    /** The value after the first word of the line whose first word is key, else of "*", else "". */
    private String lookup(String file, String key) throws IOException {
        String any = "";
        for (String line : catalog.lines(file)) {
            String[] p = line.split("\\s+", 2);
            if (p[0].equals(key))
                return p.length > 1 ? p[1] : "";
            if (p[0].equals("*"))
                any = p.length > 1 ? p[1] : "";
        }
        return any;
    }

    /** POST keeps the body as the backup of app and e-mail; GET answers the kept body, 404 when none. */
    private void backup(HttpExchange ex, String app, String email, boolean post) throws IOException {
        if (app == null || email == null || app.isEmpty() || email.isBlank()) {
            send(ex, 400, "text/plain", "app and email are needed");
            return;
        }
        String key = "backup/" + URLEncoder.encode(app, StandardCharsets.UTF_8) + "/" + URLEncoder.encode(email.trim().toLowerCase(Locale.ROOT), StandardCharsets.UTF_8);
        if (post) {
            byte[] data = ex.getRequestBody().readAllBytes();
            backups.put(key, data);
            store(key, data);
            send(ex, 200, "text/plain", "OK");
            return;
        }
        byte[] data = backups.computeIfAbsent(key, this::stored);
        if (data == null)
            send(ex, 404, "text/plain", "no backup");
        else
            send(ex, 200, "application/octet-stream", data);
    }

    /** What the store folder keeps under key, or null. */
    private byte[] stored(String key) {
        try {
            return storeDir == null || !Files.isRegularFile(storeDir.resolve(key)) ? null : Files.readAllBytes(storeDir.resolve(key));
        } catch (IOException e) {
            return null;
        }
    }

    private void store(String key, byte[] data) throws IOException {
        if (storeDir == null)
            return;
        Path p = storeDir.resolve(key);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** A plain cover: one solid colour taken from the title, 120x170 PNG. */
    private void cover(HttpExchange ex, String id) throws IOException {
        int slash = id.indexOf('/');
        if (slash < 0 || catalog.find(id.substring(0, slash), id.substring(slash + 1)) == null) {
            send(ex, 404, "text/plain", "no cover");
            return;
        }
        BufferedImage img = new BufferedImage(120, 170, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xffff) / 65536f, 0.55f, 0.75f);
        for (int y = 0; y < 170; y++)
            for (int x = 0; x < 120; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** A data file; a "Range: bytes=a-b" request gets 206 with Content-Range. */
    private void file(HttpExchange ex, Path p, String type) throws IOException {
        if (!Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long size = Files.size(p), from = 0, to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty())
                    to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "text/plain", "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        byte[] data = new byte[(int) (to - from + 1)];
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r")) {
            f.seek(from);
            f.readFully(data);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, partial ? 206 : 200, type, data);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
