/*
 * Lists the names stored under "RECENT", loaded on a background task run on the shared
 * AppHelper.executor. Each load replaces the contents of the one list the adapter holds; an
 * optional filter keeps only names that AnimeStorage has stored. The options menu toggles that
 * filter, which reloads the list, and clears the stored history. Starting a new load cancels the
 * previous task, so only the latest load reaches the screen.
 */
package com.normerio.en.activity;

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
import com.normerio.en.adapter.AnimeAdapter;
import com.normerio.module.Anime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.core.AdsManager;
import core.AnimeStorage;

public class RecentFragment extends Fragment {
    private ArrayList<Anime> arrAnime;
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    private boolean isShowUpdateOnly = false;
    private RecentLoadTask loadDataAsync;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    /**
     * Cancelling with AsyncTask means the old task's onPostExecute is not called, so an older,
     * slower load cannot overwrite a newer result.
     */
    private RecentLoadTask loadData() {
        if (loadDataAsync != null) loadDataAsync.cancel(true);
        loadDataAsync = new RecentLoadTask(this);
        return loadDataAsync;
    }

    /**
     * Copies into the existing list instead of replacing it, because the adapter was built around
     * that list object.
     */
    private void showData(ArrayList<Anime> arrAnimesNew) {
        arrAnime.clear();
        arrAnime.addAll(arrAnimesNew);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads with the current isShowUpdateOnly value, which the background task reads while it
     * runs.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppHelper.executor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_recent, container, false);

        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppHelper.executor).getQueue().clear();


        animeListView = rootView.findViewById(R.id.animeList);
        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);

        AdsManager.showNativeAds(getActivity(), animeListView, animeAdapter);

        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return rootView;
    }

    @Override
    public void onDestroy() {
        AdsManager.destroyAdapter(animeListView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AdsManager.destroyAdapter(animeListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadDataAsync != null) loadDataAsync.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_showUpdate) {
            isShowUpdateOnly = !isShowUpdateOnly;
            if (isShowUpdateOnly) {
                // Full opacity marks the filter as on and alpha 100 as off; onPrepareOptionsMenu
                // reapplies this when the menu is rebuilt.
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }
        if (id == R.id.action_clear) {
            // Replaces the stored history with an empty list and commits it before the shown rows
            // are cleared.
            AppHelper.getPrefs().edit(getActivity()).putList("RECENT", new ArrayList<>());
            AppHelper.getPrefs().commit(getContext(), true);
            arrAnime.clear();
            animeAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showUpdateItem = menu.findItem(R.id.action_showUpdate);
        if (showUpdateItem != null) {
            showUpdateItem.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so returning to the fragment keeps rows already
        // shown.
        if (arrAnime.size() == 0) loadData().executeOnExecutor(AppHelper.executor);
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<Anime>> {
        private WeakReference<RecentFragment> fragmentRef;

        private RecentLoadTask(RecentFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Anime> doInBackground(String... params) {
            ArrayList<Anime> tmpListRecent = new ArrayList<>();

            try {
                List<String> list = AppHelper.getPrefs().getStore().getList("RECENT");

                for (String storableString : list) {
                    // Entries longer than 150 characters are skipped; every kept entry becomes an
                    // Anime with only its name set.
                    if (storableString.length() > 150) {
                        continue;
                    }
                    Anime anime = new Anime();

                    anime.name = storableString;
                    // With the filter on, only entries that AnimeStorage reports as updated are
                    // kept. If the fragment has been collected, get() returns null, the exception
                    // is caught, and the entries gathered so far are returned.
                    if (fragmentRef.get().isShowUpdateOnly) {
                        if (!AnimeStorage.isStored(storableString)) continue;
                    }
                    tmpListRecent.add(anime);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return tmpListRecent;
        }

        @Override
        protected void onPostExecute(ArrayList<Anime> result) {
            try {
                // Throws if the fragment has been collected, and the exception is caught and
                // printed, so the result is dropped.
                fragmentRef.get().showData(result);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }

}
