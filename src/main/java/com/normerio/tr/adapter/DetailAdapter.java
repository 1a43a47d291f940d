/*
 * Fills a RecyclerView with one row per episode of a single Anime, plus a loading row at adapter
 * position 0 while isLoading is true, so during loading every adapter index is one ahead of its
 * episode index. onCreateViewHolder picks a layout from getItemViewType, and onBindViewHolder
 * fills each row with the name, details, download size or percentage, read styling, progress bar
 * and selection highlight. Swipe buttons on each row toggle the read flag or delete the downloaded
 * files, and both persist the change through AnimeStorage. When hosted by Detail, tapping a row
 * records the anime as most recent and opens Episode. Binding and the click handlers share
 * selected_position and isLoading.
 */
package com.normerio.tr.adapter;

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
import com.normerio.tr.activity.Detail;
import com.normerio.tr.activity.Episode;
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
    private Context context;
    /**
     * Episode index, not adapter index, of the highlighted row; onBindViewHolder compares it with
     * the position after the loading offset is removed.
     */
    private int selected_position;
    private Anime anime;
    /**
     * While true, an extra loading row sits at adapter index 0; getItemCount, getItemViewType,
     * onBindViewHolder and the read toggle all apply this one-row offset.
     */
    public boolean isLoading = true;

    public DetailAdapter(Context context, Anime anime, int selected_position) {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    /**
     * Only stores the index and notifies nothing, so other rows keep their old background until
     * they are bound again.
     */
    public void setSelectedPos(int selected_position) {
        this.selected_position = selected_position;
    }
    @Override
    public int getItemViewType(int position) {
        // Only position 0 during loading gets type 0, the loading layout; for example, loading
        // with 3 episodes gives types 0,1,1,1 for positions 0 to 3.
        return ( !isLoading || position != 0) ? 1 : 0 ;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final EpisodesHolder holder, final int index) {
        // Converts the adapter index to an episode index; the loading row becomes -1 and returns
        // at the bounds check, so it gets no episode binding.
        int position = index;
        if(isLoading) position = index - 1;
        if ((position >= anime.episodes.size())||(position<0))  return;
        final Anime.Episode2 episode = anime.episodes.get(position);
        if(episode==null) return;

        // Pull-out mode: dragging from the left reveals bottom_wrapper and from the right reveals
        // bottom_wrapper2.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));

        final ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = holder.swipeLayout.findViewById(R.id.btnRead);
        // Holders are recycled, so old listeners are cleared first; otherwise each rebind would
        // add another listener and the Tada animation would play once per earlier bind.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });
        // The tag mirrors the read state (1 read, 0 unread); the click handler below reads this
        // tag rather than episode.read.
        if(episode.read){
            btnRead.setImageResource(R.drawable.read_icon);
            btnRead.setTag(1);
        }
        else{
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }

        // A read episode with no recorded progress is shown as fully watched, and values above 1
        // are capped, e.g. 1.4 becomes 1.0.
        if((episode.progress == 0.0f && episode.read) || episode.progress > 1.0f) episode.progress = 1.0f;
        // Posted so it runs after layout, when readOffView has a measured height; the bar height
        // is that height times progress, e.g. 200 px × 0.25 = 50 px.
        holder.readView.post(() -> {
            int height  = (int) (holder.readOffView.getMeasuredHeight() * episode.progress);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            rlp.height = height;
            holder.readView.setLayoutParams(rlp);
        });


        // Removes the anime name from the file name; a short remainder such as "12" (five
        // characters or fewer) gets the localized episode label in front.
        String episodeName = episode.fileName.replace(anime.name, "").trim();
        if(episodeName.length() <= 5)
            episodeName = context.getString(R.string.value_episode_num) + " " + episodeName;

        holder.txtEpisodeName.setText(episodeName);

        // Shows "detail [subDetail]" when both are set, either one alone otherwise, and hides the
        // view when neither is set.
        if(!AppHelper.isNullOrEmpty(episode.detail)) {
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.detail);
            if(!AppHelper.isNullOrEmpty(episode.subDetail)) {
                String epDetail = episode.detail + " [" + episode.subDetail + "]";
                holder.txtEpisodeDetail.setText(epDetail);
            }
        }
        else if(!AppHelper.isNullOrEmpty(episode.subDetail)){
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.subDetail);
        }
        else{
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }

        // downloadState: 2 = finished, any other positive value = in progress
        if(episode.downloadState > 0){
            if(episode.downloadState==2){
                // Finished downloads show episode.fileSize, or the size of the .mp4 on disk when
                // fileSize is 0.
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                String sExt = ".mp4";
                long size = AppHelper.getFileSize(anime.name + "/" + episode.fileName + sExt, AppHelper.downloadDir);
                long total = episode.fileSize;
                String strSize;
                if (total == 0) strSize = FileUtils.byteCountToDisplaySize(size);
                else{
                    strSize = FileUtils.byteCountToDisplaySize(total);
                }
                holder.txtDownload.setText(strSize);
            }else {
                holder.txtDownload.setTextColor(Color.GRAY);
                String sExt = ".mp4";
                String sUrl = anime.name + "/" + episode.fileName + sExt;
                String strSize = "0%";
                // In progress: the size of the partial ".download" file as a percentage of
                // fileSize, e.g. 25 MB of 100 MB gives 25%; integer division truncates, and "---%"
                // shows when the total is unknown.
                long size = AppHelper.getFileSize(sUrl + ".download", AppHelper.downloadDir);
                if (size==0) strSize = "0%";
                else if(episode.fileSize==0) strSize = "---%";
                else {
                    long persen = (size * 100) / episode.fileSize;
                    strSize = "" + persen + "%" ;
                }
                holder.txtDownload.setText(strSize);
            }
        }
        else{
            holder.txtDownload.setText("");
        }
        // Both branches set every style so a recycled view never keeps the previous row's look.
        if(episode.read){
            holder.txtEpisodeName.setTypeface(null, Typeface.NORMAL);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);

            holder.txtEpisodeName.setAlpha(0.5f);
            holder.txtEpisodeDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        }
        else{
            holder.txtEpisodeName.setTypeface(null, Typeface.BOLD);
            holder.txtEpisodeDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);

            holder.txtEpisodeName.setAlpha(1);
            holder.txtEpisodeDetail.setAlpha(1);
            holder.txtDownload.setAlpha(1);
        }
        // The colors are resolved from the theme on every bind and captured by the click and focus
        // lambdas below.
        Resources.Theme theme = context.getTheme();
        TypedValue typedValueBgColor = new TypedValue();
        TypedValue typedValueFgColor = new TypedValue();
        theme.resolveAttribute(R.attr.backgroundColor, typedValueBgColor, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, typedValueFgColor, true);
        int backgroundColor = typedValueBgColor.data;
        int foregroundColor = typedValueFgColor.data;
        if(position == selected_position)
            holder.contentLayout.setBackgroundColor(foregroundColor);
        else
            holder.contentLayout.setBackgroundColor(backgroundColor);
        // Episode index captured by the listeners; notifyItemChanged adds the loading offset back
        // to reach the adapter position.
        final int iPosition = position;
        btnRead.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            int tag = (int) btnRead.getTag();
            // Marking read changes this adapter's anime and calls AnimeStorage.update; marking
            // unread changes the object returned by findAnime and stores it with save.
            if(tag==0){
                btnRead.setImageResource(R.drawable.read_icon);
                btnRead.setTag(1);

                anime.episodes.get(iPosition).read = true;
                AnimeStorage.update(anime);
            }
            else{
                btnRead.setImageResource(R.drawable.unread_icon);
                btnRead.setTag(0);
                Anime objectNew = AppHelper.getInstance().findAnime(anime);
                objectNew.episodes.get(iPosition).read = false;
                AnimeStorage.save(objectNew);
            }
            notifyItemChanged(iPosition + (isLoading ? 1 : 0));
        });

        btnDelete.setOnClickListener(v -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(v);
            try {
                // Uses the stored copy looked up by name, falling back to the adapter's anime when
                // nothing is stored.
                Anime objectnew = AnimeStorage.get(anime.name);
                if(objectnew==null){
                    objectnew = anime;
                }

                // Resets the episode's download fields so the next bind shows no download text.
                objectnew.episodes.get(iPosition).downloadState = 0;
                objectnew.episodes.get(iPosition).downloadedBytes = 0;
                objectnew.episodes.get(iPosition).parts.clear();

                String myDir = AppHelper.downloadDir + "/";
                // The regex drops every character that is not a word character, a Cyrillic letter,
                // a digit, '_', '/', '.' or '-', so spaces in names are removed from the path.
                String downloadedPath = (myDir + objectnew.name + "/" + objectnew.episodes.get(iPosition).fileName + ".mp4").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                // forceDelete throws when the ".download" file does not exist. This inner catch keeps that from
                // skipping the reset and save below.
                try {
                    File file = new File(downloadedPath);
                    // deleteQuietly does not throw when the .mp4 is missing.
                    FileUtils.deleteQuietly(file);
                    file = new File(downloadedPath + ".download");
                    FileUtils.forceDelete(file);
                }
                catch (Throwable e){
                    e.printStackTrace();
                }
                // drop the anime from the download list once none of its episodes is downloaded
                boolean iLast = true;
                // Stops at the first episode that is still downloading or already downloaded.
                for (Anime.Episode2 ep: objectnew.episodes) {
                    if(ep.downloadState > 0){
                        iLast = false;
                        break;
                    }
                }
                if(iLast){
                    // Removes the name both from AppHelper's download list and from the "DOWNLOAD"
                    // string list in prefs.
                    AppHelper.getInstance().removeDownload(objectnew.name);
                    final ArrayList<String> downloads = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    downloads.remove(objectnew.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", downloads);
                }

                // The save happens before the cast below, so it is stored even if context is not a
                // Detail and the outer catch takes the ClassCastException.
                AnimeStorage.save(objectnew);

                ((Detail) context).refreshData();
            }
            catch (Throwable e){
                e.printStackTrace();
            }
        });
        // Row taps are wired only when the host is Detail; otherwise the row has no click action.
        if(context instanceof  Detail){
            holder.contentLayout.setOnClickListener((v) -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);
                // No notify is issued, so this row is painted directly and the previously selected
                // row keeps its highlight until it is rebound.
                setSelectedPos(iPosition);
                v.setBackgroundColor(foregroundColor);

                // Removing and then inserting at 0 keeps the name unique and first, e.g. [A,B,C]
                // becomes [B,A,C] after tapping B.
                final ArrayList<String> recentList = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                recentList.remove(anime.name);
                recentList.add(0, anime.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", recentList);

                AnimeStorage.save(anime);

                // Set before launching; Episode also receives the episode index and the anime name
                // as extras.
                AppHelper.currentAnime = anime;

                Intent myIntent = new Intent(context, Episode.class);
                myIntent.putExtra("iPosEpisode", iPosition);
                myIntent.putExtra("AnimeName", anime.name);
                startActivity(context, myIntent);
            });
        }

        if(AppHelper.isTv()){
            // On TV the highlight follows focus: the focused row uses the selected color and any
            // other row the normal background.
            holder.contentLayout.setOnFocusChangeListener((v, iFoces) -> {
                if(iFoces){
                    v.setBackgroundColor(foregroundColor);
                }
                else{
                    v.setBackgroundColor(backgroundColor);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Episodes plus the loading row while loading, e.g. 10 episodes give 11 items.
        return ((anime.episodes.size() + (isLoading ? 1 : 0)));
    }

    @NonNull
    @Override
    public EpisodesHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // Type 1 inflates the episode cell with the adapter's context; the loading row gets a
        // holder built with a null context.
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            return new EpisodesHolder(context, itemView);
        }
        else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            return new EpisodesHolder(null, itemView);
        }
    }

    // Logs the call and starts the activity, ignoring a null intent
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
