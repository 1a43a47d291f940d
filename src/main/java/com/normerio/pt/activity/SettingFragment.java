/*
 * Builds the settings screen as a fixed list of rows under a Google sign-in header, and runs
 * account sync and local cleanup from it. onCreateView fills mItems in a fixed order that later
 * code updates by position: row 9's value, row 10's info and row 14's value. It then starts
 * LoadInfoTask to fill those rows. Sign-in comes back through onActivityResult to
 * handleSignInResult, which stores the account in the "AnimeBrasilInfo" preferences and asks how
 * to sync. SyncDataTask then moves data between the device and remote storage through AppHelper
 * and SyncManager. After a sync or a cleanup, LoadInfoTask(true) swaps this fragment for a new
 * instance, so the whole list is built again.
 */
package com.normerio.pt.activity;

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
import com.normerio.pt.adapter.SettingAdapter;
import com.normerio.pt.common.AnimeUpdateService;
import com.normerio.StorageUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.SettingItem;
import app.core.SuccessCallback;
import app.core.SyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

// Settings screen with Google sign-in, data sync and cleanup actions.
public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment.SignIn";

	/**
	 * Inflated layout. updateUI, onStart and the sign-in callback look up views in it, so they
	 * rely on onCreateView having run first.
	 */
	private View rootView;
	private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
	private ImageButton btnSync;
	/**
	 * LoadInfoTask sets this to false when it starts and to true when its results are applied.
	 */
	Boolean isLoaded=false;
	RecyclerView listSetting;
	/**
	 * The host activity, or AppHelper's current activity if getActivity() was null when the view
	 * was created. It is used for preferences, dialogs, the database and starting the update
	 * service.
	 */
	Activity mActivity;
	/**
	 * Rows are read by position, so the order in onCreateView matters. Of its 24 rows, blank
	 * spacers sit at 2, 8, 13 and 19, the storage-size row is 9, the storage-info row is 10 and
	 * the ad-removal row is 14.
	 */
	ArrayList<SettingItem> mItems=new ArrayList<>();
	SettingAdapter mSettingAdapter;

	/**
	 * On success it shows the display name, saves "Email" and "EmailName", checks the purchase,
	 * asks how to sync and switches to the signed-in layout. On failure it shows the signed-out
	 * layout and a toast.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleAccount -> {
					((TextView) rootView.findViewById(R.id.status)).setText(googleAccount.getDisplayName());
					SharedPreferences prefs = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("Email",googleAccount.getEmail());
					editor.putString("EmailName",googleAccount.getDisplayName());
					editor.apply();
					// When the purchase check calls onSuccess, the ad-removal row (index 14) gets
					// a check mark. onResume also sets that mark whenever AdsManager.disabled is
					// true.
					AppHelper.getInstance().checkPurchase(googleAccount.getEmail(), new SuccessCallback() {
						@Override
						public void onSuccess() {
							mItems.get(14).value = "✔";
						}
					});
					// The user picks overwrite or merge before the account is handed to AppHelper.
					msgDataInfo();


					updateUI(true);
					AppHelper.getInstance().setAccount(googleAccount);
				})
				.addOnFailureListener(exception -> {
					updateUI(false);
					Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
				});
	}

	/**
	 * Overwrite passes false to SyncDataTask: remote data is downloaded first, and only a non-null
	 * result leads to clearing local folders and the database and applying the remote data. Merge
	 * passes true: downloaded data is applied without clearing anything, then local data is
	 * uploaded. Both buttons first reset the data-changed flag.
	 */
	private void msgDataInfo(){
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setMessage(AppHelper.getResString(R.string.msg_data_signin));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getResString(R.string.msg_overwrite), (dialog, which) -> {
			dialog.dismiss();
			AppHelper.getInstance().setDataChanged(mActivity, false);
			new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
		});


		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getResString(R.string.msg_merge), (dialog, which) -> {
			dialog.dismiss();
			AppHelper.getInstance().setDataChanged(mActivity, false);
			new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
		});
		alertDialog.show();

	}

	// Factory method
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }


    /**
     * The UI switches to the signed-out layout once the revoke task completes, whatever its
     * outcome. Errors thrown while getting the client are only printed.
     */
    private void revokeAccess() {
		try {
			AppHelper.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
    /**
     * Request code 1 must match the case handled in onActivityResult.
     */
    private void signIn() {
		startActivityForResult(AppHelper.getInstance().getSignInClient().getSignInIntent(), 1);
	}

	/**
	 * On "yes", SyncDataTask(true) runs with no argument: it downloads, applies and uploads data.
	 * Only if that succeeds does onPostExecute clear the stored account and local data and sign
	 * out.
	 */
	private void signOut() {
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
		alertDialog.setMessage(AppHelper.getResString(R.string.msg_data_signout));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getResString(R.string.msg_yes), (dialog, which) -> {
			dialog.dismiss();
			new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getResString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
		alertDialog.show();
	}

	private void updateUI(boolean isSigned) {
		if (isSigned) {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
			rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).onSectionAttached(6);


	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        // Falls back to AppHelper's current activity so that the preference and dialog calls below
        // have a context.
        mActivity = getActivity()==null?AppHelper.getInstance().getCurrentActivity():getActivity();
		rootView.findViewById(R.id.sign_in_button).setOnClickListener(view -> signIn());
		rootView.findViewById(R.id.sign_out_button).setOnClickListener(view -> signOut());
		txtFavorites=rootView.findViewById(R.id.txtFavorites);
		txtFollow=rootView.findViewById(R.id.txtFollow);
		txtDownload=rootView.findViewById(R.id.txtDownload);
		txtRecent=rootView.findViewById(R.id.txtRecent);
		txtSyncDate=rootView.findViewById(R.id.txtSyncDate);
		btnSync=rootView.findViewById(R.id.btnSync);

		// The sync button always merges (argument true), so no local files or database entries are
		// removed.
		btnSync.setOnClickListener(v -> {
			YoYo.with(Techniques.Wave).duration(500).playOn(v);
			new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
		});

		SharedPreferences prefs = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
		// Default price text, used when neither a cached price nor live product details exist.
		String removeads = prefs.getString("removeads", "$14.99");

		// The storage root is resolved once and kept in a static field shared through AppHelper.
		if(AppHelper.storageUtils==null){
			AppHelper.storageUtils= StorageUtils.findRootPath(mActivity);
		}



		// Runs only when ads are still enabled and product details have been loaded. The price of
		// the "removeads" product is cached in preferences, so later screens can show it even
		// without live details.
		if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null){
			for (SkuDetails skuDetails : AppHelper.getInstance().skuDetails) {
				String sku = skuDetails.getSku();
				String price = skuDetails.getPrice();
				//product ids from Dev Console
				if (sku.equals("removeads")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("removeads", price);
					editor.apply();
					removeads =  price;
				}



			}
		}



		listSetting =rootView.findViewById(R.id.listSetting);

		SharedPreferences rootPrefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
		// For example, a stored source "abc" becomes "ABC  ". If the key is missing, only the two
		// spaces remain.
		String currentSource=rootPrefs.getString("ANIME-SOURCE","").toUpperCase()+ "  ";
		mItems.add(new SettingItem(R.drawable.ic_mangaworld,"Manga World – Best Manga Reader",""));
		mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getResString(R.string.setting_animesource),currentSource));
		mItems.add(new SettingItem(0,"",""));

		mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getResString(R.string.setting_orientation),""));
		mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getResString(R.string.setting_screen),""));
		mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getResString(R.string.setting_theme),""));
		mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getResString(R.string.setting_adult),""));
		mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getResString(R.string.setting_notification),""));
		mItems.add(new SettingItem(0,"",""));

		// "...KB" is a placeholder. LoadInfoTask replaces it with the size of the download folder.
		mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getResString(R.string.setting_db),"...KB"));
		mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getResString(R.string.setting_storage),""));
		mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getResString(R.string.setting_delete),""));
		// Shows the number of entries in the database's "BLOCK" list.
		mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getResString(R.string.setting_block),""+AppHelper.getInstance().getDatabase(mActivity).getList("BLOCK").size()));
		mItems.add(new SettingItem(0,"",""));


		// Row 14 shows a check mark when ads are disabled, otherwise the price worked out above.
		if (AdsManager.disabled)
			mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getResString(R.string.setting_ads),"✔"));
		else
			mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getResString(R.string.setting_ads),removeads));
		mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getResString(R.string.setting_consent),""));
		mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getResString(R.string.setting_rating),""));
		mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getResString(R.string.setting_share),""));
		mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getResString(R.string.setting_more),""));
		mItems.add(new SettingItem(0,"",""));
		mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook",""));
		mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getResString(R.string.setting_mail),""));
		mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getResString(R.string.privacy_info),""));
		mItems.add(new SettingItem(R.drawable.info_icon,  AppHelper.getResString(R.string.setting_info),"2.12.9"));
		// The adapter shares mItems, so later changes by index appear after notifyDataSetChanged.
		mSettingAdapter=new SettingAdapter(this,mActivity,R.layout.cell_setting, mItems);
		listSetting.setAdapter(mSettingAdapter);
		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(),1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// Fills the size and storage rows in place, without replacing the fragment.
		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

	/**
	 * Runs a sync with a progress dialog from 0 to 100. The constructor flag picks the sign-out
	 * path (true, from signOut) or the sync path (false). doInBackground returns false on any
	 * failure, and onPostExecute reacts to that result.
	 */
	public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
		ProgressDialog progressDialog;
		boolean signingIn = false;
		public SyncDataTask(boolean _signingIn) {
			signingIn = _signingIn;
		}



		@Override
		protected Boolean doInBackground(Boolean... loadFromFirebase) {
			//clear episode segments of stored entries that are not in the download list
			try {

				// The pruning below repeats once for each DOWNLOAD entry, so with an empty
				// DOWNLOAD list nothing is pruned. The cast assumes values under "MANGA-" keys are
				// Anime objects. Any error is printed and the sync goes on.
				ArrayList<String> downloads=AppHelper.getInstance().getDatabase(mActivity).getList("DOWNLOAD");
				for(String download:downloads){
					HashMap<String, ?> animes=  (HashMap<String, ?>) AppHelper.getInstance().getDatabase(mActivity).getAll();
					Iterator iterator = animes.keySet().iterator();
					while(iterator.hasNext()){
						String  key = (String) iterator.next();
						if(key.startsWith("MANGA-") && !downloads.contains(key.replaceFirst("MANGA-",""))) {
                            com.normerio.module.Anime anime=(com.normerio.module.Anime)animes.get(key);
							for(int i=0;i<anime.episodes.size();i++) {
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
				SharedPreferences prefs = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
				String email=prefs.getString("Email", "");
				// Sign-out path: download, apply, then upload. An upload failure returns false,
				// which keeps the account signed in.
				if(signingIn){
					HashMap firebaseData=AppHelper.downloadData("AnimeBrasil", email);
					SyncManager.getInstance().applyData(firebaseData, this);
					publishProgress(80);
					if(!AppHelper.uploadData("AnimeBrasil", email))
						return false;

				}else {
					// A true argument keeps local data, then downloads, applies and uploads. False
					// downloads first and replaces local data only when the download is non-null.
					// The progress steps are 10, 80, 100 for true and 10, 30, 90, 100 for false.
					boolean loadData=loadFromFirebase[0];
					HashMap remoteData=loadData?null:AppHelper.downloadData("AnimeBrasil", email);
					if(!loadData && remoteData==null)
						return false;
					if(!loadData) {
						//delete all files and folders
						File download=new File(AppHelper.downloadDir);
						if(download.exists()){
							FileUtils.cleanDirectory(download);
						}
						File cache=new File(AppHelper.cacheDir);
						if(cache.exists()){
							FileUtils.cleanDirectory(cache);
						}
						AppHelper.getInstance().getDatabase(mActivity).clear();
					}
					publishProgress(10);
					if(loadData){
						HashMap firebaseData=AppHelper.downloadData("AnimeBrasil", email);
						SyncManager.getInstance().applyData(firebaseData, this);
						publishProgress(80);
						if(!AppHelper.uploadData("AnimeBrasil", email))
							return false;
					}else{
						// A null download counts as failure; it is checked before local data is
						// cleared.
						publishProgress(30);
						SyncManager.getInstance().applyData(remoteData,this);
						publishProgress(90);

					}
				}
				// Any exception in the block above returns false, which shows the failure dialog.
				publishProgress(100);
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		// Lets the sync code report progress to the dialog.
		public void reportProgress(int percent) {
			publishProgress(percent);
		}


		@Override
		protected void onPostExecute(Boolean result) {

			// On failure the method returns early, so setDataChanged below is skipped and the flag
			// keeps its value.
			if (!result) {

				progressDialog.dismiss();
				AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
				alertDialog.setTitle("Sync Failed");
				alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
				alertDialog.show();
				return;
			}else {
				SharedPreferences prefs = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// On sign-out success it removes the account keys, turns ads back on, resets row
				// 14 to the cached price, asks to delete local data and shows the signed-out
				// layout. The finally block dismisses the dialog and signs out even if one of
				// those steps threw.
				if(signingIn) {
					try {
						editor.remove("Email");
						editor.remove("EmailName");
						editor.apply();

						AppHelper.getInstance().getSettings().setBoolean("removeads", false);
						AdsManager.disabled = false;
						mItems.get(14).value = prefs.getString("removeads", "$14.99");
						cleanData(true);
						updateUI(false);
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						try {
							progressDialog.dismiss();
							revokeAccess();
							AppHelper.getInstance().getSignInClient().signOut();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}



			// After a successful sync, the update service is restarted with the FAVORITES and
			// FOLLOW lists if it is not running. The screen is then reloaded by replacing the
			// fragment.
			if(!signingIn){
				progressDialog.dismiss();
				if(!AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)){
					try{
						Intent intent=new Intent(getActivity(), AnimeUpdateService.class);
						intent.putStringArrayListExtra("FAVORITES",AppHelper.getInstance().getDatabase(getActivity()).getList("FAVORITES"));
						intent.putStringArrayListExtra("FOLLOW",AppHelper.getInstance().getDatabase(getActivity()).getList("FOLLOW"));
						mActivity.startService(intent);
					}catch (Throwable e){e.printStackTrace();}

				}
				new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}


			// Reached only when the sync succeeded.
			AppHelper.getInstance().setDataChanged(getContext(),false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			if(AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)){
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(mActivity,AnimeUpdateService.class));
			}
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(AppHelper.getResString(R.string.msg_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}

	}

	/**
	 * Works out the download folder size and the storage info off the UI thread, then writes them
	 * into rows 9 and 10. It then either refreshes the list or replaces the whole fragment.
	 */
	private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {

		ProgressDialog loadingDialog;
		boolean replaceFragment=false;
		public LoadInfoTask(boolean _replaceFragment) {
			replaceFragment=_replaceFragment;
		}
		@Override
		protected String[] doInBackground(Void... params) {
			// Index 0 holds the display size and index 1 the storage info. Both stay null if an
			// exception is thrown before they are set.
			String[] downloadSizeNSyncDate=new String[2];

			//get download size
			try {
				String land= AppHelper.getStoragePath(mActivity,false);
				String dir= AppHelper.getInstance().joinPath(land, AppHelper.getResString(R.string.app_name));
				File downloadFolder = new File(dir);
				long size=0;
				if(downloadFolder.exists()){
					// For example, 1,572,864 bytes displays as "1 MB", because
					// byteCountToDisplaySize rounds down to whole units.
					size=FileUtils.sizeOfDirectory(downloadFolder);
				}

				downloadSizeNSyncDate[0]=FileUtils.byteCountToDisplaySize(size);

				// A null result from getStorageInfo is shown as "Not Available!".
				String date= AppHelper.getInstance().getStorageInfo(land);
				if(date==null)
					date= "Not Available!";

				downloadSizeNSyncDate[1]=date;

			} catch (Throwable e) {
				e.printStackTrace();
			}

			return downloadSizeNSyncDate;
		}


		@Override
		protected void onPostExecute(String[] downloadSizeNSyncDate) {
			try {

				isLoaded=true;
				// Writes into the shared rows by position. Any exception here, such as a missing
				// row, is printed, which also skips the dismiss.
				mItems.get(9).value=downloadSizeNSyncDate[0];

				mItems.get(10).info=downloadSizeNSyncDate[1];
				loadingDialog.dismiss();


				// True builds a new SettingFragment, so the list is made again from fresh data.
				// False only redraws the current rows.
				if(replaceFragment){
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.container, SettingFragment.newInstance());
					ft.commit();
				}else
					mSettingAdapter.notifyDataSetChanged();

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			isLoaded=false;



			SharedPreferences prefs = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
			if (!prefs.getString("Email", "").isEmpty()) {
			try {
				txtFavorites.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("FAVORITES").size()));
				txtFollow.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("FOLLOW").size()));
				txtDownload.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("DOWNLOAD").size()));
				txtRecent.setText(String.valueOf(AppHelper.getInstance().getDatabase(mActivity).getList("RECENT").size()));
				txtSyncDate.setText(AppHelper.getResString(R.string.setting_sync)+": "+AppHelper.getInstance().getSyncDate(mActivity));
				txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}




				loadingDialog = new ProgressDialog(mActivity);
				loadingDialog.setIndeterminate(false);

				loadingDialog.setMessage(AppHelper.getResString(R.string.msg_reload));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.show();

			}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode){
			case 1:
				try {
					handleSignInResult(data);
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		if (AdsManager.disabled && !mItems.get(14).value.equalsIgnoreCase("✔")) {
			mItems.get(14).value = "✔";
			mSettingAdapter.notifyDataSetChanged();
		}
    }


	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences prefs = mActivity.getSharedPreferences("AnimeBrasilInfo", Context.MODE_PRIVATE);
		if (prefs.getString("Email","").isEmpty()) {
			// Show the signed-out state.
			updateUI(false);
		}else {
			((TextView)rootView.findViewById(R.id.status)).setText(prefs.getString("Email",""));
			updateUI(true);
		}
	}

	/**
	 * Reloads the info rows in place, without replacing the fragment.
	 */
	public void refreshData(){

		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * With confirm true, a yes/no dialog deletes the download and cache folder contents and clears
	 * the database. With confirm false, a menu of three cleanup choices is shown. Every choice
	 * ends with LoadInfoTask(true), which rebuilds the screen.
	 */
	public void cleanData(boolean confirm) {
		if (confirm) {
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setMessage(AppHelper.getResString(R.string.msg_delete_title));

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getResString(R.string.msg_yes), (dialog, which) -> {
				final ProgressDialog waitDialog = ProgressDialog.show(mActivity, null, AppHelper.getResString(R.string.msg_wait), false, false);
				// File deletion runs on a background thread. The finally block hands the database
				// work and the reload back to the UI thread, even if deletion threw.
				new Thread(() -> {
					try {
						File file1=new File(AppHelper.downloadDir);
						if(file1.exists()){
							FileUtils.cleanDirectory(file1);
						}
						File file2=new File(AppHelper.cacheDir);
						if(file2.exists()){
							FileUtils.cleanDirectory(file2);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}finally {
						mActivity.runOnUiThread(() -> {
							// Unlike menu choice 0, this path does not mark the data as changed.
							AppHelper.getInstance().getDatabase(mActivity).clear();
							waitDialog.dismiss();
							new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						});
					}

					}
				).start();
			});

				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getResString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
			alertDialog.show();




		} else {
			final CharSequence[] items = {AppHelper.getResString(R.string.msg_clean_all), AppHelper.getResString(R.string.msg_clean_download), AppHelper.getResString(R.string.msg_clean_favorites)};

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(AppHelper.getResString(R.string.msg_clean_title));
			builder.setItems(items, (dialog, item) -> {

				final ProgressDialog waitDialog = ProgressDialog.show(mActivity, null, AppHelper.getResString(R.string.msg_wait), false, false);
				// The item index follows the order of the items array: 0 cleans everything, 1
				// cleans downloads only, 2 cleans favorites only.
				switch (item) {
					case 0:
						new Thread(() -> {
							try {
								File file1=new File(AppHelper.downloadDir);
								if(file1.exists()){
									FileUtils.cleanDirectory(file1);
								}
								File file2=new File(AppHelper.cacheDir);
								if(file2.exists()){
									FileUtils.cleanDirectory(file2);
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}finally {
								mActivity.runOnUiThread(() -> {
									AppHelper.getInstance().getDatabase(mActivity).clear();
									AppHelper.getInstance().setDataChanged(getContext(),true);
									waitDialog.dismiss();
									new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}

							}
						).start();
						break;
					case 1:
						new Thread(() -> {
							try {
								// For each downloaded entry, it removes the download and resets
								// the stored record: downloaded is set to false, each episode's
								// state, byte count and parts are reset, and the local path is
								// cleared.
								ArrayList<String> downloads=AppHelper.getInstance().getDatabase(mActivity).getList("DOWNLOAD");
								for(String download:downloads){
									AppHelper.getInstance().removeDownload(download);
                                    com.normerio.module.Anime anime=AnimeStorage.load(download);
									if(anime!=null) {
										anime.downloaded=false;
										for(int i=0;i<anime.episodes.size();i++) {

											anime.episodes.get(i).downloadState=0;
											anime.episodes.get(i).downloadedBytes=0;
											anime.episodes.get(i).parts.clear();
										}

										anime.localPath="";
										AnimeStorage.save(anime);
									}
								}

								File file1=new File(AppHelper.downloadDir);
								if(file1.exists()){
									FileUtils.cleanDirectory(file1);
								}
								File file2=new File(AppHelper.cacheDir);
								if(file2.exists()){
									FileUtils.cleanDirectory(file2);
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}finally {
								mActivity.runOnUiThread(() -> {
									// The DOWNLOAD list is emptied in finally, so it is cleared
									// even if a file step above threw.
									AppHelper.getInstance().getDatabase(mActivity).putList("DOWNLOAD",new ArrayList<String>());
									AppHelper.getInstance().setDataChanged(getContext(),true);
									waitDialog.dismiss();
									new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}

			   }
						).start();
						break;
					case 2:
						// The thread only posts the work back to the UI thread, where the
						// favorites list is emptied.
						new Thread(() -> mActivity.runOnUiThread(() -> {
							AppHelper.getInstance().getDatabase(mActivity).putList("FAVORITES",new ArrayList<String>());
							AppHelper.getInstance().setDataChanged(getContext(),true);
							waitDialog.dismiss();
							new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						})
				).start();

						break;
					// Any other index dismisses both dialogs without changing data.
					default:
						waitDialog.dismiss();
						dialog.dismiss();
				}
			});

			builder.setNegativeButton(AppHelper.getResString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
			builder.show();
		}
	}
	/**
	 * Starts the purchase flow for ad removal. Row 14 is updated later, either by onResume or by
	 * the purchase check.
	 */
	public void removeAds(){
		AppHelper.getInstance().purchaseRemoveAds(mActivity);
	}


}
