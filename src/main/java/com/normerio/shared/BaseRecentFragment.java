package com.normerio.shared;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.AdsManager;
import core.AnimeStorage;

/**
 * The Recent screen of the languages that share it, as en's: the anime last opened (the stored
 * "RECENT" list), optionally only those with new episodes, and a menu item that clears the list.
 * The language's subclass tells its Main that section 5 is shown.
 */
public abstract class BaseRecentFragment extends Fragment {
    private ArrayList<Anime> arrAnime;
    private BaseAnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    private boolean isShowUpdateOnly = false;
    private RecentLoadTask loadDataAsync;

    /** The language's anime rows over the given list. */
    protected abstract BaseAnimeAdapter createAdapter(ArrayList<Anime> list);

    private RecentLoadTask loadData() {
        if (loadDataAsync != null) loadDataAsync.cancel(true);
        loadDataAsync = new RecentLoadTask(this);
        return loadDataAsync;
    }

    private void showData(ArrayList<Anime> arrAnimesNew) {
        arrAnime.clear();
        arrAnime.addAll(arrAnimesNew);
        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_recent, container, false);
        setHasOptionsMenu(true);
        animeListView = rootView.findViewById(R.id.animeList);
        arrAnime = new ArrayList<>();
        animeAdapter = createAdapter(arrAnime);
        AdsManager.showNativeAds(getActivity(), animeListView, animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        return rootView;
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
            // the icon is opaque while only updated anime are shown
            isShowUpdateOnly = !isShowUpdateOnly;
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
            arrAnime.clear();
            animeAdapter.cleanData();
            animeAdapter.notifyDataSetChanged();
            loadData().executeOnExecutor(AppHelper.executor);
        }
        if (id == R.id.action_clear) {
            AppHelper.getInstance().putList("RECENT", new ArrayList<>());
            AppHelper.getInstance().setSyncing(getContext(), true);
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
        // loads only while nothing is shown
        if (arrAnime.size() == 0) loadData().executeOnExecutor(AppHelper.executor);
        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<Anime>> {
        private final WeakReference<BaseRecentFragment> fragmentRef;

        private RecentLoadTask(BaseRecentFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Anime> doInBackground(String... params) {
            ArrayList<Anime> tmpListRecent = new ArrayList<>();
            try {
                List<String> list = AppHelper.getInstance().getList("RECENT");
                boolean updatedOnly = fragmentRef.get().isShowUpdateOnly;
                for (String name : list) {
                    if (name.length() > 150) {
                        continue;
                    }
                    if (updatedOnly && !AnimeStorage.hasUpdate(name)) {
                        continue;
                    }
                    Anime anime = new Anime();
                    anime.name = name;
                    tmpListRecent.add(anime);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return tmpListRecent;
        }

        @Override
        protected void onPostExecute(ArrayList<Anime> result) {
            BaseRecentFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showData(result);
            }
        }
    }
}
