/*
 * Builds the settings screen: a RecyclerView of SettingItem rows, a Google Sign-In account block,
 * statistics labels, and data cleanup and sync actions. onCreateView inflates the layout and fills
 * mItems in a fixed order, and other methods reach rows by position: 9 is database size, 10 is
 * storage info and 14 is the ads row. Sign-in returns through onActivityResult with request code 1
 * into handleSignInResult. That method stores the account in the "AnimeThaiInfo" preferences and
 * offers overwrite or merge, and each choice runs a SyncTask. SyncTask and StatsTask run on the
 * thread pool behind progress dialogs, then either refresh rows or replace this fragment with a
 * fresh instance.
 */
package com.normerio.th.activity;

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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.StorageUtils;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.module.Anime;
import com.normerio.th.adapter.SettingAdapter;
import com.normerio.th.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.MenuData3;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * The hosting activity must be Main, because onAttach casts to it; any other host throws
 * ClassCastException on attach.
 */
public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";

    RecyclerView listSetting;
    /**
     * Set in onCreateView to the host activity, or to the app context when the fragment has no
     * activity yet. Every dialog, preference read and storage call in this class goes through it.
     */
    Activity mActivity;
    SettingAdapter mSettingAdapter;
    private ImageButton btnSync;
    /**
     * Set false in StatsTask.onPreExecute and true in its onPostExecute, so it is false while a
     * stats load is in flight.
     */
    Boolean isLoaded = false;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    /**
     * Assigned in onCreateView. updateUI, onStart and the sign-in handler look up views through
     * it, so they need onCreateView to have run first.
     */
    private View rootView;
    /**
     * Shared with SettingAdapter, so edits to an item show once the adapter is notified. Rows are
     * addressed by fixed index, so inserting a row before index 14 shifts every index-based update
     * below.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * StatsTask uses this to swap in a fresh fragment, which rebuilds mItems from scratch.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        // Tells Main that section 6 is active.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Resolves the sign-in Task carried by the result intent. On success it shows the display name
     * and stores email and name. It then asks for a remote check, which marks row 14, offers
     * overwrite or merge, and switches the view to signed-in. On failure it restores the
     * signed-out view and shows a toast.
     */
    private void handleSignInResult(Intent intent) {
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleAccount -> {
                    new StringBuilder().append("Signed in as ").append(googleAccount.getEmail());

                    // Shared Preferences
                    ((TextView) rootView.findViewById(R.id.status)).setText(googleAccount.getDisplayName());
                    // Other code reads "Email" from this same preference file to decide whether a
                    // user is signed in: onStart, StatsTask.onPreExecute and SyncTask.
                    SharedPreferences appInfo = mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = appInfo.edit();
                    edit.putString("Email", googleAccount.getEmail());
                    edit.putString("EmailName", googleAccount.getDisplayName());
                    // apply writes to disk asynchronously, but the in-memory value is visible
                    // right away, so a SyncTask started from the dialog reads the new email.
                    edit.apply();

                    // When the remote check succeeds, row 14, the ads row, gets a check mark as
                    // its value.
                    AppHelper.getInstance().checkRemote(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "✔";
                        }
                    });

                    // Show Message
                    msgDataInfo();

                    // Update UI
                    updateUI(true);

                    // Save a reference to the signed in account
                    AppHelper.getInstance().storeAccount(googleAccount);
                })
                .addOnFailureListener(e -> {
                    // Sign in failed, handle failure and update UI
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Offers two restore modes. Overwrite passes false as keepData, so SyncTask wipes local files
     * and storage and loads the backup. Merge passes true, so local data stays and the backup is
     * synced into it.
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signin));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // The needs-sync flag is cleared before the task starts; the task clears it again only
            // when it succeeds.
            AppHelper.getInstance().setNeedsSync(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            AppHelper.getInstance().setNeedsSync(mActivity, false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        alertDialog.show();
    }

    /**
     * Revokes access of the signed in account.
     */
    private void revokeAccess() {
        try {
            // Any exception from the sign-in client is caught here. The signed-out view is shown
            // only when the revoke task completes.
            AppHelper.getInstance().getSignInClient()
                    .revokeAccess()
                    .addOnCompleteListener(task -> {
                        // Update to reflect that the user has been signed out.
                        updateUI(false);
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the Google SignIn activity to handle sign-in.
     */
    private void signIn() {
        // Launch sign in intent
        Intent signInIntent = AppHelper.getInstance().getSignInClient().getSignInIntent();
        // Request code 1 is the only code onActivityResult acts on.
        startFragmentActivityForResult(SettingFragment.this, signInIntent, 1);
    }

    /**
     * Asks to sign out; on confirmation syncs and signs the user out.
     */
    private void signOut() {
        // Prepare
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signout));
        // Yes runs SyncTask with forSignIn true and no parameters; that branch of doInBackground
        // never reads params, so the empty array is fine.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // Sync
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Updates the user interface to reflect Signed in state.
     */
    private void updateUI(boolean signedIn) {
        // The sign-in button and the account block with its disconnect control are mutually
        // exclusive: exactly one side is visible.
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
     * Shows delete dialog.
     */
    public void cleanData(boolean all) {
        // Check
        if (all) {
            // Init
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            // Full wipe path with all set to true: after confirmation it empties the cache and
            // download folders and clears storage, without marking data as needing sync.
            alertDialog.setMessage(AppHelper.getString(R.string.msg_delete_title));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialogInterface, i) -> {
                // Show loading dialog
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);

                // Delete
                new Thread(() -> {
                    try {
                        // Check
                        File dir = new File(AppHelper.cacheDir);
                        if (dir.exists()) {
                            // Delete files
                            FileUtils.cleanDirectory(dir);
                        }

                        dir = new File(AppHelper.downloadDir);
                        if (dir.exists()) {
                            // Delete files
                            FileUtils.cleanDirectory(dir);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Finish
                        mActivity.runOnUiThread(() -> {
                            //Clean storage
                            AppHelper.getInstance().getStorage(mActivity).clear();
                            progressDialog.dismiss();
                            // StatsTask(true) recomputes the sizes and then replaces this
                            // fragment, so the list is rebuilt from cleared storage.
                            new StatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                }).start();
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialogInterface, i) -> dialogInterface.dismiss());
            alertDialog.show();
        } else {
            // Prepare dialog
            final CharSequence[] items = {
                    AppHelper.getString(R.string.msg_clean_all),
                    AppHelper.getString(R.string.msg_clean_download),
                    AppHelper.getString(R.string.msg_clean_favorites)};
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
            alertDialog.setTitle(AppHelper.getString(R.string.msg_clean_title));
            alertDialog.setItems(items, (dialogInterface, item) -> {
                // Show loading dialog
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);

                // Check item
                switch (item) {
                    // Same cleanup as the confirmed full wipe, but it also marks data as needing
                    // sync.
                    case 0:
                        // Clear All
                        new Thread(() -> {
                            try {
                                File dir = new File(AppHelper.cacheDir);
                                if (dir.exists()) {
                                    // Delete files
                                    FileUtils.cleanDirectory(dir);
                                }

                                dir = new File(AppHelper.downloadDir);
                                if (dir.exists()) {
                                    // Delete files
                                    FileUtils.cleanDirectory(dir);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // Finish
                                mActivity.runOnUiThread(() -> {
                                    //Clean storage
                                    AppHelper.getInstance().getStorage(mActivity).clear();
                                    // Set need sync
                                    AppHelper.getInstance().setNeedsSync(getContext(), true);
                                    // Show
                                    progressDialog.dismiss();
                                    new StatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    // For each id in the DOWNLOAD list it removes the download, then resets the
                    // saved Anime record so no episode stays marked as downloaded.
                    case 1:
                        // Clear Download
                        new Thread(() -> {
                            try {
                                // Get downloads
                                ArrayList<String> downloads = AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                                for (String animeId : downloads) {
                                    // Remove
                                    AppHelper.getInstance().removeDownload(animeId);
                                    // Reset download state
                                    Anime download = AnimeStorage.load(animeId);
                                    // Ids with no saved record are skipped; only their download
                                    // entry is removed.
                                    if (download != null) {
                                        download.downloaded = false;
                                        for (Anime.Episode2 episode : download.episodes) {
                                            // Each episode returns to state 0 with zero bytes and
                                            // no parts.
                                            episode.downloadState = 0;
                                            episode.downloadedBytes = 0L;
                                            episode.parts.clear();
                                        }
                                        download.localPath = "";
                                        AnimeStorage.save(download);
                                    }
                                }

                                // Check
                                File dir = new File(AppHelper.cacheDir);
                                if (dir.exists()) {
                                    // Delete files
                                    FileUtils.cleanDirectory(dir);
                                }

                                dir = new File(AppHelper.downloadDir);
                                if (dir.exists()) {
                                    // Delete files
                                    FileUtils.cleanDirectory(dir);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // Finish
                                mActivity.runOnUiThread(() -> {
                                    //Clean storage
                                    AppHelper.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    // Set need sync
                                    AppHelper.getInstance().setNeedsSync(getContext(), true);
                                    // Show
                                    progressDialog.dismiss();
                                    new StatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    // There is no file work here; the thread only posts back to the UI thread,
                    // which empties FAVORITES.
                    case 2:
                        // Clear Favorites
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            //Clean favorites
                            AppHelper.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());
                            // Set need sync
                            AppHelper.getInstance().setNeedsSync(getContext(), true);
                            // Show
                            progressDialog.dismiss();
                            new StatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        })).start();
                        break;
                    // Any index outside the three listed choices just closes the wait dialog and
                    // the chooser.
                    default:
                        // Close
                        progressDialog.dismiss();
                        dialogInterface.dismiss();
                        break;
                }
            });
            alertDialog.setNegativeButton(AppHelper.getString(R.string.msg_cancel), (dialogInterface, item) -> {
                // Close
                dialogInterface.dismiss();
            });
            alertDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated before anything else, because every findViewById below and in the later
        // lifecycle methods uses rootView.
        rootView = inflater.inflate(R.layout.frag_settings, container, false);

        // Falls back to the application context when getActivity() returns null.
        mActivity = getActivity() == null ? AppHelper.getInstance().getAppContext() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());

        // Big sign out
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());

        // Set Statistics
        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        // Sync Data
        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button plays a 500 ms wave animation and runs a merge sync, with keepData true.
        btnSync.setOnClickListener(v -> {
            // Check
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        // Get shared settings
        SharedPreferences appInfo = mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);

        // Ads price
        boolean added = false;
        // The stored price, or "$14.99" when none has been saved yet; the loop below may replace
        // it with a live price.
        String price = appInfo.getString("removeads", "$14.99");

        // Check
        if (AppHelper.storageUtils == null)
            AppHelper.storageUtils = StorageUtils.create(mActivity);

        // Check
        if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null) {
            for (SkuDetails details : AppHelper.getInstance().skuDetails) {
                // Check details
                String sku = details.getSku();
                String itemPrice = details.getPrice();

                // Check
                if (sku.equals("removeads")) {
                    // Store price
                    SharedPreferences.Editor edit = appInfo.edit();
                    edit.putString("removeads", itemPrice);
                    edit.apply();
                    price = itemPrice;
                }
            }
        }

        // List
        listSetting = rootView.findViewById(R.id.listSetting);

        // Default source
        String sourceKey = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE", "");
        // For example, key "abc" becomes "ABC  ". An empty key gives just the two spaces.
        String sourceName = sourceKey.toUpperCase() + "  ";

        // Insertion order sets the row indices. Rows with icon 0 and empty text sit at 2, 8, 13
        // and 19, and the list ends at index 23.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), sourceName));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getString(R.string.setting_orientation), ""));
        mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getString(R.string.setting_screen), ""));
        mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getString(R.string.setting_theme), ""));
        mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getString(R.string.setting_adult), ""));
        mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getString(R.string.setting_notification), ""));
        mItems.add(new SettingItem(0, "", ""));
        // Row 9 shows "...KB" until StatsTask writes the real folder size.
        mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getString(R.string.setting_db), "...KB"));
        // Row 10's info field is filled by StatsTask with the sync info text.
        mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getString(R.string.setting_storage), ""));
        mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getString(R.string.setting_delete), ""));
        // Shows the number of ids in the BLOCK list, for example "3".
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), "" + AppHelper.getInstance().getStorage(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));

        // Check status
        if (AdsManager.disabled) {
            // Add
            added = true;
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "✔"));
        }

        if (!added) {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), price));
        }
        mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getString(R.string.setting_consent), ""));
        mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getString(R.string.setting_rating), ""));
        mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getString(R.string.setting_share), ""));
        mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getString(R.string.setting_more), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getString(R.string.setting_mail), ""));
        mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getString(R.string.privacy_info), ""));
        mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getString(R.string.setting_info), "2.12.9"));

        // Inflate
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);

        // Add decoration
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Request stats
        new StatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Return
        return rootView;
    }

    /**
     * If ads became disabled while the screen was away, row 14 gets its check mark. The equality
     * check avoids a redundant refresh when the mark is already there.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check
        if (AdsManager.disabled) {
            // Update setting item
            if (!mItems.get(14).value.equalsIgnoreCase("✔")) {
                mItems.get(14).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the sign-in launch, is handled. Any exception while handling it is
        // caught and printed.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads statistics in place, without replacing the fragment.
     */
    public void refreshData() {
        // Load
        new StatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Signed-in state comes from the stored email rather than the sign-in client. Here the status
     * shows the email, while a fresh sign-in shows the display name.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check Email?
        SharedPreferences appInfo = mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
        if (appInfo.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(appInfo.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Delegates the remove-ads purchase to AppHelper with the current activity.
     */
    public void removeAds() {
        AppHelper.getInstance().purchaseRemoveAds(mActivity);
    }

    /**
     * Starts the activity for a result, skipping a null intent.
     */
    public static void startFragmentActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        // Writes a fixed debug line before the launch.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }


    /**
     * Runs a sync behind a horizontal 0–100 progress dialog. The single Boolean parameter is
     * keepData, and the result is true on success.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * True only when started from signOut; success then signs the user out instead of
         * restarting the update service.
         */
        boolean forSignIn = false;
        /**
         * Created in onPreExecute and used by onProgressUpdate and onPostExecute, so those run
         * only after it exists.
         */
        ProgressDialog progressDialog;

        public SyncTask(boolean forSignIn) {
            this.forSignIn = forSignIn;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Check Manga
            try {
                ArrayList<String> manga = AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                // The full storage scan repeats once per download id; with an empty DOWNLOAD list,
                // no entry is touched.
                for (String key : manga) {
                    @SuppressWarnings("unchecked")
                    HashMap<String, ?> entries = (HashMap<String, ?>) AppHelper.getInstance().getStorage(mActivity).getAll();
                    for (String k : entries.keySet()) {
                        // Example: key "MANGA-42" with "42" absent from DOWNLOAD has every
                        // episode's parts cleared, and the record is saved.
                        if (k.startsWith("MANGA-") && !manga.contains(k.replaceFirst("MANGA-", ""))) {
                            // The cast assumes the stored value is an Anime; if it is not, the
                            // exception is caught below and the sync step still runs.
                            Anime saved = (Anime) entries.get(k);
                            for (int x = 0; x < saved.episodes.size(); x++) {
                                // Reset
                                saved.episodes.get(x).parts.clear();

                                // Save
                                AnimeStorage.save(saved);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Init
            try {
                // This is an empty string when no account is stored.
                String email = mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE).getString("Email", "");

                // Check
                if (forSignIn) {
                    // Get Sync Data
                    HashMap<String, ?> backupValues = AppHelper.loadBackup("AnimeThai", email);
                    MenuData3.getInstance().sync(backupValues, this);
                    publishProgress(80);

                    // Check
                    if (!AppHelper.restoreBackup("AnimeThai", email)) {
                        // Return
                        return false;
                    }
                } else {
                    // Check clear values
                    boolean keepData = params[0];
                    // Sync Remote Data before anything is cleared
                    HashMap<String, ?> remoteValues = keepData ? null : AppHelper.loadBackup("AnimeThai", email);
                    if (!keepData && remoteValues == null) return false;
                    if (!keepData) {
                        // Clear
                        File dir = new File(AppHelper.cacheDir);
                        if (dir.exists()) {
                            // Delete files
                            FileUtils.cleanDirectory(dir);
                        }

                        dir = new File(AppHelper.downloadDir);
                        if (dir.exists()) {
                            // Delete files
                            FileUtils.cleanDirectory(dir);
                        }
                        AppHelper.getInstance().getStorage(mActivity).clear();
                    }

                    // Update UI
                    publishProgress(10);

                    // Sync
                    if (keepData) {
                        // Get Sync Data
                        HashMap<String, ?> backupValues = AppHelper.loadBackup("AnimeThai", email);
                        MenuData3.getInstance().sync(backupValues, this);
                        publishProgress(80);
                        // Check
                        if (!AppHelper.restoreBackup("AnimeThai", email)) {
                            // Return
                            return false;
                        }
                    } else {
                        // Update
                        publishProgress(30);

                        // Sync down
                        MenuData3.getInstance().sync(remoteValues, this);
                        publishProgress(90);
                    }
                }
                // Progress reaches 100 only when every step above has completed.
                publishProgress(100);
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Return
            return false;
        }

        /**
         * Public so MenuData3.sync can push progress from the background thread; publishProgress
         * itself is protected.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Check
            if (!result) {
                // Close loading dialog
                progressDialog.dismiss();

                // Show message dialog
                AlertDialog syncFailDialog = new AlertDialog.Builder(mActivity).create();
                syncFailDialog.setTitle("Sync Failed");
                syncFailDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                syncFailDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialogInterface, i) -> dialogInterface.dismiss());
                syncFailDialog.show();
                return;
            } else {
                // Remove email
                SharedPreferences appInfo = mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = appInfo.edit();

                // Sign Out
                if (this.forSignIn) {
                    try {
                        // Update UI
                        edit.remove("Email");
                        edit.remove("EmailName");
                        edit.apply();

                        // Update
                        AppHelper.getInstance().getSettings().putBoolean("removeads", false);
                        AdsManager.disabled = false;
                        mItems.get(14).value = appInfo.getString("removeads", "$14.99");

                        // Ask to delete data
                        cleanData(true);

                        // Update UI
                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even when the UI steps threw, so the progress dialog always closes
                        // and the account is revoked and signed out.
                        try {
                            progressDialog.dismiss();

                            // Revoke
                            revokeAccess();

                            // Sign out
                            AppHelper.getInstance().getSignInClient().signOut();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    progressDialog.dismiss();

                    // Start service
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

                    // Request stats
                    new StatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            //Update need sync
            AppHelper.getInstance().setNeedsSync(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each publish carries one value, which sets the bar within 0–100.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stop service
            if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppHelper.getInstance().getAppContext().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            // Show loading dialog
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }


    /**
     * Measures the app folder under the media storage path and reads sync info for row 9 and row
     * 10. When signed in, it also fills the count labels before starting.
     */
    private class StatsTask extends AsyncTask<Void, Void, String[]> {

        /**
         * True replaces the whole fragment when done; false only notifies the adapter.
         */
        boolean replaceFragment = false;
        ProgressDialog progressDialog;

        public StatsTask(boolean replaceFragment) {
            this.replaceFragment = replaceFragment;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Prepare
            String[] result = new String[2];

            try {
                String mediaPath = AppHelper.getStoragePath(mActivity, false);
                String dirPath = AppHelper.getInstance().buildPath(mediaPath, AppHelper.getString(io.presage.R.string.app_name));
                File dirFile = new File(dirPath);
                long size = 0;
                // A missing folder counts as size 0, which displays as "0 bytes".
                if (dirFile.exists())
                    size = FileUtils.sizeOfDirectory(dirFile);
                // byteCountToDisplaySize rounds down to whole units; for example, 1,572,864 bytes
                // shows as "1 MB".
                result[0] = FileUtils.byteCountToDisplaySize(size);

                // Storage info
                String syncInfo = AppHelper.getInstance().getSyncInfo(mediaPath);
                // A null sync info shows as "Not Available!".
                if (syncInfo == null) syncInfo = "Not Available!";
                result[1] = syncInfo;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                isLoaded = true;

                // Set to setting item
                mItems.get(9).value = result[0];
                mItems.get(10).info = result[1];

                // Hide dialog
                progressDialog.dismiss();

                // Check
                if (replaceFragment) {
                    // Replaces this fragment in R.id.container with a fresh instance; if the
                    // fragment is detached, the exception is caught below.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, SettingFragment.newInstance());
                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Set loading false
            isLoaded = false;

            // Check
            SharedPreferences appInfo = mActivity.getSharedPreferences("AnimeThaiInfo", Context.MODE_PRIVATE);
            // The count labels are filled only while an email is stored, so a signed-out user
            // keeps the labels' current text.
            if (!appInfo.getString("Email", "").isEmpty()) {
                try {
                    // Update
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    // Shows the sync label text and the last sync date, set at 10 sp.
                    txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.getInstance().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Show loading dialog
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }


}
