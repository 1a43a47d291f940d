/*
 * Builds the settings screen: a list of setting rows plus an account panel for signing in and out
 * with Google and syncing user data. Two background tasks share the fragment's state. LoadInfoTask
 * fills in the counts, the database size and the sync info, writing into fixed rows of mItems.
 * SyncTask uploads or downloads data and, when it succeeds, either finishes sign-out or restarts
 * the update service and reloads the screen. Sign-in goes through onActivityResult and
 * handleSignInResult, then msgDataInfo asks how to sync. cleanData wipes downloads, cache and
 * storage on worker threads and then reloads the screen.
 */
package com.normerio.en.activity;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.animeworldapp.one.R;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.AppHelper;
import com.normerio.en.adapter.SettingAdapter;
import com.normerio.en.common.AnimeUpdateService;
import com.normerio.StorageUtils;
import com.normerio.module.Anime;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.SuccessCallback;
import app.core.AdsManager;
import app.core.SettingItem;
import app.core.MenuData;
import core.AnimeStorage;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";

    /**
     * Holds the rows built in onCreateView; mSettingAdapter renders mItems.
     */
    RecyclerView listSetting;
    /**
     * Set in onCreateView, falling back to AppHelper's current activity when the fragment is not
     * attached; every dialog, preference read and task below uses it.
     */
    Activity mActivity;
    private View rootView;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    SettingAdapter mSettingAdapter;

    /**
     * Cleared when LoadInfoTask starts and set when it posts its result, so it is true only
     * between a finished load and the next one.
     */
    Boolean isLoaded = false;

    /**
     * Rows are looked up by position later (9 for database size, 10 for storage info, 14 for
     * remove-ads), so the add order in onCreateView must stay fixed.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Loads the figures shown on the settings screen: counters on the UI thread first, then the
     * database size and sync text off the UI thread.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {

        ProgressDialog loadingDialog;
        /**
         * When true, the fragment is swapped for a fresh instance once loading ends, instead of
         * only refreshing the adapter.
         */
        boolean replaceFragment = false;

        public LoadInfoTask(boolean replaceFragment) {
            this.replaceFragment = replaceFragment;
        }

        @Override
        protected void onPreExecute() {
            // Blocks on the UI thread until onPostExecute marks the load finished.
            isLoaded = false;
            //load infor
            if (!mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE).getString("Email", "").isEmpty()) {
                // The counters are filled only for a signed-in user, meaning a non-empty stored
                // Email; a failure here is logged so the spinner still shows.
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppHelper.getString(R.string.setting_sync)+": "+AppHelper.instance().getSyncDate(mActivity));
                    // The sync date label is drawn smaller, at 10sp, than the counters above it.
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            loadingDialog = new ProgressDialog(mActivity);
            loadingDialog.setIndeterminate(false);
            loadingDialog.setMessage(AppHelper.getString(R.string.msg_reload));
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.show();
        }

        /**
         * Returns a two-element array: index 0 is the human-readable size of the data directory,
         * index 1 is the sync info text. If an exception is thrown before an entry is set, that
         * entry stays null.
         */
        protected String[] doInBackground(Void... unused) {
            String result[] = new String[2];
            try {
                final String path = AppHelper.getStoragePath(mActivity, false);
                //result for db
                String dbpath = AppHelper.instance().resolvePath(path,AppHelper.getString(io.presage.R.string.app_name));
                File dbFile = new File(dbpath);
                // A missing directory reports size 0 through the same formatter, so the row always
                // shows a size string rather than being left blank.
                result[0] = dbFile.exists() ? FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(dbFile)) : FileUtils.byteCountToDisplaySize(0);

                //result for live sync
                String msg = AppHelper.instance().getSyncInfo(path);
                // A null sync message is replaced with a fixed fallback so the storage row never
                // shows null from this path.
                result[1] = msg != null ? msg : "Not Available!";

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                isLoaded = true;
                // Index 9 is the database row and index 10 the storage row, matching the add order
                // in onCreateView (ten rows precede the storage row).
                mItems.get(9).value = result[0];
                mItems.get(10).info = result[1];
                loadingDialog.dismiss();
                // Replacing the fragment rebuilds the whole screen, including the account panel
                // and the remove-ads row; otherwise only the two updated rows need redrawing.
                if (replaceFragment) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, SettingFragment.newInstance());
                    transaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs one sync with a horizontal progress dialog. The constructor flag picks sign-out mode;
     * the Boolean passed to execute picks the path used while signed in.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Boolean> {

        ProgressDialog progressDialog;
        /**
         * In sign-out mode, the task uploads through sync and, on success, clears the account in
         * onPostExecute.
         */
        boolean signingOut = false;

        public SyncTask(boolean isSignOut) {
            this.signingOut = isSignOut;
        }

        protected void onPreExecute() {
            // The update service is stopped before syncing so it does not change storage while the
            // sync runs; onPostExecute restarts it on the non-sign-out path.
            if (AppHelper.instance().isServiceRunning(AnimeUpdateService.class))
                AppHelper.instance().currentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
        }

        /**
         * Progress steps: sign-out reports 80, then 100; the true path reports 10, 80, 100; the
         * false path reports 10, 30, 90, 100. Returns false when remote data is missing, sync is
         * incomplete, or an exception occurs.
         */
        protected Boolean doInBackground(Boolean... overwrite) {
            // This first pass clears the episode parts of every stored MANGA- entry whose id is
            // not in the DOWNLOAD list, then saves each such anime. Its errors are only logged, so
            // the sync below still runs.
            try {
                ArrayList<String> downloads = AppHelper.instance().storage(mActivity).getList("DOWNLOAD");
                for (String mangaId : downloads) {
                    HashMap<String, ?> prefs = (HashMap) AppHelper.instance().storage(mActivity).getAll();
                    for (String key : prefs.keySet()) {
                        if (!key.startsWith("MANGA-")) continue;
                        // The key minus its MANGA- prefix is the id compared against the DOWNLOAD
                        // list; for example, MANGA-42 is kept only if 42 is listed.
                        if (!downloads.contains(key.replaceFirst("MANGA-", ""))) {
                            Anime anime = (Anime) prefs.get(key);
                            for (int i = 0; i < anime.episodes.size(); i++) {
                                anime.episodes.get(i).parts.clear();
                                AnimeStorage.save(anime);
                            }

                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                String email = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE).getString("Email", "");

                //sign out
                if (signingOut) {
                    //sync
                    MenuData.getInstance().sync(AppHelper.fetchUserData("AnimeOnline", email), this);
                    publishProgress(80);

                    //check if sync complete
                    if (!AppHelper.isSyncComplete("AnimeOnline", email)) {
                        return false;
                    }
                } else {

                    //clear data before logon, once the data to download is here
                    boolean overWriteData = overwrite[0];
                    // With overwrite false, remote data is fetched up front so that a missing copy
                    // can abort the task before anything local is deleted.
                    HashMap list = overWriteData ? null : AppHelper.fetchUserData("AnimeOnline", email);
                    // No remote data means nothing to download; local data is kept.
                    if (!overWriteData && list == null) {
                        return false;
                    }
                    // On the false path, the download and cache directories and the whole storage
                    // are wiped, and then the fetched list is passed to sync.
                    if (!overWriteData) {
                        File f = new File(AppHelper.downloadDir);
                        if (f.exists()) {
                            FileUtils.cleanDirectory(f);
                        }
                        f = new File(AppHelper.cacheDir);
                        if (f.exists()) {
                            FileUtils.cleanDirectory(f);
                        }
                        AppHelper.instance().storage(mActivity).clear();
                    }

                    publishProgress(10);

                    // On the true path, nothing local is cleared; data is fetched and synced, then
                    // checked for completion just as in sign-out mode.
                    if (overwrite[0]) {
                        //sync
                        MenuData.getInstance().sync(AppHelper.fetchUserData("AnimeOnline", email), this);
                        publishProgress(80);

                        //check if sync complete
                        if (!AppHelper.isSyncComplete("AnimeOnline", email)) {
                            return false;
                        }
                    } else {
                        //download
                        publishProgress(30);

                        MenuData.getInstance().sync(list, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable ex) {
                ex.printStackTrace();
                // Any exception in the sync section ends as a failure, so onPostExecute shows the
                // error dialog.
                return false;
            }
            return true;
        }

        /**
         * publishProgress is protected in AsyncTask, so this public method lets code outside the
         * task, such as the sync call that receives this task, move the progress bar.
         */
        public void updateProgress(int value){
            publishProgress(value);
        }

        /**
         * On failure, the dialog is closed and an alert is shown, and the method returns before
         * the syncing flag at the end is reset.
         */
        protected void onPostExecute(Boolean result) {
            if (!result) {
                progressDialog.dismiss();

                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, id) -> dismissDialog(dialog, id));
                alertDialog.show();
                return;
            }
            SharedPreferences pref = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // After a successful sign-out sync, the stored account is removed, the remove-ads
            // purchase is reset, and the remove-ads row shows the cached price again.
            if (signingOut) {
                try {
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    AppHelper.instance().prefs().putBoolean("removeads", false);
                    AdsManager.disabled = false;
                    // The string preference removeads holds the price cached in onCreateView, with
                    // $14.99 as the fallback when none is stored.
                    mItems.get(14).value = pref.getString("removeads", "$14.99");
                    //clean shared storage
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs even when the steps above throw, so the progress dialog is closed and
                    // the Google session is still revoked and signed out.
                    try {
                        progressDialog.dismiss();
                        revokeAccess();
                        AppHelper.instance().signInClient().signOut();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                progressDialog.dismiss();
                // The service receives the current FAVORITES and FOLLOW lists as extras when it is
                // started.
                if (!AppHelper.instance().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        Intent updateIntent = new Intent(getActivity(), AnimeUpdateService.class);
                        updateIntent.putStringArrayListExtra("FAVORITES", AppHelper.instance().storage(getActivity()).getList("FAVORITES"));
                        updateIntent.putStringArrayListExtra("FOLLOW", AppHelper.instance().storage(getActivity()).getList("FOLLOW"));
                        mActivity.startService(updateIntent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                // Reloading with replaceFragment true rebuilds the screen, so the synced data is
                // shown.
                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            AppHelper.instance().setSyncing(getContext(),false);
        }

        private void dismissDialog(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    /**
     * Revokes the Google grant; the panel is switched back to signed-out when that call completes,
     * whether or not it succeeded.
     */
    private void revokeAccess() {
        try {
            AppHelper.instance().signInClient().revokeAccess()
                    .addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Request code 1 is the value onActivityResult checks to pass the result to
     * handleSignInResult.
     */
    private void signIn() {
        Intent signInIntent = AppHelper.instance().signInClient().getSignInIntent();
        startActivityForResultSafely(this, signInIntent, 1);
    }

    /**
     * Signing out always syncs first; SyncTask in sign-out mode clears the account only if that
     * sync succeeds.
     */
    private void signOut() {
        //create alert dialog
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

        //set the message to display
        alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signout));

        //add a button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, id) -> {
            // The dialog is closed before the task starts so the progress dialog is not shown
            // beneath it.
            dialog.dismiss();
            //sync before sign out
            new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, id) -> {
            dialog.dismiss();
        });

        //show alert
        alertDialog.show();
    }

    /**
     * Shown after sign-in to choose how local and remote data meet. The overwrite button runs the
     * sync with false, which wipes local data and downloads the remote copy; the merge button runs
     * it with true, which syncs without clearing anything.
     */
    private void msgDataInfo() {
        //create alert dialog
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

        //set the message to display
        alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signin));

        //add a button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite), (dialog, id) -> {
            dialog.dismiss();
            // Both choices clear the syncing flag before the task starts, and SyncTask clears it
            // again on success.
            AppHelper.instance().setSyncing(mActivity,false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge), (dialog, id) -> {
            dialog.dismiss();
            AppHelper.instance().setSyncing(mActivity,false);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        //show alert
        alertDialog.show();
    }

    /**
     * Shows either the sign-in button or the status text and sign-out controls, never both sets at
     * once.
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

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * The cast assumes the host activity is Main; any other host throws ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final SharedPreferences prefs;

        // The view is inflated before any findViewById call below, and rootView is kept because
        // updateUI and the sign-in handlers look up views through it later.
        rootView = inflater.inflate(R.layout.frag_settings, container, false);

        // Falls back to AppHelper's current activity when the fragment is not yet attached, so
        // later calls on mActivity have a context.
        this.mActivity = getActivity() == null ? AppHelper.instance().currentActivity() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button plays a short wave animation and then runs a non-destructive sync
        // (overwrite true), which keeps local data.
        btnSync.setOnClickListener(view -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(view);
            new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        prefs = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);

        // The cached price is the fallback; a fresh price from the billing details replaces it and
        // is saved back.
        String adsPrice = prefs.getString("removeads", "$14.99");
        if (AppHelper.storageUtils == null) {
            AppHelper.storageUtils = StorageUtils.createStore(mActivity);
        }

        // The remove-ads price is looked up only while ads are enabled and the SKU details have
        // loaded; a match on the removeads product id is stored for later screens and for
        // sign-out.
        if (!AdsManager.disabled && AppHelper.instance().skuDetails != null ) {
            for (SkuDetails sku : AppHelper.instance().skuDetails) {
                String price = sku.getPrice();
                String productid = sku.getSku();
                if (productid.equals("removeads")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    adsPrice = price;
                }
            }
        }

        listSetting = rootView.findViewById(R.id.listSetting);

        SharedPreferences rootPrefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source name is uppercased and two spaces are appended, so an empty setting
        // yields just the two spaces.
        String provider = rootPrefs.getString("ANIME-SOURCE","").toUpperCase() + "  ";

        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), provider));
        // Rows with icon 0 and empty text act as separators between groups.
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getString(R.string.setting_orientation), ""));
        mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getString(R.string.setting_screen), ""));
        mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getString(R.string.setting_theme), ""));
        mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getString(R.string.setting_adult), ""));
        mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getString(R.string.setting_notification), ""));
        mItems.add(new SettingItem(0, "", ""));
        // Placeholder text until LoadInfoTask writes the real size into this row (index 9).
        mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getString(R.string.setting_db), "...KB"));
        mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getString(R.string.setting_storage), ""));
        mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getString(R.string.setting_delete), ""));
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), String.valueOf(AppHelper.instance().storage(mActivity).getList("BLOCK").size())));
        mItems.add(new SettingItem(0, "", ""));
        // index 14: remove-ads entry
        if (AdsManager.disabled) {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), adsPrice));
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
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Starts filling the rows without replacing the fragment, since this view is the one being
        // built.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    public void removeAds() {
        AppHelper.instance().startRemoveAds(mActivity);
    }

    /**
     * Catches a purchase finished while the fragment was in the background: if ads are now off and
     * row 14 still shows a price, it is switched to the check mark and the list is redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AdsManager.disabled && !mItems.get(14).value.equalsIgnoreCase("✔")) {
            mItems.get(14).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in request code 1 is handled; errors while reading the result are logged
        // instead of thrown.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The account panel follows the stored Email: empty means signed out, and otherwise the
        // email is shown in the status text.
        SharedPreferences prefs = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
        if (prefs.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(prefs.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * On success, the account is stored, the remove-ads status is checked, and the user is asked
     * how to sync; on failure, the panel shows signed out and a toast appears.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> {
                    new StringBuilder().append("Signed in as ").append(googleAccount.getEmail());
                    ((TextView) rootView.findViewById(R.id.status)).setText(googleAccount.getDisplayName());
                    SharedPreferences pref = mActivity.getSharedPreferences("AnimeOnlineInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Email and EmailName go into AnimeOnlineInfo, the same preferences onStart
                    // and LoadInfoTask read to decide whether a user is signed in.
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();
                    AppHelper.instance().checkAccount(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // Only the row model is changed here; the adapter is not notified in
                            // this callback.
                            mItems.get(14).value = "✔";
                        }
                    });
                    msgDataInfo();
                    updateUI(true);
                    AppHelper.instance().saveAccount(googleAccount);
                })
                .addOnFailureListener(e -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Reloads the figures in place, without replacing the fragment.
     */
    public void refreshData() {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With signOut true, a confirmation dialog wipes the download and cache directories and all
     * storage. Otherwise, a list offers to clean everything, only downloads, or only favorites.
     * Each choice does its file work on a new thread and then returns to the UI thread to update
     * storage, close the progress dialog, and rebuild the screen.
     */
    public void cleanData(final boolean signOut) {
        if (signOut) {
            //create alert dialog
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

            //set the message to display
            alertDialog.setMessage(AppHelper.getString(R.string.msg_delete_title));

            //add a button
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, id) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
                // File deletion runs off the UI thread; the storage clear and the reload are
                // posted back to the UI thread in finally, so they run even if deleting files
                // fails.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            File f = new File(AppHelper.downloadDir);
                            if (f.exists()) {
                                FileUtils.cleanDirectory(f);
                            }
                            f = new File(AppHelper.cacheDir);
                            if (f.exists()) {
                                FileUtils.cleanDirectory(f);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        } finally {
                            mActivity.runOnUiThread(() -> {
                                AppHelper.instance().storage(mActivity).clear();
                                progressDialog.dismiss();
                                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                        }
                    }
                }.start();
            });
            //add a button
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, id) -> dialog.dismiss());

            //show alert
            alertDialog.show();
        } else {
            CharSequence[] servers = new CharSequence[]{AppHelper.getString(R.string.msg_clean_all), AppHelper.getString(R.string.msg_clean_download), AppHelper.getString(R.string.msg_clean_favorites)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getString(R.string.msg_clean_title));
            // The item index follows the order of the servers array: 0 cleans all, 1 cleans
            // downloads, 2 clears favorites.
            builder.setItems(servers, (dialog, item) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
                switch (item) {
                    case 0:
                        new Thread() {

                            @Override
                            public void run() {
                                try {
                                    File f = new File(AppHelper.downloadDir);
                                    if (f.exists()) {
                                        FileUtils.cleanDirectory(f);
                                    }
                                    f = new File(AppHelper.cacheDir);
                                    if (f.exists()) {
                                        FileUtils.cleanDirectory(f);
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                } finally {
                                    mActivity.runOnUiThread(() -> {
                                        AppHelper.instance().storage(mActivity).clear();
                                        // Unlike the sign-out wipe, the menu choices mark the app
                                        // as syncing after changing data.
                                        AppHelper.instance().setSyncing(getContext(),true);
                                        progressDialog.dismiss();
                                        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    });
                                }
                            }
                        }.start();
                        break;
                    case 1:
                        // clean download
                        new Thread() {

                            @Override
                            public void run() {
                                try {
                                    // Each downloaded anime is reset to not downloaded with empty
                                    // episode parts, zero progress and an empty local path, then
                                    // saved, before the directories are cleaned.
                                    ArrayList<String> downloads = AppHelper.instance().storage(mActivity).getList("DOWNLOAD");
                                    for (String item : downloads) {
                                        AppHelper.instance().clearDownload(item);
                                        Anime anime = AnimeStorage.load(item);
                                        //reset chapter & part
                                        if (anime != null) {
                                            anime.downloaded = false;
                                            for (Anime.Episode2 chapter :
                                                    anime.episodes) {
                                                chapter.downloadState = 0;
                                                chapter.downloadedBytes = 0;
                                                chapter.parts.clear();
                                            }
                                            anime.localPath = "";
                                            AnimeStorage.save(anime);
                                        }
                                    }
                                    File f = new File(AppHelper.downloadDir);
                                    if (f.exists()) {
                                        FileUtils.cleanDirectory(f);
                                    }
                                    f = new File(AppHelper.cacheDir);
                                    if (f.exists()) {
                                        FileUtils.cleanDirectory(f);
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                } finally {
                                    mActivity.runOnUiThread(() -> {
                                        // The DOWNLOAD list is emptied in finally, so the count
                                        // resets even if cleaning failed partway.
                                        AppHelper.instance().storage(mActivity).setList("DOWNLOAD", new ArrayList<>());
                                        AppHelper.instance().setSyncing(getContext(),true);
                                        progressDialog.dismiss();
                                        new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    });
                                }
                            }
                        }.start();
                        break;
                    case 2:
                        // This choice has no file work, yet it still goes through a thread and
                        // posts back to the UI thread, like the other choices.
                        new Thread() {

                            @Override
                            public void run() {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.instance().storage(mActivity).setList("FAVORITES", new ArrayList<>());
                                    AppHelper.instance().setSyncing(getContext(),true);
                                    progressDialog.dismiss();
                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }.start();
                        break;
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });
            builder.setNegativeButton(AppHelper.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Does nothing when the intent is null; otherwise it logs a fixed trace line and starts the
     * activity through the given fragment, so the result returns to that fragment's
     * onActivityResult.
     */
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if(intent == null){
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
