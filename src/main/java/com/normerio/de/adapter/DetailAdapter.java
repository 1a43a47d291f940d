/*
 * Shows the episodes of one Anime as swipeable RecyclerView rows, with an extra loading row at
 * position 0 while isLoading is true. Binding subtracts that row to get the episode index, then
 * draws read state, a progress bar, the name, details and download status, and highlights the
 * selected index. Swipe buttons toggle read state or delete downloaded files and save through
 * AnimeStorage. Tapping a row inside a Detail puts the anime first in the recent list and starts
 * the Episode activity for that index.
 */
package com.normerio.de.adapter;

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
import com.normerio.de.activity.Detail;
import com.normerio.de.activity.Episode;
import com.normerio.module.EpisodesHolder;
import com.normerio.module.Anime;
import core.AnimeStorage;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {
    private Context context;
    /**
     * While true, one extra leading row exists, and getItemCount, getItemViewType and
     * onBindViewHolder all shift positions by one, so flipping it changes what every adapter
     * position refers to.
     */
    public boolean isLoading = true;
    private Anime anime;
    /**
     * Holds an episode index without the loading offset; it is compared with the position after
     * onBindViewHolder has decremented it.
     */
    private int selected_position;

    public DetailAdapter(Context context, Anime anime, int pos) {
        super();
        this.context = context;
        this.anime = anime;
        selected_position = pos;
    }

    @Override
    public int getItemCount() {
        // For example, 12 episodes while loading give 13 rows, the first being the loading row.
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is given only to position 0 while loading, and onCreateViewHolder inflates the
        // loading layout for it; every other row is type 1.
        return isLoading && position == 0 ? 0 : 1;
    }

    public void setSelectedPos(int pos) {
        selected_position = pos;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {
        // Turns the adapter position into an episode index; the loading row becomes -1, fails the
        // range check and is left as inflated.
        if (isLoading) position--;
        if (position < anime.episodes.size() && position >= 0) {
            Anime.Episode2 episode = anime.episodes.get(position);
            if (episode == null) return;
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            holder.swipeLayout.setClickToClose(true);
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
            ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
            ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

            // Holders are recycled, so clearing old listeners first stops earlier binds from
            // stacking extra onOpen animations on the same layout.
            holder.swipeLayout.removeAllSwipeListener();
            holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                }
            });
            // read
            if (episode.read) {
                btnRead.setImageResource(R.drawable.read_icon);
                // The tag carries the read state (1 read, 0 unread) that the btnRead click handler
                // reads to decide which way to toggle.
                btnRead.setTag(1);
            } else {
                btnRead.setImageResource(R.drawable.unread_icon);
                btnRead.setTag(0);
            }
            // Clamps the stored value on the episode itself: a read episode with no progress shows
            // as fully watched, and anything above 1 is capped at 1.
            if ((episode.progress == 0 && episode.read) || episode.progress > 1) episode.progress = 1;
            // Posting waits for layout so readOffView has a measured height; for example 200 px at
            // progress 0.25 gives a 50 px bar.
            holder.readView.post(() -> {
                int height = (int) (holder.readOffView.getMeasuredHeight() * episode.progress);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
                params.height = height;
                holder.readView.setLayoutParams(params);
            });
            // name
            String episodeName = episode.fileName.replace(anime.name, "").trim().replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
            // The label string from resources is also used as the regex, so all text before the
            // episode label is dropped. Results of five characters or fewer get the label
            // prefixed.
            if (episodeName.length() <= 5) episodeName = context.getString(R.string.value_episode_num) + " " + episodeName;
            holder.txtEpisodeName.setText(episodeName);
            // Detail and subDetail are shown as "detail [subDetail]", either one alone, or the
            // view is hidden when both are blank.
            if (!AppHelper.isBlank(episode.detail)) {
                holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
                holder.txtEpisodeDetail.setText(episode.detail);
                if (!AppHelper.isBlank(episode.subDetail))
                    holder.txtEpisodeDetail.setText(episode.detail + " [" + episode.subDetail + "]");
            } else {
                if (!AppHelper.isBlank(episode.subDetail)) {
                    holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
                    holder.txtEpisodeDetail.setText(episode.subDetail);
                } else holder.txtEpisodeDetail.setVisibility(View.GONE);
            }
            // downloading
            if (episode.downloadState > 0) {
                String size;
                // State 2 is shown as a finished file with its size in blue; any other positive
                // state is shown in grey as a percentage read from the partial .download file.
                if (episode.downloadState == 2) {
                    holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                    long num = AppHelper.getFileSize(anime.name + "/" + episode.fileName + ".mp4", AppHelper.downloadDir);
                    // A fileSize of 0 falls back to the size of the file on disk.
                    if (episode.fileSize == 0) size = FileUtils.byteCountToDisplaySize(num);
                    else size = FileUtils.byteCountToDisplaySize(episode.fileSize);
                } else {
                    holder.txtDownload.setTextColor(Color.GRAY);
                    String filePath = anime.name + "/" + episode.fileName + ".mp4";
                    long num = AppHelper.getFileSize(filePath + ".download", AppHelper.downloadDir);
                    // A fileSize of 0 gives "---%" rather than dividing by zero. For example, 50
                    // MB out of 200 MB shows "25%".
                    if (num == 0) size = "0%";
                    else if (episode.fileSize == 0) size = "---%";
                    else size = num * 100 / episode.fileSize + "%";
                }
                holder.txtDownload.setText(size);
            } else {
                // Clearing the text matters because a recycled holder may still show an earlier
                // row's download status.
                holder.txtDownload.setText("");
            }
            // Read rows are dimmed to half alpha with normal type, and unread rows are bold at
            // full alpha.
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
            // click
            Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            TypedValue typedValue2 = new TypedValue();
            theme.resolveAttribute(R.attr.backgroundColor, typedValue, true);
            theme.resolveAttribute(R.attr.bgSelectedColor, typedValue2, true);
            int backgroundColor = typedValue.data;
            int backgroundColorSelected = typedValue2.data;
            // Both sides are episode indexes, so the selection survives the loading row appearing
            // or disappearing.
            if (position == selected_position)
                holder.contentLayout.setBackgroundColor(backgroundColorSelected);
            else
                holder.contentLayout.setBackgroundColor(backgroundColor);
            // position is reassigned above and so cannot be captured by the lambdas; pos holds the
            // episode index they use.
            int pos = position;
            btnRead.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                ImageButton imageButton = (ImageButton) v;
                // Marking read saves the in-memory anime. Marking unread instead reloads a copy
                // through reloadAnime, clears the flag there and updates that copy.
                if ((int)imageButton.getTag() == 0) {
                    imageButton.setImageResource(R.drawable.read_icon);
                    imageButton.setTag(1);
                    anime.episodes.get(pos).read = true;
                    AnimeStorage.saveAnime(anime);
                } else {
                    imageButton.setImageResource(R.drawable.unread_icon);
                    imageButton.setTag(0);
                    Anime animeTmp = AppHelper.getInstance().reloadAnime(anime);
                    animeTmp.episodes.get(pos).read = false;
                    AnimeStorage.updateAnime(animeTmp);
                }
                // Adds the loading offset back to turn the episode index into an adapter position,
                // so the row is rebound and restyled.
                notifyItemChanged(pos + (isLoading ? 1 : 0));
            });
            btnDelete.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);
                try {
                    // Works on the stored copy looked up by name and falls back to the in-memory
                    // anime when none is found. It then resets the download state, byte count and
                    // parts of the episode.
                    Anime animeTmp = AnimeStorage.loadAnime(anime.name);
                    if (animeTmp == null) animeTmp = anime;
                    Anime.Episode2 episodeTmp = animeTmp.episodes.get(pos);
                    episodeTmp.downloadState = 0;
                    episodeTmp.downloadedBytes = 0;
                    episodeTmp.parts.clear();
                    // remove downloaded files
                    String filePath = AppHelper.downloadDir + "/" + animeTmp.name + "/" + episodeTmp.fileName + ".mp4";
                    // Drops every character that is not a word character, hyphen, dot, slash,
                    // Cyrillic letter or digit before the path is used for deletion.
                    filePath = filePath.replaceAll("[^\\w\\-./а-яА-Я0-9_/]+", "");
                    // Each delete has its own try, so a missing finished file does not stop the
                    // partial .download file from being removed.
                    try {
                        FileUtils.forceDelete(new File(filePath));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        FileUtils.forceDelete(new File(filePath + ".download"));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // When no episode of the anime still has a positive download state, the
                    // anime's download record and its entry in the DOWNLOAD preference list are
                    // removed.
                    boolean isComplete = true;
                    for (Anime.Episode2 d : animeTmp.episodes) {
                        if (d.downloadState > 0) {
                            isComplete = false;
                            break;
                        }
                    }
                    if (isComplete) {
                        AppHelper.getInstance().removeDownloadRecord(animeTmp.name);
                        ArrayList<String> downloads = AppHelper.getInstance().getPrefs(context).getList("DOWNLOAD");
                        downloads.remove(animeTmp.name);
                        AppHelper.getInstance().getPrefs(context).putList("DOWNLOAD", downloads);
                    }
                    AnimeStorage.updateAnime(animeTmp);
                    ((Detail) context).refreshData();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            // The row click is only attached when the context is a Detail activity.
            if (context instanceof Detail)
                holder.contentLayout.setOnClickListener((view) -> {
                    YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                    // Only the tapped view is recoloured here; other rows keep their old
                    // background until they are rebound.
                    setSelectedPos(pos);
                    view.setBackgroundColor(backgroundColorSelected);
                    // move to the top of the recent list
                    ArrayList<String> recents = AppHelper.getInstance().getPrefs(context).getList("RECENT");
                    recents.remove(anime.name);
                    recents.add(0, anime.name);
                    AppHelper.getInstance().getPrefs(context).putList("RECENT", recents);
                    AnimeStorage.updateAnime(anime);
                    // set
                    AppHelper.currentAnime = anime;
                    Intent intent = new Intent(context, Episode.class);
                    intent.putExtra("iPosEpisode", pos);
                    intent.putExtra("AnimeName", anime.name);
                    startActivityTracked(context, intent);
                });
            // On TV the highlight follows focus, so moving through rows with a remote shows the
            // selected colour.
            if (AppHelper.isTv()) {
                holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus)
                        v.setBackgroundColor(backgroundColorSelected);
                    else
                        v.setBackgroundColor(backgroundColor);
                });
            }
        }
    }

    @NonNull
    @Override
    public EpisodesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Content rows get the adapter's context, while the loading row's holder gets null.
        if (viewType == 1) {
            View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            return new EpisodesHolder(context, vi);
        } else {
            View vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new EpisodesHolder(null, vi);
        }
    }

    // Logs the call for SafeDK, then starts the activity if an intent is given
    public static void startActivityTracked(Context context, Intent intent) {
        // The log line is written before the null check, so calls with a null intent are logged
        // too.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

}
