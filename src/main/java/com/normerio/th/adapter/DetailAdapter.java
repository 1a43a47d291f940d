/*
 * Binds an anime's episode list into a RecyclerView of swipeable rows, with a loading row placed
 * ahead of the episodes while isLoading is true. Each row shows the episode's title, detail text,
 * read state, a progress bar and a download size or percentage, and rows whose episode index
 * equals selected_position get the theme's selected color. Swiping reveals read and delete buttons
 * whose handlers update the Anime through AnimeStorage and then rebind the row or ask the Detail
 * activity to refresh. Tapping a row inside a Detail activity moves the anime to the front of the
 * recent list and opens the Episode activity. Adapter positions run one ahead of episode indexes
 * whenever the loading row is present.
 */
package com.normerio.th.adapter;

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
import com.normerio.th.activity.Detail;
import com.normerio.th.activity.Episode;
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
     * While true, adapter position 0 is the loading row and every episode sits one position later;
     * both the item count and the view types depend on it.
     */
    public boolean isLoading = true;

    private Context context;
    /**
     * Holds an episode index, not an adapter position, and is compared against the shifted index
     * in onBindViewHolder.
     */
    private int selected_position = 0;

    private Anime anime;

    public DetailAdapter(Context context, Anime anime, int selected_position) {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the loading row and appears only at position 0 while loading; every other
        // position is type 1, matching the two layouts in onCreateViewHolder.
        return ((isLoading && position == 0) ? 0 : 1);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the loading row, so 12 episodes give 13 items while loading and 12
        // afterwards.
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    /**
     * Takes an episode index and does not notify the adapter, so other rows keep their background
     * until they are rebound.
     */
    public void setSelectedPos(int position) {
        selected_position = position;
    }

    @Override
    public void onBindViewHolder(@NonNull final EpisodesHolder holder, final int position1) {

        // Converts the adapter position to an episode index; with the loading row present,
        // position 0 becomes -1 and returns below, so the loading row skips all episode binding.
        final int position = position1 - (isLoading ? 1 : 0);

        if(position >= anime.episodes.size() || position < 0) {
            return;
        }

        final Anime.Episode2 episode = anime.episodes.get(position);
        if (episode == null) return;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        // Rows are recycled, so earlier listeners are cleared first; without this each rebind
        // would stack another animation listener.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });


        if (episode.read) {
            btnRead.setImageResource(R.drawable.read_icon);
            // The tag mirrors the shown icon and the click handler toggles on it, so it is set on
            // every bind to match episode.read.
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }

        // Caps progress at 1 and treats a read episode with zero progress as fully watched, so the
        // bar never exceeds its track.
        if((episode.progress == 0 && episode.read) || episode.progress > 1){
            episode.progress = 1;
        }
        // Posted so the track has been measured before use; a 40px track with progress 0.25 gives
        // a 10px bar.
        holder.readView.post(() -> {
            int max = (int)(holder.readOffView.getMeasuredHeight() * episode.progress);
            RelativeLayout.LayoutParams paramRead = (RelativeLayout.LayoutParams)holder.readView.getLayoutParams();
            paramRead.height = max;
            holder.readView.setLayoutParams(paramRead);
        });

        String txtEps = episode.fileName.replace(anime.name, "").trim();
        // The greedy match drops everything up to the last occurrence of the episode label, so the
        // remaining text starts with that label.
        txtEps = txtEps.replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
        // A short remainder such as a bare number gets the label prefixed, so "07" becomes the
        // label, a space and "07".
        if(txtEps.length() <= 5) {
            txtEps = context.getString(R.string.value_episode_num) + " " + txtEps;
        }
        holder.txtEpisodeName.setText(txtEps);

        // Detail and subDetail are shown together as "detail [subDetail]" when both exist, alone
        // when only one exists, and the view is hidden when neither does.
        if (!AppHelper.isEmpty(episode.detail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.detail);
            if (!AppHelper.isEmpty(episode.subDetail)) {
                txtEps = episode.detail + " [" + episode.subDetail + "]";
                holder.txtEpisodeDetail.setText(txtEps);
            }
        } else if (!AppHelper.isEmpty(episode.subDetail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.subDetail);
        } else {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // State 2 shows a byte size, taken from the stored fileSize or, when that is 0, from the
        // file on disk; any other positive state shows the .download file's length as a percentage
        // of fileSize.
        if (episode.downloadState > 0) {
            if (episode.downloadState == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                long len = AppHelper.getFileSize(anime.name + "/" + episode.fileName + ".mp4", AppHelper.downloadDir);
                if (episode.fileSize == 0) {
                    txtEps = FileUtils.byteCountToDisplaySize(len);
                } else {
                    txtEps = FileUtils.byteCountToDisplaySize(episode.fileSize);
                }
            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
                String file = anime.name + "/" + episode.fileName + ".mp4";
                long len = AppHelper.getFileSize(file + ".download", AppHelper.downloadDir);
                if(len == 0){
                    txtEps = "0%";
                }else {
                    if (episode.fileSize == 0) {
                        // With no known total size a percentage can't be computed, so a
                        // placeholder is shown.
                        txtEps = "---%";
                    } else {
                        // The long len is multiplied before dividing, so 30 MB of a 120 MB file
                        // gives 25% without losing precision to integer division.
                        txtEps = len * 100 / episode.fileSize + "%";
                    }
                }
            }
            holder.txtDownload.setText(txtEps);
        } else {
            holder.txtDownload.setText("");
        }

        // Both branches set every typeface and alpha because recycled rows would otherwise keep
        // the previous episode's styling.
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

        // Resolve the theme's normal and selected background colors
        int primaryColor;
        int backgroundColor;

        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        TypedValue selectedTypedValue = new TypedValue();

        // The final true resolves references, so data holds the color value itself rather than a
        // resource reference.
        theme.resolveAttribute(R.attr.backgroundColor, typedValue,true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedTypedValue,true);

        backgroundColor = typedValue.data;
        primaryColor = selectedTypedValue.data;

        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(primaryColor);
        } else {
            holder.contentLayout.setBackgroundColor(backgroundColor);
        }

        // Captured for the listeners, which run later and must refer to this episode's index
        // rather than a recycled position.
        final int iPosEpisode = position;

        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            ImageButton button = (ImageButton) v;
            // Marking read edits the in-memory anime and calls AnimeStorage.update; marking unread
            // edits the object returned by resolveAnime and saves it with AnimeStorage.save.
            if ((int) button.getTag() == 0) {
                button.setImageResource(R.drawable.read_icon);
                button.setTag(1);
                anime.episodes.get(iPosEpisode).read = true;
                AnimeStorage.update(anime);
            } else {
                button.setImageResource(R.drawable.unread_icon);
                button.setTag(0);
                Anime a1 = AppHelper.getInstance().resolveAnime(anime);
                a1.episodes.get(iPosEpisode).read = false;
                AnimeStorage.save(a1);
            }
            // Converts the episode index back to an adapter position so the row is rebound with
            // its new read styling and tag.
            notifyItemChanged(iPosEpisode + (isLoading ? 1 : 0));
        });

        btnDelete.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            try {
                // Edits the stored copy when one loads, falling back to the in-memory anime, so
                // the reset download fields go into what gets saved.
                Anime a1 = AnimeStorage.load(anime.name);
                if (a1 == null) {
                    a1 = anime;
                }
                Anime.Episode2 e1 = a1.episodes.get(iPosEpisode);
                e1.downloadState = 0;
                e1.downloadedBytes = 0;
                e1.parts.clear();
                String fn = AppHelper.downloadDir + "/" + a1.name + "/" + e1.fileName + ".mp4";
                // Removes every character outside the pattern's allowed set of word characters,
                // the listed letter ranges, digits, underscore, slash, dot and hyphen before the
                // paths are built.
                fn = fn.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                try {
                    FileUtils.deleteQuietly(new File(fn));
                    // Commons IO forceDelete throws when the partial file is absent; the catch
                    // absorbs that so the rest of the cleanup still runs.
                    FileUtils.forceDelete(new File(fn + ".download"));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                // f1 stays true only when no episode still has a positive downloadState; then the
                // anime is removed from the download tracking and from the DOWNLOAD list in prefs.
                boolean f1 = true;
                for (Anime.Episode2 e2 : a1.episodes) {
                    if (e2.downloadState > 0) {
                        f1 = false;
                        break;
                    }
                }
                if (f1) {
                    AppHelper.getInstance().removeDownload(a1.name);

                    ArrayList<String> arr = AppHelper.getInstance().getPrefs(context).getList("DOWNLOAD");
                    arr.remove(a1.name);
                    AppHelper.getInstance().getPrefs(context).putList("DOWNLOAD", arr);
                }
                AnimeStorage.save(a1);
                ((Detail) context).refreshData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        // Row taps are wired only when the context is a Detail activity.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener((View v) -> {
                YoYo.with(Techniques.Shake)
                        .duration(200)
                        .playOn(holder.itemView);

                setSelectedPos(iPosEpisode);
                // Colors the tapped row at once instead of waiting for a rebind.
                v.setBackgroundColor(primaryColor);

                // Moves the anime to the front of RECENT, removing any earlier entry so the name
                // appears once.
                ArrayList<String> arr = AppHelper.getInstance().getPrefs(context).getList("RECENT");
                arr.remove(anime.name);
                arr.add(0, anime.name);
                AppHelper.getInstance().getPrefs(context).putList("RECENT", arr);

                AnimeStorage.save(anime);
                // The static field and the two extras give the Episode activity the anime and the
                // episode index to open.
                AppHelper.currentAnime = anime;
                Intent intent = new Intent(context, Episode.class);
                intent.putExtra("iPosEpisode", iPosEpisode);
                intent.putExtra("AnimeName", anime.name);
                startActivityLogged(context, intent);
            });

        }

        // On TV the highlight follows focus, switching between the selected and normal colors as
        // the row gains or loses it.
        if(AppHelper.isTv()){
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus){
                    v.setBackgroundColor(primaryColor);
                }else{
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    @NonNull
    @Override
    public EpisodesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // viewType comes from getItemViewType: 1 inflates an episode cell, 0 the loading row,
        // whose holder gets a null context.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_detail, parent, false);
            return new EpisodesHolder(context, itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading, parent, false);
            return new EpisodesHolder(null, itemView);
        }
    }

    // Logs the call and starts the activity, ignoring a null intent
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
