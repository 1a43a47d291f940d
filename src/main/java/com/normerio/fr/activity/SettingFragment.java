/*
 * Shows the app's settings screen as a fixed list of rows and a signed-in header, and drives
 * Google Sign-In, cloud sync and wiping of local data from it. Signed-in state is the "Email" key
 * in the "AnimeFrenchInfo" preferences: sign-in writes it, sign-out removes it, and onStart and
 * InfoLoadTask read it to choose which views to show. The sign-in result leads to an
 * overwrite-or-merge dialog that starts SyncDataTask, and SyncDataTask, cleanData and refreshData
 * all end in InfoLoadTask. Several methods write rows of mItems by fixed position, so the order
 * rows are added in onCreateView is part of the contract.
 */
package com.normerio.fr.activity;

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
import android.widget.LinearLayout;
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
import com.normerio.fr.adapter.SettingAdapter;
import com.normerio.fr.common.AnimeUpdateService;
import com.normerio.fr.common.NotificationScheduler;
import com.normerio.module.Anime;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * Rows 9, 10 and 14 of mItems are written by index from the tasks, the sign-in callback and
 * onResume, so any row added or removed before them shifts those indices.
 */
public class SettingFragment extends Fragment {

    /**
     * Set in onCreateView from getActivity(), or from AppHelper's current activity when the
     * fragment has no host yet; every dialog and preference lookup here goes through it.
     */
    Activity mActivity;

    Boolean isLoaded = false;

    private View rootView;
    private ImageButton btnSync;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;

    private static final String TAG = "SettingFragment.SignIn";

