/*
 * Lists anime in a RecyclerView and fetches them page by page through PageLoadTask on
 * AppHelper.executor. The adapter calls onLoadMore, which starts at most one task at a time and
 * only while the adapter's isLoading is true; a page that comes back empty clears isLoading and
 * ends the paging. Results are merged into arrAnime, skipping names already shown, and a failed
 * page is undone so the same page number is asked for on the next request. onResume starts the
 * first load when the list is empty.
 */
package com.normerio.shared;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AdsManager;

/**
 * A screen that lists anime (layout frag_recent), loaded page by page off the main thread: page 1 at start, the
 * next page when the loading row at the end shows, until a page comes back empty.
 */
public abstract class BaseListFragment extends Fragment {
    /**
     * Backing list of the adapter; it is filled and cleared in place, never replaced.
     */
    protected final ArrayList<Anime> arrAnime = new ArrayList<>();
    protected BaseAnimeAdapter animeAdapter;
    protected RecyclerView animeListView;
    /**
     * The running task, or null; while it is set, no other page request starts.
     */
    private PageLoadTask loadTask;
    /**
     * Number of the last page requested; 0 before any request.
     */
    private int page;

    /** The language's AnimeAdapter over list. */
    protected abstract BaseAnimeAdapter createAdapter(ArrayList<Anime> list);

    /** The anime of page (from 1); empty when there are no more. Runs off the main thread. */
    protected abstract List<Anime> loadPage(int page) throws Exception;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_recent, container, false);
        setHasOptionsMenu(true);
        animeListView = rootView.findViewById(R.id.animeList);
        // Cleared because this field outlives the view when the view is created again.
        arrAnime.clear();
        animeAdapter = createAdapter(arrAnime);
        animeAdapter.onLoadMore = this::loadNextPage;
        AdsManager.showNativeAds(getActivity(), animeListView, animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        page = 0;
        return rootView;
    }

    /** Empties the list and loads it again from page 1. */
    protected void reload() {
        // A cancelled AsyncTask does not deliver to onPostExecute, so an old page cannot land in
        // the cleared list.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        page = 0;
        loadNextPage();
    }

    private void loadNextPage() {
        // Requires no task running, the adapter still expecting more, and an attached fragment.
        if (loadTask != null || !animeAdapter.isLoading || !isAdded()) return;
        page++;
        loadTask = new PageLoadTask(this, page);
        loadTask.executeOnExecutor(AppHelper.executor);
    }

    private void showPage(List<Anime> result) {
        loadTask = null;
        if (result.isEmpty()) animeAdapter.isLoading = false;
        for (Anime anime : result) {
            boolean known = false;
            // Each name is compared against everything shown, so a page that overlaps earlier ones
            // adds only its new anime.
            for (Anime shown : arrAnime) known |= shown.name.equals(anime.name);
            if (!known) arrAnime.add(anime);
        }
        animeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // First resume, or a list left empty, starts loading; otherwise the rows are only redrawn.
        if (arrAnime.isEmpty() && loadTask == null) reload();
        else animeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        AdsManager.destroyAdapter(animeListView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
    }

    private static class PageLoadTask extends AsyncTask<Void, Void, List<Anime>> {
        private final WeakReference<BaseListFragment> fragmentRef;
        private final int page;

        PageLoadTask(BaseListFragment fragment, int page) {
            fragmentRef = new WeakReference<>(fragment);
            this.page = page;
        }

        @Override
        protected List<Anime> doInBackground(Void... params) {
            try {
                BaseListFragment fragment = fragmentRef.get();
                // If the fragment is already gone, the empty list below is returned and
                // onPostExecute ignores it.
                if (fragment != null) return fragment.loadPage(page);
            } catch (Throwable t) {
                t.printStackTrace();
                // null marks a failure, unlike the empty list that ends paging.
                return null;
            }
            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<Anime> result) {
            BaseListFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded() && result == null) {
                fragment.loadTask = null;
                // Undoes the page increment so the same page is requested again; the adapter's
                // loading state stays on.
                fragment.page--;
            } else if (fragment != null && fragment.isAdded()) fragment.showPage(result);
        }
    }
}
