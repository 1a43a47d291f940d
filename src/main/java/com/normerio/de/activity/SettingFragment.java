/*
 * Builds the settings screen: a fixed list of setting rows in a RecyclerView, a Google Sign-In
 * account block, sync controls and storage cleanup. Signing in goes from the sign-in button to the
 * sign-in intent with request code 1, then to handleSignInResult, which stores the email and asks
 * the user to overwrite or merge before starting SyncDataTask. LoadInfoTask computes folder sizes
 * off the UI thread and writes them into rows 9 and 10. Some paths then replace the whole fragment
 * with a fresh instance, which rebuilds the list and measures the sizes again. The stored "Email"
 * preference is the signed-in flag, and code throughout writes to mItems by fixed position, so the
 * order in which rows are added matters.
 */
package com.normerio.de.activity;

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
import com.normerio.AppHelper;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.StorageUtils;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.de.adapter.SettingAdapter;
import com.normerio.de.common.AnimeUpdateService;
import com.normerio.module.Anime;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.BackgroundJobs;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * Fragment that owns the settings rows, the account area and the background tasks that sync,
 * measure or wipe local data; all of them use mActivity as their context.
 */
public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Inflated in onCreateView; onStart, updateUI and handleSignInResult look up views through it,
     * so they depend on onCreateView having run first.
     */
    private View rootView;
    /**
     * Set in onCreateView from getActivity(), or from AppHelper's current activity when the
     * fragment is not attached; every dialog, task and preference read uses it.
     */
    Activity mActivity;
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    /**
     * Filled in LoadInfoTask.onPreExecute, and only when an email is stored, so they keep their
     * layout text while signed out.
     */
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    /**
     * False while a LoadInfoTask is running, set true when its results are applied in
     * onPostExecute.
     */
    Boolean isLoaded = false;
    /**
     * Row model in the order added in onCreateView; other code indexes it directly: 9 is the
     * database-size row, 10 the storage row and 14 the remove-ads row. Adding or removing any row
     * before index 14 shifts these positions.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    /**
     * Runs the account sync in the background behind a horizontal progress dialog. With loggingOut
     * true it is started with no argument, and isMergeList is never read on that path. Otherwise
     * isMergeList[0] picks the mode: true merges with the stored data, false fetches the stored
     * data, then wipes local downloads, cache and user data and restores.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Created in onPreExecute, advanced in onProgressUpdate and dismissed in onPostExecute, so
         * it is only touched on the UI thread.
         */
        ProgressDialog progressDialog;

        /**
         * Chooses the sign-out path in both doInBackground and onPostExecute.
         */
        boolean loggingOut = false;

        public SyncDataTask(boolean loggingOut) {
            this.loggingOut = loggingOut;
        }

        @Override
        protected Boolean doInBackground(Boolean... isMergeList) {
            // For each entry of the DOWNLOAD list, scans all stored user data for keys starting
            // with "MANGA-" whose rest is not in that list, and empties the parts of each of their
            // episodes. For example, key "MANGA-abc" with "abc" not listed has its parts cleared.
            // An empty DOWNLOAD list skips the scan entirely, and any error here is printed while
            // the sync goes on.
            try {
                ArrayList<String> downloadList = AppHelper.instance().getUserData(mActivity).getList("DOWNLOAD");
                for (String x : downloadList) {
                    HashMap<String, ?> data = (HashMap<String, ?>) AppHelper.instance().getUserData(mActivity).getAll();
                    for (String y : data.keySet()) {
                        if (y.startsWith("MANGA-") && !downloadList.contains(y.replaceFirst("MANGA-", ""))) {
                            // Assumes each value under a "MANGA-" key is an Anime; a value of
                            // another type throws, and the catch below ends the whole scan.
                            Anime anime1 = (Anime) data.get(y);
                            for (int i = 0; i < anime1.episodes.size(); i++) {
                                anime1.episodes.get(i).parts.clear();
                                AnimeStorage.saveAnime(anime1);
                            }
                        }
                    }
                }
            }
            catch (Throwable ignored){
                ignored.printStackTrace();
            }
            try{
                // Email is the empty string when nobody is signed in, and it is passed on to the
                // AppHelper sync calls as is.
                SharedPreferences prefs = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
                String email = prefs.getString("Email", "");

                if (loggingOut) {
                    // The task itself is handed to runSync so that code can report progress
                    // through reportProgress from this background thread.
                    BackgroundJobs.getInstance().runSync(AppHelper.getSyncData("AnimeGerman", email), this);
                    publishProgress(80);

                    // Validity is checked after the run; false makes onPostExecute show the
                    // failure dialog and leaves the account stored.
                    if (!AppHelper.isSyncValid("AnimeGerman", email)) {
                        return false;
                    }
                } else {
                    // In overwrite mode the stored data is fetched first, then local folders and
                    // user data are emptied, so the restore below starts from an empty store.
                    HashMap<String, ?> dataF = null;
                    // In overwrite mode a null fetch returns before anything is deleted, so local
                    // downloads, cache and user data survive a failed fetch.
                    if (!isMergeList[0]) {
                        dataF = AppHelper.getSyncData("AnimeGerman", email);
                        if (dataF == null) {
                            return false;
                        }
                        // clean up function
                        File WAFolder = new File(AppHelper.downloadDir);
                        if (WAFolder.exists()) {
                            FileUtils.cleanDirectory(WAFolder);
                        }
                        File WACacheFolder = new File(AppHelper.cacheDir);
                        if (WACacheFolder.exists()) {
                            FileUtils.cleanDirectory(WACacheFolder);
                        }
                        AppHelper.instance().getUserData(mActivity).clearAll();
                    }
                    publishProgress(10);

                    // Merge mode fetches the stored data right at the call, because dataF is only
                    // filled in overwrite mode.
                    if (isMergeList[0]) {
                        BackgroundJobs.getInstance().runSync(AppHelper.getSyncData("AnimeGerman", email), this);
                        publishProgress(80);

                        if (!AppHelper.isSyncValid("AnimeGerman", email)) {
                            return false;
                        }
                    } else {
                        publishProgress(30);
                        // Overwrite mode restores from the data fetched before the wipe. Progress
                        // runs 10, 30, 90 and then 100, while merge runs 10, 80, 100.
                        BackgroundJobs.getInstance().runSync(dataF, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            }
            catch (Throwable ignored){
                // Any failure, including an IO error while emptying the folders, ends here with
                // false, so onPostExecute shows the failure dialog.
                ignored.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the 0 to 100 number passed to publishProgress, matching the max of 100
            // set in onPreExecute.
            progressDialog.setProgress(values[0]);
        }

        /**
         * publishProgress is protected in AsyncTask, so code outside the task, such as runSync,
         * reports through this method. The dialog update still runs on the UI thread.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            // The update service is stopped before the sync starts. Only the non-logout success
            // path in onPostExecute starts it again.
            if (AppHelper.instance().isServiceRunning(AnimeUpdateService.class)) {
                AppHelper.instance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getText(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the method returns early, so neither the account cleanup nor the
            // commitChanges call at the end runs.
            if (!result) {
                progressDialog.dismiss();
                AlertDialog show = new AlertDialog.Builder(mActivity).create();
                show.setTitle("Sync Failed");
                show.setMessage("Can't synchronize data. Please check your connection and try again!");
                show.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (t, x) -> {
                    t.dismiss();
                });
                show.show();
                return;
            }

            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if (loggingOut) {
                try {
                    // Removing Email and EmailName is what onStart and LoadInfoTask read as signed
                    // out. The ads flag is also reset, and row 14 shows the cached price, or
                    // "$14.99" when none is cached.
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppHelper.instance().getPreferences().setBoolean("removeads", false);
                    AdsManager.disabled = false;
                    mItems.get(14).value = prefs.getString("removeads", "$14.99");
                    // With true this only opens the delete confirmation; local data is wiped only
                    // if the user picks yes.
                    cleanData(true);
                    updateUI(false);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                } finally {
                    // Runs even when the cleanup above throws, so the progress dialog closes and
                    // the sign-in client is revoked and signed out in every logout case.
                    try {
                        progressDialog.dismiss();

                        revokeAccess();
                        AppHelper.instance().getSignInClient().signOut();
                    }
                    catch (Throwable ignored){
                        ignored.printStackTrace();
                    }
                }
            } else {
                // After a successful sync or restore, the service is restarted if needed, and
                // LoadInfoTask(true) then replaces this fragment with a fresh one that shows the
                // new data.
                progressDialog.dismiss();
                // start service
                if (!AppHelper.instance().isServiceRunning(AnimeUpdateService.class)) {
                    try {
                        // The service is started with the current FAVORITES and FOLLOW lists as
                        // extras.
                        Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                        intent.putStringArrayListExtra("FAVORITES", AppHelper.instance().getUserData(getActivity()).getList("FAVORITES"));
                        intent.putStringArrayListExtra("FOLLOW", AppHelper.instance().getUserData(getActivity()).getList("FOLLOW"));
                        mActivity.startService(intent);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                }

                (new LoadInfoTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Reached by both success branches, logout and sync; the failure branch returned
            // earlier.
            AppHelper.instance().commitChanges(getContext(), false);
        }
    }

    /**
     * Recomputes the sizes and refreshes the rows in place through notifyDataSetChanged, without
     * replacing the fragment.
     */
    public void refreshData() {
        (new LoadInfoTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Measures the download folder and the cache on a pool thread. onPreExecute fills the account
     * counters and shows a spinner; onPostExecute writes rows 9 and 10 and then either reloads the
     * screen or refreshes the adapter.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        boolean reloadScreen = false;

        public LoadInfoTask(boolean reloadScreen) {
            this.reloadScreen = reloadScreen;
        }

        @Override
        protected String[] doInBackground(Void... strings) {
            // Slot 0 holds the download folder size and slot 1 the cache size text; a slot stays
            // null if an exception comes before it is assigned.
            String[] results = new String[2];

            try {
                String path = AppHelper.getStorageRoot(mActivity, false);
                // The download path is built from the storage root and the app name string.
                String downloadPath = AppHelper.instance().buildDownloadPath(path, AppHelper.getText(io.presage.R.string.app_name));
                File ff = new File(downloadPath);
                // byteCountToDisplaySize rounds down to whole units, so 1,572,864 bytes shows as
                // "1 MB"; a missing folder counts as 0 bytes.
                results[0] = FileUtils.byteCountToDisplaySize(ff.exists() ? FileUtils.sizeOfDirectory(ff) : 0);

                String sz = AppHelper.instance().getCacheSize(path);
                // A null cache size from AppHelper is shown as "Not Available!" instead.
                results[1] = sz == null ? "Not Available!" : sz;
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            return results;
        }

        @Override
        protected void onPostExecute(String[] results) {
            try {
                isLoaded = true;

                // The folder size goes into the value of the database row, and the cache size into
                // the info of the storage row.
                mItems.get(9).value = results[0];
                mItems.get(10).info = results[1];

                progressDialog.dismiss();
                // Reloading replaces R.id.container with a new SettingFragment. The new instance
                // rebuilds every row and starts its own LoadInfoTask(false) from onCreateView.
                if (reloadScreen) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, SettingFragment.newInstance());

                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable ignored) {
                // Errors such as a null getActivity() after the fragment is detached are printed
                // here, and the spinner may then stay open.
                ignored.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;

            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
            String email = prefs.getString("Email", "");

            // The counters and the last sync date are filled only for a signed-in account.
            if (!email.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.instance().getUserData(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.instance().getUserData(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.instance().getUserData(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.instance().getUserData(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppHelper.getText(R.string.setting_sync) + ": " + AppHelper.instance().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                }
            }

            // Spinner style with no max, because the size work reports no progress.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getText(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    public SettingFragment() {
    }

    /**
     * Takes no arguments; every row comes from preferences and AppHelper state in onCreateView.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Tells the host activity which section is showing, with index 6. The cast means any host
        // other than Main throws here.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);

        // getActivity() is tried first; the AppHelper current activity is the fallback when the
        // fragment has no activity yet.
        mActivity = getActivity() == null ? AppHelper.instance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener((View v) -> {
            signIn();
        });

        rootView.findViewById(R.id.sign_out_button).setOnClickListener((View v) -> {
            signOut();
        });

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        btnSync = rootView.findViewById(R.id.btnSync);
        // Plays a 500 ms wave animation on the button and starts a merge sync, passing true, which
        // keeps local data.
        btnSync.setOnClickListener((view) -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(view);
            (new SyncDataTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        SharedPreferences prefs = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        // Last cached store price for removing ads, or "$14.99" when none has been stored.
        String RemoveAdPrice = prefs.getString("removeads", "$14.99");

        // The shared storage helper is created here only when it is still null.
        if (AppHelper.storageUtils == null) {
            AppHelper.storageUtils = StorageUtils.createStorage(mActivity);
        }

        // When ads are not disabled and product details are loaded, the "removeads" price is
        // cached so later screens and the logout path can show it without the details.
        if (!AdsManager.disabled && AppHelper.instance().skuDetails != null) {
            for (SkuDetails skuDetail : AppHelper.instance().skuDetails) {
                String sku = skuDetail.getSku();
                String price = skuDetail.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    RemoveAdPrice = price;
                }
            }
        }

        listSetting = rootView.findViewById(R.id.listSetting);

        SharedPreferences prefsSetting = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The source name is uppercased with two trailing spaces; an unset source gives just the
        // two spaces.
        String sourceName = prefsSetting.getString("ANIME-SOURCE", "").toUpperCase() + "  ";

        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getText(R.string.setting_animesource), sourceName));
        // An item with icon 0 and empty texts is a spacer between row groups; four of these sit at
        // indexes 2, 8, 13 and 19.
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getText(R.string.setting_orientation), ""));
        mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getText(R.string.setting_screen), ""));
        mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getText(R.string.setting_theme), ""));
        mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getText(R.string.setting_adult), ""));
        mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getText(R.string.setting_notification), ""));
        mItems.add(new SettingItem(0, "", ""));

        // Index 9; "...KB" shows until LoadInfoTask writes the measured size.
        mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getText(R.string.setting_db), "...KB"));
        mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getText(R.string.setting_storage), ""));
        mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getText(R.string.setting_delete), ""));
        // Index 12; shows how many entries the BLOCK list holds.
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getText(R.string.setting_block), AppHelper.instance().getUserData(mActivity).getList("BLOCK").size() + ""));
        mItems.add(new SettingItem(0, "", ""));

        // Index 14, the row the sign-in, logout and onResume code updates: a check mark when ads
        // are disabled, the price otherwise.
        if (AdsManager.disabled) {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getText(R.string.setting_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getText(R.string.setting_ads), RemoveAdPrice));
        }
        mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getText(R.string.setting_consent), ""));
        mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getText(R.string.setting_rating), ""));
        mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getText(R.string.setting_share), ""));
        mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getText(R.string.setting_more), ""));
        mItems.add(new SettingItem(0, "", ""));

        mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getText(R.string.setting_mail), ""));
        mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getText(R.string.privacy_info), ""));
        mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getText(R.string.setting_info), "2.12.9"));

        // The adapter receives this fragment along with mItems and the cell layout.
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));

        // Two item decorations are added, a shadow spacer and then a plain vertical spacer.
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        (new LoadInfoTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    /**
     * With isAll true, asks for confirmation and then empties the download and cache folders and
     * all user data. Otherwise it offers three choices: everything, downloads only or favorites
     * only. Folder work runs on a new thread, and the user-data changes run on the UI thread from
     * a finally block, so they happen even when a folder cleanup fails.
     */
    public void cleanData(boolean isAll) {
        if (isAll) {
            AlertDialog show = new AlertDialog.Builder(mActivity).create();
            show.setMessage(AppHelper.getText(R.string.msg_delete_title));
            show.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getText(R.string.msg_yes), (t, x) -> {
                // Arguments after the message are indeterminate and cancelable, both false, so the
                // wait dialog stays until the work posts back.
                final ProgressDialog dialog = ProgressDialog.show(mActivity, null, AppHelper.getText(R.string.msg_wait), false, false);
                (new Thread(() -> {
                    try {
                        // clean up function
                        File WAFolder = new File(AppHelper.downloadDir);
                        if (WAFolder.exists()) {
                            FileUtils.cleanDirectory(WAFolder);
                        }

                        File WACacheFolder = new File(AppHelper.cacheDir);
                        if (WACacheFolder.exists()) {
                            FileUtils.cleanDirectory(WACacheFolder);
                        }
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    } finally {
                        // User data is cleared on the UI thread after the folder work. The confirm
                        // path commits nothing itself; the sign-out flow that uses it commits in
                        // onPostExecute.
                        mActivity.runOnUiThread(() -> {
                            AppHelper.instance().getUserData(mActivity).clearAll();
                            dialog.dismiss();
                            (new LoadInfoTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                })).start();
            });
            show.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getText(R.string.msg_no), (t, x) -> {
                t.dismiss();
            });
            show.show();
        } else {
            // The option order matches the switch below: 0 for everything, 1 for downloads, 2 for
            // favorites.
            final CharSequence[] cArray = {AppHelper.getText(R.string.msg_clean_all), AppHelper.getText(R.string.msg_clean_download), AppHelper.getText(R.string.msg_clean_favorites)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getText(R.string.msg_clean_title));
            builder.setItems(cArray, (dialog, which) -> {

                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getText(R.string.msg_wait), false, false);

                switch (which) {
                    // Same wipe as the confirmed cleanData(true) path, plus commitChanges(true)
                    // before the screen reloads.
                    case 0:
                        (new Thread(() -> {
                            try {
                                // clean up function
                                File WAFolder = new File(AppHelper.downloadDir);
                                if (WAFolder.exists()) {
                                    FileUtils.cleanDirectory(WAFolder);
                                }

                                File WACacheFolder = new File(AppHelper.cacheDir);
                                if (WACacheFolder.exists()) {
                                    FileUtils.cleanDirectory(WACacheFolder);
                                }
                            } catch (Throwable ignored) {
                                ignored.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.instance().getUserData(mActivity).clearAll();
                                    AppHelper.instance().commitChanges(getContext(), true);

                                    progressDialog.dismiss();
                                    (new LoadInfoTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        })).start();
                        break;
                    // For every id in DOWNLOAD, the download is removed, and any stored Anime is
                    // reset to not downloaded, with zero bytes, empty parts and an empty local
                    // path. Then the folders are emptied and the DOWNLOAD list is replaced with an
                    // empty one.
                    case 1:
                        (new Thread(() -> {
                            try {
                                ArrayList<String> downloadList = AppHelper.instance().getUserData(mActivity).getList("DOWNLOAD");
                                for (String x : downloadList) {
                                    AppHelper.instance().removeDownload(x);
                                    Anime anime = AnimeStorage.getAnime(x);
                                    // Ids with no stored Anime are skipped after their download is
                                    // removed.
                                    if (anime != null) {
                                        anime.downloaded = false;
                                        for (Anime.Episode2 c : anime.episodes) {
                                            c.downloadState = 0;
                                            c.downloadedBytes = 0;
                                            c.parts.clear();
                                        }
                                        anime.localPath = "";
                                        AnimeStorage.saveAnime(anime);
                                    }
                                }
                                // clean up function
                                File WAFolder = new File(AppHelper.downloadDir);
                                if (WAFolder.exists()) {
                                    FileUtils.cleanDirectory(WAFolder);
                                }

                                File WACacheFolder = new File(AppHelper.cacheDir);
                                if (WACacheFolder.exists()) {
                                    FileUtils.cleanDirectory(WACacheFolder);
                                }
                            } catch (Throwable ignored) {
                                ignored.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.instance().getUserData(mActivity).putList("DOWNLOAD", new ArrayList<String>());
                                    AppHelper.instance().commitChanges(getContext(), true);

                                    progressDialog.dismiss();
                                    (new LoadInfoTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        })).start();
                        break;
                    // Only user data changes here, so the thread just posts the work straight back
                    // to the UI thread.
                    case 2:
                        (new Thread(() -> {
                            mActivity.runOnUiThread(() -> {
                                AppHelper.instance().getUserData(mActivity).putList("FAVORITES", new ArrayList<String>());
                                AppHelper.instance().commitChanges(getContext(), true);

                                progressDialog.dismiss();
                                (new LoadInfoTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                        })).start();
                        break;
                    // Any index outside the three options closes both dialogs without changing
                    // data.
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                }
            });
            // Cancel closes the chooser before any wait dialog or thread is created.
            builder.setNegativeButton(AppHelper.getText(R.string.msg_cancel), (dialog, id) -> {
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * SIGN IN
     **/
    private void signIn() {

        // Request code 1 is the value onActivityResult matches; a null intent leaves the screen
        // unchanged.
        Intent intent = AppHelper.instance().getSignInClient().getSignInIntent();
        if (intent == null) {
            return;
        }
        startActivityForResult(intent, 1);
    }

    /**
     * After the user confirms, SyncDataTask(true) uploads through runSync and then clears the
     * stored account in onPostExecute.
     */
    private void signOut() {
        AlertDialog show = new AlertDialog.Builder(mActivity).create();
        show.setMessage(AppHelper.getText(R.string.msg_data_signout));
        show.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getText(R.string.msg_yes), (t, x) -> {
            t.dismiss();
            (new SyncDataTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        show.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getText(R.string.msg_no), (t, x) -> {
            t.dismiss();
        });
        show.show();
    }

    /**
     * When revocation completes, the listener shows the signed-out views; exceptions thrown while
     * starting the call are printed.
     */
    private void revokeAccess() {
        try {
            AppHelper.instance().getSignInClient().revokeAccess().addOnCompleteListener((Task<Void> task) -> {
                updateUI(false);
            });
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Starts the purchase through AppHelper; onResume later shows the check mark once
     * AdsManager.disabled is true.
     */
    public void removeAds() {
        AppHelper.instance().purchaseRemoveAds(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored email alone decides the account area: empty shows the sign-in button,
        // otherwise the email and the sign-out views.
        SharedPreferences prefs = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
        String email = prefs.getString("Email", "");

        if (email.isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(prefs.getString("Email", ""));
            updateUI(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches a change of the ads flag while the screen was away, for example after a
        // purchase, and updates row 14 only when it does not already show the check mark.
        if (AdsManager.disabled && !mItems.get(14).value.equalsIgnoreCase("✔")) {
            mItems.get(14).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the sign-in button or the status and sign-out group, never both, as these two branches
     * set opposite visibilities.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the sign-in intent
        if (requestCode == 1) {
            // Only request code 1, sent by signIn, is handled; errors from reading the result are
            // printed.
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Offers two choices after sign-in, and both commit the current changes first. The positive
     * button, value -1, overwrites local data with the stored data by passing false; the negative
     * button, value -2, merges by passing true.
     */
    private void msgDataInfo() {
        AlertDialog mAlertInfoMessage = new AlertDialog.Builder(mActivity).create();
        mAlertInfoMessage.setMessage(AppHelper.getText(R.string.msg_data_signin));
        mAlertInfoMessage.setButton(- 1, AppHelper.getText(R.string.msg_overwrite), (t, x) -> {
            t.dismiss();
            AppHelper.instance().commitChanges(mActivity, false);
            (new SyncDataTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });
        mAlertInfoMessage.setButton(- 2, AppHelper.getText(R.string.msg_merge), (t, x) -> {
            t.dismiss();
            AppHelper.instance().commitChanges(mActivity, false);
            (new SyncDataTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        mAlertInfoMessage.show();
    }

    private void handleSignInResult(Intent data) {

        // On success it shows the display name, stores Email and EmailName, and asks AppHelper to
        // restore the account; that callback only sets row 14 to the check mark. It then offers
        // overwrite or merge and saves the account.
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(account -> {
            ((TextView) rootView.findViewById(R.id.status)).setText(account.getDisplayName());

            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeGermanInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("Email", account.getEmail());
            editor.putString("EmailName", account.getDisplayName());
            editor.apply();

            AppHelper.instance().restoreAccount(account.getEmail(), new SuccessCallback() {
                @Override
                public void onSuccess() {
                    mItems.get(14).value = "✔";
                }
            });

            msgDataInfo();
            updateUI(true);

            AppHelper.instance().saveAccount(account);
        }).addOnFailureListener((Exception e) -> {
            // On failure the signed-out views are shown along with a long toast, and no
            // preferences are written.
            updateUI(false);
            Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
    }
}
