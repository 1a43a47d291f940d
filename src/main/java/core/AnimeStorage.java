package core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.normerio.AppHelper;
import com.normerio.module.Anime;

import java.util.List;

/**
 * Keeps each anime as the JSON of Anime under "ANIME-" + name in the current language's
 * preferences, and reads the same JSON from the list and detail proxy answers.
 */
public class AnimeStorage {
    private static final String PREFIX = "ANIME-";
    private static final Gson gson = new Gson();

    private static SharedPreferences prefs() {
        return AppHelper.getInstance().getContext().getSharedPreferences(AppHelper.settingsPrefsName, Context.MODE_PRIVATE);
    }

    /** The stored anime, or null when none is stored under this name. */
    public static Anime load(String name) {
        return parse(prefs().getString(PREFIX + name, null));
    }

    public static void save(Anime anime) {
        SharedPreferences.Editor editor = prefs().edit();
        saveToEditor(anime, editor);
        editor.apply();
    }

    public static boolean exists(String name) {
        return prefs().contains(PREFIX + name);
    }

    /** True when the stored anime has episodes that the user has not seen yet. */
    public static boolean hasUpdate(String name) {
        Anime anime = load(name);
        return anime != null && anime.hasNewEpisode;
    }

    public static Anime parse(String json) {
        if (json == null) return null;
        return gson.fromJson(json, Anime.class);
    }

    public static List<Anime> parseList(String json) {
        return gson.fromJson(json, new TypeToken<List<Anime>>() {}.getType());
    }

    public static void saveToEditor(Anime anime, SharedPreferences.Editor editor) {
        editor.putString(PREFIX + anime.name, gson.toJson(anime));
    }

    public static Anime get(String name) { return load(name); }
    public static Anime getAnime(String name) { return load(name); }
    public static Anime find(String name) { return load(name); }
    public static Anime loadAnime(String name) { return load(name); }
    public static void saveAnime(Anime anime) { save(anime); }
    public static void persistAnime(Anime anime) { save(anime); }
    public static void update(Anime anime) { save(anime); }
    public static void updateAnime(Anime anime) { save(anime); }
    public static boolean isDownloaded(String name) { return exists(name); }
    public static boolean hasUpdates(String name) { return hasUpdate(name); }
    public static boolean isUpdated(String name) { return hasUpdate(name); }
    public static boolean isMarked(String name) { return hasUpdate(name); }
    public static boolean isTracked(String name) { return hasUpdate(name); }
    public static boolean isStored(String name) { return hasUpdate(name); }
    public static boolean isValid(String name) { return hasUpdate(name); }
    public static boolean isSaved(String name) { return hasUpdate(name); }
}
