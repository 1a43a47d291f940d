/*
 * Shows the recently viewed titles. LoadDataTask reads the stored "RECENT" name list on
 * AppHelper.executor, turns each name into an Anime, and hands the list to showData on the UI
 * thread. onResume starts a load whenever the list is empty, and loadData cancels any earlier task
 * so only one stays live. The menu can limit the list to titles saved in AnimeStorage, or wipe the
 * history. The host must be Main.
 */
package com.normerio.ru.activity;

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
import com.normerio.ru.adapter.AnimeAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import app.core.AdsManager;
import core.AnimeStorage;

public class RecentFragment extends Fragment {
    private RecyclerView animeListView;
    private ArrayList<Anime> arrAnime;
    private AnimeAdapter animeAdapter;
    private LoadDataTask loadDataAsync;
    /**
     * Read by the background task while it filters, so flipping it and then reloading shows only
     * saved titles.
     */
    private boolean isShowUpdateOnly = false;

    private LoadDataTask loadData() {
        // Each call cancels and replaces the stored task, so onDetach cancels only the latest one.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    private void showData(ArrayList<Anime> list) {
        // Replaces the whole contents with the task's result and clears the adapter's isLoading
        // flag before redrawing.
        arrAnime.clear();
        arrAnime.addAll(list);


        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    /**
     * The list empties at once, then reloads with the current filter setting.
     */
    private void showUpdateOnly() {
        arrAnime.clear();
        animeAdapter.cleanData();
        animeAdapter.notifyDataSetChanged();
        loadData().executeOnExecutor(AppHelper.executor);
    }

    /**
     * Announces section 5 to the host; the cast fails for any host that is not Main.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_recent, container, false);
        setHasOptionsMenu(true);
        // Tasks still waiting on the shared executor are dropped; running ones are not stopped.
        // The cast requires AppHelper.executor to be a ThreadPoolExecutor.
        ThreadPoolExecutor ex = (ThreadPoolExecutor) AppHelper.executor;
        BlockingQueue<Runnable> q = ex.getQueue();
        q.clear();


        animeListView = v.findViewById(R.id.animeList);

        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);

        // The list view and adapter are handed to AdsManager for native ads; teardown later passes
        // whatever adapter the list holds to AdsManager.destroyAdapter.
        AdsManager.showNativeAds(getActivity(), animeListView, animeAdapter);


        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));

        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));

        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));


        return v;
    }

    @Override
    public void onDestroy() {
        RecyclerView.Adapter adapter = animeListView.getAdapter();
        AdsManager.destroyAdapter(adapter);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // The same release also runs here, at view teardown, as well as in onDestroy.
        RecyclerView.Adapter adapter = animeListView.getAdapter();
        AdsManager.destroyAdapter(adapter);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the latest task is referenced, and loadData has already cancelled any earlier ones.
        if (loadDataAsync != null) {
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_showUpdate) {
            isShowUpdateOnly = !isShowUpdateOnly;
            // The alpha is set at once so the icon changes without waiting for the menu to be
            // prepared again.
            if (isShowUpdateOnly) {
                // Full alpha marks the filter as on; 100 marks it off. onPrepareOptionsMenu sets
                // it from the filter state whenever the menu is prepared.
                item.getIcon().setAlpha(255);
            } else {
                item.getIcon().setAlpha(100);
            }
            showUpdateOnly();
        }

        if (id == R.id.action_clear) {
            // Clearing writes an empty RECENT list and sets the cleared mark. Each later onResume
            // then reloads the now-empty store.
            AppHelper.getStore().openStore(getActivity()).saveList("RECENT", new ArrayList<String>());
            AppHelper.getStore().markCleared(getContext(), true);
            arrAnime.clear();
            animeAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showUpdate);
        if (item != null)
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);


        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when nothing is shown, so returning to the page keeps the current list. An
        // empty result, such as the saved-only filter matching nothing, is loaded again on every
        // resume.
        if (arrAnime.size() == 0)
            loadData().executeOnExecutor(AppHelper.executor);

        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Static and holding only a weak reference, so a running load does not keep the fragment
     * alive.
     */
    private static class LoadDataTask extends AsyncTask<String, Void, ArrayList<Anime>> {
        private WeakReference<RecentFragment> fragmentRef;

        private LoadDataTask(RecentFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Anime> doInBackground(String... params) {
            ArrayList<Anime> arrAnime = new ArrayList<>();
            try {

                List<String> lstRecent = AppHelper.getStore().getSettings().loadList("RECENT");

                for (String recentItem : lstRecent) {
                    // Names longer than 150 characters are skipped.
                    if (recentItem.length() > 150) continue;
                    Anime anime = new Anime();
                    anime.name = recentItem;
                    // The fragment is read through the weak reference on each pass. If it has been
                    // collected, the null access ends the loop and the catch returns the rows
                    // gathered so far.
                    if (fragmentRef.get().isShowUpdateOnly && !AnimeStorage.isSaved(recentItem)) {
                        continue;
                    }
                    arrAnime.add(anime);
                }


            } catch (Throwable e) {
                e.printStackTrace();
            }


            return arrAnime;
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of this, so a superseded load never
         * reaches showData. A collected fragment makes the call throw, which is caught and
         * printed.
         */
        @Override
        protected void onPostExecute(ArrayList<Anime> list) {
            try {
                fragmentRef.get().showData(list);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
