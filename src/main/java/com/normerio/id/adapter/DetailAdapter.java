package com.normerio.id.adapter;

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
import com.normerio.id.activity.Detail;
import com.normerio.id.activity.Episode;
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

/**
 * Lists an anime's episodes, with an optional loading row at the top; each episode row can swipe
 * open to reveal delete and read/unread buttons.
 */
public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {

    /**
     * While true, adapter position 0 is the loading row, and every episode sits one position later
     * than its index in anime.episodes.
     */
    public boolean isLoading = true;
    private Context context;
    private Anime anime;
    /**
     * This is an index into anime.episodes, not an adapter position; it is compared with the
     * shifted index in onBindViewHolder.
     */
    private int selected_position;

    public DetailAdapter(Context context, Anime anime, int selected_position) {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    @Override
    public int getItemCount() {
        int offset = isLoading ? 1 : 0;
        return anime.episodes.size() + offset;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the loading row and 1 is an episode cell; onCreateViewHolder picks the
        // layout by these values.
        if (isLoading && position == 0) {
            return 0;
        }
        return 1;
    }

    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodesHolder holder, int position) {
        if (isLoading) {
            // This turns the adapter position into an episode index by undoing the loading-row
            // offset; the loading row itself becomes -1 and is skipped below.
            position--;
        }
        if (position >= anime.episodes.size() || position < 0) {
            return;
        }
        final int i = position;
        Anime.Episode2 ep = anime.episodes.get(i);
        if (ep == null) return;

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        //add listener
        ImageButton imgDel = holder.swipeLayout.findViewById(R.id.btnDelete);
        ImageButton imgRead = holder.swipeLayout.findViewById(R.id.btnRead);
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnRead));

            }
        });
        if (ep.read) {
            imgRead.setImageResource(R.drawable.read_icon);
            imgRead.setTag(1);
        } else {
            imgRead.setImageResource(R.drawable.unread_icon);
            imgRead.setTag(0);
        }
        // && binds tighter than ||, so a read episode with no progress shows a full bar, and any
        // progress above 1 is capped at 1.
        if(ep.progress == 0 && ep.read || ep.progress > 1) ep.progress = 1;
        // This is posted so readOffView has been measured first. The bar height is that height
        // times progress, e.g. 200 px * 0.25 = 50 px.
        holder.readView.post(new Runnable() {
            @Override
            public void run() {
                int h = (int)(holder.readOffView.getMeasuredHeight() * ep.progress);
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
                lp1.height = h;
                
                holder.readView.setLayoutParams(lp1);
            }
        });
        String epName = ep.fileName.replace(anime.name, "").trim();
        epName = epName.replace(anime.name.replaceAll("\\(.*\\)",""),"").trim();
        String keyName = context.getString(R.string.value_episode_num);
        // The greedy ".*" drops everything before the last occurrence of keyName, keeping keyName
        // and what follows.
        String epNum = epName.replaceAll(".*"+keyName, keyName);
        // A short leftover such as "12" has no label yet, so it becomes keyName + " 12".
        if(epNum.length() <= 5) epNum = keyName+" "+epNum;

        holder.txtEpisodeName.setText(epNum);
        if (AppHelper.isEmpty(ep.detail)) {
            if (AppHelper.isEmpty(ep.subDetail)) {
                holder.txtEpisodeDetail.setVisibility(View.GONE);
            } else {
                holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
                holder.txtEpisodeDetail.setText(ep.subDetail);
            }
        } else {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(ep.detail);
            if (!AppHelper.isEmpty(ep.subDetail)) {
                String detail = ep.detail + " [" + ep.subDetail + "]";
                holder.txtEpisodeDetail.setText(detail);
            }
        }

        if (ep.downloadState > 0) {
            long fileSize = 0;
            String fileName = "";
            if (ep.downloadState == 2){
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                fileName = anime.name + "/" + ep.fileName + ".mp4";
                fileSize = AppHelper.getFileSize(fileName, AppHelper.downloadDir);
                String formattedSize = "";
                // When the total size is unknown (0), the size of the file on disk is shown
                // instead.
                if(ep.fileSize == 0){
                    formattedSize = FileUtils.byteCountToDisplaySize(fileSize);
                }else{
                    formattedSize = FileUtils.byteCountToDisplaySize(ep.fileSize);
                }
                holder.txtDownload.setText(formattedSize);
            } else{
                String resp = "";
                holder.txtDownload.setTextColor(Color.GRAY);
                fileName = anime.name + "/" + ep.fileName + ".mp4";
                fileSize = AppHelper.getFileSize(fileName+".download", AppHelper.downloadDir);
                if(fileSize == 0){
                    resp = "0%";
                } else if (ep.fileSize == 0){
                    resp = "---%";
                } else{
                    // fileSize is non-zero here. Integer division truncates, e.g. 1536 of 2048
                    // bytes gives 75%.
                    long percent = fileSize*100 / ep.fileSize;
                    resp = percent+"%";
                }
                holder.txtDownload.setText(resp);
            }
        } else {
            holder.txtDownload.setText("");
        }

        if (ep.read) {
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
        TypedValue outColor = new TypedValue();
        TypedValue outColor2 = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, outColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, outColor2, true);
        int backColor = outColor.data;
        int selectedColor = outColor2.data;
        if (i == selected_position) {
            holder.contentLayout.setBackgroundColor(selectedColor);
        } else {
            holder.contentLayout.setBackgroundColor(backColor);
        }

        imgRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            ImageButton btnRead = (ImageButton) v;
            // The tag is 0 or 1, set during binding, and flips with each click.
            int val = (int) btnRead.getTag();
            if (val == 0) {
                btnRead.setImageResource(R.drawable.read_icon);
                btnRead.setTag(1);
                Anime a = anime;
                a.episodes.get(i).read = true;
                AnimeStorage.save(a);
            } else {
                btnRead.setImageResource(R.drawable.unread_icon);
                btnRead.setTag(0);
                Anime a = AppHelper.getInstance().findAnime(anime);
                a.episodes.get(i).read = false;
                AnimeStorage.update(a);
            }
            notifyItemChanged(i + (isLoading ? 1 : 0));
        });

        imgDel.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);
            try {
                // The stored copy is used when one exists; otherwise the adapter's own anime is
                // changed.
                Anime a = AnimeStorage.load(anime.name);
                Anime anime11;
                if (a == null)
                    anime11 = anime;
                else
                    anime11 = a;
                anime11.episodes.get(i).downloadState = 0;
                anime11.episodes.get(i).downloadedBytes = 0;
                anime11.episodes.get(i).parts.clear();
                String path = AppHelper.downloadDir + "/" + anime11.name + "/" + anime11.episodes.get(i).fileName + ".mp4";
                // Only word characters, Cyrillic letters, digits and _ / . - are kept in the path
                // to delete.
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                // Each delete has its own try, so a missing finished file does not stop removal of
                // the partial ".download" file.
                try {
                    FileUtils.forceDelete(new File(path));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                try {
                    FileUtils.forceDelete(new File(path + ".download"));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                // The anime leaves the download list only when no episode still has a
                // downloadState above 0.
                boolean doRemove = true;
                for (Anime.Episode2 e2 : anime11.episodes) {
                    if (e2.downloadState > 0) doRemove = false;
                }
                if (doRemove) {
                    AppHelper.getInstance().removeDownload(anime11.name);
                    ArrayList<String> lstRecent = AppHelper.getInstance().getPreferences(context).getList("DOWNLOAD");
                    lstRecent.remove(anime11.name);
                    AppHelper.getInstance().getPreferences(context).putList("DOWNLOAD", lstRecent);
                }
                AnimeStorage.update(anime11);
                // If context is not a Detail, the cast throws and the outer catch swallows it. The
                // storage changes above have already been made by then.
                Detail d = (Detail) context;
                d.refreshData();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        });

        // Opening an episode is only wired when the adapter runs inside Detail.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(v -> {
                YoYo.with(Techniques.Shake)
                        .duration(200)
                        .playOn(holder.itemView);
                setSelectedPos(i);
                v.setBackgroundColor(selectedColor);
                //save recent
                ArrayList<String> lstRecent = AppHelper.getInstance().getPreferences(context).getList("RECENT");

                // Removing before inserting at 0 moves the anime to the front of the list without
                // creating a duplicate.
                lstRecent.remove(anime.name);
                lstRecent.add(0, anime.name);
                AppHelper.getInstance().getPreferences(context).putList("RECENT", lstRecent);
                AnimeStorage.update(anime);
                // This is set before launch; the intent carries the episode index, not the adapter
                // position.
                AppHelper.currentAnime = anime;
                Intent intent = new Intent(context, Episode.class);
                intent.putExtra("iPosEpisode", i);
                intent.putExtra("AnimeName", anime.name);
                startActivityLogged(context, intent);
            });
        }
        // With no touch input, the focused row gets the selected color and loses it on blur.
        if (AppHelper.isTvMode()) {
            holder.contentLayout.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(selectedColor);
                } else {
                    v.setBackgroundColor(backColor);
                }
            });
        }
    }

    @NonNull
    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EpisodesHolder viewHolder;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            viewHolder = new EpisodesHolder(context, v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            // The loading row's holder is built with a null context.
            viewHolder = new EpisodesHolder(null, v);
        }
        return viewHolder;
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
