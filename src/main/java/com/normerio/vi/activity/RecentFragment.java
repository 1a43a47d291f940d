/*
 * Shows the recently viewed list stored under "RECENT", with a menu toggle that keeps only entries
 * AnimeStorage reports as updated, and a menu action that clears the list. RecentLoadTask reads
 * the list on AppHelper.executor and passes it to showData on the UI thread. loadData cancels any
 * earlier task, so a stale result does not overwrite a newer one. onResume starts a load only
 * while the list is empty.
 */
package com.normerio.vi.activity;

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
import com.normerio.vi.adapter.AnimeAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.core.AdsManager;
import core.AnimeStorage;

public class RecentFragment extends Fragment {
	private AnimeAdapter animeAdapter;
	private RecyclerView animeListView;
	private ArrayList<Anime> arrAnime;
	private boolean isShowUpdateOnly = false;
	private RecentLoadTask loadDataAsync;

	/**
	 * Cancels the running task and returns a new one that the caller still has to execute.
	 */
	private RecentLoadTask loadData() {
		if (loadDataAsync != null) {
			loadDataAsync.cancel(true);
		}
		return loadDataAsync = new RecentLoadTask(this);
	}

	public static RecentFragment newInstance() {
		RecentFragment fragment = new RecentFragment();
		return fragment;
	}

	private void showData(ArrayList<Anime> arr) {
		// Replaces the contents in place, because the adapter holds this same list object.
		arrAnime.clear();
		arrAnime.addAll(arr);
		animeAdapter.isLoading = false;
		animeAdapter.notifyDataSetChanged();
	}

	/**
	 * Empties the screen at once and reloads with the new filter state.
	 */
	private void showUpdateOnly() {
		arrAnime.clear();
		animeAdapter.cleanData();
		animeAdapter.notifyDataSetChanged();
		loadData().executeOnExecutor(AppHelper.executor);
	}

	public RecentFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be Main; 5 is the section number passed for this page.
		super.onAttach(activity);
		((Main) activity).onSectionAttached(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frag_recent, container, false);

		this.setHasOptionsMenu(true);

		((ThreadPoolExecutor) AppHelper.executor).getQueue().clear();
		this.animeListView = rootView.findViewById(R.id.animeList);

		arrAnime = new ArrayList<>();
		animeAdapter = new AnimeAdapter(getActivity(), arrAnime, -1, null);
		AdsManager.showNativeAds(getActivity(),animeListView ,animeAdapter);
		this.animeListView.setLayoutManager(new LinearLayoutManager(getContext()));
		
		this.animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 0));
		this.animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
		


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
		if (loadDataAsync != null) {
			loadDataAsync.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int optionId = item.getItemId();
		if (optionId == R.id.action_showUpdate) {
			// A full-alpha icon (255) means the filter is on; a dimmed one (100) means it is off.
			isShowUpdateOnly = !isShowUpdateOnly;
			if (isShowUpdateOnly) {
				item.getIcon().setAlpha(255);
			} else {
				item.getIcon().setAlpha(100);
			}
			showUpdateOnly();
		}
		if (optionId == R.id.action_clear) {
			// Writes an empty list to storage and clears the list on screen, so the next load also
			// finds nothing.
			AppHelper.getStorage().openStore(getActivity()).putList("RECENT", new ArrayList<>());
			AppHelper.getStorage().saveChanges(getContext(), true);
			this.arrAnime.clear();
			animeAdapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem itm = menu.findItem(R.id.action_showUpdate);
		if (itm != null) {
			// The icon alpha follows the current filter state every time the menu is prepared.
			itm.getIcon().setAlpha(isShowUpdateOnly ? 255 : 100);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Loads only when the list is empty, so returning to the page keeps the rows already
		// shown.
		if (arrAnime.size() == 0) {
			loadData().executeOnExecutor(AppHelper.executor);
		}
		animeAdapter.notifyDataSetChanged();
		super.onResume();
	}

	private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<Anime>> {
		private WeakReference<RecentFragment> fragmentRef;

		@Override
		protected ArrayList<Anime> doInBackground(String... params) {
			ArrayList<Anime> tempArrAnime = new ArrayList<>();
			try {
				for (String blob : AppHelper.getStorage().getReader().readList("RECENT")) {
					// Entries longer than 150 characters are skipped, and each remaining entry
					// becomes the anime's name.
					if (blob.length() > 150)
					{
						continue;
					}
					Anime animeData = new Anime();
					animeData.name = blob;
					// The filter flag is read through the weak reference; if the fragment is gone,
					// the exception is caught and the rows collected so far are returned.
					if (!fragmentRef.get().isShowUpdateOnly || AnimeStorage.hasUpdate(blob)) {
						tempArrAnime.add(animeData);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return tempArrAnime;
		}

		@Override
		protected void onPostExecute(ArrayList<Anime> arr) {
			try {
				// A fragment that is already gone makes this throw, and the error is only printed.
				fragmentRef.get().showData(arr);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		private RecentLoadTask(RecentFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}
	}

}
