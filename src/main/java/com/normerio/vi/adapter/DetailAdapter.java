/*
 * Adapter for a RecyclerView that lists an anime's episodes, with one extra loading row at the top
 * while isLoading is true. Every adapter position is shifted by that row, and onBindViewHolder
 * maps it back to an episode index before reading anime.episodes. Each episode row shows a cleaned
 * title, details, download size or percent, and a read-progress bar. Swipe buttons toggle the read
 * flag or delete the downloaded files. Tapping a row inside Detail records the anime as recent and
 * opens Episode. Changing isLoading changes the item count and every position, so the list has to
 * be refreshed afterwards.
 */
package com.normerio.vi.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.module.Anime;
import com.normerio.module.EpisodesHolder;
import com.normerio.vi.activity.Detail;
import com.normerio.vi.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;

import core.AnimeStorage;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {

    private Context context;
    private Anime anime;
    /**
     * Episode index, not adapter position, of the highlighted row; it is compared with the
     * unshifted index in onBindViewHolder.
     */
    private int selected_position;
    /**
     * When true, position 0 is the loading row and episode i sits at adapter position i + 1.
     */
    public boolean isLoading;

    public DetailAdapter(Context context, Anime anime, int selected_position) {
        this.isLoading = true;
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    @Override
    public int getItemCount() {
        // For example, 12 episodes while loading give 13 rows.
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the loading row and type 1 an episode row; onCreateViewHolder inflates a
        // layout by this value.
        return (isLoading && position == 0) ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Takes an episode index and does not notify, so only rows that are rebound show the new
     * highlight.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

    @Override
    public void onBindViewHolder(final @NonNull EpisodesHolder holder, int position) {
        if (isLoading) {
            // Removes the loading-row shift: adapter position 1 becomes episode 0, and the loading
            // row itself becomes -1, which the next check rejects.
            position--;
        }

        if (position >= anime.episodes.size() || position < 0) return;
        Anime.Episode2 item = anime.episodes.get(position);

        if (item == null) return;

        final int index = position;
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        // Holders are recycled, so drag edges and listeners are set again on every bind; clearing
        // the old swipe listeners first keeps the Tada animations from stacking.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton buttonDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton buttonRead = holder.swipeLayout.findViewById(R.id.btnRead);

        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        if (item.read) {
            buttonRead.setImageResource(R.drawable.read_icon);
            // The tag records the current read state for the click handler, which reads the button
            // rather than the item.
            buttonRead.setTag(1);
        } else {
            buttonRead.setImageResource(R.drawable.unread_icon);
            buttonRead.setTag(0);
        }

        // Shows a read episode with no progress as fully watched and clamps values above 1, so the
        // bar never exceeds the row.
        if ((item.progress == 0 && item.read) || item.progress > 1) {
            item.progress = 1.0f;
        }

        // read progress is drawn as a fraction of the full row height
        holder.readView.post(() -> {
            // Posted so that readOffView has been measured; a 120 px row with progress 0.25 gives
            // a 30 px bar.
            int height = (int) (holder.readOffView.getMeasuredHeight() * item.progress);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            layoutParams.height = height;
            holder.readView.setLayoutParams(layoutParams);
        });

        // Removes the anime name, then replaces everything up to the last occurrence of the
        // episode label with the label itself, dropping any prefix. The label string is used as a
        // regex pattern.
        String title1 = item.fileName.replace(anime.name, "").trim().replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
        // Very short results of five characters or fewer, such as a bare number, get the label and
        // a space put in front.
        if (title1.length() <= 5) {
            title1 = context.getString(R.string.value_episode_num) + " " + title1;
        }

        holder.txtEpisodeName.setText(title1);

        if (!AppHelper.isEmpty(item.detail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(item.detail);
            if (!AppHelper.isEmpty(item.subDetail)) {
                // Both parts present give, for example, "1080p [RU]".
                String temp = item.detail + " [" + item.subDetail + "]";
                holder.txtEpisodeDetail.setText(temp);
            }
        } else {
            if (!AppHelper.isEmpty(item.subDetail)) {
                holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
                holder.txtEpisodeDetail.setText(item.subDetail);
            } else {
                holder.txtEpisodeDetail.setVisibility(View.GONE);
            }
        }

        // download state: 2 = finished, any other positive value = in progress
        if (item.downloadState > 0) {
            String downText;
            if (item.downloadState == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                // A finished file is named after the anime folder and episode with ".mp4". The
                // stored fileSize is preferred, and the file's measured size is used only when
                // fileSize is 0.
                long size = AppHelper.getFileSize(anime.name + "/" + item.fileName + ".mp4", AppHelper.downloadDir);
                downText = item.fileSize == 0 ? FileUtils.byteCountToDisplaySize(size) : FileUtils.byteCountToDisplaySize(item.fileSize);
            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
                String path = anime.name + "/" + item.fileName + ".mp4";
                // A partial download carries a ".download" suffix. The percent uses integer
                // division, so 350 of 1000 bytes shows 35%; an unknown total shows "---%".
                long size = AppHelper.getFileSize(path + ".download", AppHelper.downloadDir);
                if (size == 0) {
                    downText = "0%";
                } else if (item.fileSize == 0) {
                    downText = "---%";
                } else {
                    downText = size * 100 / item.fileSize + "%";
                }
            }
            holder.txtDownload.setText(downText);
        } else {
            holder.txtDownload.setText("");
        }

        // Both branches set all three views, because a recycled holder may still carry the other
        // state.
        if (item.read) {
            holder.txtEpisodeName.setTypeface(null, Typeface.NORMAL);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);
            holder.txtEpisodeName.setAlpha(0.5f);
            holder.txtEpisodeDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        } else {
            holder.txtEpisodeName.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeName.setAlpha(1.0f);
            holder.txtEpisodeDetail.setAlpha(1.0f);
            holder.txtDownload.setAlpha(1.0f);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValuesSelected = new TypedValue();

        // The theme attributes are read as raw color ints from TypedValue.data.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, typedValuesSelected, true);

        int backgroundColor = typedValue.data;
        int bgSelectedColor = typedValuesSelected.data;

        // Position is the episode index here, the same space as selected_position.
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(bgSelectedColor);
        } else {
            holder.contentLayout.setBackgroundColor(backgroundColor);
        }

        // Tag 0 means the episode is currently unread, so the click marks it read and stores the
        // change; tag 1 does the reverse.
        buttonRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            ImageButton btnFavorite = (ImageButton) view;
            int tag = (int) btnFavorite.getTag();
            if (tag == 0) {
                btnFavorite.setImageResource(R.drawable.read_icon);
                btnFavorite.setTag(1);

                Anime animeTemp = anime;
                animeTemp.episodes.get(index).read = true;
                AnimeStorage.update(animeTemp);
            } else {
                btnFavorite.setImageResource(R.drawable.unread_icon);
                btnFavorite.setTag(0);

                Anime animeTemp = AppHelper.getInstance().copyAnime(anime);
                animeTemp.episodes.get(index).read = false;
                AnimeStorage.save(animeTemp);
            }

            // Adds the loading offset back to turn the episode index into an adapter position.
            notifyItemChanged(index + (isLoading ? 1 : 0));
        });

        buttonDelete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);

            try {
                // Starts from the stored copy so other saved state survives, and falls back to the
                // in-memory anime when nothing is stored.
                Anime animeCLeaned = AnimeStorage.load(anime.name);
                if (animeCLeaned == null) animeCLeaned = anime;

                Anime.Episode2 epi = animeCLeaned.episodes.get(index);
                epi.downloadState = 0;
                epi.downloadedBytes = 0;

                epi.parts.clear();

                // strip everything except word characters, Cyrillic letters and path characters
                String path = (AppHelper.downloadDir + "/" + animeCLeaned.name + "/" + epi.fileName + ".mp4").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                // Failures here do not stop the state reset.
                try {
                    // forceDelete throws when no .download file exists, for example after a
                    // finished download; the catch lets the reset continue.
                    FileUtils.deleteQuietly(new File(path));
                    FileUtils.forceDelete(new File(path + ".download"));
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }

                // true when no episode of this anime has a download left
                boolean isDeleteAll = true;
                // The current episode was already reset to state 0, so it does not block the
                // check.
                for (Anime.Episode2 episode : animeCLeaned.episodes) {
                    if (episode.downloadState > 0) {
                        isDeleteAll = false;
                        break;
                    }
                }

                if (isDeleteAll) {
                    AppHelper.getInstance().removeDownload(animeCLeaned.name);
                    // Removes the name from the "DOWNLOAD" preference list once nothing of this
                    // anime remains downloaded.
                    ArrayList<String> saved = AppHelper.getInstance().getPrefs(context).getList("DOWNLOAD");
                    saved.remove(animeCLeaned.name);
                    AppHelper.getInstance().getPrefs(context).putList("DOWNLOAD", saved);
                }

                AnimeStorage.save(animeCLeaned);
                ((Detail) context).refreshData();
            } catch (Throwable t) {
                // Any failure, including the cast of context to Detail, is only printed, and the
                // row stays as it was.
                t.printStackTrace();
            }
        });

        // Row taps are only wired when the adapter is hosted by Detail.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                // Only this view is recolored at once; the previously highlighted row keeps its
                // color until it is rebound.
                setSelectedPos(index);
                view.setBackgroundColor(bgSelectedColor);

                // Removing before inserting at index 0 moves the name to the front without
                // creating duplicates.
                ArrayList<String> savedRecent = AppHelper.getInstance().getPrefs(context).getList("RECENT");
                savedRecent.remove(anime.name);
                savedRecent.add(0, anime.name);
                AppHelper.getInstance().getPrefs(context).putList("RECENT", savedRecent);

                AnimeStorage.save(anime);

                // The anime object is handed over through the static AppHelper.currentAnime; the
                // Intent carries only the episode index and the name.
                AppHelper.currentAnime = anime;
                Intent intent = new Intent(context, Episode.class);
                intent.putExtra("iPosEpisode", index);
                intent.putExtra("AnimeName", anime.name);
                context.startActivity(intent);
            });
        }

        // On TV, focus drives the highlight instead of taps.
        if (AppHelper.isTv()) {
            holder.contentLayout.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    view.setBackgroundColor(bgSelectedColor);
                } else {
                    view.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    @Override
    public @NonNull
    EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Episode rows get the adapter's context, while the loading row's holder is built with
        // null.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            return new EpisodesHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new EpisodesHolder(null, view);
        }
    }
}
