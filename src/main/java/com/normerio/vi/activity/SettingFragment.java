/*
 * Hosts the settings screen: it builds a fixed list of setting rows, shows storage and library
 * statistics, and handles account sign-in, sign-out and data sync. Sign-in results arrive through
 * onActivityResult, store the account email in the "AnimeVietInfo" preferences, and then offer an
 * overwrite-or-merge sync. SyncDataTask pauses AnimeUpdateService, exchanges the anime map with
 * the server, and then either restarts the service and reloads stats or, on sign-out, wipes local
 * data. LoadStatsTask refreshes the database and cache figures, and can rebuild the whole fragment
 * after destructive changes. Several methods update rows by fixed position in mItems, so row order
 * is part of the contract.
 */
package com.normerio.vi.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.animeworldapp.one.R;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.AppHelper;
import com.normerio.StorageUtils;
import com.normerio.module.Anime;
import com.normerio.vi.adapter.SettingAdapter;
import com.normerio.vi.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.SuccessCallback;
import app.core.AdsManager;
import app.core.SettingItem;
import app.core.BackgroundTasks;
import core.AnimeStorage;

import org.apache.commons.io.FileUtils;

/**
 * The fragment's own fields (mItems, mSettingAdapter, rootView, mActivity) are shared by the inner
 * tasks, which run their pre and post steps on the UI thread.
 */
public class SettingFragment extends Fragment {

	private static final String TAG = "SettingFragment.SignIn";

	/**
	 * Set in onCreateView from getActivity(), or from AppHelper's current activity when the
	 * fragment is not attached yet; every dialog and preference lookup here goes through it.
	 */
	Activity mActivity = null;
    SettingAdapter mSettingAdapter;
	RecyclerView listSetting;
	private ImageButton btnSync;
	private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;

