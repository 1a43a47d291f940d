/*
 * Runs the settings screen: a list of setting rows in a fixed order, an account block with Google
 * Sign-In and local counts, and the sync and data-cleanup flows behind them. onCreateView fills
 * mItems and starts SettingLoadTask, which measures the download folder and storage info off the
 * main thread and writes them into fixed rows; other code also updates rows by index, with 14
 * holding the remove-ads row. Signing in stores the account email in the "AnimeSpanishInfo"
 * preferences and asks whether to overwrite or merge, and either answer starts SettingSyncTask.
 * Signing out runs the same task in cloud mode and then drops the account. The sync and cleanup
 * flows finish by running SettingLoadTask in reload mode, which swaps this fragment for a new
 * instance so every row is built again.
 */
package com.normerio.es.activity;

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
import com.normerio.es.adapter.SettingAdapter;
import com.normerio.es.common.AnimeUpdateService;
import com.normerio.module.Anime;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.CloudSyncManager;
import app.core.SettingItem;
import app.core.SuccessCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Host activity used for every dialog, preference read and data-store call here; onCreateView
     * falls back to AppHelper's current activity when the fragment is not attached.
     */
    Activity mActivity;

    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    private View rootView;
    /**
     * False while a SettingLoadTask is running and true once its results have been written into
     * the rows.
     */
    Boolean isLoaded = false;

    /**
     * Rows in display order; positions are fixed by onCreateView and read back by index (9 holds
     * the download size, 10 the storage info, 14 the remove-ads price or check mark), so adding or
     * removing a row before index 14 shifts the rows those updates change.
     */
    ArrayList<SettingItem> mItems = new ArrayList();
    SettingAdapter mSettingAdapter;

    RecyclerView listSetting;

    /**
     * The host must be Main or the cast throws; the fragment passes section number 6 to it on
     * attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((Main) activity).onSectionAttached(6);

    }

    /**
     * Also used by SettingLoadTask in reload mode to replace the current fragment with a fresh
     * one, whose onCreateView rebuilds mItems from scratch.
     */
    public static SettingFragment newInstance() {

        return new SettingFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        // getActivity() can be null here, so the globally tracked current activity is used
        // instead; later code dereferences mActivity without checking.
        mActivity = getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity();

        // Set up the sign in button.
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());

        // Set up the sign out button.
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button runs a merge sync (parameter true) in the non-cloud mode, after a 500 ms
        // wave animation on the button.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);

            new SettingSyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        // remove ads price info
        SharedPreferences sp = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
        // Starts from the price saved on an earlier run, or the literal default when none was
        // saved.
        String removeAdPrice = sp.getString("removeads", "$14.99");

        if (AppHelper.storageUtils == null)
            AppHelper.storageUtils = StorageUtils.getStorageRoot(mActivity);
        // Live prices are read only while ads are not already removed and the billing details have
        // been loaded; otherwise the saved or default price is shown.
        if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null) {

            for (SkuDetails skuDetails : AppHelper.getInstance().skuDetails) {

                //getting data from skuDetails object

                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();

                //checking what data is of current sku

                if (sku.equals("removeads")) {

                    // save for future using
                    SharedPreferences.Editor spEdit = sp.edit();
                    // Saving the price lets later screens, and the sign-out path in
                    // SettingSyncTask that resets the ads row, show it without billing data.
                    spEdit.putString(sku, price);
                    spEdit.apply();

                    removeAdPrice = price;
                }
            }
        }

        // populates the list of settings
        listSetting = rootView.findViewById(R.id.listSetting);

        // Handle for 'ANIME-SOURCE' setting
        SharedPreferences settingPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // An empty value is kept as empty, so the row shows only the padding added below.
        String animeSrc = settingPref.getString("ANIME-SOURCE", "");
        // Uppercased and padded with two spaces for display, e.g. "abc" becomes "ABC  ".
        animeSrc = animeSrc.toUpperCase() + "  ";

        // The order of these adds fixes the indexes used elsewhere: 0–1 first group, 3–7 display
        // options, 9–12 data and storage, 14–18 ads and app rows, 20–23 contact and info.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getLocalizedString(R.string.setting_animesource), animeSrc));
        // Entries with icon 0 and empty text sit between the groups, at indexes 2, 8, 13 and 19.
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getLocalizedString(R.string.setting_orientation), ""));
        mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getLocalizedString(R.string.setting_screen), ""));
        mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getLocalizedString(R.string.setting_theme), ""));
        mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getLocalizedString(R.string.setting_adult), ""));
        mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getLocalizedString(R.string.setting_notification), ""));
        mItems.add(new SettingItem(0, "", ""));

        // Index 9; the placeholder text is replaced by the formatted download size once
        // SettingLoadTask finishes.
        mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getLocalizedString(R.string.setting_db), "...KB"));
        mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getLocalizedString(R.string.setting_storage), ""));
        mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getLocalizedString(R.string.setting_delete), ""));
        // Shows how many entries the "BLOCK" list holds, e.g. 3 blocked items give "3".
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getLocalizedString(R.string.setting_block), AppHelper.getInstance().getDataStore(mActivity).getList("BLOCK").size() + ""));

        mItems.add(new SettingItem(0, "", ""));
        // Index 14: a check mark when ads are already removed, otherwise the price found above.
        if (AdsManager.disabled)
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getLocalizedString(R.string.setting_ads), "✔"));
        else
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getLocalizedString(R.string.setting_ads), removeAdPrice));
        mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getLocalizedString(R.string.setting_consent), ""));
        mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getLocalizedString(R.string.setting_rating), ""));
        mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getLocalizedString(R.string.setting_share), ""));
        mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getLocalizedString(R.string.setting_more), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getLocalizedString(R.string.setting_mail), ""));
        mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getLocalizedString(R.string.privacy_info), ""));
        mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getLocalizedString(R.string.setting_info), "2.12.9"));

        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);

        // The list is vertical, with one decorator for the shadow and another that adds 2 units of
        // spacing between rows.
        listSetting.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // adds shadow at begin of list
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), DividerItemDecoration.VERTICAL));
        // adds spacing between items
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Fills in the download size and storage info without reloading the fragment, since it was
        // just built.
        new SettingLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    /**
     * Repeats the initial load for callers outside this class; the fragment is kept and only the
     * adapter is notified.
     */
    public void refreshData() {

        new SettingLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches a purchase that completed while the screen was hidden; the adapter is refreshed
        // only when row 14 does not already show the check mark.
        if (AdsManager.disabled) {
            if (!mItems.get(14).value.equalsIgnoreCase("✔")) {
                mItems.get(14).value = "✔";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        // result of the sign in request
        if (requestCode == 1) {

            // Any error while reading the result is printed and ignored, leaving the sign-in UI as
            // it was.
            try {

                handleSignInResult(data);

            } catch (Throwable t) {

                t.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // check whether an account is saved locally
        SharedPreferences sp = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
        // A stored email is the only sign of a signed-in account here; an empty string shows the
        // sign-in button.
        String email = sp.getString("Email", "");

        if (email.isEmpty()) {

            updateUI(false);

        } else {

            ((TextView) rootView.findViewById(R.id.status)).setText(sp.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Sync task with two modes: cloud mode (fromCloud true, used on sign-out) uploads and pulls
     * cloud data and then drops the account, while the other mode takes one Boolean parameter,
     * true for merge and false for overwrite.
     */
    public class SettingSyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Chosen at construction; when false, execute must be given one Boolean or reading
         * params[0] throws, which the catch below turns into a failed sync.
         */
        boolean fromCloud = false;
        ProgressDialog progressDialog;

        public SettingSyncTask(boolean fromCloud) {

            super();
            this.fromCloud = fromCloud;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            // clear stored chapter info of manga entries
            try {
                // Clears chapter part lists for every stored "MANGA-" entry whose key, without the
                // prefix, is not in the DOWNLOAD list; e.g. "MANGA-x" is cleared unless "x" is
                // listed.
                ArrayList<String> downloadManga = AppHelper.getInstance().getDataStore(mActivity).getList("DOWNLOAD");

                for (String mangaUrl : downloadManga) {

                    HashMap<String, ?> mangaMap = (HashMap<String, ?>) AppHelper.getInstance().getDataStore(mActivity).getAll();

                    for (String key : mangaMap.keySet()) {

                        if (key.startsWith("MANGA-") && !downloadManga.contains(key.replaceFirst("MANGA-", ""))) {

                            Anime manga = (Anime) mangaMap.get(key);

                            for (int ch = 0; ch < manga.episodes.size(); ch++) {

                                manga.episodes.get(ch).parts.clear();
                                AnimeStorage.save(manga);
                            }
                        }
                    }
                }

            } catch (Throwable t) {

                // A failure in this cleanup is printed and the sync goes on.
                t.printStackTrace();
            }

            try {

                SharedPreferences sp = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
                String email = sp.getString("Email", "");

                if (fromCloud) {

                    // upload local data, then sync with cloud data
                    HashMap mapCloud = AppHelper.collectSyncData("AnimeSpanish", email);
                    // Cloud mode first pushes the collected local data, then pulls the cloud copy;
                    // a false result from the pull makes the whole task report failure.
                    CloudSyncManager.getInstance().upload(mapCloud, this);

                    // notify process 80%
                    publishProgress(80);

                    if (AppHelper.syncFromCloud("AnimeSpanish", email) == false)
                        return false;

                } else {

                    // true merges local and cloud data; false overwrites, wiping local files and
                    // the store and then uploading what was collected before the wipe.
                    boolean isSync = params[0];

                    // In overwrite mode the stored data is collected first; downloads, cache and the
                    // local data store are then all wiped before it is restored.
                    HashMap mapData = null;
                    if (!isSync) {

                        // Nothing is restored when collecting data yields null; this counts as a
                        // failure and leaves local data as it is.
                        mapData = AppHelper.collectSyncData("AnimeSpanish", email);
                        if (mapData == null)
                            return false;

                        // overwrite will clear all local data
                        File file = new File(AppHelper.downloadDir);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }
                        File fileDb = new File(AppHelper.cacheDir);
                        if (fileDb.exists()) {
                            FileUtils.cleanDirectory(fileDb);
                        }

                        // After this clear, mapData holds the only copy of the collected data
                        // until the upload below restores it.
                        AppHelper.getInstance().getDataStore(mActivity).clear();
                    }

                    // notify process 10%
                    publishProgress(10);

                    // Merge follows the same order as cloud mode: upload local data, then pull
                    // cloud data, failing on a false pull.
                    if (isSync) {

                        // merge local data with cloud data
                        CloudSyncManager.getInstance().upload(AppHelper.collectSyncData("AnimeSpanish", email), this);

                        // notify process 80%
                        publishProgress(80);

                        boolean bSuccess = AppHelper.syncFromCloud("AnimeSpanish", email);
                        if (bSuccess == false)
                            return false;

                    } else {

                        // overwrite: restore the collected data
                        // notify process 30%
                        publishProgress(30);

                        // Overwrite finishes with this upload and skips the cloud pull, reporting
                        // 30, then 90, then 100.
                        CloudSyncManager.getInstance().upload(mapData, this);

                        // notify process 90%
                        publishProgress(90);
                    }
                }

                // notify process 100%
                publishProgress(100);

            } catch (Throwable t) {

                // Any exception in either mode ends the task with false, which onPostExecute shows
                // as the sync-failed dialog.
                t.printStackTrace();
                return false;
            }

            // return success status
            return true;
        }

        /**
         * publishProgress is protected in AsyncTask, so this public wrapper lets code holding the
         * task reference push values to the dialog.
         */
        public void reportProgress(int progress) {

            // called during upload to report progress
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On failure the dialog is closed and an alert shown; the early return also skips
            // resetting the first-sync flag.
            if (!success) {

                progressDialog.dismiss();
                AlertDialog alert = new AlertDialog.Builder(mActivity).create();
                alert.setTitle("Sync Failed");
                alert.setMessage("Can't synchronize data. Please check your connection and try again!");
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> {
                    dialog.dismiss();

                });
                alert.show();
                return;

            } else {

                // remove account info from local
                SharedPreferences sp = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor spEdit = sp.edit();

                // remove sign in email data and remove ads status
                // offer to delete local data
                // revoke access from google account
                if (fromCloud) {

                    // Sign-out cleanup: drop the stored account, turn ads back on, show the saved
                    // price again in row 14, then offer to delete local files.
                    try {

                        spEdit.remove("Email");
                        spEdit.remove("EmailName");
                        spEdit.apply();

                        AppHelper.getInstance().getSettingsStore().setBoolean("removeads", false);
                        AdsManager.disabled = false;
                        mItems.get(14).value = sp.getString("removeads", "$14.99");

                        // Opens the delete confirmation; the deletion itself runs only if the user
                        // accepts, after this method has returned.
                        cleanData(true);
                        updateUI(false);

                    } catch (Throwable t) {

                        t.printStackTrace();

                    } finally {

                        // Runs even when the cleanup above throws, so the progress dialog always
                        // closes and the account is revoked and signed out.
                        try {

                            progressDialog.dismiss();

                            revokeAccess();
                            AppHelper.getInstance().getSignInClient().signOut();

                        } catch (Throwable t) {

                            t.printStackTrace();
                        }
                    }

                } else {

                    progressDialog.dismiss();

                    // reloads favorite to get updates
                    if (!AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {

                        try {

                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getDataStore(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getDataStore(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);

                        } catch (Throwable t) {

                            t.printStackTrace();
                        }
                    }

                    // Reload mode replaces this fragment once the sizes are measured, so every row
                    // and count reflects the synced data.
                    new SettingLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // set flag first install to false
            AppHelper.getInstance().setFirstSync(getContext(), false);

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            // update progress bar
            progressDialog.setProgress((int) progress[0]);
        }

        @Override
        protected void onPreExecute() {

            // stops services before update
            if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {

                // The update service is stopped before any data is collected or wiped; the
                // non-cloud success path starts it again.
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            // shows waiting message
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it in each
            // branch.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getLocalizedString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    /**
     * Uses request code 1, which onActivityResult checks before handling the result.
     */
    private void signIn() {

        // sign in with google
        startActivityForResultSafely(this, AppHelper.getInstance().getSignInClient().getSignInIntent(), 1);
    }

    /**
     * A null intent is ignored, so no activity is started and onActivityResult is not called.
     */
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {

        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The completion listener runs whether revocation succeeds or fails and shows the sign-in
     * button; errors thrown while starting the call are only printed.
     */
    private void revokeAccess() {

        try {

            AppHelper.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> {

                        updateUI(false);
                    });

        } catch (Throwable t) {

            t.printStackTrace();
        }
    }

    /**
     * Confirming starts the cloud-mode sync, which uploads local data, pulls the cloud copy and
     * then drops the account; declining only closes the dialog.
     */
    private void signOut() {

        // confirm sign out
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppHelper.getLocalizedString(R.string.msg_data_signout));

        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getLocalizedString(R.string.msg_yes), (dialog, which) -> {

            dialog.dismiss();

            new SettingSyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getLocalizedString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alert.show();
    }

    /**
     * On success the account is saved, the remove-ads purchase is checked, and the
     * overwrite-or-merge question is asked; on failure the sign-in button comes back with a toast.
     */
    private void handleSignInResult(Intent intent) {

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

        task.addOnSuccessListener(googleSignInAccount -> {

                    ((TextView) rootView.findViewById(R.id.status)).setText(googleSignInAccount.getDisplayName());

                    // save email info to global
                    SharedPreferences sp = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spEdit = sp.edit();
                    // Email is the key later read by onStart, both sync modes and SettingLoadTask
                    // to decide whether the user is signed in.
                    spEdit.putString("Email", googleSignInAccount.getEmail());
                    spEdit.putString("EmailName", googleSignInAccount.getDisplayName());
                    spEdit.apply();

                    // verify removeads status
                    AppHelper.getInstance().verifyRemoveAds(googleSignInAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {

                            // update info on ui
                            mItems.get(14).value = "✔";
                        }
                    });

                    // confirm synchronize data from cloud
                    msgDataInfo();

                    updateUI(true);

                    AppHelper.getInstance().setSignedInAccount(googleSignInAccount);

                })
                .addOnFailureListener(exception -> {

                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();

                });
    }

    /**
     * Positive button overwrites (task parameter false), negative button merges (parameter true);
     * both clear the first-sync flag before the task starts.
     */
    private void msgDataInfo() {

        // ask whether to overwrite or merge local data
        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setMessage(AppHelper.getLocalizedString(R.string.msg_data_signin));

        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getLocalizedString(R.string.msg_overwrite), (dialog, which) -> {

            dialog.dismiss();

            // at first install, set to false
            AppHelper.getInstance().setFirstSync(mActivity, false);

            // overwrite
            new SettingSyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getLocalizedString(R.string.msg_merge), (dialog, which) -> {

            dialog.dismiss();

            // at first install, set to false
            AppHelper.getInstance().setFirstSync(mActivity, false);

            // merge
            new SettingSyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        alert.show();
    }

    /**
     * Toggles the sign-in button against the status and sign-out views, so only one of the two
     * groups is visible.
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
     * Measures the download folder and reads storage info off the main thread, writes them into
     * rows 9 and 10, and either refreshes the list or replaces the fragment when reloadFragment is
     * true.
     */
    private class SettingLoadTask extends AsyncTask<Void, Void, String[]> {

        boolean reloadFragment = false;
        ProgressDialog progressDialog;

        public SettingLoadTask(boolean reloadFragment) {

            super();
            this.reloadFragment = reloadFragment;
        }

        @Override
        protected String[] doInBackground(Void... params) {

            // results will be stored on items
            String[] results = new String[2];

            try {

                String dbPath = AppHelper.getDataPath(mActivity, false);
                String downloadDir = AppHelper.getInstance().getDownloadDir(dbPath, AppHelper.getLocalizedString(io.presage.R.string.app_name));

                // get download folder capacity
                File dirDownload = new File(downloadDir);

                long directorySize = 0;
                if (dirDownload.exists()) {

                    // A missing folder leaves the size at 0, shown as "0 bytes".
                    directorySize = FileUtils.sizeOfDirectory(dirDownload);
                }

                long totalSize = (directorySize);
                // Commons IO rounds down to whole units, e.g. 1,572,864 bytes gives "1 MB" and
                // 2,048 bytes gives "2 KB".
                results[0] = FileUtils.byteCountToDisplaySize(totalSize);

                // get storage info
                String sDate = AppHelper.getInstance().getStorageInfo(dbPath);
                // A null result from getStorageInfo is replaced with a readable message.
                results[1] = (sDate == null ? "Not Available!" : sDate);

            } catch (Throwable t) {

                t.printStackTrace();
            }

            // returns values
            return results;
        }

        @Override
        protected void onPostExecute(String[] values) {

            try {

                isLoaded = true;

                // Index 9 is the data row and its value replaces the "...KB" placeholder; index 10
                // is the storage row and gets the text as its info line.
                mItems.get(9).value = values[0];
                mItems.get(10).info = values[1];

                // hide progressbar
                progressDialog.dismiss();

                // reload fragment
                if (reloadFragment) {

                    // loads new fragment for refresh
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, newInstance());
                    transaction.commit();

                } else {

                    mSettingAdapter.notifyDataSetChanged();
                }

            } catch (Throwable t) {

                t.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

            // The counts are filled here on the main thread before the background work, and only
            // while an email is stored.
            isLoaded = false;

            // Update sign in information from local storage
            SharedPreferences sp = mActivity.getSharedPreferences("AnimeSpanishInfo", Context.MODE_PRIVATE);
            String email = sp.getString("Email", "");

            if (!email.isEmpty()) {

                try {

                    // Each count is the size of one stored list, e.g. five favorite entries show
                    // "5".
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getDataStore(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getDataStore(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getDataStore(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getDataStore(mActivity).getList("RECENT").size()));

                    txtSyncDate.setText(AppHelper.getLocalizedString(R.string.setting_sync) + ": " + AppHelper.getInstance().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                } catch (Throwable t) {

                    t.printStackTrace();
                }
            }

            // shows loading message
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getLocalizedString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Hands the purchase flow to AppHelper; the row changes to a check mark in onResume once ads
     * are disabled.
     */
    public void removeAds() {

        AppHelper.getInstance().purchaseRemoveAds(mActivity);
    }

    /**
     * true shows a yes/no prompt that wipes downloads, cache and the whole store; false offers
     * three choices: clean everything, downloads only, or favorites only.
     */
    public void cleanData(boolean isRemoveAds) {

        if (isRemoveAds) {

            // Prepare
            AlertDialog alert = new AlertDialog.Builder(mActivity).create();
            alert.setMessage(AppHelper.getLocalizedString(R.string.msg_delete_title));

            alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getLocalizedString(R.string.msg_yes), (dialog, which) -> {
                        // notify threading process
                        final ProgressDialog progressBar = ProgressDialog.show(mActivity, null, AppHelper.getLocalizedString(R.string.msg_wait), false, false);

                        // File deletion runs on a worker thread; the store clear, dialog dismissal
                        // and reload are posted back to the UI thread.
                        Thread thread = new Thread(() -> {

                            try {
                                File file = new File(AppHelper.downloadDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }

                                File fileDb = new File(AppHelper.cacheDir);
                                if (fileDb.exists()) {
                                    FileUtils.cleanDirectory(fileDb);
                                }

                            } catch (Throwable t) {

                                t.printStackTrace();


                            }  finally {
                                // In finally, so the store is cleared and the progress dialog
                                // closed even when a directory cannot be cleaned.
                                mActivity.runOnUiThread(() -> {

                                    AppHelper.getInstance().getDataStore(mActivity).clear();
                                    progressBar.dismiss();
                                    new SettingLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }

                        });

                        thread.start();
                    }
            );

            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getLocalizedString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
            alert.show();

        } else {

            CharSequence[] items = {AppHelper.getLocalizedString(R.string.msg_clean_all), AppHelper.getLocalizedString(R.string.msg_clean_download), AppHelper.getLocalizedString(R.string.msg_clean_favorites)}; // On instancie notre tableau de charsequence

            // Prepare
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getLocalizedString(R.string.msg_clean_title));

            builder.setItems(items, (dialog, item) -> {

                // notify threading process
                final ProgressDialog progressBar = ProgressDialog.show(mActivity, null, AppHelper.getLocalizedString(R.string.msg_wait), false, false);

                // item is the index in the three-entry array: 0 cleans all, 1 downloads, 2
                // favorites.
                switch (item) {

                    case 0:

                        Thread thread0 = new Thread( () -> {

                            try {
                                File file = new File(AppHelper.downloadDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }

                                File fileDb = new File(AppHelper.cacheDir);
                                if (fileDb.exists()) {
                                    FileUtils.cleanDirectory(fileDb);
                                }

                            } catch (Throwable t) {

                                t.printStackTrace();

                            } finally {

                               mActivity.runOnUiThread(() -> {

                                    // Clearing everything also sets first-sync back to true, the
                                    // same as the other two choices.
                                    AppHelper.getInstance().getDataStore(mActivity).clear();

                                    // reset check message sync favorite
                                    AppHelper.getInstance().setFirstSync(getContext(), true);

                                    progressBar.dismiss();
                                    new SettingLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        });

                        thread0.start();

                        break;

                    case 1:

                        Thread thread1 = new Thread( () -> {

                            try {

                                // remove all download index
                                ArrayList<String> items1 = AppHelper.getInstance().getDataStore(mActivity).getList("DOWNLOAD");

                                // Each downloaded entry has its download stopped and its saved
                                // record reset to not downloaded, so a later download starts from
                                // zero bytes with no parts.
                                for (String item1 : items1) {

                                    // stop download if item is downloading
                                    AppHelper.getInstance().stopDownload(item1);

                                    // clear download queue before remove folder
                                    Anime anime1 = AnimeStorage.load(item1);

                                    // Entries without a saved record are skipped; their files are
                                    // still removed when the folders are cleaned below.
                                    if (anime1 != null) {

                                        anime1.downloaded = false;

                                        for (Anime.Episode2 chapter2 : anime1.episodes) {

                                            chapter2.downloadState = 0;
                                            chapter2.downloadedBytes = 0;
                                            chapter2.parts.clear();
                                        }

                                        anime1.localPath = "";
                                        AnimeStorage.save(anime1);
                                    }
                                }

                                File file = new File(AppHelper.downloadDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }

                                File fileDb = new File(AppHelper.cacheDir);
                                if (fileDb.exists()) {
                                    FileUtils.cleanDirectory(fileDb);
                                }

                            } catch (Throwable t) {

                                t.printStackTrace();

                            } finally {

                               mActivity.runOnUiThread( () -> {

                                    // Runs even if cleaning failed, so the DOWNLOAD list is
                                    // emptied and the counts reset on reload.
                                    AppHelper.getInstance().getDataStore(mActivity).putList("DOWNLOAD", new ArrayList<>());

                                    // reset check message sync favorite
                                    AppHelper.getInstance().setFirstSync(getContext(), true);

                                    progressBar.dismiss();
                                    new SettingLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        });

                        thread1.start();

                        break;

                    case 2:

                        // Only the FAVORITES list is emptied; the worker thread posts that work
                        // straight back to the UI thread.
                        Thread thread2 = new Thread(() -> {

                            // remove only favorite
                            mActivity.runOnUiThread( () -> {

                                AppHelper.getInstance().getDataStore(mActivity).putList("FAVORITES", new ArrayList<String>());

                                // reset check message sync favorite
                                AppHelper.getInstance().setFirstSync(getContext(), true);

                                progressBar.dismiss();
                                new SettingLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                        });

                        thread2.start();

                        break;

                    default:

                        // Any other index closes both the progress dialog and the chooser without
                        // changing data.
                        progressBar.dismiss();
                        dialog.dismiss();
                        break;
                }

            });

            // When Cancel button is pressed.
            builder.setNegativeButton(AppHelper.getLocalizedString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());

            builder.show();
        }
    }
}
