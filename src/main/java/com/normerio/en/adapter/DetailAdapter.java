/*
 * Shows an anime's episodes in a RecyclerView, with an optional loading row at the top while
 * isLoading is true. Each episode row is a swipe layout with a read/unread toggle and a delete
 * button, a bar showing watch progress, a download status label and a highlight for the selected
 * episode. Clicks write changes through AnimeStorage and the app's preference lists, and a tap on
 * a row opens the Episode screen. isLoading is shared by every method, because it shifts each
 * adapter position one past its episode index.
 */
package com.normerio.en.adapter;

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
import com.normerio.en.activity.Detail;
import com.normerio.en.activity.Episode;
import com.normerio.module.Anime;
import com.normerio.module.EpisodesHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.safedk.android.utils.Logger;

import core.AnimeStorage;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class DetailAdapter extends  RecyclerView.Adapter<EpisodesHolder>
{
    /**
     * While true, adapter position 0 is a loading row and each episode sits one position later;
     * getItemCount, getItemViewType, onBindViewHolder and the read toggle all apply this one-row
     * shift.
     */
    public boolean isLoading=true;

    private Context context;
    /**
     * Holds an episode index, not an adapter position, so it matches the shifted pos computed in
     * onBindViewHolder.
     */
    private int selected_position;
    private Anime anime;
    public DetailAdapter(Context context, Anime anime,int selected_position){
        super();
        this.context=context;
        this.anime=anime;
        this.selected_position=selected_position;
    }



    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is only the first row while loading; with 3 episodes and isLoading true there are
        // 4 rows, with types 0, 1, 1, 1.
        return isLoading&&position==0?0:1;
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public int getItemCount()
    {
        // Adds one row for the loading cell, so the count is episodes plus 1 while loading.
        return anime.episodes.size()+(isLoading?1:0);
    }

    public void setSelectedPos(int pos)
    {
        // Nothing is notified here, so rows already drawn keep their old background until they are
        // bound again.
        selected_position = pos;

    }

    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        if(viewType==1)
        {
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_detail, viewGroup, false);
            return new EpisodesHolder(context, itemView);
        }
        else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading, viewGroup, false);
            // The loading row carries no context, and onBindViewHolder returns early for it before
            // touching any episode view.
            EpisodesHolder vh = new EpisodesHolder(null, v);
            return vh;
        }

    }



    @Override
    public void onBindViewHolder(@NonNull final EpisodesHolder holder, int position)
    {
        // Turns the adapter position into an episode index; the loading row at 0 becomes -1 and is
        // rejected by the next check.
        if(isLoading){position--;}
        if(position>=anime.episodes.size()||position<0) return;
        Anime.Episode2 ep  = anime.episodes.get(position);
        if(ep==null) return;

        final int pos=position;



        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);


        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so old listeners are cleared first; otherwise each bind would
        // stack one more animation listener.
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

        if(ep.read){
            btnRead.setImageResource(R.drawable.read_icon);
            // The tag mirrors the read flag, and the click handler below reads it to decide which
            // way to toggle.
            btnRead.setTag(1);
        }else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }

        float p = ep.progress;

        // Parsed as (p==0 && read) || p>1, so a read episode with no progress, or a progress over
        // the limit such as 1.3, is set to exactly 1.
        if(p==0 && ep.read || p>1){
            //assume that this episode has already been viewed
            ep.progress=1;
        }
        // the progress bar height follows the watched fraction of the episode
        holder.readView.post(() -> {
            // Runs after layout so readOffView has a measured height; a height of 100 px and
            // progress 0.4 give a 40 px bar.
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params1.height = (int)(holder.readOffView.getMeasuredHeight()*ep.progress);
            holder.readView.setLayoutParams(params1);
        });

        // Strips the anime name, then the greedy pattern drops everything before the last
        // occurrence of the episode label, keeping the label and what follows it.
        String strVal = ep.fileName.replace(anime.name,"").trim().replaceAll(".*"+ context.getString(R.string.value_episode_num),context.getString(R.string.value_episode_num)).trim();
        // A result of five characters or fewer, such as a bare number, gets the episode label put
        // in front of it.
        if(strVal.length()<=5)
            strVal = context.getString(R.string.value_episode_num) + " " + strVal;
            holder.txtEpisodeName.setText(strVal);
        if(!AppHelper.isNullOrEmpty(ep.detail))
        {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(ep.detail);

            if(!AppHelper.isNullOrEmpty(ep.subDetail))
            {
                strVal = ep.detail +" [" + ep.subDetail+"]";
                holder.txtEpisodeDetail.setText(strVal);
            }
        }
        else if(!AppHelper.isNullOrEmpty(ep.subDetail))
        {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(ep.subDetail);
        }
        else{
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }
        // Any state above 0 shows a label; state 2 is treated as finished and every other positive
        // state as still in progress.
        if (ep.downloadState > 0)
        {
            // Status 2 shows the size of the finished file. It falls back to the size on disk when
            // fileSize is 0.
            if(ep.downloadState == 2){
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                String path = anime.name +"/" + ep.fileName + ".mp4";
                long downloaded =  AppHelper.getFileSize(path, AppHelper.downloadDir);
                long total = ep.fileSize;
                if(total==0){
                    strVal = FileUtils.byteCountToDisplaySize(downloaded);
                }else {
                    strVal = FileUtils.byteCountToDisplaySize(total);
                }
            }else {
                // In-progress downloads are measured from the partial file, which has ".download"
                // added after ".mp4".
                holder.txtDownload.setTextColor(Color.GRAY);
                String path = anime.name +"/" + ep.fileName + ".mp4";
                long downloaded =  AppHelper.getFileSize(path + ".download", AppHelper.downloadDir);
                long total = ep.fileSize;
                if(downloaded==0){
                    strVal = "0%";
                }else if(total==0){
                    strVal = "---%";
                }else {
                    // Multiplies before dividing, in long arithmetic, so 25,000,000 of 100,000,000
                    // bytes gives 25%; a plain int product of large sizes could overflow.
                    strVal = (downloaded * 100 / total) + "%";
                }
            }

            holder.txtDownload.setText(strVal);
        }
        else
            holder.txtDownload.setText("");

        // Read episodes are drawn normal and faded to half opacity, and unread ones bold and fully
        // opaque; both branches set every field because holders are reused.
        if(ep.read)
        {
            holder.txtEpisodeName.setTypeface(null, Typeface.NORMAL);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);
            holder.txtEpisodeName.setAlpha(0.5f);
            holder.txtEpisodeDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        }
        else
        {
            holder.txtEpisodeName.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeName.setAlpha(1f);
            holder.txtEpisodeDetail.setAlpha(1f);
            holder.txtDownload.setAlpha(1f);
        }

        Resources.Theme theme = context.getTheme();
        TypedValue value = new TypedValue();
        TypedValue newValue = new TypedValue();
        // Resolves both theme colors on every bind; the finals below are captured by the click and
        // focus listeners.
        theme.resolveAttribute (R.attr.backgroundColor, value, true);
        theme.resolveAttribute (R.attr.bgSelectedColor, newValue, true);
        final int bgColor=value.data;
        final int bgSelectColor = newValue.data;

        if(pos== selected_position)
            holder.contentLayout.setBackgroundColor(bgSelectColor);
        else{
            holder.contentLayout.setBackgroundColor(bgColor);
        }

        btnRead.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            ImageButton b = (ImageButton)view;
            int  btnTag = (Integer)b.getTag();
            if (btnTag == 0){
                b.setImageResource(R.drawable.read_icon);
                b.setTag(1);
                // Marking as read changes the adapter's own anime object and stores it with
                // AnimeStorage.update.
                anime.episodes.get(pos).read = true;

                AnimeStorage.update(anime);

            }
            else {
                b.setImageResource(R.drawable.unread_icon);
                b.setTag(0);

                // Marking as unread reloads the anime through AppHelper, clears the flag on that
                // returned object and saves it.
                Anime i = AppHelper.getInstance().reloadAnime(anime);
                i.episodes.get(pos).read = false;
                AnimeStorage.save(i);
            }

            // Adds the loading row back to turn the episode index into an adapter position.
            notifyItemChanged(pos + (isLoading ? 1 : 0));
        });

        btnDelete.setOnClickListener(view -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(view);
            try
            {
                // Prefers the stored copy of the anime and uses the adapter's object only when
                // storage has none.
                Anime i = AnimeStorage.find(anime.name);
                if(i==null) i = anime;
                Anime.Episode2 episode = i.episodes.get(pos);
                episode.downloadState = 0;
                episode.downloadedBytes = 0;
                episode.parts.clear();
                String path = AppHelper.downloadDir+"/" + i.name+"/"+episode.fileName+".mp4";
                // Removes every character that is not a word character, a Cyrillic letter, a
                // digit, underscore, slash, dot or hyphen.
                path = path.replaceAll("[^\\wа-яА-Я0-9_/.-]+","");
                try
                {
                    // deleteQuietly ignores a missing finished file, but forceDelete throws when
                    // the partial file is absent; the inner catch keeps that from skipping the
                    // cleanup below.
                    FileUtils.deleteQuietly(new File(path));
                    FileUtils.forceDelete(new File(path+".download"));
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
                // The anime's download entry and its name in the "DOWNLOAD" list are removed only
                // once no episode has a download state above 0.
                boolean deleteAll = true;
                for (Anime.Episode2 other : i.episodes)
                {
                    if(other.downloadState>0){
                        deleteAll = false;
                        break;
                    }
                }
                if(deleteAll)
                {
                    AppHelper.getInstance().removeDownloadEntry(i.name);
                    ArrayList<String> downloads = AppHelper.getInstance().getPrefs(context).getList("DOWNLOAD");
                    downloads.remove(i.name);
                    AppHelper.getInstance().getPrefs(context).putList("DOWNLOAD", downloads);
                }
                // Saves before asking the screen to reload, so the refresh reads the cleared
                // state; a failure here, including a context that is not Detail, is caught by the
                // outer handler.
                AnimeStorage.save(i);
                ((Detail)context).refreshData();
            }catch (Throwable e)
            {
                e.printStackTrace();
            }

        });

        // Row taps are wired only when the host is the Detail screen.
        if(context instanceof Detail){
            holder.contentLayout.setOnClickListener(view -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                setSelectedPos(pos);
                // Colors the tapped view at once, because setSelectedPos does not redraw the rows.
                view.setBackgroundColor(bgSelectColor);
                ArrayList<String> recentList = AppHelper.getInstance().getPrefs(context).getList("RECENT");
                // Removing the name before inserting it at index 0 moves the anime to the front of
                // "RECENT" instead of listing it twice.
                recentList.remove(anime.name);
                recentList.add(0,anime.name);
                AppHelper.getInstance().getPrefs(context).putList("RECENT", recentList);
                AnimeStorage.save(anime);
                // The Episode screen gets the episode index and anime name as extras, with
                // currentAnime set just before it starts.
                AppHelper.currentAnime = anime;
                Intent i = new Intent(context, Episode.class);
                i.putExtra("iPosEpisode",pos);
                i.putExtra("AnimeName",anime.name);
                startActivitySafely(context, i);
            });
        }
        // In TV mode the highlight follows focus, so the row gets the selected color while focused
        // and the normal color otherwise.
        if(AppHelper.isTvMode()){
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus){
                    v.setBackgroundColor(bgSelectColor);

                }else {
                    v.setBackgroundColor(bgColor);
                }
            });
        }
    }

    /**
     * Logs the call, then starts the activity; a null intent returns without starting anything.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
