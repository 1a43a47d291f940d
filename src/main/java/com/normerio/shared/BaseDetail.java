package com.normerio.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.google.gson.Gson;
import com.normerio.AppHelper;
import com.normerio.module.Anime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.core.ImageLoadTask;
import core.AnimeStorage;

/**
 * The Detail screen of every language: the anime's details, favourite and follow, and its episode
 * list in the language's own DetailAdapter. It is started with the extra "AnimeName" after
 * AppHelper.currentAnime is set (see open). The details and episodes come from the language's data
 * source (fetchDetail); the user's state of each episode is kept by file name.
 */
public abstract class BaseDetail extends AppCompatActivity {
    // the one Anime object shown here, shared with the adapter, which saves it
    protected Anime anime;
    private RecyclerView.Adapter<?> adapter;
    private CheckBox chkFavorite;
    private CheckBox chkFollow;
    private String shownImage;

    /** The language's DetailAdapter for this screen. */
    protected abstract RecyclerView.Adapter<?> createAdapter(Anime anime, int selectedPos);

    /** Sets the adapter's isLoading (its loading row). */
    protected abstract void setLoading(boolean loading);

    protected abstract void setSelectedPos(int pos);

    public static void open(Context context, Class<?> detail, Anime anime) {
        AppHelper.currentAnime = anime;
        Intent intent = new Intent(context, detail);
        intent.putExtra("AnimeName", anime.name);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.applyTheme(this, AppHelper.getInstance().getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_detail);
        String name = getIntent().getStringExtra("AnimeName");
        anime = AnimeStorage.load(name);
        if (anime == null && AppHelper.currentAnime != null && AppHelper.currentAnime.name.equals(name)) {
            anime = AppHelper.currentAnime;
        }
        if (anime == null) {
            anime = new Anime();
            anime.name = name == null ? "" : name;
        }
        setTitle(anime.name);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        chkFavorite = findViewById(R.id.chkFavorite);
        chkFollow = findViewById(R.id.chkFollow);
        chkFavorite.setChecked(AppHelper.getInstance().getStorage(this).getList("FAVORITES").contains(anime.name));
        chkFollow.setChecked(AppHelper.getInstance().getStorage(this).getList("FOLLOW").contains(anime.name));
        chkFavorite.setOnCheckedChangeListener((view, checked) -> saveInList("FAVORITES", checked));
        chkFollow.setOnCheckedChangeListener((view, checked) -> saveInList("FOLLOW", checked));

        RecyclerView listEpisodes = findViewById(R.id.listEpisodes);
        listEpisodes.setLayoutManager(new LinearLayoutManager(this));
        adapter = createAdapter(anime, -1);
        listEpisodes.setAdapter(adapter);
        showInfo();
        loadDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(AppHelper.getInstance().getOrientation(this));
        // the Episode screen changes the read state, the progress and the downloads
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the stored copy of the anime again, after an episode was changed elsewhere. */
    public void refreshData() {
        Anime stored = AnimeStorage.load(anime.name);
        if (stored != null) copyInto(stored, anime);
        adapter.notifyDataSetChanged();
    }

    private void loadDetail() {
        setLoading(true);
        adapter.notifyDataSetChanged();
        Anime request = AnimeStorage.parse(new Gson().toJson(anime));
        AppHelper.executor.execute(() -> {
            Anime fresh = null;
            try {
                fresh = fetchDetail(request);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Anime loaded = fresh;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (loaded != null && loaded.episodes != null && loaded.episodes.size() > 0) applyDetail(loaded);
                setLoading(false);
                adapter.notifyDataSetChanged();
                showInfo();
            });
        });
    }

    /** The anime with its details and episodes from the language's source, or null. Runs off the UI thread. */
    protected Anime fetchDetail(Anime anime) {
        String text = AppHelper.fetchText(String.format(AppHelper.detailUrlFormat, AppHelper.appName,
                AppHelper.encodeUrl(anime.url), AppHelper.encodeUrl(anime.name)));
        if (AppHelper.isBlank(text)) return null;
        Anime detail = AnimeStorage.parse(text);
        detail.lastUpdated = System.currentTimeMillis();
        return detail;
    }

    /** Takes the loaded details and keeps the user's own state of the anime and of each episode. */
    private void applyDetail(Anime fresh) {
        Anime stored = AnimeStorage.load(anime.name);
        Anime known = stored != null ? stored : anime;
        Map<String, Anime.Episode2> episodes = new HashMap<>();
        for (Anime.Episode2 ep : known.episodes) episodes.put(ep.fileName, ep);
        for (Anime.Episode2 ep : fresh.episodes) {
            Anime.Episode2 old = episodes.get(ep.fileName);
            if (old == null) continue;
            ep.read = old.read;
            ep.progress = old.progress;
            ep.downloadState = old.downloadState;
            ep.downloadedBytes = old.downloadedBytes;
            ep.parts = old.parts;
            if (old.fileSize > 0) ep.fileSize = old.fileSize;
        }
        // new episodes move the old indexes down, so an old selection no longer points at its row
        if (fresh.episodes.size() != anime.episodes.size()) setSelectedPos(-1);
        fresh.name = anime.name;
        fresh.favorite = known.favorite;
        fresh.followed = known.followed;
        fresh.downloaded = known.downloaded;
        fresh.localPath = known.localPath;
        fresh.size = known.size;
        fresh.hasNewEpisode = false;
        copyInto(fresh, anime);
        if (stored != null) AnimeStorage.save(anime);
    }

    private void saveInList(String key, boolean checked) {
        ArrayList<String> list = AppHelper.getInstance().getStorage(this).getList(key);
        list.remove(anime.name);
        if (checked) list.add(0, anime.name);
        AppHelper.getInstance().getStorage(this).putList(key, list);
        if ("FAVORITES".equals(key)) anime.favorite = checked;
        else anime.followed = checked;
        AnimeStorage.save(anime);
    }

    private void showInfo() {
        ((TextView) findViewById(R.id.txtAnimeName)).setText(anime.name);
        StringBuilder info = new StringBuilder();
        for (String value : new String[]{anime.category, anime.seasonInfo, anime.releaseInfo, anime.studio, anime.rating}) {
            if (AppHelper.isBlank(value)) continue;
            if (info.length() > 0) info.append(" · ");
            info.append(value);
        }
        ((TextView) findViewById(R.id.txtAnimeInfo)).setText(info);
        ((TextView) findViewById(R.id.txtDescription)).setText(anime.description);
        if (!AppHelper.isBlank(anime.imageUrl) && !anime.imageUrl.equals(shownImage)) {
            shownImage = anime.imageUrl;
            new ImageLoadTask((ImageView) findViewById(R.id.imgCover)).executeOnExecutor(AppHelper.executor,
                    anime.imageUrl, anime.name + ".jpg", AppHelper.cacheDir);
        }
    }

    /** Sets every field of the target to the source's value, so that the adapter keeps its Anime object. */
    private static void copyInto(Anime source, Anime target) {
        try {
            for (Field field : Anime.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) field.set(target, field.get(source));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
