/*
 * Binds a list of Anime to RecyclerView rows and adds one trailing loading row while isLoading is
 * true. Binding that loading row posts onLoadMore, so the caller can fetch and append the next
 * page. A row whose image URL is missing is filled in from AnimeStorage or AppHelper.animeCache
 * before it is drawn. A tap either opens the subclass's Detail or, in edit mode, toggles the
 * anime's name in checkedNames. A long press can add the name to the stored BLOCK list and drop
 * the row.
 */
package com.normerio.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.module.Anime;

import java.util.ArrayList;

import app.core.ImageLoadTask;
import core.AnimeStorage;

/**
 * The anime rows of the list screens (Home, Search, Favorites, Follow, Download, Recent): cover, name, a line of
 * genres, year and status, and a NEW badge; a loading row at the end while isLoading. A tap opens the language's
 * Detail. With checkedNames given, edit mode shows a tick box on each row instead.
 */
public abstract class BaseAnimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Positions below arrAnime.size() are anime rows, and the one position after them is the
     * loading row.
     */
    private static final int TYPE_ANIME = 0;
    private static final int TYPE_LOADING = 1;

    protected final Activity activity;
    /**
     * The caller's own list, held by reference, so blocking removes from it directly.
     */
    private final ArrayList<Anime> arrAnime;
    /**
     * Names ticked in edit mode, shared with the caller; when it is null, edit mode can never turn
     * on.
     */
    private final ArrayList<String> checkedNames;
    /**
     * The position painted with selectedColor; a value that matches no row highlights nothing.
     */
    private int selectedPos;
    private boolean editMode;
    private final int selectedColor;
    public boolean isLoading = true;
    // called when the loading row is shown, to load the next page
    public Runnable onLoadMore;
    // a long press offers to hide the anime through the BLOCK list
    public boolean blockOnLongPress;

    protected BaseAnimeAdapter(Activity activity, ArrayList<Anime> arrAnime, int selectedPos, ArrayList<String> checkedNames) {
        this.activity = activity;
        this.arrAnime = arrAnime;
        this.selectedPos = selectedPos;
        this.checkedNames = checkedNames;
        TypedValue value = new TypedValue();
        // Resolved once from the Activity's theme, with references followed, so value.data holds
        // the final colour.
        activity.getTheme().resolveAttribute(R.attr.bgSelectedColor, value, true);
        selectedColor = value.data;
    }

    /** The language's Detail activity. */
    protected abstract Class<? extends Activity> detailClass();

    public void cleanData() {
        // Shows the loading row again and forgets the ticks; the anime list itself is left to the
        // caller.
        isLoading = true;
        if (checkedNames != null) checkedNames.clear();
    }

    public void setEditMode(boolean editMode) {
        // Edit mode needs checkedNames, so asking for it without the list leaves it off. The ticks
        // are cleared on every switch.
        this.editMode = editMode && checkedNames != null;
        if (checkedNames != null) checkedNames.clear();
        notifyDataSetChanged();
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: 20 anime with isLoading true gives 21 rows, and position 20 is the loading row.
        return arrAnime.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < arrAnime.size() ? TYPE_ANIME : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING)
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.loading, parent, false)) {};
        return new AnimeHolder(inflater.inflate(R.layout.cell_anime, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof AnimeHolder)) {
            // Posted rather than run here because RecyclerView forbids changing its data while it
            // binds, so the callback runs after this pass. It fires each time the loading row is
            // bound.
            if (onLoadMore != null) viewHolder.itemView.post(onLoadMore);
            return;
        }
        AnimeHolder holder = (AnimeHolder) viewHolder;
        Anime anime = arrAnime.get(position);
        // Fills the row's own Anime object, so once it has an image URL, later binds skip the
        // lookup.
        fillFromStore(anime);
        holder.txtName.setText(anime.name);
        holder.txtInfo.setText(joinInfo(anime));
        holder.txtBadge.setVisibility(anime.hasNewEpisode ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(position == selectedPos ? selectedColor : Color.TRANSPARENT);
        holder.chkSelect.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Ticks are read from checkedNames on each bind because holders are recycled between rows.
        holder.chkSelect.setChecked(editMode && checkedNames.contains(anime.name));
        // The cover is cached in AppHelper.cacheDir under the anime name plus ".jpg".
        new ImageLoadTask(holder.imgCover).executeOnExecutor(AppHelper.executor, anime.imageUrl, anime.name + ".jpg", AppHelper.cacheDir);
        holder.itemView.setOnClickListener(v -> {
            if (editMode) {
                // remove returns false when the name was absent, so one tap toggles it: an absent
                // name is added and a present one is removed.
                if (!checkedNames.remove(anime.name)) checkedNames.add(anime.name);
                holder.chkSelect.setChecked(checkedNames.contains(anime.name));
            } else {
                BaseDetail.open(activity, detailClass(), anime);
            }
        });
        // Passing null when blocking is off clears a listener left on a recycled holder.
        holder.itemView.setOnLongClickListener(blockOnLongPress ? v -> {
            confirmBlock(anime);
            return true;
        } : null);
    }

    private void confirmBlock(Anime anime) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_block, anime.name))
                .setPositiveButton(AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
                    ArrayList<String> blocked = AppHelper.getInstance().getStorage(activity).getList("BLOCK");
                    // The name is added only if absent, so the stored BLOCK list holds no
                    // duplicates.
                    if (!blocked.contains(anime.name)) blocked.add(anime.name);
                    AppHelper.getInstance().getStorage(activity).putList("BLOCK", blocked);
                    // ArrayList.remove(Object) matches by equals; the whole list is redrawn
                    // because the row's index is not tracked.
                    arrAnime.remove(anime);
                    notifyDataSetChanged();
                })
                .setNegativeButton(AppHelper.getString(R.string.msg_no), null)
                .show();
    }

    /** A row that carries only a name (Recent, the saved lists) takes the rest from storage or the loaded list. */
    private static void fillFromStore(Anime anime) {
        // Only a row without an image URL is treated as a bare name to fill.
        if (!AppHelper.isBlank(anime.imageUrl)) return;
        Anime full = AnimeStorage.load(anime.name);
        if (full == null) {
            // Scans under the cache list's own lock. The loop has no break, so the last match
            // wins.
            synchronized (AppHelper.animeCache) {
                for (Anime a : AppHelper.animeCache) {
                    if (anime.name.equals(a.name)) full = a;
                }
            }
        }
        // When nothing is found, the row keeps only its name and the info line stays empty.
        if (full == null) return;
        anime.url = full.url;
        anime.imageUrl = full.imageUrl;
        anime.category = full.category;
        anime.seasonInfo = full.seasonInfo;
        anime.releaseInfo = full.releaseInfo;
        anime.hasNewEpisode = full.hasNewEpisode;
        anime.lastUpdated = full.lastUpdated;
    }

    private static String joinInfo(Anime anime) {
        StringBuilder info = new StringBuilder();
        // Blank parts are skipped and the rest are trimmed. Example: category "Action ",
        // seasonInfo null and releaseInfo "Ongoing" give "Action · Ongoing".
        for (String part : new String[]{anime.category, anime.seasonInfo, anime.releaseInfo}) {
            if (AppHelper.isBlank(part)) continue;
            if (info.length() > 0) info.append(" \u00b7 ");
            info.append(part.trim());
        }
        return info.toString();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search again.
     */
    static class AnimeHolder extends RecyclerView.ViewHolder {
        final ImageView imgCover;
        final TextView txtName;
        final TextView txtInfo;
        final TextView txtBadge;
        final CheckBox chkSelect;

        AnimeHolder(View view) {
            super(view);
            imgCover = view.findViewById(R.id.imgCover);
            txtName = view.findViewById(R.id.txtName);
            txtInfo = view.findViewById(R.id.txtInfo);
            txtBadge = view.findViewById(R.id.txtBadge);
            chkSelect = view.findViewById(R.id.chkSelect);
        }
    }
}
