/*
 * Shows one anime's episodes as swipeable rows in a RecyclerView, with an optional loading row on
 * top while isLoading is true. Each bound row shows the episode label, detail text, download size
 * or percent, read progress and read styling. Swiping open shows a read-toggle button and a delete
 * button. The toggle and delete buttons write the changed anime back through AnimeStorage. Tapping
 * a row records the anime as most recent, saves it and opens the Episode screen for that episode
 * index.
 */
package com.normerio.es.adapter;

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
import com.normerio.es.activity.Detail;
import com.normerio.es.activity.Episode;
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

public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder>
{
    /**
     * When true, adapter row 0 is a loading row and every episode row shifts down by one, so 10
     * episodes give 11 rows and row 3 shows episode 2.
     */
    public boolean isLoading = true;
    private Anime anime;
    /**
     * Episode index, not adapter position: onBindViewHolder compares it after removing the
     * loading-row offset.
     */
    private int selected_position;
    private Context context;

    public DetailAdapter(Context context, Anime anime, int selected_position)
    {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    @Override
    public int getItemCount()
    {
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 0 (loading layout) is used only for row 0 while loading; every other row is type 1,
        // the episode cell.
        return (isLoading && (position == 0)) ? 0 : 1;
    }

    public void setSelectedPos(int pos)
    {
        selected_position = pos;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        EpisodesHolder vh;

        if (viewType == 1)
        {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            vh = new EpisodesHolder(context, v);
        } else
        {
            View v;
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The loading row gets no context, because onBindViewHolder returns before touching
            // its episode views.
            vh = new EpisodesHolder(null, v);
        }


        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int i)
    {
        int position = i;
        // Turns the adapter position into an episode index; the loading row becomes -1 and is
        // rejected by the range check below.
        if (isLoading)
            position--;

        if (position >= anime.episodes.size() || position < 0)
            return;

        final Anime.Episode2 myEpisode = anime.episodes.get(position);

        if (myEpisode == null)
            return;

        // set swipe
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so old listeners are cleared first; without this each rebind would
        // stack another Tada animation on open.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener()
        {
            @Override
            public void onOpen(SwipeLayout layout)
            {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });


        // read state
        if (myEpisode.read)
        {
            btnRead.setImageResource(R.drawable.read_icon);
            // The tag mirrors the read state, and the btnRead click handler toggles on the tag
            // rather than on the episode object.
            btnRead.setTag(1);
        } else
        {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }

        // A read episode with no progress shows a full bar, and values above 1 are capped, so the
        // bar never exceeds its background.
        if ((myEpisode.progress == 0 && myEpisode.read) || myEpisode.progress > 1)
            myEpisode.progress = 1;

        // scale the progress bar to the measured height of its background
        holder.readView.post(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
                // Deferred with post because the background has no measured height until layout;
                // for example, a height of 80 and progress 0.4 gives 32 pixels.
                params.height = (int) (holder.readOffView.getMeasuredHeight() * myEpisode.progress);
                holder.readView.setLayoutParams(params);
            }
        });

        // episode name
        String episodeName = myEpisode.fileName.replace(anime.name, "").trim();

        // The label string is used as a regex here, and the greedy prefix drops everything before
        // its last occurrence.
        episodeName = episodeName.replaceAll(".*" + context.getString(R.string.value_episode_num),context.getString(R.string.value_episode_num)).trim();

        // Short remainders such as "12" are taken as a bare number and get the episode label
        // prefixed.
        if (episodeName.length() <= 5)
            episodeName = context.getString(R.string.value_episode_num) + " " + episodeName;

        holder.txtEpisodeName.setText(episodeName);

        // episode detail
        if (!AppHelper.isEmpty(myEpisode.detail))
        {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(myEpisode.detail);


            if (!AppHelper.isEmpty(myEpisode.subDetail))
            {
                // When both are present, subDetail is added in brackets after the detail.
                String showText = myEpisode.detail + " [" + myEpisode.subDetail + "]";
                holder.txtEpisodeDetail.setText(showText);
            }

        }
        else if (!AppHelper.isEmpty(myEpisode.subDetail))
        {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(myEpisode.subDetail);
        }
        else
        {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // downloaded
        if (myEpisode.downloadState > 0)
        {
            String downSize = "";

            // State 2 shows a size: the stored fileSize, or the size of the finished .mp4 on disk
            // when none is stored.
            if (myEpisode.downloadState == 2)
            {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));

                long fileSize = AppHelper.getFileSize(anime.name + "/" + myEpisode.fileName + ".mp4", AppHelper.downloadDir);

                if (myEpisode.fileSize == 0)
                    downSize = FileUtils.byteCountToDisplaySize(fileSize);
                else
                    downSize = FileUtils.byteCountToDisplaySize(myEpisode.fileSize);
            } else
            {
                holder.txtDownload.setTextColor(Color.GRAY);

                String filePath = anime.name + "/" + myEpisode.fileName + ".mp4";
                // Any other positive state reads the partial ".download" file and shows its share
                // of the expected size.
                long fileSize = AppHelper.getFileSize(filePath + ".download", AppHelper.downloadDir);

                if (fileSize == 0)
                    downSize = "0%";
                else if (myEpisode.fileSize == 0)
                    downSize = "---%";
                else
                    downSize = (fileSize * 100) / myEpisode.fileSize + "%";
            }

            holder.txtDownload.setText(downSize);
        } else
        {
            holder.txtDownload.setText("");
        }

        // Read episodes are dimmed and normal weight; unread ones are bold at full opacity.
        if (myEpisode.read)
        {
            holder.txtEpisodeName.setTypeface(null, Typeface.NORMAL);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);

            holder.txtEpisodeName.setAlpha(0.5F);
            holder.txtEpisodeDetail.setAlpha(0.5F);
            holder.txtDownload.setAlpha(0.5F);
        } else
        {
            holder.txtEpisodeName.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);

            holder.txtEpisodeName.setAlpha(1F);
            holder.txtEpisodeDetail.setAlpha(1F);
            holder.txtDownload.setAlpha(1F);
        }

        // Colors are resolved from the current theme on each bind, so selection and focus
        // highlights follow the active theme.
        Resources.Theme theme = context.getTheme();

        // theme
        TypedValue colorValue = new TypedValue();
        TypedValue colorValue1 = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, colorValue, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, colorValue1, true);

        int backgroundColor = colorValue.data;
        int bgSelectedColor = colorValue1.data;

        if (position == selected_position)
            holder.contentLayout.setBackgroundColor(bgSelectedColor);
        else
            holder.contentLayout.setBackgroundColor(backgroundColor);

        // Captured episode index used by the click handlers below to index anime.episodes.
        final int itemPosition = position;

        btnRead.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);

                ImageButton btnRead = (ImageButton) v;
                // Marking read edits the in-memory anime and calls AnimeStorage.update; marking
                // unread goes through reloadAnime and saves that result instead.
                if ((int) btnRead.getTag() == 0)
                {
                    btnRead.setImageResource(R.drawable.read_icon);
                    btnRead.setTag(1);

                    anime.episodes.get(itemPosition).read = true;
                    AnimeStorage.update(anime);
                } else
                {
                    btnRead.setImageResource(R.drawable.unread_icon);
                    btnRead.setTag(0);

                    Anime updateAnime = AppHelper.getInstance().reloadAnime(anime);
                    updateAnime.episodes.get(itemPosition).read = false;
                    AnimeStorage.save(updateAnime);
                }

                // The loading-row offset is added back to turn the episode index into an adapter
                // position.
                notifyItemChanged(itemPosition + (isLoading ? 1 : 0));
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                YoYo.with(Techniques.Shake).duration(500).playOn(v);

                try
                {
                    // Works on the stored copy when one loads, otherwise on the in-memory anime.
                    Anime updateAnime = AnimeStorage.load(anime.name);
                    if (updateAnime == null)
                        updateAnime = anime;

                    // delete file
                    Anime.Episode2 myEpisode = updateAnime.episodes.get(itemPosition);
                    myEpisode.downloadState = 0;
                    myEpisode.downloadedBytes = 0;
                    myEpisode.parts.clear();

                    String filePath = AppHelper.downloadDir + "/" + updateAnime.name + "/" + myEpisode.fileName + ".mp4";
                    // Removes every run of characters outside the allowed character class from the
                    // path before deleting.
                    filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                    // forceDelete throws when the ".download" file is missing. This inner catch lets
                    // the state reset still be saved.
                    try
                    {
                        FileUtils.deleteQuietly(new File(filePath));
                        // deleteQuietly removes the finished file without throwing, while
                        // forceDelete removes the partial ".download" file.
                        FileUtils.forceDelete(new File(filePath + ".download"));
                    } catch (Throwable e)
                    {
                        e.printStackTrace();
                    }

                    // remove from download
                    boolean allIdle = true;
                    // Stops at the first episode whose downloadState is still positive.
                    for (Anime.Episode2 episodeItem : updateAnime.episodes)
                    {
                        if (episodeItem.downloadState > 0)
                        {
                            allIdle = false;
                            break;
                        }
                    }

                    // Only when no episode has a positive downloadState is the anime dropped from
                    // AppHelper's downloads and from the stored "DOWNLOAD" list.
                    if (allIdle)
                    {
                        AppHelper.getInstance().removeDownload(updateAnime.name);

                        // remove from the download list
                        ArrayList<String> arrLocal = AppHelper.getInstance().getPreferences(context).getStringList("DOWNLOAD");
                        arrLocal.remove(updateAnime.name);
                        AppHelper.getInstance().getPreferences(context).putStringList("DOWNLOAD", arrLocal);
                    }

                    // save
                    AnimeStorage.save(updateAnime);

                    ((Detail) context).refreshData();
                } catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }
        });

        // item click event
        if (context instanceof Detail)
        {
            holder.contentLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                    setSelectedPos(itemPosition);

                    v.setBackgroundColor(bgSelectedColor);

                    ArrayList<String> recentArr = AppHelper.getInstance().getPreferences(context).getStringList("RECENT");

                    // Removing before inserting at index 0 keeps the anime once in "RECENT", at
                    // the front.
                    recentArr.remove(anime.name);
                    recentArr.add(0, anime.name);

                    AppHelper.getInstance().getPreferences(context).putStringList("RECENT", recentArr);

                    AnimeStorage.save(anime);

                    // The anime is saved and placed in AppHelper.currentAnime before the Episode
                    // screen starts.
                    AppHelper.currentAnime = anime;

                    // start play
                    Intent itemEpisodes = new Intent(context, Episode.class);
                    // The Episode screen gets the episode index and the anime name as extras.
                    itemEpisodes.putExtra("iPosEpisode", itemPosition);
                    itemEpisodes.putExtra("AnimeName", anime.name);
                    safedkStartActivity(context, itemEpisodes);
                }
            });
        }

        // highlight on focus
        if (AppHelper.isFocusMode())
        {
            holder.contentLayout.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        v.setBackgroundColor(bgSelectedColor);
                    } else
                    {
                        v.setBackgroundColor(backgroundColor);
                    }
                }
            });
        }
    }

    public static void safedkStartActivity(Context context, Intent intent)
    {
        // Logs a fixed message through Logger, then starts the activity; a null intent returns
        // before any start.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        context.startActivity(intent);
    }

}