	private View rootView;
	/**
	 * Set to false when a stats load starts and to true when its results are applied.
	 */
	Boolean isLoaded = false;
	/**
	 * Row positions are fixed by the order of the adds in onCreateView: 9 is the database size, 10
	 * is storage, and 14 is remove-ads. Adding or removing a row before 14 shifts the indices that
	 * other methods use.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<SettingItem>();

	/**
	 * Resolves the sign-in Intent asynchronously; success and failure listeners both run later,
	 * after this method returns.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(account -> {
			final GoogleSignInAccount acct = account;

			// The display name is shown here, while onStart later shows the stored email instead.
			TextView statusTxt = rootView.findViewById(R.id.status);
			statusTxt.setText(acct.getDisplayName());

			//save email
			SharedPreferences pref = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("Email", acct.getEmail());
			ed.putString("EmailName", acct.getDisplayName());
			ed.apply();

			// Row 14 is the remove-ads row; a verified email marks it with a check, with no
			// adapter refresh in this callback.
			AppHelper.getInstance().verifyEmail(acct.getEmail(), new SuccessCallback() {
				@Override
				public void onSuccess() {
					mItems.get(14).value = "✔";
				}
			});

			// Prompts for overwrite or merge before the signed-in UI is shown, so the first sync
			// choice is made right after login.
			msgDataInfo();

			// Signed in successfully, show authenticated UI.
			updateUI(true);

			AppHelper.getInstance().uploadAccount(account);

		}).addOnFailureListener(exception -> {
			updateUI(false);
			Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
		});
	}

	/**
	 * The positive button means "overwrite" and the negative button means "merge". The boolean
	 * passed to execute becomes merge[0] in SyncDataTask.doInBackground.
	 */
	private void msgDataInfo() {
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signin));
		// merge=false makes SyncDataTask download the server map first and wipe local storage
		// before importing it.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite), (dialog, which) -> {
                    dialog.dismiss();

                    AppHelper.getInstance().setNeedsRefresh(mActivity, false);
                    new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
				});
		// merge=true keeps local data, imports the server map into it, and uploads the combined
		// result.
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge), (dialog, which) -> {
                    dialog.dismiss();

                    AppHelper.getInstance().setNeedsRefresh(mActivity, false);
                    new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
				});
		alertDialog.show();
	}

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	/**
	 * Revokes the sign-in grant. Any Throwable, even a synchronous one, is only logged, and the UI
	 * switches to signed-out only once the task completes.
	 */
	private void revokeAccess() {
		try {
			Task<Void> task = AppHelper.getInstance().getSignInClient().revokeAccess();

			task.addOnCompleteListener(task1 -> updateUI(false));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code 1 must match the case handled in onActivityResult.
	 */
	private void signIn() {
		startActivityForResultSafely(this, AppHelper.getInstance().getSignInClient().getSignInIntent(), 1);
	}

	/**
	 * Asks for confirmation and then runs a sign-out sync. The sync uploads local data before
	 * SyncDataTask.onPostExecute clears the account and local data.
	 */
	private void signOut() {
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signout));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
                    dialog.dismiss();

                    // No merge argument is passed; the sign-out branch of doInBackground never
                    // reads merge.
                    new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
		alertDialog.show();
	}

	/**
	 * Toggles between the sign-in button and the status and sign-out views; both branches set all
	 * three views, so the screen never shows both states.
	 */
	private void updateUI(boolean signedIn) {
		if (signedIn) {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
		}
	}

	/**
	 * With cleanAll true it shows a yes/no confirm and then wipes everything. Otherwise it offers
	 * a menu of three choices: everything, downloads only, or favorites only. Every path ends with
	 * LoadStatsTask(true), which replaces the fragment with a new instance.
	 */
	public void cleanData(boolean cleanAll) {
		if (cleanAll) {
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setMessage(AppHelper.getString(R.string.msg_delete_title));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
		                ProgressDialog progress = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);

		                // File deletion runs off the UI thread; the storage clear and dialog
		                // dismissal are posted back to it in the finally block.
		                new Thread(() -> {
					try {
						//remove image
						File f = new File(AppHelper.downloadDir);
						if (f.exists()) FileUtils.cleanDirectory(f);

						f = new File(AppHelper.cacheDir);
						if (f.exists()) FileUtils.cleanDirectory(f);
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						// The finally block runs even when emptying a directory throws, so the
						// progress dialog is always dismissed and storage is still cleared.
						mActivity.runOnUiThread(() -> {
									AppHelper.getInstance().getStorage(mActivity).clear();
									progress.dismiss();
									new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
					}
				}).start();
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
			alertDialog.show();
		} else {
			// Menu positions 0, 1 and 2 map to the switch cases below, in the same order as this
			// array.
			CharSequence[] menuList = new CharSequence[]{AppHelper.getString(R.string.msg_clean_all), AppHelper.getString(R.string.msg_clean_download), AppHelper.getString(R.string.msg_clean_favorites)};
			AlertDialog.Builder menuDialog = new AlertDialog.Builder(mActivity);
			menuDialog.setTitle(AppHelper.getString(R.string.msg_clean_title));
			menuDialog.setItems(menuList, (dialog, position) -> {
                ProgressDialog progress = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
                // The progress dialog is shown before the switch, so each case must dismiss it,
                // including default.
                switch (position) {
                    case 0:
                        new Thread(() -> {
			                try {
				                //remove image
				                File f = new File(AppHelper.downloadDir);
				                if (f.exists()) FileUtils.cleanDirectory(f);

				                f = new File(AppHelper.cacheDir);
				                if (f.exists()) FileUtils.cleanDirectory(f);
			                } catch (Throwable e) {
				                e.printStackTrace();
			                } finally {
				                mActivity.runOnUiThread(() -> {
					                AppHelper.getInstance().getStorage(mActivity).clear();
					                // Unlike the cleanAll path, this one also flags that other
					                // screens need a refresh.
					                AppHelper.getInstance().setNeedsRefresh(getContext(), true);
					                progress.dismiss();
					                new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				                });
			                }
		                }).start();
                        break;
                    // Resets the saved download state of each title and then empties the DOWNLOAD
                    // list, so titles that are no longer downloaded do not keep stale episode
                    // parts.
                    case 1:
                        new Thread(() -> {
			                try {
				                //remove download
				                ArrayList<String> downloadList = AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD");
				                // The list is read from storage before any change; the DOWNLOAD
				                // key itself is only replaced with an empty list later, on the UI
				                // thread.
				                for (String title : downloadList) {
					                //clear state
					                AppHelper.getInstance().clearDownloadState(title);

					                //remove chunks
					                Anime anime = AnimeStorage.load(title);
					                // Titles without a saved Anime record are skipped; only their
					                // download state is cleared.
					                if (anime != null) {
						                anime.downloaded = false;
						                for (Anime.Episode2 e : anime.episodes) {
							                e.downloadState = 0;
							                e.downloadedBytes = 0;
							                e.parts.clear();
						                }
						                // An empty localPath together with downloaded=false marks
						                // the title as not stored on the device.
						                anime.localPath = "";
						                AnimeStorage.save(anime);
					                }
				                }

				                //remove image
				                File f = new File(AppHelper.downloadDir);
				                if (f.exists()) FileUtils.cleanDirectory(f);

				                f = new File(AppHelper.cacheDir);
				                if (f.exists()) FileUtils.cleanDirectory(f);
			                } catch (Throwable e) {
				                e.printStackTrace();
			                } finally {
				                mActivity.runOnUiThread(() -> {
					                AppHelper.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
						                AppHelper.getInstance().setNeedsRefresh(getContext(), true);
						                progress.dismiss();
						                new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					                });
				                }
		                }).start();
                        break;
                    case 2:
                        // Clearing favorites is a single storage write, so the thread only hops
                        // straight back to the UI thread.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
			                //remove favorites
			                AppHelper.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
			                AppHelper.getInstance().setNeedsRefresh(getContext(), true);
			                progress.dismiss();
			                new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		                })).start();
                        break;
                    // Reached only for a position outside the three menu entries; it dismisses
                    // both the progress dialog and the menu.
                    default:
                        progress.dismiss();
                        dialog.dismiss();
		                break;
                }
                    });
			menuDialog.setNegativeButton(AppHelper.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
			menuDialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only request code 1, from signIn, is handled; any other result is ignored. Any
			// exception while reading the result is only logged.
			switch (requestCode) {
				case 1:
					handleSignInResult(data);
			}
		} catch (Throwable te) {
			te.printStackTrace();
		}
	}

	/**
	 * Casts the host to Main, so attaching to any other activity type throws ClassCastException; 6
	 * identifies this section to the host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Main mainActivity = (Main) activity;
		mainActivity.onSectionAttached(6);
	}

	/**
	 * Inflates the layout, wires the buttons, builds the rows, and starts a stats load that
	 * refreshes the list in place without rebuilding the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_settings, container, false);

		// A detached fragment still gets a Context here through AppHelper, so the preference reads
		// below work.
		mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();

		// Button listeners
		rootView.findViewById(R.id.sign_in_button).setOnClickListener(view -> signIn());
		rootView.findViewById(R.id.sign_out_button).setOnClickListener(view -> signOut());

		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload = rootView.findViewById(R.id.txtDownload);
		txtRecent = rootView.findViewById(R.id.txtRecent);
		txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

		btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(v -> {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);

                // The sync button always merges, passing true as merge[0].
                new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
			});

		SharedPreferences pref = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
		// The last known price is kept in preferences, so the row still shows a price when product
		// details are not loaded.
		String removeads_price = pref.getString("removeads", "$14.99");

		if (AppHelper.storageUtils == null) AppHelper.storageUtils = StorageUtils.create(mActivity);
		// When product details are available and ads are not yet removed, the price of the product
		// with id "removeads" replaces the stored one and is saved for later openings.
		if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null) {
			for (SkuDetails sku : AppHelper.getInstance().skuDetails) {
				String sku_normal = sku.getSku();
				String price = sku.getPrice();
				if (sku_normal.equals("removeads")) {
					SharedPreferences.Editor ed = pref.edit();
					ed.putString("removeads", price);
					ed.apply();

					removeads_price = price;
				}
			}
		}

		listSetting = rootView.findViewById(R.id.listSetting);

		// The stored source name is upper-cased and padded with two spaces; it is empty when no
		// source is stored.
		String sourceName = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toUpperCase() + "  ";

		mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
		mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), sourceName));

		// Rows with icon 0 and empty text act as section separators and still count toward the
		// fixed indices.
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getString(R.string.setting_orientation), ""));
		mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getString(R.string.setting_screen), ""));
		mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getString(R.string.setting_theme), ""));
		mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getString(R.string.setting_adult), ""));
		mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getString(R.string.setting_notification), ""));

		mItems.add(new SettingItem(0, "", ""));
		// The "...KB" placeholder stays until LoadStatsTask writes the real size into row 9.
		mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getString(R.string.setting_db), "...KB"));
		mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getString(R.string.setting_storage), ""));
		mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getString(R.string.setting_delete), ""));
		mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), "" + AppHelper.getInstance().getStorage(mActivity).getList("BLOCK").size()));

		mItems.add(new SettingItem(0, "", ""));
		// Row 14 shows a check when ads are already removed, and the purchase price otherwise.
		if (AdsManager.disabled)
			mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "✔"));
		else
			mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), removeads_price));
		mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getString(R.string.setting_consent), ""));
		mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getString(R.string.setting_rating), ""));
		mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getString(R.string.setting_share), ""));
		mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getString(R.string.setting_more), ""));

		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getString(R.string.setting_mail), ""));
		mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getString(R.string.privacy_info), ""));
		mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getString(R.string.setting_info), "2.12.9"));

		mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// false means the list is refreshed in place; true is used only after data changes that
		// need a new fragment.
		new LoadStatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	/**
	 * Catches purchases completed while the fragment was in the background: if ads became
	 * disabled, row 14 switches to the check and the list redraws.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (AdsManager.disabled && !mItems.get(14).value.equalsIgnoreCase("✔")) {
			mItems.get(14).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Signed-in state depends only on whether a non-empty email is stored, so it survives restarts
	 * with no call to the sign-in client.
	 */
	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences pref = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
		if (pref.getString("Email", "").isEmpty()) {
			updateUI(false);
		} else {
			TextView statusTxt = rootView.findViewById(R.id.status);
			statusTxt.setText(pref.getString("Email", ""));
			updateUI(true);
		}
	}

	/**
	 * Re-reads the statistics and redraws the list in place, without replacing the fragment.
	 */
	public void refreshData() {
		new LoadStatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void removeAds() {
		AppHelper.getInstance().showRemoveAdsPurchase(mActivity);
	}

	/**
	 * Logs a fixed diagnostic line, then starts the activity only for a non-null Intent. A null
	 * Intent is dropped silently, so no result callback follows.
	 */
	public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Computes the database folder size and cache info in the background and writes them into rows
	 * 9 and 10. Depending on reloadFragment, it then either redraws the list or swaps in a new
	 * SettingFragment.
	 */
	private class LoadStatsTask extends AsyncTask<Void, Void, String[]> {
		ProgressDialog progressDialog;
		boolean reloadFragment = false;

		public LoadStatsTask(boolean reloadFragment) {
			this.reloadFragment = reloadFragment;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Slot 0 holds the database size and slot 1 the cache info. If an exception occurs
			// first, the remaining slots stay null and are written into the rows as null.
			String[] array = new String[2];
			try {
				//database
				String path = AppHelper.getDataDir(mActivity, false);

				String animePath = AppHelper.getInstance().getAnimeDir(path, AppHelper.getString(io.presage.R.string.app_name));
				File animeDir = new File(animePath);
				long folderSize = 0;
				// A missing folder counts as 0 bytes. byteCountToDisplaySize rounds down to whole
				// units: 1,536,000 bytes is 1536000/1048576 = 1.46, shown as "1 MB".
				if (animeDir.exists()) folderSize = FileUtils.sizeOfDirectory(animeDir);
				array[0] = FileUtils.byteCountToDisplaySize(folderSize);

				//cache
				String size = AppHelper.getInstance().getCacheInfo(path);
				// A null result from getCacheInfo is shown as "Not Available!" rather than a
				// blank.
				array[1] = size == null ? "Not Available!" : size;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			return array;
		}

		/**
		 * Applies the results on the UI thread. Any failure, such as a missing activity during the
		 * fragment swap, is only logged.
		 */
		@Override
		protected void onPostExecute(String[] array) {
			try {
				isLoaded = true;
				// Row 9 takes the size as its value, while row 10 receives the cache text in its
				// info field, not its value.
				mItems.get(9).value = array[0];
				mItems.get(10).info = array[1];

				progressDialog.dismiss();

				// A reload replaces whatever sits in R.id.container with a new instance, whose
				// onCreateView builds the rows again and starts its own non-reloading stats load.
				if (reloadFragment) {
					FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
					Fragment mFragment = SettingFragment.newInstance();
					fragmentManager.replace(R.id.container, mFragment);
					fragmentManager.commit();
				} else
					mSettingAdapter.notifyDataSetChanged();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Runs on the UI thread before the background work. The counters come from local storage
		 * lists and are filled only when an email is stored, so signed-out users never see them.
		 */
		@Override
		protected void onPreExecute() {
			isLoaded = false;
			SharedPreferences pref = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
			if (!pref.getString("Email", "").isEmpty()) {
				try {
					txtFavorites.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("RECENT").size()));
					txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.getInstance().getSyncDate(mActivity));
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// This dialog is dismissed in onPostExecute; an exception thrown before that call
			// leaves it showing.
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(AppHelper.getString(R.string.msg_reload));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
	}

	/**
	 * Synchronizes the stored anime map with the server. The constructor flag chooses between
	 * sign-out and normal sync, and the merge argument passed to execute chooses between merge and
	 * overwrite.
	 */
	public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
		boolean signOut = false;
		ProgressDialog progressDialog;

		public SyncDataTask(boolean mSignOut) {
			signOut = mSignOut;
		}

		/**
		 * The update service is stopped for the duration of the sync. The non-sign-out success
		 * path restarts it in onPostExecute; the failure path does not.
		 */
		@Override
		protected void onPreExecute() {
			if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class))
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

			// Set up progressDialog
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		/**
		 * Progress steps are 10, 30, 90 and 100 for overwrite; 10, 80 and 100 for merge; and 80
		 * and 100 for sign-out. Any exception in the sync part returns false.
		 */
		@Override
		protected Boolean doInBackground(Boolean[] merge) {
			try {
				ArrayList<String> downloadList = AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD");
				for (String title : downloadList) {
					HashMap<String, ?> all = (HashMap<String, ?>) AppHelper.getInstance().getStorage(mActivity).getAll();
					for (String key : all.keySet()) {
						if (key.startsWith("MANGA-") && !downloadList.contains(key.replaceFirst("MANGA-", ""))) {
							Anime anime = (Anime) all.get(key);
							for (int i = 0; i < anime.episodes.size(); i++) {
								anime.episodes.get(i).parts.clear();
								AnimeStorage.save(anime);
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			try {
				// An empty email is passed through unchanged when no account is stored.
				String email = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE).getString("Email", "");
				// Sign-out first merges the server map into local data and then uploads it, so the
				// local data lost later to cleanData is saved on the server.
				if (signOut) {
					BackgroundTasks.getInstance().importData(AppHelper.loadAnimeMap("AnimeViet", email), this);
					publishProgress(80);
					if (!AppHelper.uploadAnimeMap("AnimeViet", email)) {
						return false;
					}
				} else {
					// merge[0] must be supplied on this path; executing with no argument here
					// throws, and the error is caught as a failed sync.
					boolean keepLocal = merge[0];
					// Without merging, the server map is loaded first, then local caches and
					// storage are wiped before restoring
					HashMap map = keepLocal ? null : AppHelper.loadAnimeMap("AnimeViet", email);
					// The server map is fetched before anything is deleted, so a failed download
					// returns false and leaves local data intact.
					if (!keepLocal && map == null) {
						return false;
					}
					// Overwrite wipes the image directories and all storage, and only then imports
					// the server map.
					if (!keepLocal) {
						File f = new File(AppHelper.downloadDir);
						if (f.exists()) FileUtils.cleanDirectory(f);

						f = new File(AppHelper.cacheDir);
						if (f.exists()) FileUtils.cleanDirectory(f);

						AppHelper.getInstance().getStorage(mActivity).clear();
					}
					publishProgress(10);
					// Merge loads and imports the server map after local data is kept, then
					// uploads; a failed upload reports the sync as failed even though the import
					// already happened.
					if (keepLocal) {
						BackgroundTasks.getInstance().importData(AppHelper.loadAnimeMap("AnimeViet", email), this);
						publishProgress(80);
						if (!AppHelper.uploadAnimeMap("AnimeViet", email)) {
							return false;
						}
					} else {
						// Overwrite imports the map fetched earlier instead of loading it a second
						// time.
						publishProgress(30);
						BackgroundTasks.getInstance().importData(map, this);
						publishProgress(90);
					}
				}
				publishProgress(100);
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Runs on the UI thread for each publishProgress call and moves the horizontal bar out of
		 * 100.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		/**
		 * Handles the three outcomes: a successful sign-out, a successful normal sync, or a
		 * failure dialog. Only the two successful paths reach setNeedsRefresh at the end.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				SharedPreferences pref = mActivity.getSharedPreferences("AnimeVietInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				// Clears the account and the ad-removal flag locally, then starts cleanData(true),
				// whose confirm dialog decides whether local files and storage are wiped.
				if (signOut) {
					try {
						ed.remove("Email");
						ed.remove("EmailName");
						ed.apply();

						// Ad removal is tied to the signed-in account, so it is reset here and row
						// 14 shows the stored price again.
						AppHelper.getInstance().getPreferenceStore().putBoolean("removeads", false);
						AdsManager.disabled = false;
						mItems.get(14).value = pref.getString("removeads", "$14.99");

						cleanData(true);

						updateUI(false);
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						// Runs even if the clean-up above throws, so the dialog is always
						// dismissed and the sign-in client is always revoked and signed out.
						try {
							progressDialog.dismiss();
							revokeAccess();
							AppHelper.getInstance().getSignInClient().signOut();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				} else {
					progressDialog.dismiss();
					// Restarts the service stopped in onPreExecute and passes it the freshly
					// imported FAVORITES and FOLLOW lists.
					if (!AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {
						try {
							Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
							intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStorage(getActivity()).getList("FAVORITES"));
							intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStorage(getActivity()).getList("FOLLOW"));
							mActivity.startService(intent);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					// A reload is needed because the rows and counters may now reflect different
					// data.
					new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				// A failed sync returns before setNeedsRefresh, so the refresh flag keeps its
				// previous value.
				progressDialog.dismiss();
				AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
				alertDialog.setTitle("Sync Failed");
				alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
				alertDialog.show();
				return;
			}

			AppHelper.getInstance().setNeedsRefresh(getContext(), false);
		}

		/**
		 * publishProgress is protected, so this public method lets code outside the task report
		 * progress; importData receives this task as its second argument.
		 */
		public void reportProgress(int progress) {
			publishProgress(progress);
		}
	}
}
