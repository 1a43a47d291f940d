/*
 * Binds an anime's episode list to a RecyclerView, with an optional loading row at the top while
 * isLoading is true. Each episode row is a swipe layout with read-toggle and delete buttons, a
 * progress bar whose height follows episode.progress, a title derived from the file name, and a
 * download status line. Button clicks write changes through AnimeStorage and the app preferences,
 * and then refresh the row or ask the Detail activity to reload. Tapping a row marks it selected,
 * moves the anime to the front of the recent list and opens the Episode activity.
 */
package com.normerio.pt.adapter;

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
import com.normerio.pt.activity.Detail;
import com.normerio.pt.activity.Episode;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import core.AnimeStorage;

import org.apache.commons.io.FileUtils;

/**
 * Holds the Anime whose episodes list is indexed directly by adapter positions, shifted by one
 * while the loading row is shown.
 */
public class DetailAdapter extends RecyclerView.Adapter<EpisodesHolder> {
    private Context context;
    private Anime anime;
    /**
     * Index into anime.episodes, not an adapter position, so it is compared against the shifted
     * index in onBindViewHolder.
     */
    private int selected_position;
    /**
     * Callers that change this must notify the adapter, because item count, view types and the
     * position offset all depend on it.
     */
    public boolean isLoading = true;

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public DetailAdapter(Context c, Anime _anime, int _selected_position) {
        context = c;
        anime = _anime;
        selected_position = _selected_position;
    }

    @Override
    public int getItemCount() {
        // For example, 10 episodes while loading gives 11 rows, and 10 once loading ends.
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the loading row, which only exists at position 0. Every other row is type 1,
        // the episode cell used by onCreateViewHolder.
        if (isLoading && position == 0)
            return 0;
        else
            return 1;
    }

    public void setSelectedPos(int _selected_position) {
        selected_position = _selected_position;
    }

