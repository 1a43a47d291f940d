/*
 * Builds the settings screen: a fixed-order list of SettingItem rows plus a Google sign-in panel,
 * backed by the app's anime storage and the "AnimeIndoInfo" preferences. Sign-in comes back
 * through onActivityResult into handleSignInResult, which stores the account and asks whether to
 * overwrite or merge, then runs SyncTask; sign-out runs SyncTask in its sign-out mode. SyncTask
 * and the cleanup actions in cleanData end by launching LoadInfoTask with recreate set, which
 * refreshes the cache-size and last-sync rows and swaps in a fresh fragment. Rows 9, 10 and 14 of
 * mItems are written by position from several methods, so the row order in onCreateView must be
 * kept.
 */
package com.normerio.id.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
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
import com.normerio.id.adapter.SettingAdapter;
import com.normerio.id.common.AnimeUpdateService;
import com.normerio.module.Anime;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.SettingItem;
import app.core.SuccessCallback;
import app.core.SyncManager2;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment
{
    private static final String TAG = "SettingFragment.SignIn";

    /**
     * Set in onCreateView, falling back to AppHelper's current activity when getActivity is null;
     * every dialog, task and preference read here uses it, so it must be set before any of them
     * runs.
     */
    Activity mActivity;
    SettingAdapter mSettingAdapter;

    RecyclerView listSetting;
    private ImageButton btnSync;
    private View rootView;

    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;

    /**
     * Cleared in LoadInfoTask.onPreExecute and set again in its onPostExecute, so it is true only
     * after a load has finished.
     */
    Boolean isLoaded = false;
    /**
     * Row positions come from the add order in onCreateView: 0 app name, 1 source, 2/8/13/19
     * spacers, 9 database size, 10 storage, 12 block count, 14 remove-ads, 23 version.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Runs in one of three modes: sign-out (adsSync true), merge (param true) or overwrite (param
     * false), reporting 0 to 100 to a horizontal progress dialog.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean>
    {
    	ProgressDialog progressDialog;
        /**
         * When true, doInBackground takes the sign-out branch and onPostExecute clears the stored
         * account, resets ads and signs out; when false it takes the merge/overwrite branch.
         */
        boolean adsSync = false;

        public SyncTask(boolean sync)
        {
            adsSync = sync;
        }

        @Override
        protected void onPreExecute()
        {
        	// The update service is stopped before the background work touches storage; only the
        	// non-sign-out success path in onPostExecute starts it again.
        	if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class))
				AppHelper.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

            progressDialog = new ProgressDialog(mActivity);
    		progressDialog.setIndeterminate(false);
    		progressDialog.setMax(100);
    		// Not cancelable, so the dialog stays until onPostExecute dismisses it on either
    		// outcome.
    		progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * Two independent phases: pruning stored episode parts, then the sync itself; only the
         * second decides the result.
         */
        @Override
		protected Boolean doInBackground(Boolean... params) {

			try
			{
                // The pruning below runs once per id in DOWNLOAD, so with an empty DOWNLOAD list
                // no parts are cleared at all.
                ArrayList<String> downloads = AppHelper.getInstance().getAnimeStorage(mActivity).getList("DOWNLOAD");
                for(String id : downloads)
				{
	                HashMap<String, ?> items = (HashMap<String, ?>) AppHelper.getInstance().getAnimeStorage(mActivity).getAll();
	                
	                for (String key : items.keySet()) 
	                {
	                	// Only "MANGA-" keys are touched, and only those whose id is not in
	                	// DOWNLOAD: "MANGA-42" with "42" absent has its parts cleared, "MANGA-7"
	                	// with "7" present is skipped, "FAVORITES" is skipped.
	                	if(key.startsWith("MANGA-") == false)
	                		continue;
	                	else if(downloads.contains(key.replaceFirst("MANGA-", "")))
	                		continue;
	                	
		                Anime mangaItem = (Anime)items.get(key);
		                for(int i=0;i<mangaItem.episodes.size();i++)
		                {
		                	mangaItem.episodes.get(i).parts.clear();
		                	// The record is saved after each episode's parts are cleared, so the
		                	// stored copy is rewritten once per episode.
		                	AnimeStorage.save(mangaItem);
		                }
	                }
				}
			}
			catch(Throwable ex)
			{
				// A pruning failure is only logged; the sync phase still runs.
				ex.printStackTrace();
			}

			try
			{
		        // An empty string is passed on when no account email has been stored.
		        String email = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getString("Email", "");
		        if(adsSync == true)
		        {
		        	// Sign-out branch: loads the saved data for this email, hands it to
		        	// SyncManager2 with this task so it can report progress, then restores; a
		        	// false restore fails the task. Progress goes 80 then 100.
		        	HashMap<String, Object> backupData = AppHelper.loadSyncData("AnimeIndo", email);
		        	SyncManager2.getInstance().startSync(backupData, this);
		        	
			        this.publishProgress(80);
					if(AppHelper.restoreSyncData("AnimeIndo", email) == false)
						return false;

					this.publishProgress(100);
		        }
		        else
		        {
		        	
	    			// True comes from the merge button and the sync button, false from the
	    			// overwrite button; sign-out passes no params but never reaches this line.
	    			boolean restore = params[0].booleanValue();
	    			// In overwrite mode the backup is loaded before anything is emptied; a missing
	    			// backup fails the task and shows the error dialog, with local data kept.
	    			HashMap<String, Object> backup = restore ? null : AppHelper.loadSyncData("AnimeIndo", email);
	    			if(restore == false && backup == null)
	    				return false;

	    			// Overwrite wipes the cache and download folders and all anime storage, only
	    			// after the backup above was found.
	    			if(restore == false)
	    			{
						File folder = new File(AppHelper.cacheDir);
				        if(folder.exists())
				        	org.apache.commons.io.FileUtils.cleanDirectory(folder);
				        
				        folder = new File(AppHelper.downloadDir);
				        if(folder.exists())
				        	org.apache.commons.io.FileUtils.cleanDirectory(folder);
				        
	    				AppHelper.getInstance().getAnimeStorage(mActivity).clear();
	    			}
	    			
			        // Overwrite reports 10, 30, 90, 100; merge reports 10, 80, 100.
			        this.publishProgress(10);
			        if(restore == true)
			        {
			        	// Merge keeps local data: the saved data is loaded and synced, then
			        	// restoreSyncData must return true or the task fails.
			        	HashMap<String, Object> backupData = AppHelper.loadSyncData("AnimeIndo", email);
			        	SyncManager2.getInstance().startSync(backupData, this);
			        	
				        this.publishProgress(80);
						if(AppHelper.restoreSyncData("AnimeIndo", email) == false)
							return false;
						
						this.publishProgress(100);
			        }
			        else
			        {
			        	this.publishProgress(30);
			        	// Uses the backup loaded before storage was cleared.
			        	SyncManager2.getInstance().startSync(backup, this);
			        	this.publishProgress(90);
				        
				        this.publishProgress(100);
			        }
		        }
			}
			catch(Throwable ex)
			{
				// Any exception from the sync phase, including folder cleaning, makes the task
				// fail and show the error dialog.
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * Public route to the protected publishProgress, for callers holding this task such as
		 * SyncManager2.startSync.
		 */
		public void updateProgress(int offset)
		{
			this.publishProgress(offset);
		}

		/**
		 * Runs on the UI thread with the background result.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The failure path returns before setSyncState at the end, so the sync state stays as
			// it was when the task began.
			if(result == false)
			{
				progressDialog.dismiss();

	            AlertDialog alert = new AlertDialog.Builder(mActivity).create();
	    		alert.setTitle("Sync Failed");
	    		alert.setMessage("Can't synchronize data. Please check your connection and try again!");

	    		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", 
	    				new DialogInterface.OnClickListener() 
	    				{
	    					public void onClick(DialogInterface dialog, int which) 
	    					{
	    						dialog.dismiss();
	    					}
	    				}
	    				);
	    		alert.show();
        		return;
			}

			SharedPreferences prefs = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			if(adsSync == true)
			{
	        	try
	        	{
	    			// Sign-out success: the stored account keys go first, so onStart and
	    			// LoadInfoTask treat the user as signed out.
	    			editor.remove("Email");
	    			editor.remove("EmailName");
	    			editor.apply();
	    			
	    			AppHelper.getInstance().getPreferences().setBoolean("removeads", false);
	    			AdsManager.disabled = false;
	    			
	    			// Row 14 gets back the price cached in preferences under "removeads", or the
	    			// fixed default when none was stored.
	    			mItems.get(14).value = prefs.getString("removeads", "$14.99");
	    			// With true this only shows the delete confirmation; local data is removed
	    			// only if the user agrees.
	    			cleanData(true);
					updateUI(false);
	        	}
	        	catch(Throwable ex)
	        	{
	        		ex.printStackTrace();
	        	}
	        	finally
	        	{
	        		// Runs even if the reset above threw, so the dialog is always dismissed and
	        		// access is revoked before the client signs out.
	        		try
	        		{
						progressDialog.dismiss();
						revokeAccess();
						AppHelper.getInstance().getSignInClient().signOut();
	        		}
	        		catch(Throwable ex)
	        		{
	        			ex.printStackTrace();
	        		}
	        	}
			}
			else
			{
				progressDialog.dismiss();
	        	// Restarts the update service stopped in onPreExecute, passing the current
	        	// FAVORITES and FOLLOW id lists as extras; a start failure is only logged.
	        	if(AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class) == false)
				{
		        	try
		        	{
						Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
			        	intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getAnimeStorage(getActivity()).getList("FAVORITES"));
			        	intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getAnimeStorage(getActivity()).getList("FOLLOW"));
			        	mActivity.startService(intent);
		        	}
		        	catch(Throwable ex)
		        	{
		        		ex.printStackTrace();
		        	}
				}
				
				// Recreate mode replaces this fragment, so all rows are rebuilt from the storage
				// the sync just wrote.
				new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			// Reached on both success paths, never on failure.
			AppHelper.getInstance().setSyncState(getContext(), false);
		}

	    @Override
	    protected void onProgressUpdate(Integer... values) 
	    {
	    	// Each value is a percentage already on the dialog's 0 to 100 scale.
	    	progressDialog.setProgress(values[0]);
	    }
    }
    
	/**
	 * Loads the header counts on the UI thread, computes folder size and last sync in the
	 * background, then either refreshes the rows or replaces the fragment.
	 */
	private class LoadInfoTask extends AsyncTask<Void, Void, String[]>
    {
    	ProgressDialog progressDialog;
		/**
		 * True after sync or cleanup, where rows beyond 9 and 10 may have changed; false for the
		 * first load and refreshData.
		 */
		boolean recreateFragment = false;
    	
    	public LoadInfoTask(boolean recreate)
    	{
			recreateFragment = recreate;
    	}
    	
		@Override
		protected String[] doInBackground(Void... params)
		{
			long cacheSize = 0;
			String[] resultData = new String[2];
			try
			{
				// The folder measured is the app-name folder inside the data path, which covers
				// more than the cache and download folders.
				String dataPath = AppHelper.getDataPath(mActivity, false);
                String sdCard = AppHelper.getInstance().getFolderPath(dataPath, AppHelper.getString(R.string.app_name));
		        File folder = new File(sdCard);
		        if(folder.exists())
		        	cacheSize = org.apache.commons.io.FileUtils.sizeOfDirectory(folder);

		        // byteCountToDisplaySize truncates to whole units: 1,536,000 bytes shows "1 MB", 0
		        // bytes shows "0 bytes".
		        resultData[0] = org.apache.commons.io.FileUtils.byteCountToDisplaySize(cacheSize);
		        String lastSync = AppHelper.getInstance().getLastSync(dataPath);
		        // A null last sync shows "Not Available!" instead.
		        resultData[1] = lastSync == null ? "Not Available!" : lastSync;
			}
			catch(Throwable ex)
			{
				// On an exception the array slots that were not reached stay null and are written
				// to the rows as null.
				ex.printStackTrace();
			}

			return resultData;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			try
			{
				isLoaded = true;
				
				// Size goes into row 9's value and last sync into row 10's info text.
				mItems.get(9).value = result[0];
				mItems.get(10).info = result[1];
				
	    		progressDialog.dismiss();
	    		
	    		// Replacing with newInstance makes onCreateView rebuild mItems from preferences
	    		// and storage; otherwise the adapter is only told the rows changed.
	    		if(recreateFragment == true)
	    		{
		    		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		    		transaction.replace(R.id.container, SettingFragment.newInstance());
		    		transaction.commit();
	    		}
	    		else mSettingAdapter.notifyDataSetChanged();
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Runs on the UI thread before doInBackground; the four counters and sync date are filled
		 * only while an email is stored.
		 */
		@Override
		protected void onPreExecute()
		{
			isLoaded = false;
			
	        String email = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE).getString("Email", "");
	        if(email.isEmpty() == false)
	        {
		        try
		        {
					txtFavorites.setText(String.valueOf(AppHelper.getInstance().getAnimeStorage(mActivity).getList("FAVORITES").size()));
					txtFollow.setText(String.valueOf(AppHelper.getInstance().getAnimeStorage(mActivity).getList("FOLLOW").size()));
					txtDownload.setText(String.valueOf(AppHelper.getInstance().getAnimeStorage(mActivity).getList("DOWNLOAD").size()));
					txtRecent.setText(String.valueOf(AppHelper.getInstance().getAnimeStorage(mActivity).getList("RECENT").size()));

					txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.getInstance().getSyncDate(mActivity));
					// Set to 10sp after the text changes, since the label now holds both the
					// setting name and a date.
					txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
		        }
		        catch(Throwable ex)
		        {
		        	ex.printStackTrace();
		        }
	        }

			// Spinner dialog, dismissed in onPostExecute whether the load succeeded or not.
			progressDialog = new ProgressDialog(mActivity);
    		progressDialog.setIndeterminate(false);
    		progressDialog.setMessage(AppHelper.getString(R.string.msg_reload));
    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progressDialog.show();
		}
    }

    public static SettingFragment newInstance()
    {
    	SettingFragment fragment = new SettingFragment();
        return fragment;
    }

	/**
	 * Revokes the app's access for the signed-in account; the sign-in panel is hidden once the
	 * revoke task completes, whatever its outcome.
	 */
	private void revokeAccess() {
		try
		{
			AppHelper.getInstance().getSignInClient().revokeAccess()
			.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					updateUI(false);
				}
			});
		}
		catch (Throwable ignore)
		{
			ignore.printStackTrace();
		}
	}

	/**
	 * Reads the account from the sign-in result; success stores it and starts the overwrite/merge
	 * prompt, failure resets the panel and shows a toast.
	 */
	private void handleSignInResult(Intent result)
	{
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
					@Override
					public void onSuccess(GoogleSignInAccount googleAccount) {
						TextView status = rootView.findViewById(R.id.status);
		                status.setText(googleAccount.getDisplayName());

						SharedPreferences prefs = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Email and display name go to the preferences that onStart, SyncTask and
						// LoadInfoTask read back.
						editor.putString("Email", googleAccount.getEmail());
						editor.putString("EmailName", googleAccount.getDisplayName());
						editor.apply();
	            
						AppHelper.getInstance().loadUserInfo(googleAccount.getEmail(), new SuccessCallback() {
							@Override
							public void onSuccess() {
								// Marks row 14 without notifying the adapter, so the tick appears
								// at the next list refresh.
								mItems.get(14).value = "✔";
							}
						});
						
						// The overwrite/merge choice is asked before updateUI switches the panel
						// to the signed-in state.
						msgDataInfo();
						
						// Signed in successfully, show authenticated UI.
						updateUI(true);
						AppHelper.getInstance().saveAccount(googleAccount);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						updateUI(false);
						Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Positive button starts SyncTask in overwrite mode (param false), negative in merge mode
	 * (param true); the dialog has no cancel button.
	 */
	private void msgDataInfo()
	{
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setMessage(AppHelper.getString(R.string.msg_data_signin));

		alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Sync state is set false before the task starts; a successful task sets
						// it false again at its end.
						AppHelper.getInstance().setSyncState(mActivity, false);
						new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
					}
				}
		);
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						AppHelper.getInstance().setSyncState(mActivity, false);
						new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
					}
				}
		);
		alert.show();
	}

    /**
     * Request code 1 is the only one onActivityResult handles.
     */
    private void signIn() {
        Intent signInIntent = AppHelper.getInstance().getSignInClient().getSignInIntent();
        startActivityForResultSafe(this, signInIntent, 1);
    }

    /**
     * Asks for confirmation, then runs SyncTask in sign-out mode; "no" only closes the dialog.
     */
    private void signOut() {
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setMessage(AppHelper.getString(R.string.msg_data_signout));

		alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
                        dialog.dismiss();
                        // No params are passed because the sign-out branch never reads params.
                        new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			);
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}
			);
		alert.show();
    }

    /**
     * Toggles the sign-in button against the status info and sign-out panel; exactly one side is
     * visible.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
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
     * Requires the host to be a Main, or the cast throws; reports section 6 on attach.
     */
    @Override
    public void onAttach(Activity activity) 
    {
    	super.onAttach(activity);

        ((Main) activity).onSectionAttached(6);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {
    	rootView = inflater.inflate(R.layout.frag_settings, container, false);
    	// getActivity can be null here, hence the fallback used by every later dialog and task.
    	mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

		txtFavorites = rootView.findViewById(R.id.txtFavorites);
		txtFollow = rootView.findViewById(R.id.txtFollow);
		txtDownload = rootView.findViewById(R.id.txtDownload);
		txtRecent = rootView.findViewById(R.id.txtRecent);
		txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

		btnSync = rootView.findViewById(R.id.btnSync);
		btnSync.setOnClickListener(new View.OnClickListener() 
		  {  
		       public void onClick(View v) 
		       {        	   
				YoYo.with(Techniques.Wave).duration(500).playOn(v);
				// The sync button always runs merge mode, which keeps local data.
				new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
		       }  
		  }); 
		
		SharedPreferences prefs = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
		// Starts from the cached or default price; a live store price found below replaces it and
		// is cached for later screens.
		String noAdsPrice = prefs.getString("removeads", "$14.99");

		// Created lazily and shared through AppHelper, so only the first settings screen builds
		// it.
		if(AppHelper.storageUtils == null)
			AppHelper.storageUtils = StorageUtils.create(mActivity);
		
		// Prices are looked up only while ads are enabled and product details have been loaded.
		if(AdsManager.disabled == false && AppHelper.getInstance().skuDetails != null)
		{
			for(SkuDetails details : AppHelper.getInstance().skuDetails)
			{
				String sku = details.getSku();
				String price = details.getPrice();
				if(sku.equals("removeads"))
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("removeads", price);
					editor.apply();
					noAdsPrice = price;
				}
			}
		}
		
		listSetting = rootView.findViewById(R.id.listSetting);

        // The stored source name is shown uppercased with two trailing spaces; empty when none is
        // stored.
        String Index = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");

		String AppName = "Manga World – Best Manga Reader";
		mItems.add(new SettingItem(R.drawable.ic_mangaworld, AppName, ""));

		String indexInfo = Index.toUpperCase() + "  ";
		mItems.add(new SettingItem(R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), indexInfo));

		// Rows with icon 0 and empty text act as section spacers and still count toward the row
		// positions.
		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getString(R.string.setting_orientation), ""));
		mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getString(R.string.setting_screen), ""));

		mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getString(R.string.setting_theme), ""));
		mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getString(R.string.setting_adult), ""));
		mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getString(R.string.setting_notification), ""));

	    mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getString(R.string.setting_db), "...KB"));
		mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getString(R.string.setting_storage), ""));
		mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getString(R.string.setting_delete), ""));
		// Row 12 shows how many ids the BLOCK list holds.
		mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), ""+AppHelper.getInstance().getAnimeStorage(mActivity).getList("BLOCK").size()));

		mItems.add(new SettingItem(0, "", ""));
		// Row 14 shows a tick when ads are already disabled, otherwise the price.
		if(AdsManager.disabled == true)
			mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "✔"));
		else mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), noAdsPrice));

		mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getString(R.string.setting_consent), ""));
		mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getString(R.string.setting_rating), ""));
		mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getString(R.string.setting_share), ""));
		mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getString(R.string.setting_more), ""));

		mItems.add(new SettingItem(0, "", ""));
		mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
		mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getString(R.string.setting_mail), ""));
		mItems.add(new SettingItem(R.drawable.privacy_icon, AppHelper.getString(R.string.privacy_info), ""));
		mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getString(R.string.setting_info), "2.12.9"));

	    // The adapter receives this fragment; after setup, LoadInfoTask(false) fills rows 9 and 10
	    // in place.
	    mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
	    listSetting.setAdapter(mSettingAdapter);

		listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
		listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
		listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

		// AsyncTask
		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    	return rootView;
    }

    /**
     * Catches a remove-ads purchase finished while the screen was away by ticking row 14 and
     * refreshing the list.
     */
    @Override
	public void onResume()
    {
    	super.onResume();
    	
    	if(AdsManager.disabled == true && mItems.get(14).value.equalsIgnoreCase("✔") == false)
    	{
        	mItems.get(14).value = "✔";
        	mSettingAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Restores the sign-in panel from preferences each start, showing the stored email rather than
     * the display name.
     */
    @Override
    public void onStart() 
    {
        super.onStart();
        
		SharedPreferences prefs = mActivity.getSharedPreferences("AnimeIndoInfo", Context.MODE_PRIVATE);
	    String email = prefs.getString("Email", "");
	    if (email.isEmpty()) {
	        updateUI(false);
	    } else {
			TextView status = rootView.findViewById(R.id.status);
	        status.setText(prefs.getString("Email", ""));
	        updateUI(true);
	    }
    }
    
	/**
	 * Reloads size and last sync without recreating the fragment.
	 */
	public void refreshData()
	{
		new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * With all true, confirms and then wipes folders and storage; with false, offers three
	 * choices: everything, downloads only, or favorites only.
	 */
	public void cleanData(boolean all)
	{
		if(all)
		{
            AlertDialog alert = new AlertDialog.Builder(mActivity).create();
    		alert.setMessage(AppHelper.getString(R.string.msg_delete_title));

    		alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes),
    				new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
							// Not cancelable, so it blocks the screen until the UI-thread block
							// below dismisses it.
							final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
							// Folder deletion runs off the UI thread; storage clearing and UI work
							// are posted back to it.
							new Thread(() -> {

								try
								{
									File folder = new File(AppHelper.cacheDir);
									if(folder.exists())
										org.apache.commons.io.FileUtils.cleanDirectory(folder);

									folder = new File(AppHelper.downloadDir);
									if(folder.exists())
										org.apache.commons.io.FileUtils.cleanDirectory(folder);
								} catch(Throwable e)
								{
									e.printStackTrace();
								} finally
								{
									// In finally, so storage is cleared, the dialog dismissed and
									// the screen reloaded even if folder cleaning failed.
									mActivity.runOnUiThread(() -> {
										AppHelper.getInstance().getAnimeStorage(mActivity).clear();

										progressDialog.dismiss();
										new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									});
								}

							}).start();
    					}
    				}
    			);
    		alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) 
    					{
    						dialog.dismiss();
    					}
    				}
    			);
    		alert.show();
		}
		else
		{
			// setItems reports the tapped position, 0 to 2 in this order.
			CharSequence[] items = {
					AppHelper.getString(R.string.msg_clean_all),
					AppHelper.getString(R.string.msg_clean_download),
					AppHelper.getString(R.string.msg_clean_favorites)
			};

			AlertDialog.Builder options = new AlertDialog.Builder(mActivity);
			options.setTitle(AppHelper.getString(R.string.msg_clean_title));
			options.setItems(items, (dialog, i) -> {

				final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
				switch(i)
				{
					case 0:
						new Thread(() -> {

							try
							{
							File folder = new File(AppHelper.cacheDir);
							if(folder.exists())
								org.apache.commons.io.FileUtils.cleanDirectory(folder);

							folder = new File(AppHelper.downloadDir);
							if(folder.exists())
								org.apache.commons.io.FileUtils.cleanDirectory(folder);
							} catch(Throwable e)
							{
								e.printStackTrace();
							} finally
							{
								mActivity.runOnUiThread(() -> {
									AppHelper.getInstance().getAnimeStorage(mActivity).clear();
									// Unlike the sync paths, cleanup sets the sync state to true.
									AppHelper.getInstance().setSyncState(getContext(), true);

									progressDialog.dismiss();
									new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}

						}).start();

						break;
					case 1:
						new Thread(() -> {

							try
							{
								// Each downloaded record is reset before the files go: not
								// downloaded, each episode at state 0 with 0 bytes and no parts,
								// and an empty local path.
								ArrayList<String> downloads = AppHelper.getInstance().getAnimeStorage(mActivity).getList("DOWNLOAD");
								for(String id : downloads)
								{
									// Removed from AppHelper's download tracking before the stored
									// record is reset.
									AppHelper.getInstance().removeDownload(id);

			                		Anime mangaItem = AnimeStorage.load(id);
			                		// Ids without a stored record are skipped but still lose their
			                		// files when the folders are cleaned.
			                		if(mangaItem != null)
			                		{
			                			mangaItem.downloaded = false;
							            for(Anime.Episode2 e : mangaItem.episodes)
							            {
							                e.downloadState = 0;
							                e.downloadedBytes = 0L;
							                e.parts.clear();
							            }
						        		mangaItem.localPath = "";
			                			AnimeStorage.save(mangaItem);
			                		}
								}

								File folder = new File(AppHelper.cacheDir);
								if(folder.exists())
									org.apache.commons.io.FileUtils.cleanDirectory(folder);

								folder = new File(AppHelper.downloadDir);
								if(folder.exists())
									org.apache.commons.io.FileUtils.cleanDirectory(folder);
							} catch(Throwable e)
							{
								e.printStackTrace();
							} finally
							{
								mActivity.runOnUiThread(() -> {
									// The DOWNLOAD list is emptied on the UI thread after the
									// files are gone, even if the loop above failed partway.
									AppHelper.getInstance().getAnimeStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
									AppHelper.getInstance().setSyncState(getContext(), true);

									progressDialog.dismiss();
									new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								});
							}

						}).start();

						break;
					case 2:
						// No file work here; the thread only posts the favorites reset to the UI
						// thread.
						new Thread(() -> {

							mActivity.runOnUiThread(() -> {
								AppHelper.getInstance().getAnimeStorage(mActivity).putList("FAVORITES", new ArrayList<>());
								AppHelper.getInstance().setSyncState(getContext(), true);

								progressDialog.dismiss();
								new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							});

						}).start();

						break;
					// Dismisses both dialogs if any other position is reported.
					default:
						progressDialog.dismiss();
						dialog.dismiss();
						break;
				}

			});
			options.setNegativeButton(AppHelper.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
			options.show();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    // Any result code goes to handleSignInResult, whose task listeners decide between success
	    // and failure; other request codes are ignored.
	    switch(requestCode)
	    {
            case 1:
            {
            	try
            	{
            		handleSignInResult(data);
            	}
            	catch(Throwable e)
            	{
            		e.printStackTrace();
            	}
                break;
            }
	    }
    }

	/**
	 * Delegates the purchase to AppHelper with the hosting activity; row 14 is updated later by
	 * onResume.
	 */
	public void removeAds()
	{
		AppHelper.getInstance().purchaseRemoveAds(mActivity);
	}

	/**
	 * Logs a fixed message, then starts the activity for a result only when the intent is not
	 * null; a null intent is dropped silently.
	 */
	public static void startActivityForResultSafe(Fragment fragment, Intent intent, int requestCode)
    {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
      if(intent == null)
      {
        return;
      }
      fragment.startActivityForResult(intent, requestCode);
    }
}
