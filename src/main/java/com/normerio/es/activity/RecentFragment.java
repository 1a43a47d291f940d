/*
 * Lists the titles stored under "RECENT", optionally only those AnimeStorage reports as updated.
 * RecentLoadTask reads the stored list on AppHelper.executor, holds the fragment weakly and hands
 * the result to showData, which refills the list shared with the adapter. Each load cancels the
 * previous one. onResume starts a load only while the list is empty, and the menu toggles the
 * update filter or empties the stored list.
 */
package com.normerio.es.activity;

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
import com.normerio.es.adapter.AnimeAdapter;
import com.normerio.module.Anime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.core.AdsManager;
import core.AnimeStorage;

public class RecentFragment extends Fragment {
	/**
	 * The list handed to AnimeAdapter; it is edited in place and never replaced.
	 */
	private ArrayList<Anime> arrAnime;
	private AnimeAdapter animeAdapter;
	private boolean isShowUpdateOnly = false;
	private RecyclerView animeListView;
	/**
	 * The latest task, cancelled when a new load starts and on detach.
	 */
	private RecentLoadTask loadDataAsync;

	/**
	 * Interrupts any running load and returns a new, unstarted task; the caller must execute it.
	 */
	private RecentLoadTask loadData() {
		if (loadDataAsync!=null) loadDataAsync.cancel(true);
		return loadDataAsync = new RecentLoadTask(this);
	}

	/**
	 * A static class with a weak reference, so a pending task does not keep the fragment alive.
	 */
	private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<Anime>> {
		private WeakReference<RecentFragment> fragmentRef;

		@Override
		protected ArrayList<Anime> doInBackground(String... params) {
			ArrayList<Anime> arrAnime=new ArrayList<Anime>();
			try {
				for (String recent : AppHelper.getSettings().getStorage().loadList("RECENT")) {
					// Entries longer than 150 characters are skipped.
					if (recent.length()>150) continue;

					Anime anime = new Anime();
					anime.name=recent;
					// With the filter off every remaining entry is kept. Any exception ends the
					// loop, and the rows gathered so far are returned.
					if (!fragmentRef.get().isShowUpdateOnly||AnimeStorage.hasUpdate(recent))
						arrAnime.add(anime);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return arrAnime;
		}

		@Override
		protected void onPostExecute(ArrayList<Anime> arrAnime) {
			try {
				// Exceptions here, for example once the fragment is gone, are printed and the
				// result is dropped.
				fragmentRef.get().showData(arrAnime);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		private RecentLoadTask(RecentFragment fragment) {
			this.fragmentRef = new WeakReference<RecentFragment>(fragment);
		}
	}

	public static RecentFragment newInstance() {
		return new RecentFragment();
	}

	/**
	 * Replaces the shown rows and clears the adapter's loading flag.
	 */
	private void showData(ArrayList<Anime> arrAnime) {
		this.arrAnime.clear();
		this.arrAnime.addAll(arrAnime);
		animeAdapter.isLoading=false;
		animeAdapter.notifyDataSetChanged();
	}

	/**
	 * Empties both lists before reloading so that rows from the previous filter vanish at once.
	 */
	private void showUpdateOnly() {
		this.arrAnime.clear();
		animeAdapter.cleanData();
		animeAdapter.notifyDataSetChanged();
		loadData().executeOnExecutor(AppHelper.executor);
	}

	/**
	 * The host must be Main; section 5 marks this screen as attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_recent, container,
				false);
		// Tasks still queued on the shared executor are dropped before this screen's load is
		// queued.
		setHasOptionsMenu(true);
		((ThreadPoolExecutor)AppHelper.executor).getQueue().clear();
		animeListView = (RecyclerView) rootView
				.findViewById(R.id.animeList);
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
		// The adapter is released both here and in onDestroyView.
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
		if (loadDataAsync!=null) loadDataAsync.cancel(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Full opacity (255) marks the filter as on, 100 dims it; the list then reloads.
		if (id == R.id.action_showUpdate) {
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly) {
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}
		// Saves an empty "RECENT" list and marks it cleared, then empties the shown rows.
		if (id == R.id.action_clear) {
			AppHelper.getSettings().getCache(getActivity())
					.saveList("RECENT", new ArrayList<String>());
			AppHelper.getSettings()
					.markCleared(getContext(), true);
			arrAnime.clear();
			animeAdapter.notifyDataSetChanged();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Restores the icon's opacity whenever the menu is prepared again.
		MenuItem item = menu.findItem(R.id.action_showUpdate);
		if (item != null) {
			item.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// A load starts only when the list is empty; otherwise the current rows are just redrawn.
		if (arrAnime.size() == 0) {
			loadData().executeOnExecutor(AppHelper.executor);
		}
		animeAdapter.notifyDataSetChanged();
		super.onResume();
	}
}
