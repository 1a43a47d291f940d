/*
 * Binds one anime's episode list into swipeable RecyclerView rows, with an optional loading row in
 * front while isLoading is true. While that row is shown, every adapter position is one higher
 * than the episode index, so binding subtracts one and notifications add it back. Each row shows
 * the episode name and details, download status, a watched-progress bar and a highlight for the
 * selected episode. Swiping reveals a read toggle and a delete button, both of which persist
 * through AnimeStorage. When the host is Detail, tapping a row moves the anime to the front of the
 * "RECENT" list, sets AppHelper.currentAnime and opens Episode for that index.
 */
package com.normerio.fr.adapter;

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
import com.normerio.fr.activity.Detail;
import com.normerio.fr.activity.Episode;
import com.normerio.module.Anime;
import com.normerio.module.EpisodesHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import core.AnimeStorage;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {


    /**
     * While true, adapter position 0 is the loading row and every episode row is shifted down by
     * one; whoever changes it must also notify the adapter.
     */
    public boolean isLoading = true;
    private Context context;
    private Anime anime;
    /**
     * Holds an episode index, not an adapter position, because onBindViewHolder compares it with
     * the already shifted position.
     */
    private int selected_position = 0;


    public DetailAdapter(Context context, Anime anime, int position) {
        this.context = context;
        this.anime = anime;
        selected_position = position;

    }

    @Override
    public int getItemCount() {
        // For example, 10 episodes while loading gives 11 rows, and 10 rows once loading ends.
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 only occurs at position 0 while loading; onCreateViewHolder maps 0 to the loading
        // layout and 1 to cell_detail.
        return (isLoading && position == 0) ? 0 : 1;
    }

    /**
     * Does not notify the adapter, so the previously highlighted row keeps its colour until it is
     * rebound.
     */
    public void setSelectedPos(int pos) {
        selected_position = pos;
    }


    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {
        // Первая позиция занята элементом загрузки
        if (isLoading) position--;

        // Проверка границ списка
        if (position >= anime.episodes.size() || position < 0) return;

        // Получаем данные
        Anime.Episode2 episode = anime.episodes.get(position);
        if (episode == null) return;

        // Episode index captured by the click lambdas below; it stays valid only as long as the
        // list is not reordered before the click.
        final int finalPosition = position;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        // Настройка перетаскивания
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
                holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                holder.itemView.findViewById(R.id.bottom_wrapper2));

        // Находим кнопки действий
        ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        // A recycled holder would otherwise keep the listener from its earlier bind and play the
        // animation twice.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                // Анимация "Tada" при открытии
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // The tag mirrors the read flag so the click handler can tell which way to toggle without
        // looking up the episode again.
        if (episode.read) {
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }

        // Логика прогресс-бара просмотра
        float readProgress = episode.progress;
        // A read episode with no stored progress shows a full bar, and values above 1 are capped;
        // for example, progress 0 with read set becomes 1, and 1.4 becomes 1. The capped value is
        // written back into the episode.
        if ((readProgress == 0 && episode.read) || readProgress > 1) readProgress = 1;
        episode.progress = readProgress;

        // Задаем высоту полосы просмотра после отрисовки
        holder.readView.post(() -> {
            // Runs after layout so readOffView has a measured height; for a 200 px track and
            // progress 0.25, the bar is 50 px tall.
            int height = (int) (holder.readOffView.getMeasuredHeight() * episode.progress);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            lp.height = height;
            holder.readView.setLayoutParams(lp);
        });

        // Название эпизода
        String episodeName = episode.fileName.replace(anime.name, "").trim();

        // After the anime name is stripped, a short remainder such as "12" is taken to be a bare
        // number and gets the localized episode prefix.
        if (episodeName.length() <= 5) {
            episodeName = context.getString(R.string.value_episode_num) + " " + episodeName;
        }

        holder.txtEpisodeName.setText(episodeName);

        // Детали эпизода
        if (!AppHelper.isNullOrEmpty(episode.detail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.detail);
            if (!AppHelper.isNullOrEmpty(episode.subDetail)) {
                // When both are present, they are shown as "detail [subDetail]".
                String subtitleInDetails = episode.detail + " [" + episode.subDetail + "]";
                holder.txtEpisodeDetail.setText(subtitleInDetails);
            }
        } else if (!AppHelper.isNullOrEmpty(episode.subDetail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.subDetail);
        } else {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // Состояние загрузки и вес файла
        if (episode.downloadState > 0) {
            String sizeTxt="";
            // State 2 is treated as a finished download, and any other positive state as still in
            // progress.
            if (episode.downloadState == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));

                // Size of the finished file at anime.name/fileName.mp4 under downloadDir.
                long fileSize = AppHelper.getFileSize(anime.name + "/" + episode.fileName + ".mp4",AppHelper.downloadDir);

                // Prefers the stored fileSize and falls back to the size on disk when that is 0.
                if (episode.fileSize == 0) sizeTxt = FileUtils.byteCountToDisplaySize(fileSize); else sizeTxt = FileUtils.byteCountToDisplaySize(episode.fileSize);
            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
                String filePath = anime.name + "/" + episode.fileName + ".mp4";
                // An unfinished download lives beside the target with a ".download" suffix;
                // percent is bytes on disk times 100 over the expected size, truncated, e.g. 50 MB
                // of 200 MB gives "25%". "---%" covers an unknown total so there is no division by
                // zero.
                long fileSize = AppHelper.getFileSize(filePath + ".download", AppHelper.downloadDir);
                if (fileSize == 0) sizeTxt = "0%"; else
                    if (episode.fileSize == 0) sizeTxt = "---%"; else
                sizeTxt = fileSize * 100 / episode.fileSize + "%";
            }

            holder.txtDownload.setText(sizeTxt);
        } else {
            holder.txtDownload.setText("");
        }

        // Выделение непросмотренных эпизодов жирным шрифтом
        if (episode.read) {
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
            holder.txtEpisodeName.setAlpha(1f);
            holder.txtEpisodeDetail.setAlpha(1f);
            holder.txtDownload.setAlpha(1f);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue typedValue2 = new TypedValue();
        // Resolved on every bind; with resolveRefs true, data holds the final colour value.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, typedValue2, true);

        int backgroundColor = typedValue.data;
        int bgSelectedColor = typedValue2.data;

        // Подсветка выбранного элемента
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(bgSelectedColor);
        } else {
            holder.contentLayout.setBackgroundColor(backgroundColor);
        }

        // Кнопка чекбокса "Просмотрено"
        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            ImageButton btn = (ImageButton) v;
            int tag = (int) btn.getTag();

            // Marking read changes this adapter's anime and saves it with saveAnime; marking
            // unread changes the object returned by cloneAnime and stores that with persistAnime.
            if (tag == 0) {
                btn.setImageResource(R.drawable.read_icon);
                btn.setTag(1);
                anime.episodes.get(finalPosition).read = true;
                AnimeStorage.saveAnime(anime);
            } else {
                btn.setImageResource(R.drawable.unread_icon);
                btn.setTag(0);
                Anime anime2 = AppHelper.getInstance().cloneAnime(anime);
                anime2.episodes.get(finalPosition).read = false;
                AnimeStorage.persistAnime(anime2);
            }
            // Adds the loading row offset back to turn the episode index into an adapter position.
            notifyItemChanged(finalPosition + (isLoading ? 1 : 0));
        });

        // Кнопка удаления файла
        btnDelete.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            try {
                // Prefers the stored copy of the anime and falls back to the in-memory one when
                // storage returns null.
                Anime anime2 = AnimeStorage.loadAnime(anime.name);
                if (anime2 == null)
                    anime2 = anime;

                Anime.Episode2 episode2 = anime2.episodes.get(finalPosition);
                episode2.downloadState = 0;
                episode2.downloadedBytes = 0;
                // Resets all download bookkeeping for the episode: state, byte count and recorded
                // parts.
                episode2.parts.clear();

                String filePath = AppHelper.downloadDir + "/" + anime2.name
                        + "/" + episode2.fileName + ".mp4";
                // Removes every run of characters other than word characters, Cyrillic letters,
                // digits, slash, dot and hyphen from the whole path; for example, "Show: Ep 1"
                // becomes "ShowEp1".
                filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                try {
                    FileUtils.deleteQuietly(new File(filePath));
                    // deleteQuietly never throws, but forceDelete does when no ".download" file
                    // exists, as after a finished download; the catch prints that and continues.
                    FileUtils.forceDelete(new File(filePath + ".download"));
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }

                // Проверка, остались ли скачанные файлы в этом аниме
                boolean deleted = true;
                // deleted stays true only if no episode in the anime still has a positive download
                // state.
                for (Anime.Episode2 e : anime2.episodes) {
                    if (e.downloadState > 0) {
                        deleted = false;
                        break;
                    }
                }

                // Если файлов нет, очищаем из списка закачек
                if (deleted) {
                    // With no downloads left, the anime's download state is cleared and its name
                    // is removed from the "DOWNLOAD" list in prefs.
                    AppHelper.getInstance().clearDownloadState(anime2.name);
                    ArrayList<String> saved = AppHelper.getInstance()
                            .getPrefs(context).getStringList("DOWNLOAD");
                    saved.remove(anime2.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", saved);
                }
                // Persisted before the refresh; if the context is not a Detail, the cast that
                // follows throws and the outer catch prints it after the data is already saved.
                AnimeStorage.persistAnime(anime2);

                ((Detail) context).refreshData();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        });

        // Клик по элементу - открытие эпизода
        if (context instanceof Detail) {

            // Row taps are only wired when the host is Detail, which is the only host that can
            // refresh and launch from here.
            holder.contentLayout.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                // Because setSelectedPos does not notify, the tapped row is coloured directly, and
                // the old selection keeps its highlight until it is rebound.
                setSelectedPos(finalPosition);
                v.setBackgroundColor(bgSelectedColor);

                // Обновляем список недавно просмотренных
                ArrayList<String> savedList = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                // Removing before inserting at index 0 moves the anime to the front without
                // creating a duplicate entry.
                savedList.remove(anime.name);
                savedList.add(0, anime.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", savedList);

                AnimeStorage.persistAnime(anime);

                // Episode gets the anime object through this static field, while the intent only
                // carries the episode index and the anime name.
                AppHelper.currentAnime = anime;

                Intent intent = new Intent(context, Episode.class);
                intent.putExtra("iPosEpisode", finalPosition);
                intent.putExtra("AnimeName", anime.name);

                loggedStartActivity(context, intent);
            });
        }

        // Обработка фокуса
        if (AppHelper.isTvMode()) {
            // In TV mode, focus drives the highlight; losing focus restores the plain background
            // even on the selected row.
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(bgSelectedColor);
                } else {
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Episode cells get the adapter's context; the loading row's holder is given null.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);

            return new EpisodesHolder(context, view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);

            return new EpisodesHolder(null, view);
        }
    }

    // Запуск активности с записью в лог; null-интент игнорируется
    public static void loggedStartActivity(Context context, Intent intent) {
        // The log line is written before the null check, so it also appears when no activity is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
