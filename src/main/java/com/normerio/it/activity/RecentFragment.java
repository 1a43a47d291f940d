/*
 * Shows the recently viewed titles stored under "RECENT", loaded by a LoadDataTask on
 * AppHelper.executor and shown through AnimeAdapter with native ads. A load starts in onResume
 * when the list is empty, and again each time the show-update menu item flips isShowUpdateOnly;
 * while that flag is set, only titles that AnimeStorage.isValid accepts are kept. Clearing saves
 * an empty list and marks the recent list as cleared. Only the newest task is tracked, and it is
 * cancelled on detach.
 */
package com.normerio.it.activity;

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
import com.normerio.it.adapter.AnimeAdapter;
import com.normerio.module.Anime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.core.AdsManager;
import core.AnimeStorage;

public class RecentFragment extends Fragment {
    private ArrayList<Anime> arrAnime;
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    private LoadDataTask loadDataAsync;

    /**
     * Toggled from the menu and read by the background task on its own thread.
     */
    private boolean isShowUpdateOnly = false;

    /**
     * Each call cancels and replaces the tracked task, so onDetach cancels only the latest one.
     */
    private LoadDataTask loadData(){
        if (loadDataAsync != null) {
            // cancel(true) may interrupt a task that is already running; its result is then not
            // delivered.
            loadDataAsync.cancel(true);
        }
        loadDataAsync = new LoadDataTask(this);
        return loadDataAsync;
    }

    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        return fragment;
    }

    public RecentFragment() {

    }

    private void showData(ArrayList<Anime> newList){
        // Refills the same list object that was handed to the adapter, instead of replacing it.
        arrAnime.clear();
        arrAnime.addAll(newList);

        animeAdapter.isLoading = false;
        animeAdapter.notifyDataSetChanged();
    }

    private void showUpdateOnly(){
        // Empties both the list and the adapter's data before the filtered reload starts.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_recent, container, false);

        setHasOptionsMenu(true);

        //clear old task
        ((ThreadPoolExecutor)AppHelper.executor).getQueue().clear();

        ///config list view
        animeListView = v.findViewById(R.id.animeList);

        arrAnime = new ArrayList<>();
        animeAdapter = new AnimeAdapter(getActivity(),
                arrAnime,
                -1,
                null);

        AdsManager.showNativeAds(getActivity(), animeListView, animeAdapter);
        animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        return v;
    }

    @Override
    public void onDestroy() {
        // Reads animeListView, so it depends on onCreateView having run; onDestroyView makes the
        // same call.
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
        if(loadDataAsync!=null){
            loadDataAsync.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_showUpdate){
            // Flipping the flag dims the icon to alpha 100 or restores it to 255, then reloads
            // with the new filter.
            isShowUpdateOnly = !isShowUpdateOnly;

            if(isShowUpdateOnly){
                item.getIcon().setAlpha(255);
            }
            else{
                item.getIcon().setAlpha(100);
            }

            showUpdateOnly();
        }
        if(id == R.id.action_clear){
            // Saves an empty list and empties the screen without starting a reload.
            AppHelper.getInstance().getStorage(getActivity()).saveList("RECENT", new ArrayList<>());
            AppHelper.getInstance().markRecentCleared(getContext(), true);
            arrAnime.clear();
            animeAdapter.notifyDataSetChanged();
        }
        // Always passed on to super, even when handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_showUpdate);
        if(item!=null){
            // Sets the icon to the look that matches isShowUpdateOnly whenever the menu is
            // prepared.
            item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so returning to the screen keeps the rows; a load
        // that found nothing runs again on every resume.
        if(arrAnime.size() == 0){
            loadData().executeOnExecutor(AppHelper.executor);
        }

        animeAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private static class LoadDataTask extends AsyncTask<String, Void, ArrayList<Anime>> {
        /**
         * A weak reference so that a pending task does not keep the fragment alive.
         */
        private WeakReference<RecentFragment> weakFragment;

        private LoadDataTask(RecentFragment fragment){
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Anime> doInBackground(String... voids) {
            ArrayList<Anime> arrAnime = new ArrayList<>();
            try {
                for(String title:AppHelper.getInstance().getDefaultStorage().getList("RECENT")){
                    // Titles longer than 150 characters are skipped.
                    if(title.length()>150) ///anime title is over limited chars
                        continue;

                    Anime a = new Anime();
                    a.name = title;
                    //filter
                    if(!weakFragment.get().isShowUpdateOnly || AnimeStorage.isValid(title)){
                        arrAnime.add(a);
                    }
                }
            }
            catch (Throwable t){
                t.printStackTrace();
            }
            return arrAnime;
        }

        @Override
        protected void onPostExecute(ArrayList<Anime> arrAnime) {
            try {
                // If the fragment is gone, the exception is caught and nothing is shown.
                weakFragment.get().showData(arrAnime);
            }
            catch (Throwable t){
                t.printStackTrace();
            }
        }
    }
}
