/*
 * Holds the process-wide state of the current language and the helpers its screens call. init
 * picks a language by code, sets appName and the two preference file names, rebuilds the server
 * addresses from one system property and builds the download and cover folders from them. The
 * single instance from getInstance doubles as the store: lists, settings and the remove-ads flag
 * go to "<Base>_preferences", while the sync flag, sync date and storage path go to "<Base>Info".
 * Every store call resolves those names afresh, so init must run before it and a later init
 * switches all of them. Network helpers return "", null or false instead of throwing.
 */
package com.normerio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.animeworldapp.one.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.normerio.module.Anime;

import org.apache.commons.io.FileUtils;
import org.jsoup.nodes.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.core.AdsManager;
import app.core.SuccessCallback;
import core.AnimeStorage;

/**
 * The app's shared state and helpers: the current language and its preference files, the saved
 * lists (kept in "<Base>_preferences", items joined with SEPARATOR, as Root reads them), the
 * settings, folders and downloads, the app's server addresses (one base: the system property
 * "animeworld.server"), sign-in, the remove-ads check and the cloud backup.
 * The singleton is itself the list and flag store that the store accessors hand out.
 */
public class AppHelper {
    /**
     * Created lazily by getInstance and kept for the life of the process; every store accessor
     * hands out this same object.
     */
    private static AppHelper helper;

    // ---- the current language

    public static String animeSource;
    // "<Base>": the language's app name, e.g. "AnimeGerman"
    public static String appName = "";
    /**
     * Name of the "<Base>Info" file (sync flag, sync date, saved e-mail, storage path); set by
     * init.
     */
    public static String infoPrefsName = "";
    /**
     * Name of the "<Base>_preferences" file with the lists, settings and remove-ads flag; set by
     * init and read by preferences() and PrefsUtils.
     */
    public static String settingsPrefsName = "";
    /**
     * Pairs of language code and base name that init searches; a code not in the table leaves the
     * names from the previous call in place.
     */
    private static final String[][] SOURCES = {
            {"ar", "AnimeArabic"}, {"de", "AnimeGerman"}, {"en", "AnimeOnline"}, {"es", "AnimeSpanish"},
            {"fr", "AnimeFrench"}, {"id", "AnimeIndo"}, {"it", "AnimeItalian"}, {"pl", "AnimePolish"},
            {"pt", "AnimeBrasil"}, {"th", "AnimeThai"}, {"tr", "AnimeTurkish"}, {"ru", "AnimeRussian"},
            {"vi", "AnimeViet"}};

    // ---- the app's server

    public static String baseUrl;
    /**
     * Set to the same base as baseUrl by applyServer.
     */
    public static String configBaseUrl;
    public static String mapBaseUrl;
    /**
     * Format arguments, in order: app and url.
     */
    public static String listUrlFormat;
    /**
     * Format arguments, in order: app, url and title.
     */
    public static String detailUrlFormat;
    public static String adConfigUrlFormat;
    /**
     * Formatted with this app's package name by checkAccount; the answer is read as one e-mail per
     * line.
     */
    public static String ACCOUNT_URL_FORMAT;
    public static String MESSAGE_URL_PREFIX;
    public static String BASE_URL;
    public static String keyPrefix;
    /**
     * Private: only fetchBackupMap and uploadUserData format it, with the app name and the e-mail,
     * both URL-encoded.
     */
    private static String backupUrlFormat;
    public static String donateUrl;
    public static String facebookUrl;
    public static String privacyUrl;
    public static String moreAppsUrl;

    static {
        // Runs when the class loads, so the addresses exist before any init call; init rebuilds
        // them from the property again.
        applyServer();
    }

    // ---- values of the remote config (tr) and the list cache

    public static boolean useListHost;
    public static boolean useDetailHost;
    public static boolean useHost;
    public static boolean useHostUpdated;
    public static boolean useHostRedirect;
    public static boolean useHostWeb;
    public static boolean autoSync;
    public static boolean showSplashAds;
    public static String exceptLink = "";
    public static String exceptText = "";
    public static String captchaText = "";
    public static String fiveSecondText = "";
    public static String videosSupport = "";
    public static String httpAccept = "";
    public static String httpAcceptLanguage = "";
    public static String linkPrefix = "";
    // regular expression of the default host that HOST_URL_CHANGE replaces
    public static String hostFormatOld = "https?://(www\\.)?turkanime\\.co";
    public static int hostDelayAds;
    public static Map<String, String[]> linkOverrides = new HashMap<>();
    public static int poolCoreSize = 4;
    public static int poolMaxSize = 8;
    /**
     * URL prefix mapped to the User-Agent that fetchText sends for URLs starting with it; filled
     * by setUserAgent and read from background threads.
     */
    private static final Map<String, String> userAgents = new ConcurrentHashMap<>();
    /**
     * The loaded list of the current language; init empties it. As a synchronized list it must be
     * iterated while holding its lock, as findImageUrl does.
     */
    public static List<Anime> animeCache = Collections.synchronizedList(new ArrayList<>());
    public static boolean loadingAnimeList;

    // ---- screen state shared by the language screens

