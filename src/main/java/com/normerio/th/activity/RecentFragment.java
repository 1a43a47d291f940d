/*
 * Lists the titles in the stored "RECENT" list as Anime rows, optionally keeping only the titles
 * AnimeStorage reports as updated. Reading runs off the main thread in LoadAnimeTask on
 * AppHelper.executor; it holds the fragment weakly and hands its result to showData, which
 * replaces the contents of arrAnime, the list the adapter was built with. loadData cancels any
 * earlier task before creating a new one, so only the latest load delivers rows. onResume loads
 * only while the list is empty, and the options menu toggles the updated-only filter or clears the
 * stored list.
 */
package com.normerio.th.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.module.Anime;
import com.normerio.th.adapter.AnimeAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.core.AdsManager;
import core.AnimeStorage;

public class RecentFragment extends Fragment {
    /**
     * The one load task that can deliver rows; it is cancelled before being replaced and on
     * detach.
     */
    private LoadAnimeTask loadDataAsync;
    private AnimeAdapter animeAdapter;
    /**
     * Passed to the adapter, so clearing or filling it followed by a notify changes the visible
     * rows.
     */
    private ArrayList<Anime> arrAnime;
    private boolean isShowUpdateOnly = false;
    private RecyclerView animeListView;

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an earlier load cannot
     * overwrite a newer result.
     */
    private LoadAnimeTask loadData() {
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        return loadDataAsync = new LoadAnimeTask(this);
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }

    /**
     * Replaces rather than appends, so repeated loads never duplicate titles.
     */
    private void showData(ArrayList<Anime> result) {
        this.arrAnime.clear();
        this.arrAnime.addAll(result);
        animeAdapter.isLoading = false;
        this.animeAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and the adapter's data before reloading, so rows filtered out under the old
     * flag do not linger while the new load runs.
     */
    private void showUpdateOnly() {
        this.arrAnime.clear();
        this.animeAdapter.cleanData();
        this.animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppHelper.executor);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be Main; section 5 is what this screen reports to it.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(
                5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_recent, container,
                false);

        // Drops tasks queued on the shared executor that have not started yet; the cast requires
        // AppHelper.executor to be a ThreadPoolExecutor.
        this.setHasOptionsMenu(true);
        //Clear unfinished tasks
        ((ThreadPoolExecutor) AppHelper.executor).getQueue().clear();

        this.animeListView = (RecyclerView) rootView
                .findViewById(R.id.animeList);

        this.arrAnime = new ArrayList<Anime>();
        this.animeAdapter = new AnimeAdapter(this.getActivity(),
                this.arrAnime,
                -1,
                null);


        // Ads are attached to the list together with the adapter before the layout manager is set.
        AdsManager.showNativeAds(getActivity(),this.animeListView,animeAdapter);


        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));

        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(
                getContext(), 0
        ));


        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        return rootView;
    }

    @Override
    public void onDestroy() {
        AdsManager.destroyAdapter(this.animeListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AdsManager.destroyAdapter(this.animeListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Each tap flips the filter, sets the icon to full alpha when on and 100 when off, and
        // reloads with the new flag.
        if (id == R.id.action_showUpdate) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (id == R.id.action_clear) {
            // Saves an empty "RECENT" list and sets the update badge, then empties the rows in
            // place without starting a new load.
            AppHelper.getInstance().getStore(this.getActivity()).saveList("RECENT",
                    new ArrayList<String>());
            AppHelper.getInstance().setUpdateBadge(getContext(), true);
            this.arrAnime.clear();
            this.animeAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The icon is shown dimmed while the filter is off and at full alpha while it is on.
        MenuItem item = menu.findItem(R.id.action_showUpdate);
        if (item != null) {
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so returning to the screen keeps the current rows; an
        // empty history is reread on every resume.
        if (this.arrAnime.size() == 0) {
            loadData().executeOnExecutor(AppHelper.executor);
        }
        this.animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private static class LoadAnimeTask extends AsyncTask<String, Void, ArrayList<Anime>> {
        private WeakReference<RecentFragment> activityRef;

        private LoadAnimeTask(RecentFragment activity) {
            activityRef = new WeakReference<RecentFragment>(activity);
        }

        @Override
        protected ArrayList<Anime> doInBackground(String... params) {

            ArrayList<Anime> result = new ArrayList<Anime>();

            try {
                List<String> rencents = AppHelper.getInstance()
                        .getReader().readList("RECENT");

                for (Iterator<String> iterator = rencents.iterator(); iterator
                        .hasNext(); ) {
                    String type = iterator.next();
                    // Titles longer than 150 characters are skipped.
                    if (type.length() > 150) {
                        continue;
                    }

                    Anime item = new Anime();

                    item.name = type;

                    // With the filter on, only titles AnimeStorage.isUpdated confirms are kept;
                    // the check follows the length check, so a 200-character title is skipped
                    // either way.
                    if (activityRef.get().isShowUpdateOnly && !AnimeStorage.isUpdated(type)) {
                        continue;
                    }
                    result.add(item);
                }

            } catch (Throwable e2) {
                // A failure while reading returns whatever titles were gathered before it.
                e2.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(ArrayList<Anime> result) {
            try {
                // Runs on the main thread; any exception, including one from a fragment that is
                // gone, is printed and the rows stay as they were.
                activityRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }



    }
}