    @Override
    public void onBindViewHolder(final @NonNull EpisodesHolder holder, final int position) {
        // While loading, adapter position 1 maps to episode 0, so the index is shifted down by
        // one.
        int _position = position;
        if (isLoading)
            _position--;

        // The loading row (index -1) and any stale position beyond the list are left unbound.
        if (_position >= anime.episodes.size() || _position < 0)
            return;

        final int iPosEpisode = _position;
        final Anime.Episode2 episode = anime.episodes.get(_position);

        if (episode == null) return;

        // #region Setup edit and delete buttons
        final SwipeLayout rowLayout = holder.swipeLayout;
        rowLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        rowLayout.setClickToClose(true);
        rowLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        rowLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper2));
        final ImageButton btnDelete = rowLayout.findViewById(R.id.btnDelete);
        final ImageButton btnRead = rowLayout.findViewById(R.id.btnRead);

        // Holders are recycled, so old listeners are cleared first; otherwise each bind would add
        // another animation listener.
        rowLayout.removeAllSwipeListener();
        rowLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnDelete));
                YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
            }
        });

        //Check mark read/unread
        if (episode.read) {
            btnRead.setImageResource(R.drawable.read_icon);
            // The tag stores the current read state, and the click handler reads it to decide
            // which way to toggle.
            btnRead.setTag(1);
        } else {
            btnRead.setImageResource(R.drawable.unread_icon);
            btnRead.setTag(0);
        }
        // #endregion

        // #region Show processbar + mark read
        if ((episode.progress == 0.0f && episode.read) || episode.progress > 1.0f) {
            episode.progress = 1.0f;
        }
        // Posted so readOffView has been measured. With a measured height of 80 px and progress
        // 0.25, the read bar becomes 20 px tall.
        holder.readView.post(() -> {
            int newHeight = (int) ((holder.readOffView.getMeasuredHeight()) * episode.progress);
            RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            newLayoutParams.height = newHeight;
            holder.readView.setLayoutParams(newLayoutParams);
        });
        // #endregion

        // #region Setup title and download state
        String txtEpMV = episode.fileName.replace(anime.name, "").trim();
        // Drops everything before the episode label, so "Show S1 Ep 5" keeps only the label
        // onward. The label string is used as a regular expression here.
        txtEpMV = txtEpMV.replaceAll(".*" + context.getString(R.string.value_episode_num), context.getString(R.string.value_episode_num)).trim();
        // Short leftovers such as "12" get the episode label prefixed so the title is not a bare
        // number.
        if (txtEpMV.length() <= 5)
            txtEpMV = context.getString(R.string.value_episode_num) + " " + txtEpMV;
        holder.txtEpisodeName.setText(txtEpMV);
        if (!AppHelper.isNullOrEmpty(episode.detail)){
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.detail);
            if (!AppHelper.isNullOrEmpty(episode.subDetail))
                holder.txtEpisodeDetail.setText(episode.detail + " [" + episode.subDetail + "]");
        }
        else if (!AppHelper.isNullOrEmpty(episode.subDetail)){
            holder.txtEpisodeDetail.setVisibility(View.VISIBLE);
            holder.txtEpisodeDetail.setText(episode.subDetail);
        } else {
            holder.txtEpisodeDetail.setVisibility(View.GONE);
        }
        // A downloadState of 2 shows the finished size in colour. Any other positive state shows a
        // percentage computed from the partial ".download" file.
        if (episode.downloadState > 0) {
            String txtDL = "";
            if (episode.downloadState == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
                long dlSize = AppHelper.getFileSize( anime.name + "/" + episode.fileName + ".mp4", AppHelper.downloadDir);
                // Falls back to the size measured on disk when no expected size has been stored.
                if (episode.fileSize == 0)
                    txtDL = FileUtils.byteCountToDisplaySize(dlSize);
                else
                    txtDL = FileUtils.byteCountToDisplaySize(episode.fileSize);
            } else {
                holder.txtDownload.setTextColor(Color.GRAY);
                String epPath = anime.name + "/" + episode.fileName + ".mp4";
                long dlSize = AppHelper.getFileSize(epPath + ".download", AppHelper.downloadDir);
                if (dlSize == 0)
                    txtDL = "0%";
                else if (episode.fileSize == 0)
                    txtDL = "---%";
                else
                    txtDL = ((dlSize * 100) / episode.fileSize) + "%";
            }
            holder.txtDownload.setText(txtDL);
        } else {
            holder.txtDownload.setText("");
        }

        // Read episodes are dimmed to half opacity with normal weight, while unread ones are bold
        // and fully opaque.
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
            holder.txtEpisodeName.setAlpha(1.0f);
            holder.txtEpisodeDetail.setAlpha(1.0f);
            holder.txtDownload.setAlpha(1.0f);
        }
        // #endregion

        // #region Detect selected episode
        Resources.Theme theme = context.getTheme();
        final TypedValue backgroundColor_TV = new TypedValue();
        final TypedValue bgSelectedColor_TV = new TypedValue();
        // Colours come from the current theme so selection and the normal background follow it.
        // Both are kept for the click and focus listeners below.
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor_TV, true);
        theme.resolveAttribute(R.attr.bgSelectedColor, bgSelectedColor_TV, true);
        final int backgroundColor_color = backgroundColor_TV.data;
        final int bgSelectedColor_color = bgSelectedColor_TV.data;
        if (_position == selected_position)
            holder.contentLayout.setBackgroundColor(bgSelectedColor_color);
        else
            holder.contentLayout.setBackgroundColor(backgroundColor_color);
        // #endregion

        // #region Buttons onClick
        btnRead.setOnClickListener(viewBtn -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(viewBtn);
            ImageButton imgBtnUnread = (ImageButton) viewBtn;
            // Tag 0 means unread: the row becomes read on the adapter's own anime, which is then
            // passed to AnimeStorage.update.
            if (((int) imgBtnUnread.getTag()) == 0) {
                imgBtnUnread.setImageResource(R.drawable.read_icon);
                imgBtnUnread.setTag(1);

                anime.episodes.get(iPosEpisode).read = true;
                AnimeStorage.update(anime);
            } else {
                imgBtnUnread.setImageResource(R.drawable.unread_icon);
                imgBtnUnread.setTag(0);

                // Unread path: reloads the anime, clears the flag on that reloaded copy and saves
                // it.
                Anime tmpAnime = AppHelper.getInstance().reloadAnime(anime);
                tmpAnime.episodes.get(iPosEpisode).read = false;
                AnimeStorage.save(tmpAnime);
            }

            // Converts the episode index back to an adapter position by adding the loading-row
            // offset.
            notifyItemChanged(iPosEpisode + (isLoading ? 1 : 0));
        });
        btnDelete.setOnClickListener(btnView -> {
            YoYo.with(Techniques.Shake).duration(500).playOn(btnView);

            // Stays true only if no episode in the reloaded anime still has a positive
            // downloadState after this one is reset.
            boolean noneDLing = true;
            try {
                // Works on the stored copy when one loads, so the saved state is not overwritten
                // by this adapter's possibly older object.
                Anime tmpAnime = AnimeStorage.load(anime.name);
                if (tmpAnime == null)
                    tmpAnime = anime;

                Anime.Episode2 ep = tmpAnime.episodes.get(iPosEpisode);
                ep.downloadState = 0;
                ep.downloadedBytes = 0;
                ep.parts.clear();

                String src = AppHelper.downloadDir + "/" + tmpAnime.name + "/" + ep.fileName + ".mp4";
                // Strips every character from the path except word characters, Cyrillic letters,
                // digits, underscore, slash, dot and hyphen before deleting the files.
                src = src.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                try {
                    FileUtils.deleteQuietly(new File(src));
                    // forceDelete throws when the partial file is absent; the inner catch keeps
                    // that from skipping the save and refresh below.
                    FileUtils.forceDelete(new File(src + ".download"));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                for (Anime.Episode2 otherEpisode : tmpAnime.episodes) {
                    if (otherEpisode.downloadState > 0) {
                        noneDLing = false;
                        break;
                    }
                }
                // When no downloads remain for this anime, it is dropped from the download manager
                // and from the "DOWNLOAD" preference list.
                if (noneDLing) {
                    AppHelper.getInstance().removeDownload(tmpAnime.name);
                    ArrayList<String> dlAnimes = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    dlAnimes.remove(tmpAnime.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", dlAnimes);
                }

                AnimeStorage.save(tmpAnime);
                ((Detail) context).refreshData();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        });

        //Click item list
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(viewSl -> {
                YoYo.with(Techniques.Shake).duration(200).playOn(holder.itemView);

                // Only the tapped view is recoloured here; other rows pick up the new selection
                // the next time they are bound.
                setSelectedPos(iPosEpisode);
                viewSl.setBackgroundColor(bgSelectedColor_color);

                // Moves the anime to the front of the recent list without duplicating it, so [A,
                // B, C] becomes [B, A, C] when B is tapped.
                ArrayList<String> recentAnimes = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                recentAnimes.remove(anime.name);
                recentAnimes.add(0, anime.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", recentAnimes);
                AnimeStorage.save(anime);

                // Sets the shared current anime before launching Episode, which also receives the
                // episode index and anime name as extras.
                AppHelper.currentAnime = anime;
                Intent I = new Intent(context, Episode.class);
                I.putExtra("iPosEpisode", iPosEpisode);
                I.putExtra("AnimeName", anime.name);
                startActivitySafely(context, I);
            });
        }
        // On TV, focus replaces touch selection as the cue, switching between the selected colour
        // and the normal background.
        if (AppHelper.isTv()) {
            holder.contentLayout.setOnFocusChangeListener((view, b) -> {
                if (b)
                    view.setBackgroundColor(bgSelectedColor_color);
                else
                    view.setBackgroundColor(backgroundColor_color);
            });
        }
        // #endregion
    }

    @Override
    public EpisodesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        EpisodesHolder vh;
        // Type 1 inflates the swipeable episode cell. Type 0 inflates the loading row, whose
        // holder gets a null context.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_detail, parent, false);
            vh = new EpisodesHolder(context, v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
            vh = new EpisodesHolder(null, v);
        }
        return vh;
    }

    // Logs the call and starts the activity unless the intent is null
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