    public static Executor executor = new ThreadPoolExecutor(4, 8, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
    public static Anime currentAnime;
    public static Map<String, String> cookies = new HashMap<>();
    public static String searchQuery = "";
    public static String categoryFilter = "";
    public static String genreFilter = "";
    public static String subFilter = "";
    public static String langFilter = "";
    public static String groupFilter = "";
    public static String sectionFilter = "";
    public static String typeFilter = "";
    public static int pendingSection;
    // the drawer's fixed rows (home ... comments); the row at this index is the first section header
    public static int MENU_COUNT = 7;
    /**
     * Copied from MENU_COUNT once, when the class loads; a later change to MENU_COUNT leaves it as
     * it was.
     */
    public static int BASE_INDEX = MENU_COUNT;
    // set to 5 before an activity is recreated for a theme change
    public static int restartFlag;

    // ---- folders

    public static String defaultStoragePath = "";
    public static String downloadDir = "";
    public static String cacheDir = "";
    public static String defaultFolder = "";
    public static List<StorageUtils.StorageVolume> storageVolumes = new ArrayList<>();
    public static StorageUtils storageUtils;

    /**
     * Joins and splits the items of a saved list; an item that itself contains this sequence comes
     * back as several items.
     */
    public static final String SEPARATOR = "\u201a\u2017\u201a";

    /**
     * Application context once init or setActivity ran; getContext fills it from MyApplication
     * while it is still null.
     */
    private Context context;
    /**
     * The activity last passed to setActivity; it changes only with the next setActivity call.
     */
    private Activity activity;
    /**
     * Kept in memory only; getAccountName falls back to the e-mail saved in "<Base>Info" while it
     * is null.
     */
    private GoogleSignInAccount account;
    /**
     * Built once by connectBilling and reused by every later connection.
     */
    private BillingClient billingClient;
    /**
     * Filled by attach and purchaseRemoveAds from the store's answer for "removeads"; null until
     * an answer arrives.
     */
    public List<SkuDetails> skuDetails;
    /**
     * Download jobs keyed by anime name; a concurrent map, so adding, removing and checking need
     * no outer lock.
     */
    private final Map<String, DownloadJob> downloads = new ConcurrentHashMap<>();
    /**
     * Decoded images keyed by "folder/fileName"; with the default sizeOf each bitmap counts as one
     * entry, so at most 64 are kept and the least recently used is dropped first.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<>(64);

    // ================================================================ singleton

    public static synchronized AppHelper getInstance() {
        // Synchronized, so two threads calling at once still share one instance.
        if (helper == null) helper = new AppHelper();
        return helper;
    }

    /**
     * Aliases of getInstance; each returns the same singleton.
     */
    public static AppHelper instance() { return getInstance(); }
    public static AppHelper getHelper() { return getInstance(); }
    public static AppHelper core() { return getInstance(); }
    public static AppHelper settings() { return getInstance(); }
    // these four are also the store and flag accessors without an argument
    public static AppHelper getSettings() { return getInstance(); }
    public static AppHelper getPrefs() { return getInstance(); }
    public static AppHelper getStore() { return getInstance(); }
    public static AppHelper getStorage() { return getInstance(); }

    // ================================================================ language and server

    /** Selects the language by its lower-case code: its preference files and folders. */
    public static void init(Context context, String code) {
        // Kept as the application context so the helper holds no activity through it.
        getInstance().context = context.getApplicationContext();
        // Scans the whole table; the codes are unique, so at most one row matches. Example: "th"
        // sets appName "AnimeThai", infoPrefsName "AnimeThaiInfo" and settingsPrefsName
        // "AnimeThai_preferences".
        for (String[] source : SOURCES) {
            if (source[0].equals(code)) {
                appName = source[1];
                infoPrefsName = appName + "Info";
                settingsPrefsName = appName + "_preferences";
            }
        }
        // Re-reads the server property, so a value set after the class loaded takes effect from
        // here on.
        applyServer();
        // The cached list belongs to the language that was active before.
        animeCache.clear();
        // Must follow the name lookup because the folder names are built from appName: "th" gives
        // "AnimeThai_DL" and "AnimeThai_CV".
        setStorageKeys(getInstance().context, appName + "_DL", appName + "_CV");
    }

    /**
     * Aliases of init.
     */
    public static void initSource(Context context, String code) { init(context, code); }
    public static void setSource(Context context, String code) { init(context, code); }
    public static void applyAnimeSource(Context context, String code) { init(context, code); }
    public static void setAnimeSource(Context context, String code) { init(context, code); }
    public static void loadSource(Context context, String code) { init(context, code); }

    /** Builds every server address on the one setting, the system property "animeworld.server". */
    private static void applyServer() {
        // Falls back to a local default when the property is unset.
        String base = System.getProperty("animeworld.server", "http://127.0.0.1:8765/");
        // Every address below is base plus a suffix, so a base without a trailing "/" gets one
        // here and "list?..." joins as base + "/list?...".
        if (!base.endsWith("/")) base += "/";
        baseUrl = base;
        configBaseUrl = base;
        mapBaseUrl = base;
        // The %s slots are filled in order by String.format: list takes app and url, detail takes
        // app, url and title, ads takes package and version.
        listUrlFormat = base + "list?app=%s&url=%s";
        detailUrlFormat = base + "detail?app=%s&url=%s&title=%s";
        adConfigUrlFormat = base + "ads?package=%s&version=%s";
        ACCOUNT_URL_FORMAT = base + "accounts/%s";
        MESSAGE_URL_PREFIX = base + "msg/";
        BASE_URL = base + "comments/";
        keyPrefix = base + "promo/";
        backupUrlFormat = base + "backup?app=%s&email=%s";
        donateUrl = base + "donate";
        facebookUrl = base + "facebook";
        privacyUrl = base + "privacy";
        moreAppsUrl = base + "apps";
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // A null activity is stored first and then throws NullPointerException here, leaving the
        // context as it was.
        this.context = activity.getApplicationContext();
    }

    /** Root, before a language starts: the language's folders on the saved storage. */
    public void load() {
        // Builds the same folder names as init, so appName must already be set by an earlier init.
        setStorageKeys(getContext(), appName + "_DL", appName + "_CV");
    }

    // Main.onCreate, step 1: the activity the helper works with
    public static void initPaths(Activity activity) { getInstance().setActivity(activity); }
    /**
     * Aliases of initPaths.
     */
    public static void initApp(Activity activity) { initPaths(activity); }
    public static void attachActivity(Activity activity) { initPaths(activity); }
    public static void initAppState(Activity activity) { initPaths(activity); }

    /** Main.onCreate, step 2: a saved remove-ads state turns the ads off; billing loads the price. */
    public void attach(Activity activity) {
        setActivity(activity);
        // Read from the current language's preferences, so init must have run; a flag saved under
        // another language is not seen here.
        if (preferences().getBoolean("removeads", false)) AdsManager.disabled = true;
        // The price query runs only once the billing connection reports OK; any other setup result
        // fetches nothing.
        connectBilling(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList("removeads")).setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(params, (result, list) -> {
                // On any answer other than OK, skuDetails keeps its earlier value.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) skuDetails = list;
            });
        });
    }

    /**
     * Aliases of attach.
     */
    public void initPrefs(Activity activity) { attach(activity); }
    public void initialize(Activity activity) { attach(activity); }
    public void loadSettings(Activity activity) { attach(activity); }
    public void setup(Activity activity) { attach(activity); }

    /** Main.onCreate, step 3: a remove-ads purchase the store already holds is restored. */
    public void refresh(Activity activity) {
        // Purchases come back through onPurchases, the same handler the billing listener uses, so
        // a restored purchase and a new one set the flag the same way.
        connectBilling(() -> billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> onPurchases(result.getResponseCode(), purchases)));
    }

    /**
     * Aliases of refresh.
     */
    public void restoreSession(Activity activity) { refresh(activity); }
    public void prepare(Activity activity) { refresh(activity); }
    public void restoreState(Activity activity) { refresh(activity); }

    public Context getContext() {
        // Falls back to MyApplication's context and keeps it, so later calls skip the lookup.
        if (context == null) context = MyApplication.getContext();
        return context;
    }

    public Context appContext() { return getContext(); }

    /**
     * Each of these returns the last activity passed to setActivity, null before the first call.
     */
    public Activity getCurrentActivity() { return activity; }
    public Activity currentActivity() { return getCurrentActivity(); }
    public Activity getMainActivity() { return getCurrentActivity(); }
    public Activity getActivity() { return getCurrentActivity(); }
    public Activity getAppContext() { return getCurrentActivity(); }

    /** The activity to run UI work on: the given one, or the current one when it is gone. */
    public Activity getUiActivity(Activity activity) {
        // Example: getUiActivity(null) returns the activity from setActivity, itself null if none
        // was ever set.
        return activity != null ? activity : this.activity;
    }

    public Activity getActivity(Activity activity) { return getUiActivity(activity); }
    public Activity getHostActivity(Activity activity) { return getUiActivity(activity); }
    public Activity getRootActivity(Activity activity) { return getUiActivity(activity); }
    public Activity resolveActivity(Activity activity) { return getUiActivity(activity); }

    // ================================================================ strings

    public static String getString(int resId) {
        // Resolved through getContext, so background code needs no context of its own once one
        // exists.
        return getInstance().getContext().getString(resId);
    }

    /**
     * Aliases of getString.
     */
    public static String getResString(int resId) { return getString(resId); }
    public static String getText(int resId) { return getString(resId); }
    public static String getStringRes(int resId) { return getString(resId); }
    public static String getLocalizedString(int resId) { return getString(resId); }
    public static String string(int resId) { return getString(resId); }
    public static String getLocalString(int resId) { return getString(resId); }
    public static String resolveString(int resId) { return getString(resId); }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        // trim strips leading and trailing characters up to U+0020, so spaces or a tab alone count
        // as blank.
        return s == null || s.trim().isEmpty();
    }

    /**
     * Aliases of isBlank.
     */
    public static boolean isEmpty(String s) { return isBlank(s); }
    public static boolean isNullOrEmpty(String s) { return isBlank(s); }
    public static boolean isEmptyString(String s) { return isBlank(s); }
    public static boolean isEmptyTitle(String s) { return isBlank(s); }

    /** "1.2.3" as a number that orders versions: each part counts in steps of 1000. */
    public static long parseVersion(String version) {
        // Built up part by part: each step multiplies by 1000 and adds the next part.
        long value = 0;
        // Splits on literal dots, so "1.2.3-beta" gives "1", "2" and "3-beta"; a null version
        // throws NullPointerException at trim.
        String[] parts = version.trim().split("\\.");
        // Exactly four parts: missing ones count as 0 and parts after the fourth are ignored.
        // Example: "1.2.3" gives ((1*1000+2)*1000+3)*1000+0 = 1002003000, and "1.10" ranks above
        // "1.9" because 10 > 9.
        for (int i = 0; i < 4; i++) {
            // Non-digits are stripped, so "3-beta" counts as 3 and a part with no digits as 0.
            String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
            // Each part is capped at 999 so it cannot spill into the next, and four capped parts
            // stay below 10^12; a digit run too long for a long still makes parseLong throw
            // NumberFormatException.
            value = value * 1000 + (digits.isEmpty() ? 0 : Math.min(999, Long.parseLong(digits)));
        }
        return value;
    }

    /**
     * Aliases of parseVersion.
     */
    public static long versionNumber(String version) { return parseVersion(version); }
    public static long versionCode(String version) { return parseVersion(version); }

    // ================================================================ network

    /** The body of a URL as text; "" when the server cannot be reached or does not answer 200. */
    public static String fetchText(String url, int timeoutMs) {
        // Any IOException, such as a refused connection, a timeout or a malformed URL, ends in the
        // catch below and yields "".
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The limit applies to connecting and separately to each read, so a slow but
                // steady body can take longer than timeoutMs in total.
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                // Every registered prefix of url sets the header; when several match,
                // setRequestProperty keeps the last one applied, and the map's iteration order is
                // not fixed.
                for (Map.Entry<String, String> agent : userAgents.entrySet()) {
                    if (url.startsWith(agent.getKey())) connection.setRequestProperty("User-Agent", agent.getValue());
                }
                // HttpURLConnection follows same-protocol redirects by itself; any final status
                // other than 200 gives "".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
                try (InputStream in = connection.getInputStream()) {
                    // Decoded as UTF-8 whatever charset the server names.
                    return new String(readAll(in), StandardCharsets.UTF_8);
                }
            } finally {
                // Runs on every path out, including the early "" for a non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Default timeout of 20 seconds; the others are aliases.
     */
    public static String fetchText(String url) { return fetchText(url, 20000); }
    public static String fetchUrl(String url, int timeoutMs) { return fetchText(url, timeoutMs); }
    public static String readRemoteText(String url) { return fetchText(url); }
    public static String readUrlText(String url) { return fetchText(url); }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads to end of stream in 8 KB chunks; the whole body is held in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void setUserAgent(String host, String agent) {
        // A later call with the same prefix replaces the agent.
        userAgents.put(host, agent);
    }

    public static String encodeUrl(String url) {
        try {
            // Form encoding: spaces become "+" and characters such as "/" and "&" become %XX
            // escapes, so the value fits inside one query parameter.
            return URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // A missing service or no active network both give false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Alias of isNetworkAvailable.
     */
    public static boolean isOnline(Context context) { return isNetworkAvailable(context); }

    /** The promoted app's JSON ({"package": ..., "weblink": ...}) at a keyPrefix address, or "" when there is none. */
    public static String readConfig(String url) {
        // A shorter 5-second timeout; a failed request gives "", and surrounding whitespace is
        // trimmed.
        return fetchText(url, 5000).trim();
    }

    /**
     * Aliases of readConfig.
     */
    public static String decode(String url) { return readConfig(url); }
    public static String decodeConfig(String url) { return readConfig(url); }
    public static String decrypt(String url) { return readConfig(url); }
    public static String decryptConfig(String url) { return readConfig(url); }
    public static String fetchConfig(String url) { return readConfig(url); }
    public static String loadConfig(String url) { return readConfig(url); }
    public static String requestConfig(String url) { return readConfig(url); }

    // ================================================================ HTML (tr)

    public static String getAttr(Element element, String attribute) {
        // A null element gives ""; jsoup's attr also gives "" for a missing attribute, so callers
        // need no null checks.
        return element == null ? "" : element.attr(attribute);
    }

    public static String getText(Element element, String defaultText) {
        // Only a null element gets defaultText; an element with no text returns "".
        return element == null ? defaultText : element.text();
    }

    /** href resolved against base ("/a" on "http://h/x/y" gives "http://h/a"). */
    public static String resolveUrl(String base, String href) {
        // A null href yields "" rather than the base.
        if (href == null) return "";
        try {
            // href is trimmed first so surrounding spaces do not end up in the path.
            return new URL(new URL(base), href.trim()).toString();
        } catch (Throwable e) {
            // A malformed base or href returns href unchanged and untrimmed.
            return href;
        }
    }

    /** "scheme://host[:port]" of url, without path or trailing slash; the fallback when url has no host. */
    public static String normalizeUrl(String url, String fallback) {
        try {
            URI uri = new URI(url.trim());
            if (uri.getScheme() != null && uri.getHost() != null)
                return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (Throwable ignored) {
        }
        // Reached for a relative url, a null url (its NullPointerException is caught) or one that
        // fails to parse.
        return fallback;
    }

    // ================================================================ the store of lists and flags

    private SharedPreferences preferences() {
        // Opened by name on every call, so after init switches language the same methods use the
        // new language's file.
        return getContext().getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Resolved per call like preferences(), from infoPrefsName.
     */
    private SharedPreferences infoPrefs() {
        return getContext().getSharedPreferences(infoPrefsName, Context.MODE_PRIVATE);
    }

    /** A saved list (FAVORITES, FOLLOW, DOWNLOAD, RECENT, BLOCK ...), empty when unset. */
    public ArrayList<String> getList(String key) {
        // An unset key reads as "" and TextUtils.split returns no items for empty text, so the
        // list is empty rather than holding one empty string; the result is a new list the caller
        // may change.
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences().getString(key, ""), SEPARATOR)));
    }

    /**
     * Aliases of getList.
     */
    public ArrayList<String> getStringList(String key) { return getList(key); }
    public ArrayList<String> list(String key) { return getList(key); }
    public ArrayList<String> loadList(String key) { return getList(key); }
    public ArrayList<String> readList(String key) { return getList(key); }

    /**
     * Each element is written through its toString; apply saves to disk in the background, while
     * later reads in this process already see the new value.
     */
    public void putList(String key, List<?> list) {
        preferences().edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }

    /**
     * Aliases of putList.
     */
    public void putStringList(String key, List<?> list) { putList(key, list); }
    public void saveList(String key, List<?> list) { putList(key, list); }
    public void setList(String key, List<?> list) { putList(key, list); }

    /**
     * Writes to the current language's preferences; checkAccount and onPurchases store "removeads"
     * through it.
     */
    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public void setBoolean(String key, boolean value) { putBoolean(key, value); }
    public void putFlag(String key, boolean value) { putBoolean(key, value); }

    /** Every entry of the language's preferences: lists, "ANIME-" entries and settings. */
    public HashMap<String, Object> getAll() {
        // A copy, so callers may change it without touching the preferences' own map.
        return new HashMap<>(preferences().getAll());
    }

    public boolean hasKey(String key) {
        return preferences().contains(key);
    }

    public void clear() {
        // Removes every entry of "<Base>_preferences": lists, settings and the remove-ads flag;
        // "<Base>Info", with the sync state and storage path, stays as it is.
        preferences().edit().clear().apply();
    }

    public void clearAll() { clear(); }

    // store accessors: all name the current language's store
    public AppHelper getStorage(Context context) { return this; }
    public AppHelper getPrefs(Context context) { return this; }
    public AppHelper storage(Context context) { return this; }
    public AppHelper getUserData(Context context) { return this; }
    public AppHelper getDatabase(Context context) { return this; }
    public AppHelper getStore(Context context) { return this; }
    public AppHelper getDataStore(Context context) { return this; }
    public AppHelper getAnimeStorage(Context context) { return this; }
    public AppHelper getPreferences(Context context) { return this; }
    public AppHelper getSettings(Context context) { return this; }
    public AppHelper getListStore(Context context) { return this; }
    public AppHelper getSettingsStore(Context context) { return this; }
    public AppHelper getBlockStore(Context context) { return this; }
    public AppHelper listStore(Context context) { return this; }
    public AppHelper store(Context context) { return this; }
    public AppHelper edit(Context context) { return this; }
    public AppHelper openStore(Context context) { return this; }
    public AppHelper getCache(Context context) { return this; }
    public AppHelper getListPrefs(Context context) { return this; }
    public AppHelper getUserStorage(String account) { return this; }
    public AppHelper getReader() { return this; }
    public AppHelper getDefaultStorage() { return this; }
    public AppHelper getPreferences() { return this; }
    public AppHelper getSettingsStore() { return this; }
    public AppHelper getPreferenceStore() { return this; }
    public AppHelper prefs() { return this; }

    // ================================================================ settings

    public int getThemeIndex(Context context) {
        // Index into getThemeNames and applyTheme; 0 when never set.
        return preferences().getInt("THEME", 0);
    }

    public void setThemeIndex(Context context, int index) {
        preferences().edit().putInt("THEME", index).apply();
    }

    public int getThemeId(Context context) { return getThemeIndex(context); }
    public int getStyle(Context context) { return getThemeIndex(context); }
    public int themeId(Context context) { return getThemeIndex(context); }
    public int getLanguage(Context context) { return getThemeIndex(context); }

    public static String[] getThemeNames(Context context) {
        // Order matches applyTheme: index 0 "Blue" maps to AppTheme and index 1 "Green" to
        // AppTheme_Green.
        return new String[]{"Blue", "Green"};
    }

    public static void applyTheme(Activity activity, int index) {
        // Any index other than 1 falls back to AppTheme; setTheme only has effect when called
        // before the activity's views are inflated.
        activity.setTheme(index == 1 ? R.style.AppTheme_Green : R.style.AppTheme);
    }

    public static void applyThemeSelection(Activity activity, int index) { applyTheme(activity, index); }
    public static void applyStyle(Activity activity, int index) { applyTheme(activity, index); }
    public static void applyLanguage(Activity activity, int index) { applyTheme(activity, index); }

    /** The drawer row opened at start (0 home ... 4 recent); downloads when none was chosen. */
    public int getDefaultScreen(Context context) {
        return preferences().getInt("DEFAULT-SCREEN", 3);
    }

    public void setDefaultScreen(Context context, int index) {
        preferences().edit().putInt("DEFAULT-SCREEN", index).apply();
    }

    public static boolean hasSavedPosition(Context context) {
        // Tells a saved choice apart from the default 3 that getDefaultScreen returns when the key
        // is absent.
        return getInstance().preferences().contains("DEFAULT-SCREEN");
    }

    public static boolean hasSavedSelection(Context context) { return hasSavedPosition(context); }
    public int getSavedPosition(Context context) { return getDefaultScreen(context); }
    public int readSelection(Context context) { return getDefaultScreen(context); }

    /** An ActivityInfo.SCREEN_ORIENTATION_* value. */
    public int getOrientation(Context context) {
        // Defaults to UNSPECIFIED, which leaves the orientation to the system.
        return preferences().getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void setOrientation(Context context, int orientation) {
        preferences().edit().putInt("ORIENTATION", orientation).apply();
    }

    public int getOrientationPref(Context context) { return getOrientation(context); }
    public int getOrientationSetting(Context context) { return getOrientation(context); }
    public int getScreenOrientation(Context context) { return getOrientation(context); }
    public int requestedOrientation(Context context) { return getOrientation(context); }
    public void setOrientationPref(Context context, int orientation) { setOrientation(context, orientation); }
    public void setOrientationSetting(Context context, int orientation) { setOrientation(context, orientation); }

    public boolean isAdultContent(Context context) {
        // Off while the key is unset.
        return preferences().getBoolean("ADULT", false);
    }

    public void setAdultContent(Context context, boolean enabled) {
        putBoolean("ADULT", enabled);
    }

    public boolean isAdultContentEnabled(Context context) { return isAdultContent(context); }
    public boolean isAdultEnabled(Context context) { return isAdultContent(context); }
    public boolean isAdultMode(Context context) { return isAdultContent(context); }
    public void setAdultContentEnabled(Context context, boolean enabled) { setAdultContent(context, enabled); }
    public void setAdultEnabled(Context context, boolean enabled) { setAdultContent(context, enabled); }
    public void setAdultMode(Context context, boolean enabled) { setAdultContent(context, enabled); }

    public boolean isNotificationsEnabled(Context context) {
        // On by default: an unset key reads as true.
        return preferences().getBoolean("NOTIFICATION", true);
    }

    public void setNotificationsEnabled(Context context, boolean enabled) {
        putBoolean("NOTIFICATION", enabled);
    }

    public boolean isNotificationEnabled(Context context) { return isNotificationsEnabled(context); }
    public boolean isNotifyEnabled(Context context) { return isNotificationsEnabled(context); }
    public boolean hasNotifications(Context context) { return isNotificationsEnabled(context); }
    public boolean areNotificationsEnabled(Context context) { return isNotificationsEnabled(context); }
    public void setNotificationEnabled(Context context, boolean enabled) { setNotificationsEnabled(context, enabled); }

    /** Local data changed since the last cloud sync (true), or the sync is done (false). */
    public void setSyncing(Context context, boolean changed) {
        // Kept in "<Base>Info", not in the uploaded "<Base>_preferences", so the flag never enters
        // a backup and survives clear(); uploadUserData sets it back to false after a successful
        // upload.
        infoPrefs().edit().putBoolean("NeedSync", changed).apply();
    }

    /**
     * Aliases of setSyncing; each writes only the NeedSync flag.
     */
    public void setDataChanged(Context context, boolean changed) { setSyncing(context, changed); }
    public void setSyncFlag(Context context, boolean changed) { setSyncing(context, changed); }
    public void setNeedsSync(Context context, boolean changed) { setSyncing(context, changed); }
    public void setUpdating(Context context, boolean changed) { setSyncing(context, changed); }
    public void setLoading(Context context, boolean changed) { setSyncing(context, changed); }
    public void setFirstSync(Context context, boolean changed) { setSyncing(context, changed); }
    public void setSyncState(Context context, boolean changed) { setSyncing(context, changed); }
    public void setNeedsRefresh(Context context, boolean changed) { setSyncing(context, changed); }
    public void setSyncPending(Context context, boolean changed) { setSyncing(context, changed); }
    public void commitChanges(Context context, boolean changed) { setSyncing(context, changed); }
    public void commit(Context context, boolean changed) { setSyncing(context, changed); }
    public void saveChanges(Context context, boolean changed) { setSyncing(context, changed); }
    public void markCleared(Context context, boolean changed) { setSyncing(context, changed); }
    public void markRecentCleared(Context context, boolean changed) { setSyncing(context, changed); }
    public void setUpdateBadge(Context context, boolean changed) { setSyncing(context, changed); }
    public void refreshSync(Context context, boolean changed) { setSyncing(context, changed); }

    // ================================================================ device

    public static boolean isTv() {
        // Asks the UI mode service for the current mode type; a missing service counts as not a
        // TV.
        UiModeManager manager = (UiModeManager) getInstance().getContext().getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Aliases of isTv.
     */
    public static boolean isTvMode() { return isTv(); }
    public static boolean isTelevision() { return isTv(); }
    public static boolean isTelevisionDevice() { return isTv(); }
    public static boolean isTvDevice() { return isTv(); }
    public static boolean isFocusMode() { return isTv(); }
    public static boolean isFocusEnabled() { return isTv(); }

    /** Installed by the Play Store app. */
    @SuppressWarnings("deprecation")
    public static boolean isFromPlayStore(String packageName) {
        try {
            // An app installed outside a store has no installer name, so equals receives null and
            // gives false; an unknown package throws, and any such failure also gives false.
            return "com.android.vending".equals(getInstance().getContext().getPackageManager().getInstallerPackageName(packageName));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Aliases of isFromPlayStore.
     */
    public static boolean isPlayStoreBuild(String packageName) { return isFromPlayStore(packageName); }
    public static boolean isFromStore(String packageName) { return isFromPlayStore(packageName); }
    public static boolean isPlayStoreInstall(String packageName) { return isFromPlayStore(packageName); }
    public static boolean isStoreBuild(String packageName) { return isFromPlayStore(packageName); }
    public static boolean isAppInstalled(String packageName) { return isFromPlayStore(packageName); }
    public static boolean isInstalled(String packageName) { return isFromPlayStore(packageName); }

    /** This app's own package, which Root's version check is for. */
    public static boolean isValidPackage(String packageName) {
        // Exact match only; any other name, null included, gives false.
        return "com.animeworldapp.one".equals(packageName);
    }

    @SuppressWarnings("deprecation")
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Scans every running service the system reports and matches on the fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }

    // ================================================================ folders

    /** The chosen storage volume's path; the app's own external files folder until one is chosen. */
    public static String getStoragePath(Context context, boolean selected) {
        Context app = getInstance().getContext();
        // The "STORAGE-PATH" saved in "<Base>Info" wins; until setStorageVolume saves one, the
        // app's external files folder is used, or the internal files folder when
        // getExternalFilesDir returns null because external storage is unavailable.
        File external = app.getExternalFilesDir(null);
        String fallback = (external != null ? external : app.getFilesDir()).getAbsolutePath();
        return getInstance().infoPrefs().getString("STORAGE-PATH", fallback);
    }

    /**
     * Aliases of getStoragePath.
     */
    public static String getStorageRoot(Context context, boolean selected) { return getStoragePath(context, selected); }
    public static String getStorageDir(Context context, boolean selected) { return getStoragePath(context, selected); }
    public static String getDataDir(Context context, boolean selected) { return getStoragePath(context, selected); }
    public static String getDataPath(Context context, boolean selected) { return getStoragePath(context, selected); }
    public static String getDataRoot(Context context, boolean selected) { return getStoragePath(context, selected); }
    public static String getCurrentStoragePath(Context context, boolean selected) { return getStoragePath(context, selected); }
    public static String getSelectedStoragePath(Context context, boolean selected) { return getStoragePath(context, selected); }
    public static String getSelectedStorage(Context context, boolean selected) { return getStoragePath(context, selected); }

    public static void setStorageVolume(Context context, StorageUtils.StorageVolume volume) {
        // Saved in "<Base>Info", so each language keeps its own chosen volume.
        getInstance().infoPrefs().edit().putString("STORAGE-PATH", volume.getPath()).apply();
        // Only defaultStoragePath follows the new volume here; downloadDir and cacheDir change at
        // the next setStorageKeys call, which init and load make.
        defaultStoragePath = getInstance().getFolderPath(volume.getPath(), getString(R.string.app_name));
    }

    /**
     * Aliases of setStorageVolume.
     */
    public static void setStorage(Context context, StorageUtils.StorageVolume volume) { setStorageVolume(context, volume); }
    public static void selectStorageVolume(Context context, StorageUtils.StorageVolume volume) { setStorageVolume(context, volume); }

    /**
     * The app's folder on the chosen storage (defaultStoragePath), with the language's download
     * folder (downloadName, e.g. "AnimeGerman_DL") and cover folder (coverName, "AnimeGerman_CV").
     */
    public static void setStorageKeys(Context context, String downloadName, String coverName) {
        // Example: storage path "/s" and an app_name of "Anime World" give "/s/AnimeWorld", since
        // downloadPath drops the space.
        defaultStoragePath = getInstance().getFolderPath(getStoragePath(context, false), getString(R.string.app_name));
        // The sub-folder names do not pass through downloadPath; the names init builds contain
        // only letters and "_".
        downloadDir = new File(defaultStoragePath, downloadName).getPath();
        cacheDir = new File(defaultStoragePath, coverName).getPath();
        // defaultFolder and cacheDir name the same folder.
        defaultFolder = cacheDir;
        // mkdirs also creates missing parents and reports failure only through its return value,
        // which is not checked, so a folder that cannot be made shows up later when a file is
        // written into it.
        new File(downloadDir).mkdirs();
        new File(cacheDir).mkdirs();
    }

    /**
     * Aliases of setStorageKeys; each rebuilds and creates the folders.
     */
    public static void initTracking(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void createChannels(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void createFolders(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void createNotificationChannels(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void saveStorageKeys(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void setFolderNames(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void setupFolders(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void trackEvent(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void logEvent(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void resetCache(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void resetCacheKeys(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }
    public static void trackAction(Context context, String downloadName, String coverName) { setStorageKeys(context, downloadName, coverName); }

    public String getFolderPath(String root, String name) {
        // The joined path goes through downloadPath so folders are made under the same filtered
        // form that later lookups use.
        return downloadPath(new File(root, name).getPath());
    }

    /**
     * The form a stored file's path takes: the episode rows delete a downloaded file under its full path with
     * every character outside word characters, Cyrillic letters, digits, "_", "/", "." and "-" dropped, so the
     * files are written, sized and looked up under that same form.
     */
    public static String downloadPath(String path) {
        // Runs of other characters are removed, not replaced: "/s/My Show!/ep 1.mp4" becomes
        // "/s/MyShow/ep1.mp4". Two names that differ only in dropped characters map to the same
        // path.
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    /**
     * Aliases of getFolderPath.
     */
    public String buildPath(String root, String name) { return getFolderPath(root, name); }
    public String buildDownloadPath(String root, String name) { return getFolderPath(root, name); }
    public String resolvePath(String root, String name) { return getFolderPath(root, name); }
    public String joinPath(String root, String name) { return getFolderPath(root, name); }
    public String getDataFolder(String root, String name) { return getFolderPath(root, name); }
    public String getAnimeDir(String root, String name) { return getFolderPath(root, name); }
    public String getDownloadDir(String root, String name) { return getFolderPath(root, name); }
    public String getFolder(String root, String name) { return getFolderPath(root, name); }

    /** Free and total space of the storage at path ("2 GB / 16 GB"), null when it is not there. */
    public String getSyncInfo(String path) {
        File folder = new File(path);
        if (!folder.exists()) return null;
        // Usable space is what this app may write; byteCountToDisplaySize rounds down to whole
        // units, so 1.9 GB shows as "1 GB".
        return FileUtils.byteCountToDisplaySize(folder.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(folder.getTotalSpace());
    }

    /**
     * Aliases of getSyncInfo.
     */
    public String getSyncStatus(String path) { return getSyncInfo(path); }
    public String getCacheSize(String path) { return getSyncInfo(path); }
    public String getStorageInfo(String path) { return getSyncInfo(path); }
    public String getAvailableSpace(String path) { return getSyncInfo(path); }
    public String getLastSync(String path) { return getSyncInfo(path); }
    public String getBackupInfo(String path) { return getSyncInfo(path); }
    public String getCacheInfo(String path) { return getSyncInfo(path); }

    /** Room for bytes on the chosen storage. */
    public boolean hasEnoughSpace(long bytes) {
        // Strictly greater: exactly bytes free counts as not enough. Measured on the chosen
        // storage root, not on a download folder.
        return new File(getStoragePath(getContext(), false)).getUsableSpace() > bytes;
    }

    /**
     * Aliases of hasEnoughSpace.
     */
    public boolean hasFreeSpace(long bytes) { return hasEnoughSpace(bytes); }
    public boolean hasSpace(long bytes) { return hasEnoughSpace(bytes); }
    public boolean hasSpaceFor(long bytes) { return hasEnoughSpace(bytes); }

    /** Size in bytes of baseDir/relativePath (a file or a folder), 0 when it is not there. */
    public static long getFileSize(String relativePath, String baseDir) {
        // Filtered the same way as a written file's path, so a name with spaces or punctuation
        // still finds the file saved under the filtered form.
        File file = new File(downloadPath(new File(baseDir, relativePath).getPath()));
        if (!file.exists()) return 0;
        // A folder counts the sizes of all files under it.
        return file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length();
    }

    public static boolean fileExists(String relativePath, String baseDir) {
        // Same filtering as getFileSize.
        return new File(downloadPath(new File(baseDir, relativePath).getPath())).exists();
    }

    public long getFolderSize(String path) {
        File folder = new File(path);
        // The path is taken as given, without downloadPath; a plain file or a missing path gives
        // 0.
        return folder.isDirectory() ? FileUtils.sizeOfDirectory(folder) : 0;
    }

    public long sizeOf(String path) { return getFolderSize(path); }
    public long getDirSize(String path) { return getFolderSize(path); }

    // ================================================================ downloads

    public boolean hasDownload(String name) {
        return downloads.containsKey(name);
    }

    /** Keeps the anime's download job and starts it. */
    public void addDownload(String name, DownloadJob job) {
        // Stored before start, so hasDownload is already true while the job runs.
        downloads.put(name, job);
        job.start();
    }

    /** Stops and forgets the anime's download job. */
    public void removeDownload(String name) {
        // Removed before cancel, so hasDownload is false by the time the job stops; an unknown
        // name does nothing.
        DownloadJob job = downloads.remove(name);
        if (job != null) job.cancel();
    }

    void finishDownload(String name, DownloadJob job) {
        // The two-argument remove deletes the entry only while it still maps to this job, so an
        // older job finishing late cannot drop a newer one started under the same name.
        downloads.remove(name, job);
    }

    /**
     * Aliases of hasDownload, addDownload and removeDownload.
     */
    public boolean isQueued(String name) { return hasDownload(name); }
    public boolean hasDownloadEntry(String name) { return hasDownload(name); }
    public boolean hasDownloadRecord(String name) { return hasDownload(name); }
    public void addQueue(String name, DownloadJob job) { addDownload(name, job); }
    public void putDownloadEntry(String name, DownloadJob job) { addDownload(name, job); }
    public void putDownloadRecord(String name, DownloadJob job) { addDownload(name, job); }
    public void removeDownloadEntry(String name) { removeDownload(name); }
    public void removeDownloadRecord(String name) { removeDownload(name); }
    public void clearDownloadState(String name) { removeDownload(name); }
    public void stopDownload(String name) { removeDownload(name); }
    public void forgetAnime(String name) { removeDownload(name); }
    public void removeEntry(String name) { removeDownload(name); }
    public void clearDownload(String name) { removeDownload(name); }

    /**
     * The given anime with its stored state read back into it (unchanged when none is stored): the episode rows
     * change and save the object they show.
     */
    public Anime reloadAnime(Anime anime) {
        // Looked up by anime.name; an anime with nothing stored under that name comes back as it
        // was.
        Anime stored = AnimeStorage.load(anime.name);
        if (stored == null) return anime;
        try {
            // Copies every public instance field, inherited ones included, onto the passed object,
            // so views holding that object see the stored state without a new reference. The copy
            // is shallow: list fields end up shared with the loaded object.
            for (java.lang.reflect.Field field : Anime.class.getFields())
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) field.set(anime, field.get(stored));
        } catch (IllegalAccessException e) {
            // Field.set on a public final field throws IllegalAccessException, which surfaces here
            // as IllegalStateException.
            throw new IllegalStateException(e);
        }
        return anime;
    }

    /**
     * Aliases of reloadAnime; each writes into and returns the passed object.
     */
    public Anime findAnime(Anime anime) { return reloadAnime(anime); }
    public Anime resolveAnime(Anime anime) { return reloadAnime(anime); }
    public Anime cloneAnime(Anime anime) { return reloadAnime(anime); }
    public Anime copyAnime(Anime anime) { return reloadAnime(anime); }

    // ================================================================ images

    /** The image file folder/fileName, from memory when it was read before; null when absent. */
    public Bitmap loadBitmap(String fileName, String folder) {
        // Folder and file name joined with "/", so the same file name in two folders is cached
        // separately.
        String key = folder + "/" + fileName;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            bitmap = loadBitmapFromDisk(fileName, folder);
            // Misses are not cached, so an absent file is checked on disk again at every call.
            if (bitmap != null) bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    public Bitmap loadBitmapFromDisk(String fileName, String folder) {
        File file = new File(folder, fileName);
        // A path that is not a regular file gives null without reading; decodeFile also gives null
        // for a file that does not decode as an image.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public boolean downloadImage(URL url, String fileName, String folder) {
        // Sent without a Referer header.
        return downloadImageFromHost(url, null, fileName, folder);
    }

    /** Saves the image at url as folder/fileName, sent with host as referrer; true when an image was saved. */
    public boolean downloadImageFromHost(URL url, String host, String fileName, String folder) {
        File file = new File(folder, fileName);
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (host != null) connection.setRequestProperty("Referer", host);
            try {
                // A non-200 answer writes nothing and leaves any existing file in place.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                byte[] data;
                try (InputStream in = connection.getInputStream()) {
                    data = readAll(in);
                }
                // The bytes must decode as an image before anything touches disk, so an error page
                // served with status 200 does not replace a cover.
                if (BitmapFactory.decodeByteArray(data, 0, data.length) == null) return false;
                // The folder is created only once there is an image to write.
                new File(folder).mkdirs();
                // FileOutputStream replaces the content of an existing file of that name.
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Throwable e) {
            // Any failure, network or file, is printed and returns false.
            e.printStackTrace();
            return false;
        }
    }

    /** The cover address of the stored anime of that name, or of the loaded list's entry. */
    public String findImageUrl(String name) {
        // A stored anime with a non-blank cover wins over the list cache.
        Anime anime = AnimeStorage.load(name);
        if (anime != null && !isBlank(anime.imageUrl)) return anime.imageUrl;
        // Holding the list's lock while iterating a synchronized list keeps other threads from
        // changing it mid-loop.
        synchronized (animeCache) {
            for (Anime a : animeCache) {
                // The first entry with that name is used, and its imageUrl is returned as it is,
                // even when empty.
                if (name.equals(a.name)) return a.imageUrl;
            }
        }
        return "";
    }

    // ================================================================ account, remove ads

    public GoogleSignInClient getSignInClient() {
        // Uses the default sign-in options; a new client is built on each call.
        return GoogleSignIn.getClient(getContext(), GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    public GoogleSignInClient signInClient() { return getSignInClient(); }

    public void saveAccount(GoogleSignInAccount account) {
        // Memory only: the account is lost when the process ends, after which getAccountName falls
        // back to the saved e-mail.
        this.account = account;
    }

    /**
     * Aliases of saveAccount; each only remembers the account in memory.
     */
    public void setAccount(GoogleSignInAccount account) { saveAccount(account); }
    public void storeAccount(GoogleSignInAccount account) { saveAccount(account); }
    public void uploadAccount(GoogleSignInAccount account) { saveAccount(account); }
    public void onSignedIn(GoogleSignInAccount account) { saveAccount(account); }
    public void setSignedInAccount(GoogleSignInAccount account) { saveAccount(account); }

    /** The signed-in e-mail: the remembered account's, else the one saved in "<Base>Info". */
    public String getAccountName() {
        if (account != null) return account.getEmail();
        return infoPrefs().getString("Email", "");
    }

    public boolean isSignedIn(Context context) {
        // True when either source yields a non-blank e-mail.
        return !isBlank(getAccountName());
    }

    /**
     * Remove ads for an account on the server's list: in the background, the flag is saved, the
     * ads stop and callback runs on the main thread. Nothing happens for an account not listed.
     */
    public void checkAccount(String email, SuccessCallback callback) {
        // The fetch and check run on the shared executor, not on the calling thread.
        executor.execute(() -> {
            try {
                // A failed fetch gives "" and so matches no e-mail.
                String list = fetchText(String.format(ACCOUNT_URL_FORMAT, getContext().getPackageName()));
                // Lines are split on "\n" and compared exactly with the lower-cased, trimmed
                // e-mail, so a listed line with upper case, spaces or a trailing "\r" never
                // matches. Example: " Name@Host " is compared as "name@host".
                if (!isBlank(email) && Arrays.asList(list.split("\n")).contains(email.toLowerCase().trim())) {
                    putBoolean("removeads", true);
                    // The flag is saved before the ads are turned off, so attach restores the
                    // state at the next start.
                    AdsManager.disabled = true;
                    // Posted to the main thread so callback may touch views; it is not called when
                    // the e-mail is blank or not listed, or the fetch fails.
                    new Handler(Looper.getMainLooper()).post(callback::onSuccess);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Aliases of checkAccount.
     */
    public void checkPurchase(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void checkRemote(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void fetchProfile(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void fetchRemoteData(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void fetchUserData(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void loadUserInfo(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void restoreAccount(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void verifyAccount(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void verifyEmail(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void checkRemoveAds(String email, SuccessCallback callback) { checkAccount(email, callback); }
    public void verifyRemoveAds(String email, SuccessCallback callback) { checkAccount(email, callback); }

    private void connectBilling(Runnable onReady) {
        // The client and its purchase listener are built once; purchases made through
        // launchBillingFlow arrive at that listener.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getContext())
                    .setListener((result, purchases) -> onPurchases(result.getResponseCode(), purchases))
                    .enablePendingPurchases().build();
        }
        // startConnection runs on every call, so each caller waits for its own setup answer;
        // onReady runs only for OK, and nothing else happens on another result.
        billingClient.startConnection(result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) onReady.run();
        });
    }

    private void onPurchases(int responseCode, List<Purchase> purchases) {
        // A failed query or a null list changes nothing.
        if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return;
        for (Purchase purchase : purchases) {
            // Any purchase listing "removeads" among its SKUs saves the flag in the current
            // language's preferences and turns the ads off.
            if (purchase.getSkus().contains("removeads")) {
                putBoolean("removeads", true);
                AdsManager.disabled = true;
            }
        }
    }

    /** Starts the store's purchase of "removeads"; a purchase that goes through turns the ads off. */
    public void purchaseRemoveAds(Activity activity) {
        connectBilling(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList("removeads")).setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(params, (result, list) -> {
                // A null list ends here without opening a purchase screen.
                if (list == null) return;
                // Kept for showing the price even when no flow is launched.
                skuDetails = list;
                for (SkuDetails details : list) {
                    // The flow opens for the detail whose SKU is "removeads"; its outcome comes
                    // back through the listener set in connectBilling.
                    if (details.getSku().equals("removeads"))
                        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
                }
            });
        });
    }

    /**
     * Aliases of purchaseRemoveAds.
     */
    public void removeAdsPurchase(Activity activity) { purchaseRemoveAds(activity); }
    public void showRemoveAds(Activity activity) { purchaseRemoveAds(activity); }
    public void showRemoveAdsPurchase(Activity activity) { purchaseRemoveAds(activity); }
    public void startRemoveAds(Activity activity) { purchaseRemoveAds(activity); }

    // ================================================================ cloud backup

    // the classes a saved preferences map is made of
    private static final List<String> BACKUP_CLASSES = Arrays.asList(
            "java.util.HashMap", "java.util.HashSet", "java.lang.String", "java.lang.Number",
            "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Boolean");

    /** The backup of app's data ("<app>_preferences" as it was uploaded) for email, null when there is none. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> fetchBackupMap(String app, String email) {
        // A blank e-mail returns null without contacting the server.
        if (isBlank(email)) return null;
        try {
            // Both app and email are URL-encoded before going into the query string.
            HttpURLConnection connection = (HttpURLConnection) new URL(String.format(backupUrlFormat, encodeUrl(app), encodeUrl(email))).openConnection();
            try {
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                // Any status other than 200 gives null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                byte[] data;
                try (InputStream in = connection.getInputStream()) {
                    data = readAll(in);
                }
                // The body is Java serialization; only the classes in BACKUP_CLASSES may be
                // resolved while reading it.
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Any class outside the list stops the read with InvalidClassException,
                        // which the outer catch turns into null. java.lang.Number is listed
                        // because reading an Integer, Long or Float also resolves their
                        // superclass.
                        if (!BACKUP_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName(), "not a backup class");
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                        // Proxy classes are refused outright.
                        throw new InvalidClassException("proxy", "not a backup class");
                    }
                }) {
                    // The cast is unchecked: a top-level object that is not a HashMap throws
                    // ClassCastException here and ends as null.
                    return (HashMap<String, Object>) in.readObject();
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable e) {
            // Any failure, network, stream or class, gives null, so callers cannot tell a missing
            // backup from an error.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Aliases of fetchBackupMap.
     */
    public static HashMap<String, Object> fetchUserData(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> getSyncData(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> collectSyncData(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> downloadUserData(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> loadSyncData(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> getAnimeMap(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> getCloudData(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> downloadData(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> loadBackup(String app, String email) { return fetchBackupMap(app, email); }
    public static HashMap<String, Object> loadAnimeMap(String app, String email) { return fetchBackupMap(app, email); }

    /** Uploads app's data ("<app>_preferences") as email's backup; true when the server kept it. */
    public static boolean uploadUserData(String app, String email) {
        // A blank e-mail returns false with nothing sent.
        if (isBlank(email)) return false;
        try {
            // The file is opened by the app name given, not by settingsPrefsName, so any
            // language's data can be uploaded; copying into a HashMap makes the written object the
            // type fetchBackupMap casts to.
            HashMap<String, Object> data = new HashMap<>(getInstance().getContext().getSharedPreferences(app + "_preferences", Context.MODE_PRIVATE).getAll());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The values are what SharedPreferences holds: strings, string sets, ints, longs,
            // floats and booleans, matching the classes fetchBackupMap accepts on reading.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(data);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(String.format(backupUrlFormat, encodeUrl(app), encodeUrl(email))).openConnection();
            try {
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                // setDoOutput with POST sends the serialized bytes as the request body.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes.toByteArray());
                }
                // Only a 200 counts as kept; any other status returns false and leaves the sync
                // date and NeedSync as they were.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            } finally {
                connection.disconnect();
            }
            // Written to "<app>Info": the time of this upload, which getSyncDate shows, and a
            // cleared NeedSync.
            getInstance().getContext().getSharedPreferences(app + "Info", Context.MODE_PRIVATE).edit()
                    .putLong("SyncDate", System.currentTimeMillis()).putBoolean("NeedSync", false).apply();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Aliases of uploadUserData.
     */
    public static boolean isSyncComplete(String app, String email) { return uploadUserData(app, email); }
    public static boolean isSyncValid(String app, String email) { return uploadUserData(app, email); }
    public static boolean syncFromCloud(String app, String email) { return uploadUserData(app, email); }
    public static boolean restoreSyncData(String app, String email) { return uploadUserData(app, email); }
    public static boolean restoreBackup(String app, String email) { return uploadUserData(app, email); }
    public static boolean verifyCloudData(String app, String email) { return uploadUserData(app, email); }
    public static boolean uploadData(String app, String email) { return uploadUserData(app, email); }
    public static boolean isSynced(String app, String email) { return uploadUserData(app, email); }
    public static boolean isBackupValid(String app, String email) { return uploadUserData(app, email); }
    public static boolean uploadAnimeMap(String app, String email) { return uploadUserData(app, email); }
    public static void storeCredentials(String app, String email) { uploadUserData(app, email); }

    /** The date of the last backup upload, "-" before the first. */
    public String getSyncDate(Context context) {
        // Read from the current language's "<Base>Info"; 0 means no upload has succeeded yet.
        long time = infoPrefs().getLong("SyncDate", 0);
        // Formatted in the device's default locale and time zone.
        return time == 0 ? "-" : DateFormat.getDateTimeInstance().format(new Date(time));
    }

    /**
     * Alias of getSyncDate.
     */
    public String getLastSyncDate(Context context) { return getSyncDate(context); }

    /** Adds the backup's entries of a saved list to the local list, keeping the local order first. */
    public void mergeEntries(HashMap<String, ?> backup, String key) {
        // Nothing happens when the key is missing from the backup or holds a non-string value such
        // as a boolean.
        Object value = backup.get(key);
        if (!(value instanceof String)) return;
        ArrayList<String> list = getList(key);
        // Example: local [A, B] and a backup value of B and C joined by SEPARATOR give [A, B, C];
        // an item already present, or repeated in the backup, is added once at most.
        for (String item : TextUtils.split((String) value, SEPARATOR)) {
            if (!list.contains(item)) list.add(item);
        }
        // The merged list is written back even when nothing was added.
        putList(key, list);
    }

    /** Records a MAL id found for a stored anime that has none. */
    public static void updateAnimeField(String account, String title, String malId) {
        Anime anime = AnimeStorage.load(title);
        // Fills an empty field only: an existing MAL id is kept, and a blank new id or an anime
        // not stored changes nothing.
        if (anime == null || isBlank(malId) || !isBlank(anime.malId)) return;
        anime.malId = malId;
        AnimeStorage.save(anime);
    }

    // ================================================================ comment count

    /** Reads the number of comments at url and hands it (as text) to the listener on the main thread. */
    public static class CommentCountTask extends AsyncTask<Void, Void, String> {
        /**
         * Receives the trimmed body, "" when the fetch failed.
         */
        public interface Listener {
            void onResult(String count);
        }

        private final String url;
        private final Listener listener;

        public CommentCountTask(String url, Listener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A 10-second timeout; the text is passed on as it is apart from trimming, so a
            // non-numeric reply reaches the listener too.
            return fetchText(url, 10000).trim();
        }

        @Override
        protected void onPostExecute(String count) {
            // AsyncTask calls this on the main thread; the listener must not be null.
            listener.onResult(count);
        }
    }
}
