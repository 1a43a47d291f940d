/*
 * Builds the settings screen: a fixed list of setting rows shown through SettingAdapter, a Google
 * Sign-In panel, and counters for the signed-in user's lists. Two AsyncTasks do the slow work.
 * LoadInfoTask measures the app's storage folder and reads sync info off the UI thread, then
 * writes both into rows 9 and 10. DataSyncTask merges or overwrites local data through
 * ReminderScheduler, or syncs before sign-out, while a progress dialog shows its steps. The tasks
 * and the cleaning dialogs end by refreshing the adapter or by swapping in a fresh instance of
 * this fragment. Sign-in state is read from the "Email" key of the "AnimeRussianInfo" preferences.
 */
package com.normerio.ru.activity;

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
import com.normerio.AppHelper;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.StorageUtils;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.module.Anime;
import com.normerio.ru.adapter.SettingAdapter;
import com.normerio.ru.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.ReminderScheduler;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {

	/**
	 * Log tag string; nothing in this class reads it.
	 */
	private static final String TAG = "SettingFragment.SignIn";

	/**
	 * Host activity used for preferences, dialogs and the database; set in onCreateView, so every
	 * other member assumes the view has been created.
	 */
	Activity mActivity;
	/**
	 * Cleared when LoadInfoTask starts and set again when it posts its result; nothing in this
	 * class reads it.
	 */
	Boolean isLoaded = false;

	private View rootView;
	private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
	private ImageButton btnSync;
	/**
	 * Backing list of the settings adapter; later code reaches rows by position (9 for database
	 * size, 10 for storage info, 14 for the ads entry), so the add order in onCreateView is fixed.
	 */
	ArrayList<SettingItem> mItems = new ArrayList<>();
	RecyclerView listSetting;
	SettingAdapter mSettingAdapter;

	public static SettingFragment newInstance() {
		SettingFragment fragment = new SettingFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_settings, container, false);
		// Falls back to the helper's current activity when getActivity() returns null, so later
		// preference and dialog calls still have a context.
		mActivity = (getActivity() != null) ? getActivity() : AppHelper.getInstance().getCurrentActivity();

		// Set click listeners
		rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
		rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());
		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload = rootView.findViewById(R.id.txtDownload);
		txtRecent = rootView.findViewById(R.id.txtRecent);
		txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
		btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(v -> {
            // Plays a 500 ms wave animation on the button, then starts a sync with argument true,
            // which selects merge mode in DataSyncTask rather than overwrite.
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new DataSyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

		SharedPreferences settings = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
		// Starts from the last saved price, or "$14.99" when none has been saved yet; a live
		// billing price found below replaces it.
		String removeAdsPrice = settings.getString("removeads", "$14.99");
		if (AppHelper.storageUtils == null)
			AppHelper.storageUtils = StorageUtils.create(mActivity);
		if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null) {
			for (SkuDetails details : AppHelper.getInstance().skuDetails) {
				String sku = details.getSku(), price = details.getPrice();
				// Only the "removeads" product matters; its current price is stored so the next
				// launch shows it even without billing details.
				if (sku.equals("removeads")) {
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("removeads", price);
					edit.apply();

					removeAdsPrice = price;
				}
			}
		}

		listSetting = rootView.findViewById(R.id.listSetting);
		// Source name from the "RootInfo" preferences, upper-cased with two trailing spaces; it is
		// empty when no source has been stored.
		String siteName = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "").toUpperCase() + "  ";

		// The add order sets each row's index. Blank entries (icon 0, empty text) sit at 2, 8, 13
		// and 19, so the database row lands at 9, storage at 10 and ads at 14; adding or removing
		// a row before these breaks the index-based updates elsewhere.
		mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
		mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), siteName));
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getString(R.string.setting_orientation), ""));
		mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getString(R.string.setting_screen), ""));
		mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getString(R.string.setting_theme), ""));
		mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getString(R.string.setting_adult), ""));
		mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getString(R.string.setting_notification), ""));
		mItems.add(new SettingItem(0, "", ""));
		// "...KB" is only a placeholder until LoadInfoTask writes the measured size into this row
		// (index 9).
		mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getString(R.string.setting_db), "...KB"));
		mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getString(R.string.setting_storage), ""));
		mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getString(R.string.setting_delete), ""));
		// The count of entries in the "BLOCK" list is shown as the row's value; "" + size turns it
		// into text, for example 3 → "3".
		int blockCount = AppHelper.getInstance().getDatabase(mActivity).getList("BLOCK").size();
		mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), "" + blockCount));
		mItems.add(new SettingItem(0, "", ""));
		// A check mark replaces the price once ads are already disabled; onResume and
		// handleSignInResult write the same mark into row 14 later if that changes.
		if (AdsManager.disabled) mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "✔"));
		else mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), removeAdsPrice));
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

		// Compute sizes
		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Catches a purchase finished while this screen was paused: if ads are now disabled but
		// row 14 still shows a price, it switches to the check mark and redraws the list.
		if (AdsManager.disabled && !mItems.get(14).value.equalsIgnoreCase("✔")) {
			mItems.get(14).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		SharedPreferences settings = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
		// Signed in means a non-empty stored "Email". The status line shows that email here, while
		// handleSignInResult shows the display name right after signing in.
		if (settings.getString("Email", "").isEmpty()) {
			updateUI(false);
		} else {
			TextView txtStatus = rootView.findViewById(R.id.status);
			txtStatus.setText(settings.getString("Email", ""));
			updateUI(true);
		}
	}

	/**
	 * Public hook that recomputes the storage rows without rebuilding the fragment.
	 */
	public void refreshData() {
		// Compute sizes
		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * With isSecret true, asks once and then wipes downloads, cache and the whole database; with
	 * false, offers three choices: clear everything, clear only downloads, or clear only
	 * favorites. Every path ends with LoadInfoTask(true), which replaces this fragment so all rows
	 * and counters are rebuilt.
	 */
	public void cleanData(boolean isSecret) {
		if (isSecret) {
			AlertDialog mDialog = new AlertDialog.Builder(mActivity).create();
			mDialog.setMessage(AppHelper.getString(R.string.msg_delete_title));
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes),
					(dialog, which) -> {
						final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
						// File deletion runs on a worker thread so the UI thread can keep drawing
						// the progress dialog.
						new Thread(() -> {
                            // Clean Data
                            try {
                                // Remove Image
                                File imgDir = new File(AppHelper.downloadDir);
                                if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);
                                imgDir = new File(AppHelper.cacheDir);
                                if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);
                            } catch (Throwable ec) {
                                ec.printStackTrace();
                            } finally {
								// Remove All
								Activity activity = mActivity;
								// The database clear runs in finally, so it still happens when
								// cleaning a directory throws; it is posted to the UI thread
								// together with dismissing the dialog and starting the reload.
								mActivity.runOnUiThread(() -> {
									AppHelper.getInstance().getDatabase(activity).clear();
									progressDialog.dismiss();
									new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
                            }
                        }).start();
					});
			mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
			mDialog.show();
		} else {
			// Show Clean Options
			CharSequence[] fileOptions = {AppHelper.getString(R.string.msg_clean_all), AppHelper.getString(R.string.msg_clean_download), AppHelper.getString(R.string.msg_clean_favorites)};
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppHelper.getString(R.string.msg_clean_title));
			builder.setItems(fileOptions, (dialog, which) -> {
				final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
				// which is the index of the tapped option in fileOptions: 0 all, 1 downloads, 2
				// favorites.
				switch (which) {
					case 0: {
						new Thread(() -> {
                            // Clean Data
                            try {
                                // Remove Image
                                File imgDir = new File(AppHelper.downloadDir);
                                if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);
                                imgDir = new File(AppHelper.cacheDir);
                                if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);
                            } catch (Throwable ec) {
                                ec.printStackTrace();
                            } finally {
								// Remove All
								Activity activity = mActivity;
								mActivity.runOnUiThread(() -> {
									AppHelper.getInstance().getDatabase(activity).clear();
									// Unlike the confirmation path above, the option paths also
									// call setLoading(..., true) after the wipe.
									AppHelper.getInstance().setLoading(getContext(), true);
									progressDialog.dismiss();
									new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
                            }
                        }).start();
						break;
					}
					case 1: {
						new Thread(() -> {
                            // Clean Data
                            try {
                                ArrayList<String> downloads = AppHelper.getInstance().getDatabase(mActivity).getList("DOWNLOAD");
                                // For each downloaded id, removes its download, then resets the
                                // stored anime: downloaded flag off, each episode back to state 0
                                // with 0 bytes and no parts, and url emptied before saving.
                                for (String mangaID : downloads) {
                                    AppHelper.getInstance().removeDownload(mangaID);
                                    Anime manga = AnimeStorage.get(mangaID);
                                    if (manga != null) {
                                        manga.downloaded = false;
                                        for (Anime.Episode2 episode : manga.episodes) {
                                            episode.downloadState = 0;
                                            episode.downloadedBytes = 0;
                                            episode.parts.clear();
                                        }
                                        manga.url = "";
                                        AnimeStorage.save(manga);
                                    }
                                }
                                // Remove Image
                                File imgDir = new File(AppHelper.downloadDir);
                                if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);
                                imgDir = new File(AppHelper.cacheDir);
                                if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);
                            } catch (Throwable ec) {
                                ec.printStackTrace();
                            } finally {
								// Remove All
								Activity activity = mActivity;
								mActivity.runOnUiThread(() -> {
									// The "DOWNLOAD" list is emptied only after every entry has
									// been reset; this write is in finally, so it happens even if
									// resetting one entry threw partway through.
									AppHelper.getInstance().getDatabase(activity).putList("DOWNLOAD", new ArrayList<>());
									AppHelper.getInstance().setLoading(getContext(), true);
									progressDialog.dismiss();
									new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
                            }
                        }).start();
						break;
					}
					case 2: {
						new Thread(() -> {
                            // Remove All
                            Activity activity = mActivity;
                            mActivity.runOnUiThread(() -> {
								// Only the "FAVORITES" list is replaced with an empty one; no
								// files are touched in this option.
								AppHelper.getInstance().getDatabase(activity).putList("FAVORITES", new ArrayList<>());
								AppHelper.getInstance().setLoading(getContext(), true);
								progressDialog.dismiss();
								new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							});
                        }).start();
						break;
					}
					default:
						progressDialog.dismiss();
						dialog.dismiss();
				}
			});
			builder.setNegativeButton(AppHelper.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
			builder.show();
		}
	}

	// [START onactivityresult]
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one signIn passes to startActivityForResult; other results
		// are ignored.
		if (requestCode == 1) {
			try {
				// Failures while reading the sign-in result are caught and only printed, leaving
				// the UI unchanged.
				handleSignInResult(data);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	// [END onactivityresult]

	// [START handle_sign_in_result]
	private void handleSignInResult(Intent data) {
		GoogleSignIn.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(account -> {
                    TextView txtStatus = rootView.findViewById(R.id.status);
                    txtStatus.setText(account.getDisplayName());

                    SharedPreferences settings = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString("Email", account.getEmail());
                    edit.putString("EmailName", account.getDisplayName());
                    edit.apply();

                    // When the profile fetch succeeds, only the value of row 14 changes to the
                    // check mark; the adapter is not notified here, so the change shows at the
                    // next redraw.
                    AppHelper.getInstance().fetchProfile(account.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "✔";
                        }
                    });

                    // Asks whether to overwrite or merge local data with the account's data before
                    // the signed-in panel is shown.
                    msgDataInfo();

                    // Signed in successfully, show authenticated UI.
                    updateUI(true);

                    // Save Current Account
                    AppHelper.getInstance().saveAccount(account);
                })
				.addOnFailureListener(e -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
	}
	// [END handle_sign_in_result]

	private void msgDataInfo() {
		// Show Import Dialog
		AlertDialog mDialog = new AlertDialog.Builder(mActivity).create();
		// The positive button overwrites (DataSyncTask argument false) and the negative button
		// merges (argument true); both call setLoading(mActivity, false) before the sync starts.
		mDialog.setMessage(AppHelper.getString(R.string.msg_data_signin));
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite),
				(dialog, which) -> {
					dialog.dismiss();

					AppHelper.getInstance().setLoading(mActivity, false);
					new DataSyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
				});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge),
				(dialog, which) -> {
					dialog.dismiss();

					AppHelper.getInstance().setLoading(mActivity, false);
					new DataSyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
				});
		mDialog.show();
	}

	private void revokeAccess() {
		// Revocation errors are printed and swallowed; on completion the panel returns to its
		// signed-out state.
		try {
			AppHelper.getInstance().getSignInClient().revokeAccess()
					.addOnCompleteListener(task -> {
                        // TODO(developer): notify signed-out user
                        updateUI(false);
                    });
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private void signIn() {
		// Uses request code 1, which onActivityResult checks to route the result to
		// handleSignInResult.
		startActivityForResult(AppHelper.getInstance().getSignInClient().getSignInIntent(), 1);
	}

	private void signOut() {
		// Confirm sign out
		AlertDialog mDialog = new AlertDialog.Builder(mActivity).create();
		mDialog.setMessage(AppHelper.getString(R.string.msg_data_signout));
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes),
				(dialog, which) -> {
					dialog.dismiss();
					// Runs a sign-out sync with no arguments; the sign-out branch of DataSyncTask
					// never reads params.
					new DataSyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				});
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no),
				(dialog, which) -> dialog.dismiss());
		mDialog.show();
	}

	/**
	 * Shows either the sign-in button, or the status and sign-out views, never both.
	 */
	private void updateUI(boolean isLogin) {
		if (isLogin) {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
		}
	}

	public void removeAds() {
		// Hands the purchase flow to the helper; the ads row is updated later by onResume.
		AppHelper.getInstance().removeAdsPurchase(mActivity);
	}

	/**
	 * Measures the app folder and reads sync info, then fills rows 9 and 10. With reloadFragment
	 * true it replaces this fragment with a new instance instead of only redrawing the list.
	 */
	private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {

		ProgressDialog progressDialog;
		boolean reloadFragment = false;

		public LoadInfoTask(boolean isReload) {
			reloadFragment = isReload;
		}

		@Override
		protected void onPreExecute() {
			isLoaded = false;

			SharedPreferences settings = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
			String emailKey = settings.getString("Email", "");
			// The four counters and the sync date are filled only when an email is stored;
			// otherwise they keep their current text.
			if (!emailKey.isEmpty()) {
				try {
					txtFavorites.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("RECENT").size()));
					txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.getInstance().getSyncDate(mActivity));
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				} catch (Throwable ec) {
					ec.printStackTrace();
				}
			}
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(AppHelper.getString(R.string.msg_reload));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Slot 0 holds the readable folder size and slot 1 the sync info; if the body throws,
			// the unfilled slots stay null and are still passed to onPostExecute.
			String[] strSize = new String[2];

			try {
				// Compute size
				String path = AppHelper.getStoragePath(mActivity, false);
				String filterPath = AppHelper.getInstance().getFolderPath(path, AppHelper.getString(io.presage.R.string.app_name));
				File filterFile = new File(filterPath);
				// A missing folder counts as 0 bytes. The size text is rounded down by whole
				// units: for example, 1536 bytes gives "1 KB".
				strSize[0] = FileUtils.byteCountToDisplaySize(filterFile.exists() ? FileUtils.sizeOfDirectory(filterFile) : 0);

				String syncInfo = AppHelper.getInstance().getSyncInfo(path);
				// A null sync info is shown as "Not Available!".
				strSize[1] = (syncInfo == null) ? "Not Available!" : syncInfo;
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			return strSize;
		}

		@Override
		protected void onPostExecute(String[] strInfo) {
			try {
				isLoaded = true;
				// Row 9 gets the size as its value and row 10 gets the sync info as its info text;
				// errors here are printed and leave the dialog open.
				mItems.get(9).value = strInfo[0];
				mItems.get(10).info = strInfo[1];
				progressDialog.dismiss();

				if (reloadFragment) {
					// Replacing the fragment rebuilds mItems from scratch, so counters and rows
					// changed by a wipe or sync all reappear fresh.
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.container, SettingFragment.newInstance());
					transaction.commit();
				} else {
					mSettingAdapter.notifyDataSetChanged();
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs one sync on a worker thread with a 0–100 progress dialog. The argument to execute is
	 * true for merge and false for overwrite; with isSignOut set, it syncs before the account is
	 * cleared.
	 */
	public class DataSyncTask extends AsyncTask<Boolean, Integer, Boolean> {

		ProgressDialog progressDialog;
		boolean isSignOut = false;

		public DataSyncTask(boolean mSignOut) {
			isSignOut = mSignOut;
		}

		@Override
		protected void onPreExecute() {
			// Stop UpdateService
			if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class))
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			// The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			try {
				// Remove Unknown Manga Data
				ArrayList<String> downloads = AppHelper.getInstance().getDatabase(mActivity).getList("DOWNLOAD");
				// Clears the stored episode parts of every "MANGA-" entry whose id is not in the
				// "DOWNLOAD" list; for example, with downloads ["7"], the key "MANGA-42" is
				// cleared. The scan runs once per download entry, so with an empty list nothing is
				// cleared.
				for (String manga : downloads) {
					HashMap<String, ?> results = (HashMap<String, ?>) AppHelper.getInstance().getDatabase(mActivity).getAll();
					for (String childKey : results.keySet()) {
						if (childKey.startsWith("MANGA-") && !downloads.contains(childKey.replaceFirst("MANGA-", ""))) {
							// Remove Download Info
							Anime item = (Anime) results.get(childKey);
							for (int i = 0; i < item.episodes.size(); i++) {
								item.episodes.get(i).parts.clear();
								AnimeStorage.save(item);
							}
						}
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			try {
				// Compare and Sync
				SharedPreferences settingsInfo = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
				String emailKey = settingsInfo.getString("Email", "");

				// Sync Data
				if (isSignOut) {
					HashMap<String, ?> data = AppHelper.getSyncData("AnimeRussian", emailKey);
					// ReminderScheduler gets this task so it can report progress through
					// reportProgress while loading.
					ReminderScheduler.getInstance().load(data, DataSyncTask.this);
					publishProgress(80);

					// A sign-out sync counts as failed unless the helper confirms it synced, so
					// the account is kept.
					if (!AppHelper.isSynced("AnimeRussian", emailKey)) return false;
				} else {
					boolean isMerge = params[0];
					// Overwrite loads the remote data before the reset; none coming back fails the
					// task with local data kept.
					HashMap<String, ?> remoteData = isMerge ? null : AppHelper.getSyncData("AnimeRussian", emailKey);
					if (!isMerge && remoteData == null) return false;
					// Reset Data
					if (!isMerge) {
						// Clean Data
						// Remove Image
						File imgDir = new File(AppHelper.downloadDir);
						// Overwrite wipes the download and cache folders and the whole database;
						// this only happens once the remote data has been received.
						if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);
						imgDir = new File(AppHelper.cacheDir);
						if (imgDir.exists()) FileUtils.cleanDirectory(imgDir);

						// Remove All
						AppHelper.getInstance().getDatabase(mActivity).clear();
					}
					publishProgress(10);

					// Merge loads the remote data over local data without a wipe and reports
					// progress 10, 80 and 100. Overwrite loads the data fetched earlier and
					// reports 10, 30, 90 and 100.
					if (isMerge) {
						HashMap<String, ?> data = AppHelper.getSyncData("AnimeRussian", emailKey);
						ReminderScheduler.getInstance().load(data, DataSyncTask.this);
						publishProgress(80);

						if (!AppHelper.isSynced("AnimeRussian", emailKey)) return false;
					} else {
						publishProgress(30);
						// Sync History
						ReminderScheduler.getInstance().load(remoteData, DataSyncTask.this);
						publishProgress(90);
					}
				}
				publishProgress(100);
			} catch (Throwable ex) {
				ex.printStackTrace();
				// Any exception, including one from cleaning folders, makes the task report
				// failure.
				return false;
			}
			return true;
		}

		/**
		 * publishProgress is protected in AsyncTask, so this public method lets the scheduler push
		 * progress from outside this class.
		 */
		public void reportProgress(int percent) {
			publishProgress(percent);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Only the first value of each update is used.
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				SharedPreferences settingsInfo = mActivity.getSharedPreferences("AnimeRussianInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settingsInfo.edit();
				// For a successful sign-out: drop the stored email, turn ads back on, restore the
				// saved price in row 14, ask for the full wipe through cleanData(true), then
				// revoke access and sign out in finally so both still run after an error.
				if (isSignOut) {
					try {
						edit.remove("Email");
						edit.remove("EmailName");
						edit.apply();

						AppHelper.getInstance().getPreferences().putBoolean("removeads", false);
						AdsManager.disabled = false;

						mItems.get(14).value = settingsInfo.getString("removeads", "$14.99");

						// Clean Data
						cleanData(true);

						updateUI(false);
					} catch (Throwable ex) {
						ex.printStackTrace();
					} finally {
						try {
							progressDialog.dismiss();
							revokeAccess();
							AppHelper.getInstance().getSignInClient().signOut();
						} catch (Throwable ec) {
							ec.printStackTrace();
						}
					}
				} else {
					// Done!
					progressDialog.dismiss();

					// Start updating Service
					if (!AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {
						try {
							Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
							intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
							intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
							mActivity.startService(intent);
						} catch (Throwable ec) {
							ec.printStackTrace();
						}
					}

					new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				progressDialog.dismiss();

				// Show Alert Message
				AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
				alertDialog.setTitle("Sync Failed");
				alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close",
						(dialog, which) -> dialog.dismiss());
				alertDialog.show();
				// Returning here skips the setLoading(getContext(), false) call below, so that
				// call runs only after a successful sync.
				return;
			}

			AppHelper.getInstance().setLoading(getContext(), false);
		}

	}
}