    /**
     * Filled only in onCreateView; a reload replaces the whole fragment with a new instance
     * instead of clearing this list.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();

    SettingAdapter mSettingAdapter;
    RecyclerView listSetting;

    public SettingFragment() {

    }

    /**
     * Reads the account from the sign-in result. On success it stores the email and display name,
     * checks the ad-removal purchase for that email, asks how to combine local and cloud data, and
     * switches the header to signed-in. On failure it restores the signed-out views and shows a
     * toast.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> {
                    TextView status = rootView.findViewById(R.id.status);
                    status.setText(googleAccount.getDisplayName());

                    // These keys are what onStart, InfoLoadTask and SyncDataTask read, so writing
                    // them marks the app as signed in for later launches.
                    SharedPreferences.Editor editor = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();

                    AppHelper.getInstance().checkRemoveAds(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            // item 14 is the remove-ads entry
                            mItems.get(14).value = "✔";
                        }
                    });

                    // The dialog opens first, then the header switches to signed-in behind it;
                    // sync only starts when the user picks a button.
                    msgDataInfo();
                    updateUI(true);
                    AppHelper.getInstance().onSignedIn(googleAccount);
                })
                .addOnFailureListener(e -> {
                    // Sign in was unsuccessful
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Offers two ways to combine data after sign-in. The positive button runs SyncDataTask with
     * false (overwrite: local data is replaced by the cloud copy) and the negative button runs it
     * with true (merge). Both clear the data-changed flag before the task starts.
     */
    private void msgDataInfo() {

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.msg_data_signin));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.msg_overwrite),
                (dialog, which) -> {
                    dialog.dismiss();
                    AppHelper.getInstance().setDataChanged(mActivity, false);
                    // The Boolean passed to executeOnExecutor becomes params[0] in doInBackground,
                    // which reads it as the merge flag; false here means overwrite.
                    new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.msg_merge),
                (dialog, which) -> {
                    dialog.dismiss();
                    AppHelper.getInstance().setDataChanged(mActivity, false);
                    // true selects merge mode, the same mode the sync button uses.
                    new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                });

        alertDialog.show();
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Revokes the app's Google access and, once that call completes, returns the header to
     * signed-out. Any exception thrown while starting the call is printed and ignored.
     */
    private void revokeAccess() {

        try {
            // Google revoke access
            AppHelper.getInstance().getSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Request code 1 is the value onActivityResult checks before handing the result to
     * handleSignInResult.
     */
    private void signIn() {
        Intent signInIntent = AppHelper.getInstance().getSignInClient().getSignInIntent();
        startActivityForResultSafely(this, signInIntent, 1);

    }

    /**
     * Confirms sign-out; on yes, SyncDataTask in cloud mode uploads local data first and only then
     * clears the account and local data in onPostExecute.
     */
    private void signOut() {

        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppHelper.getStringRes(R.string.msg_data_signout));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.msg_yes),
                (dialog, which) -> {
                    dialog.dismiss();
                    // No argument is passed; in cloud mode doInBackground never reads params, so
                    // the empty array is not indexed.
                    new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.msg_no),
                (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }

    /**
     * true hides the sign-in button and shows the status and sign-out views; false does the
     * reverse. Call only after onCreateView, since it reads views from rootView.
     */
    private void updateUI(boolean sign) {

        if (sign) {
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
     * With all true, a yes/no dialog wipes the download and cache folders and the whole store.
     * With all false, a chooser offers three actions: everything, downloads only, or favorites
     * only. Each path reloads the fragment through InfoLoadTask(true). The all path, used after
     * sign-out, leaves the data-changed flag untouched, while the chooser paths set it to true.
     */
    public void cleanData(boolean all) {

        if (all) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppHelper.getStringRes(R.string.msg_delete_title));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getStringRes(R.string.msg_yes),
                    (dialog, which) -> {

                        ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.msg_wait), false, false);
                        // File deletion runs off the main thread so large folders don't block the
                        // UI; the progress dialog stays up until the UI-thread block dismisses it.
                        new Thread(() -> {
                            try {

                                File file = new File(AppHelper.downloadDir);
                                if (file.exists()) FileUtils.cleanDirectory(file);

                                File file1 = new File(AppHelper.cacheDir);
                                if (file1.exists()) FileUtils.cleanDirectory(file1);

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            } finally {

                                // Runs in finally so the store is cleared and the dialog dismissed
                                // even when a folder can't be cleaned.
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getStore(mActivity).clearAll();
                                    progressDialog.dismiss();
                                    // reload true makes InfoLoadTask replace this fragment with a
                                    // new instance, which rebuilds every row and count from the
                                    // cleared store.
                                    new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getStringRes(R.string.msg_no),
                    (dialog, which) -> dialog.dismiss());
            alertDialog.show();

        } else {

            // The chooser's positions 0, 1 and 2 are the cases in the switch below, so this
            // array's order must match it.
            CharSequence[] items = {AppHelper.getStringRes(R.string.msg_clean_all),
                    AppHelper.getStringRes(R.string.msg_clean_download), AppHelper.getStringRes(R.string.msg_clean_favorites)};

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getStringRes(R.string.msg_clean_title));
            builder.setItems(items, (dialog, which) -> {

                // Shown before the switch so every case, including default, has a dialog to
                // dismiss.
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getStringRes(R.string.msg_wait), false, false);

                switch (which) {
                    case 0:
                        new Thread(() -> {
                            try {

                                File file = new File(AppHelper.downloadDir);
                                if (file.exists()) FileUtils.cleanDirectory(file);

                                File file1 = new File(AppHelper.cacheDir);
                                if (file1.exists()) FileUtils.cleanDirectory(file1);

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            } finally {

                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getStore(mActivity).clearAll();
                                    AppHelper.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 1: {
                        new Thread(() -> {
                            try {

                                // For each link in the DOWNLOAD list, the download is cancelled
                                // through AppHelper and the stored record is reset to not
                                // downloaded, with per-episode state, byte counts and parts
                                // cleared, before the folders are emptied.
                                ArrayList<String> listDownloadAnime = AppHelper.getInstance().getStore(mActivity).getList("DOWNLOAD");
                                for (String link : listDownloadAnime) {

                                    AppHelper.getInstance().removeDownload(link);

                                    // Links with no stored record are skipped; only the download
                                    // removal above applies to them.
                                    Anime animeObject = AnimeStorage.load(link);
                                    if (animeObject != null) {
                                        animeObject.downloaded = false;

                                        for (Anime.Episode2 chapter : animeObject.episodes) {
                                            chapter.downloadState = 0;
                                            chapter.downloadedBytes = 0;
                                            chapter.parts.clear();
                                        }

                                        // An empty localPath pairs with downloaded false so the
                                        // record no longer points at files that are about to be
                                        // deleted.
                                        animeObject.localPath = "";
                                        AnimeStorage.save(animeObject);
                                    }
                                }

                                File file = new File(AppHelper.downloadDir);
                                if (file.exists()) FileUtils.cleanDirectory(file);

                                File file1 = new File(AppHelper.cacheDir);
                                if (file1.exists()) FileUtils.cleanDirectory(file1);

                            } catch (Throwable tr) {
                                tr.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Emptied on the UI thread after the loop, so the list it
                                    // iterated stays unchanged while it runs.
                                    AppHelper.getInstance().getStore(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppHelper.getInstance().setDataChanged(getContext(), true);
                                    progressDialog.dismiss();
                                    new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                    }
                    break;
                    case 2:
                        // Favorites are only a store list, so this case needs no background work
                        // and posts straight back to the UI thread.
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            AppHelper.getInstance().getStore(mActivity).putList("FAVORITES", new ArrayList<>());
                            AppHelper.getInstance().setDataChanged(getContext(), true);
                            progressDialog.dismiss();
                            new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        })).start();
                        break;
                    // Any index outside 0 to 2 dismisses both dialogs without touching data.
                    default:
                        progressDialog.dismiss();
                        dialog.dismiss();
                        break;
                }
            });

            builder.setNegativeButton(AppHelper.getStringRes(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the sign-in request are handled; errors while reading the account are
        // printed and dropped.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Casts the host to Main, so this fragment can only be attached to that activity; 6 is the
        // section number it reports.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        // onCreateView can run before getActivity() is set in some flows, hence the fallback.
        mActivity = (getActivity() == null) ? AppHelper.getInstance().getCurrentActivity() : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());

        (rootView.findViewById(R.id.sign_out_button)).setOnClickListener(v -> signOut());

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button plays a 500 ms wave animation on itself and starts a merge-mode sync.
        btnSync.setOnClickListener(view -> {

            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(view);

            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        SharedPreferences pref = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);

        // Starts from the last price saved in preferences, or "$14.99" if none; when the billing
        // details list a "removeads" product, its live price replaces it and is saved for later
        // launches.
        String removeadsPrice = pref.getString("removeads", "$14.99");
        if (AppHelper.storageUtils == null) {
            AppHelper.storageUtils = StorageUtils.getStorageInfo(mActivity);
        }

        // Prices are only refreshed while ads are still on; once disabled the row shows a check
        // mark instead.
        if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null) {
            for (SkuDetails skuDetails : AppHelper.getInstance().skuDetails) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();

                if (sku.equals("removeads")) {
                    removeadsPrice = price;
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                }
            }
        }

        listSetting = rootView.findViewById(R.id.listSetting);

        SharedPreferences sourcePref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The source name is shown upper-cased with two trailing spaces; an unset source gives
        // just the two spaces.
        String sourceName = sourcePref.getString("ANIME-SOURCE", "");

        sourceName = sourceName.toUpperCase() + "  ";

        // Row order fixes the indices used elsewhere: counting from 0, the database-size row is 9,
        // the storage row 10 and the ads row 14, because 14 rows come before it.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getStringRes(R.string.setting_animesource), sourceName));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.orientation_icon, AppHelper.getStringRes(R.string.setting_orientation), ""));
        mItems.add(new SettingItem(R.drawable.defaultscreen_icon, AppHelper.getStringRes(R.string.setting_screen), ""));
        mItems.add(new SettingItem(R.drawable.theme_icon, AppHelper.getStringRes(R.string.setting_theme), ""));
        mItems.add(new SettingItem(R.drawable.adult_icon, AppHelper.getStringRes(R.string.setting_adult), ""));
        mItems.add(new SettingItem(R.drawable.notification_icon, AppHelper.getStringRes(R.string.setting_notification), ""));
        mItems.add(new SettingItem(0, "", ""));
        // "...KB" is a placeholder until InfoLoadTask writes the measured folder size into this
        // row's value.
        mItems.add(new SettingItem(R.drawable.db_icon, AppHelper.getStringRes(R.string.setting_db), "...KB"));
        mItems.add(new SettingItem(R.drawable.storage_icon, AppHelper.getStringRes(R.string.setting_storage), ""));
        mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getStringRes(R.string.setting_delete), ""));
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getStringRes(R.string.setting_block), "" + AppHelper.getInstance().getStore(mActivity).getList("BLOCK").size()));
        mItems.add(new SettingItem(0, "", ""));
        // When ads are already disabled the row gets a check mark, the same value onResume and the
        // sign-in callback write.
        if (AdsManager.disabled) {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getStringRes(R.string.setting_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getStringRes(R.string.setting_ads), removeadsPrice));
        }
        mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getStringRes(R.string.setting_consent), ""));
        mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getStringRes(R.string.setting_rating), ""));
        mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getStringRes(R.string.setting_share), ""));
        mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getStringRes(R.string.setting_more), ""));

        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getStringRes(R.string.setting_mail), ""));

        mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getStringRes(R.string.privacy_info), ""));

        mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getStringRes(R.string.setting_info), "2.12.9"));


        // The adapter receives this fragment, so row clicks can call back into methods such as
        // cleanData, refreshData and removeAds.
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), LinearLayout.VERTICAL));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Fills in the size rows and header counts after the view is returned, without reloading
        // the fragment.
        new InfoLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches ads being disabled after the list was built, for example after a purchase made
        // while the screen was paused, and redraws once; the equality check avoids redrawing on
        // every resume.
        if (AdsManager.disabled && !mItems.get(14).value.equalsIgnoreCase("✔")) {
            mItems.get(14).value = "✔";
            mSettingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Picks header visibility from the stored email, so a returning signed-in user sees the
        // status view without signing in again; the header shows the email, not the display name.
        SharedPreferences pref = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);

        if (pref.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView status = rootView.findViewById(R.id.status);
            status.setText(pref.getString("Email", ""));

            updateUI(true);
        }
    }

    /**
     * Recomputes sizes and counts and redraws the list in place, without replacing the fragment.
     */
    public void refreshData() {
        new InfoLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the ad-removal purchase through AppHelper; onResume updates row 14 once ads end up
     * disabled.
     */
    public void removeAds() {
        AppHelper.getInstance().purchaseRemoveAds(mActivity);
    }

    /**
     * In cloud mode, used for sign-out, it downloads the cloud copy, restores it locally and
     * uploads the result, then onPostExecute signs out and wipes local data. Otherwise params[0]
     * chooses merge or overwrite. It returns false on any failure, and progress reaches the dialog
     * both through publishProgress here and through reportProgress, which restoreData can call.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {

        boolean useCloud = false;
        ProgressDialog progressDialog;

        public SyncDataTask(boolean useCloud) {
            this.useCloud = useCloud;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            try {
                // For each record key beginning with "MANGA-" whose link, with that prefix
                // removed, is not in the DOWNLOAD list, all episode parts are cleared and the
                // record saved before syncing. Failures here are printed and don't stop the sync.
                ArrayList<String> listStoredAnime = AppHelper.getInstance().getStore(mActivity).getList("DOWNLOAD");
                for (String link : listStoredAnime) {
                    HashMap<String, ?> allAnimeDetail = (HashMap<String, ?>) AppHelper.getInstance().getStore(mActivity).getAll();
                    for (String key : allAnimeDetail.keySet()) {
                        if (key.startsWith("MANGA-") && !listStoredAnime.contains(key.replaceFirst("MANGA-", ""))) {

                            Anime obj = (Anime) allAnimeDetail.get(key);
                            for (int i = 0; i < obj.episodes.size(); i++) {
                                obj.episodes.get(i).parts.clear();
                                AnimeStorage.save(obj);
                            }
                        }
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            // Everything below runs under one try: any exception makes the task return false, so
            // onPostExecute shows the failure dialog.
            try {
                String mUsername = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE).getString("Email", "");

                // Cloud mode restores what was downloaded, then fails if the upload returns false,
                // leaving the user signed in.
                if (useCloud) {
                    NotificationScheduler.getInstance().restoreData(AppHelper.downloadUserData("AnimeFrench", mUsername), SyncDataTask.this);
                    publishProgress(80);

                    if (!AppHelper.uploadUserData("AnimeFrench", mUsername)) {
                        return false;
                    }
                } else {
                    // Only read outside cloud mode, so callers that start the task with useCloud
                    // false must pass the merge flag.
                    boolean merge = params[0];

                    // Overwrite mode fetches the cloud data first, then deletes downloaded and temp
                    // files and clears the store. With nothing returned from the cloud the task
                    // fails and local data is kept.
                    HashMap<String, Object> cloudData = merge ? null : AppHelper.downloadUserData("AnimeFrench", mUsername);
                    if (!merge && cloudData == null) {
                        return false;
                    }
                    // Overwrite deletes local files and the store only after cloudData came back
                    // non-null; the null check above keeps local data when the cloud copy is
                    // missing.
                    if (!merge) {
                        File file = new File(AppHelper.downloadDir);
                        if (file.exists()) FileUtils.cleanDirectory(file);

                        File file1 = new File(AppHelper.cacheDir);
                        if (file1.exists()) FileUtils.cleanDirectory(file1);
                        AppHelper.getInstance().getStore(mActivity).clearAll();
                    }
                    // Progress for a merge goes 10, 80, 100; for an overwrite it goes 10, 30, 90,
                    // 100.
                    publishProgress(10);

                    // Merge pulls the cloud copy, restores it into the store, then uploads the
                    // combined state; a failed upload ends the task with false.
                    if (merge) {
                        NotificationScheduler.getInstance().restoreData(AppHelper.downloadUserData("AnimeFrench", mUsername), SyncDataTask.this);
                        publishProgress(80);

                        if (!AppHelper.uploadUserData("AnimeFrench", mUsername)) {
                            return false;
                        }
                    } else {

                        // Overwrite restores from the copy fetched before the wipe and doesn't
                        // upload.
                        publishProgress(30);
                        NotificationScheduler.getInstance().restoreData(cloudData, SyncDataTask.this);
                        publishProgress(90);
                    }
                }

                // Reached only when every step above succeeded; the dialog reaches its maximum of
                // 100.
                publishProgress(100);
            } catch (Throwable tr) {
                tr.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Lets code outside the task, such as restoreData, update this task's dialog through the
         * protected publishProgress.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean status) {

            // On failure the method returns right after the alert, so the data-changed flag set at
            // its end is left as it was.
            if (!status) {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            } else {

                SharedPreferences pref = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                if (useCloud) {
                    try {

                        // Removing the email makes onStart and InfoLoadTask treat the user as
                        // signed out.
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();

                        // Ads come back on sign-out, and row 14 shows the saved price again
                        // instead of the check mark.
                        AppHelper.getInstance().getSettings().putBoolean("removeads", false);
                        AdsManager.disabled = false;

                        mItems.get(14).value = pref.getString("removeads", "$14.99");

                        // Runs the wipe-everything path, which clears folders and store and
                        // replaces the fragment when done.
                        cleanData(true);
                        updateUI(false);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    } finally {
                        try {
                            // In finally so the dialog is dismissed and the Google session ended
                            // even if the local cleanup above threw.
                            progressDialog.dismiss();

                            revokeAccess();
                            AppHelper.getInstance().getSignInClient().signOut();

                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }
                    }
                } else {

                    progressDialog.dismiss();
                    // The update service was stopped in onPreExecute; it is restarted here with
                    // the current FAVORITES and FOLLOW lists, unless something else already
                    // restarted it.
                    if (!AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent serviceIntent = new Intent(getActivity(), AnimeUpdateService.class);
                            serviceIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStore(getActivity()).getList("FAVORITES"));
                            serviceIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStore(getActivity()).getList("FOLLOW"));
                            mActivity.startService(serviceIntent);
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }
                    }

                    // Replaces the fragment so all rows and header counts come from the synced
                    // store.
                    new InfoLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Reached on both success paths, marking local data as matching the cloud.
            AppHelper.getInstance().setDataChanged(SettingFragment.this.getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first value is used; each publishProgress call carries a single percentage.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stops the update service so it doesn't run while the store is rewritten; only the
            // non-cloud success path restarts it.
            if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }

            // A horizontal, non-cancelable 0 to 100 bar, so the user can't dismiss it while data
            // is being replaced.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    /**
     * Measures the app folder's size and the free space on the storage path in the background,
     * then writes them into rows 9 and 10. With reload true it then replaces the fragment with a
     * new instance; otherwise it redraws the adapter. A spinner dialog covers the whole run.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean reloadFragment = false;

        public InfoLoadTask(boolean reload) {
            reloadFragment = reload;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            // Slot 0 holds the folder size and slot 1 the free-space text; if an exception occurs
            // first, the remaining slots stay null.
            String[] results = new String[2];

            try {
                String storagePath = AppHelper.getStoragePath(mActivity, false);
                String mPath = AppHelper.getInstance().getFolderPath(storagePath, AppHelper.getStringRes(io.presage.R.string.app_name));
                File dir = new File(mPath);

                // A missing folder counts as 0 bytes, which the Commons IO display helper formats
                // as "0 bytes".
                long size = (dir.exists()) ? FileUtils.sizeOfDirectory(dir) : 0;
                results[0] = FileUtils.byteCountToDisplaySize(size);

                // A null result from AppHelper is shown as "Not Available!".
                String dbSize = AppHelper.getInstance().getAvailableSpace(storagePath);
                if (dbSize == null) {
                    dbSize = "Not Available!";
                }

                results[1] = dbSize;
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            return results;
        }

        @Override
        protected void onPostExecute(String[] str) {
            try {
                isLoaded = true;

                // Row 9 gets the size as its value, while row 10's free space goes into its info
                // field, not its value.
                mItems.get(9).value = str[0];
                mItems.get(10).info = str[1];

                progressDialog.dismiss();
                // Replacing the fragment rebuilds mItems from scratch; the in-place path only
                // refreshes rows already in the list.
                if (reloadFragment) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.container, SettingFragment.newInstance());
                    fragmentTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            isLoaded = false;

            SharedPreferences pref = mActivity.getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);

            // Header counts are filled only for a signed-in user; each is the size of the matching
            // store list, and the sync date line uses a 10 sp font.
            if (!pref.getString("Email", "").isEmpty()) {

                try {
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppHelper.getStringRes(R.string.setting_sync) + ": " + AppHelper.getInstance().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

            // Created on every run and dismissed in onPostExecute, so each call shows its own
            // spinner.
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getStringRes(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Logs a fixed marker line, returns without starting anything when the intent is null, and
     * otherwise starts it from the given fragment so the result comes back to that fragment's
     * onActivityResult with the same request code.
     */
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
