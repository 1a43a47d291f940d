/*
 * Shows one anime's episodes in a RecyclerView, with an optional loading row at the top while
 * isLoading is true. Each bound row gets a cleaned-up episode title, detail text, a download size
 * or percentage, and a read bar scaled to the episode's progress. Swiping a row reveals buttons
 * that toggle the read state or delete the downloaded file, and both changes are persisted through
 * AnimeStorage. Tapping a row inside a Detail activity moves the anime to the front of the recent
 * list and opens Episode for that episode index. While isLoading is true, every adapter position
 * is the episode index plus one.
 */
package com.normerio.pl.adapter;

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
import com.normerio.pl.activity.Detail;
import com.normerio.pl.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.io.File;
import java.util.ArrayList;

import core.AnimeStorage;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {

    /**
     * Source of the episode rows; the read toggle and the row click write back into this object.
     */
    private Anime anime;

    /**
     * While true, getItemCount adds one extra row and getItemViewType makes position 0 the loading
     * view, so every episode row moves down by one.
     */
    public boolean isLoading = true;

    private Context context;
    /**
     * Episode index, not adapter position, of the row drawn with the theme's bgSelectedColor.
     */
    private int selected_position;

    public DetailAdapter(final Context context, final Anime anime, int selected_position) {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    @Override
    public int getItemCount() {
        // For example, 12 episodes while loading gives 13 rows, and 12 once loading is false.
        return
                (anime.episodes.size() + (isLoading ? 1 : 0));
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row can be the loading cell; onCreateViewHolder inflates the loading
        // layout for type 0 and the episode cell for type 1.
        if (isLoading && position == 0) {
            return 0;
        }
        return 1;
    }

    
    public void setSelectedPos(int position) {
        selected_position = position;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int pos) {

        int position = pos;
        // the loading row occupies the first position
        if (isLoading) {
            // For example, adapter position 3 while loading maps to episode 2, and position 0 maps
            // to -1.
            position = position - 1;
        }

        // Rejects the loading row (index -1) and any index past the list, so those rows keep
        // whatever their layout already shows.
        if (position >= anime.episodes.size() || position < 0) {
            return;
        }

        final Anime.Episode2 episode = anime.episodes.get(position);

        if (episode == null) {
            return;
        }

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        holder.swipeLayout.setClickToClose(true);

        //add drag edge.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);

        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so old listeners are dropped first; otherwise every rebind would
        // add another listener and replay the animation once more per bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                //when the BottomView totally show.
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }

        });


        if (episode.read) {
            btnRead.setImageResource(R.drawable.read_icon);
            // The tag records the state the button currently shows, and the click listener toggles
            // from that tag rather than from the episode.
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }


        // Progress is treated as a fraction from 0 to 1: a read episode with no progress fills the
        // bar, and values above 1 are capped at 1.
        if((episode.progress==0&&episode.read)||episode.progress>1){
            episode.progress = 1;
        }

        // scale the read indicator to the watched fraction once the row is measured
        holder.readView.post(() -> {
                    // Runs after layout so the measured height is known; progress 0.4 on a 200 px
                    // readOffView gives an 80 px bar.
                    int height = (int) (episode.progress * holder.readOffView.getMeasuredHeight());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
                    layoutParams.height = height;
                    holder.readView.setLayoutParams(layoutParams);
                }
        );

        // Removes the anime name, then the name with its bracketed part cut out; for the name "Foo
        // (TV)" the second pass removes "Foo ", which also catches file names without the
        // bracketed text.
        String str = episode.fileName.replace(anime.name, "").trim().replace(anime.name.replaceAll("\\(.*\\)", ""), "").trim();

        String strValue = context.getString(R.string.value_episode_num);

        // Drops everything before the last occurrence of the episode label, keeping the label and
        // what follows it.
        str = str.replaceAll(".*" + strValue, strValue);

        // A short remainder such as "05" is taken as a bare number and gets the label prefixed,
        // giving the label, a space and "05".
        if (str.length() <= 5) {
            str = strValue + " " + str;
        }

        holder.txtEpisodeName.setText(str);


        // Detail and subDetail are joined as "detail [subDetail]" when both exist; either one is
        // shown alone, and the view is hidden when both are empty.
        if (!AppHelper.isEmpty(episode.detail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.detail);
            if (!AppHelper.isEmpty(episode.subDetail)) {
                String str2 = episode.detail + " [" + episode.subDetail + "]";
                holder.txtEpisodeDetail.setText(str2);
            }
        } else if (!AppHelper.isEmpty(episode.subDetail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.subDetail);
        } else {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // State 2 shows the size of the finished file; any other positive state shows how much of
        // the partial ".download" file exists.
        if (episode.downloadState > 0) {

            String strExist = "";
            if (episode.downloadState == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));

                String key = anime.name + "/" + episode.fileName + ".mp4";

                long fileLength = AppHelper.getFileSize(key, AppHelper.downloadDir);

                // A fileSize of 0 falls back to the size of the file found on disk.
                if (episode.fileSize == 0)
                    strExist = FileUtils.byteCountToDisplaySize(fileLength);
                else
                    strExist = FileUtils.byteCountToDisplaySize(episode.fileSize);

            } else {
                holder.txtDownload.setTextColor(Color.GRAY);

                String key = anime.name + "/" + episode.fileName + ".mp4";

                long size = AppHelper.getFileSize(key + ".download", AppHelper.downloadDir);

                // The "---%" branch avoids dividing by a fileSize of 0.
                if (size == 0)
                    strExist = "0%";
                else if (episode.fileSize == 0)
                    strExist = "---%";
                else {
                    // Multiplying by 100 before dividing keeps integer precision: 300 of 1200
                    // bytes gives 30000 / 1200 = 25%.
                    long per = size * 100;
                    per = (per / episode.fileSize);

                    strExist = per + "%";
                }
            }

            holder.txtDownload.setText(strExist);
        } else {
            holder.txtDownload.setText("");
        }

        // Both branches set every view, because a recycled holder may still carry the other
        // state's look.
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

            holder.txtEpisodeName.setAlpha(1);
            holder.txtEpisodeDetail.setAlpha(1);
            holder.txtDownload.setAlpha(1);
        }

        int backgroundColor;
        int selectedColor;

        Resources.Theme theme = context.getTheme();

        TypedValue backgroundColorTypedValue = new TypedValue();
        TypedValue selectedColorTypedValue = new TypedValue();
        // Theme attributes are resolved on every bind, and the data field is used directly as the
        // color.
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColorTypedValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, selectedColorTypedValue, true);

        backgroundColor = backgroundColorTypedValue.data;
        selectedColor = selectedColorTypedValue.data;

        // When episode was play
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(selectedColor);
        } else {
            holder.contentLayout.setBackgroundColor(backgroundColor);
        }


        // The lambdas below keep this episode index; they add the loading offset back only when
        // they notify.
        final int i = position;

        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            ImageButton done = (ImageButton) v;
            // Marking read saves the in-memory anime, while marking unread reloads a copy through
            // reloadAnime and updates that copy instead.
            if ((int) done.getTag() == 0) {
                done.setImageResource(R.drawable.read_icon);
                done.setTag(1);
                anime.episodes.get(i).read = true;
                AnimeStorage.saveAnime(anime);
            } else {
                done.setImageResource(R.drawable.unread_icon);
                done.setTag(0);
                Anime lastAnime = AppHelper.getInstance().reloadAnime(anime);
                lastAnime.episodes.get(i).read = false;
                AnimeStorage.updateAnime(lastAnime);
            }
            // Converts the episode index back to an adapter position by adding the loading row.
            notifyItemChanged(i + (isLoading ? 1 : 0));
        });


        btnDelete.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);

            try {
                // Works on the stored copy when one exists and falls back to the in-memory anime
                // otherwise.
                Anime lastAnime = AnimeStorage.loadAnime(anime.name);
                if (lastAnime == null) {
                    lastAnime = anime;
                }

                Anime.Episode2 episode2 = lastAnime.episodes.get(i);

                episode2.downloadState = 0;

                episode2.downloadedBytes = 0;

                episode2.parts.clear();

                String key = AppHelper.downloadDir + "/" + lastAnime.name + "/" + episode2.fileName + ".mp4";

                // Removes every character outside the allowed class of word characters, the listed
                // letter ranges, digits, underscore, slash, dot and hyphen before building the
                // file path.
                String currentUrl = key.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");


                // Kept in its own try so a failed delete still lets the status reset be saved.
                try {
                    FileUtils.deleteQuietly(new File(currentUrl));
                    // forceDelete throws when the partial file is absent; the inner catch absorbs
                    // that error.
                    FileUtils.forceDelete(new File(currentUrl + ".download"));
                } catch (Throwable e) {
                    e.printStackTrace();
                }


                // drop the anime from the download list once no episode is downloaded anymore
                boolean allDelete = true;
                // This episode was already reset above, so it no longer counts as downloaded.
                for (Anime.Episode2 episode2_temp : lastAnime.episodes) {
                    if (episode2_temp.downloadState > 0) {
                        allDelete = false;
                        break;
                    }
                }

                if (allDelete) {
                    AppHelper.getInstance().removeDownload(lastAnime.name);

                    // Also removes the name from the "DOWNLOAD" preference list.
                    ArrayList<String> animes = AppHelper.getInstance().getPrefs(context).getList("DOWNLOAD");

                    animes.remove(lastAnime.name);

                    AppHelper.getInstance().getPrefs(context).putList("DOWNLOAD", animes);
                }


                // Any failure in this block is only logged by the outer catch, and then neither
                // the save nor refreshData runs.
                AnimeStorage.updateAnime(lastAnime);

                ((Detail) context).refreshData();

            } catch (Throwable e) {
                e.printStackTrace();
            }

        });

        // Rows are clickable only when the adapter runs inside a Detail activity.
        if (context instanceof Detail) {

            holder.contentLayout.setOnClickListener((view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                // Only this row's background is changed directly; the previously selected row
                // keeps its highlight until it is rebound.
                setSelectedPos(i);

                view.setBackgroundColor(selectedColor);

                // move to start
                ArrayList<String> animes = AppHelper.getInstance().getPrefs(context).getList("RECENT");

                // Removing the name before inserting it at index 0 keeps the recent list free of
                // duplicates, with the newest entry first.
                animes.remove(anime.name);
                animes.add(0, anime.name);

                AppHelper.getInstance().getPrefs(context).putList("RECENT", animes);


                AnimeStorage.updateAnime(anime);

                // Episode receives the anime both through this static field and by name, together
                // with the episode index rather than the adapter position.
                AppHelper.currentAnime = anime;

                Intent intent = new Intent(context, Episode.class);
                intent.putExtra("iPosEpisode", i);

                intent.putExtra("AnimeName", anime.name);

                context.startActivity(intent);

            }));
        }


        // On TV, focus gives the same highlight as selection and restores the theme background
        // when focus leaves.
        if (AppHelper.isTv()) {
            holder.contentLayout.setOnFocusChangeListener(((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedColor);
                } else {
                    v.setBackgroundColor(backgroundColor);
                }
            }));
        }


    }


    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // create a new view
        switch (viewType) {
            // Episode cells get the adapter's context; the loading holder is built with null.
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
                return new EpisodesHolder(context, view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new EpisodesHolder(null, view);

        }
    }
}
