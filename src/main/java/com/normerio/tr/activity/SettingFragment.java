/*
 * Builds and runs the settings screen: a fixed list of setting rows in a RecyclerView, a Google
 * account panel with counts of saved lists, and the actions for sign-in, backup sync, sign-out and
 * local data cleanup. A sign-in result reaches onActivityResult with request code 1 and stores the
 * email in the "AnimeTurkishInfo" preferences. The user is then asked to overwrite or merge, which
 * starts SyncDataTask. SyncDataTask restores the backup in the background and, on success, either
 * finishes sign-out or restarts the update service and runs LoadStatsTask. LoadStatsTask fills the
 * size and backup rows, then either refreshes the adapter or replaces this fragment with a new
 * instance. Several callbacks write to fixed positions in mItems (9, 10 and 14), so the row order
 * built in onCreateView must be kept.
 */
package com.normerio.tr.activity;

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
import com.normerio.StorageUtils;
import com.normerio.module.Anime;
import com.normerio.tr.adapter.SettingAdapter;
import com.normerio.tr.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AdsManager;
import app.core.AnimeRepository;
import core.AnimeStorage;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * Must be attached to a Main activity, because onAttach casts the host to Main.
 */
public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment.SignIn";

    /**
     * Set in onCreateView, falling back to the helper's current activity when getActivity() is
     * null. Dialogs, preferences and both tasks use it, so anything that runs before onCreateView
     * would see null.
     */
    Activity mActivity;
    /**
     * Row models for the list, appended in onCreateView. Index 9 holds the database size, index 10
     * the storage row whose info shows backup details, and index 14 the remove-ads row whose value
     * is either a price or a check mark.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    /**
     * Set to false when LoadStatsTask starts and to true once its results are posted.
     */
    Boolean isLoaded = false;
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    private View rootView;
    private TextView txtFavorites;
    private TextView txtFollow;
    private TextView txtDownload;
    private TextView txtRecent;
    private TextView txtSyncDate;
    private ImageButton btnSync;

    /**
     * Logs, then calls startActivityForResult on the given fragment, so the result comes back to
     * that fragment's onActivityResult. A null intent returns quietly and nothing is launched.
     */
    public static void startFragmentActivity(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Turns the sign-in result Intent into a Google account Task. On success it shows the display
     * name and stores the email and display name in the preferences that onStart and LoadStatsTask
     * read to decide the signed-in state. It then fetches remote data, asks overwrite-or-merge,
     * switches to the signed-in layout and saves the account. On failure it restores the
     * signed-out layout and shows a toast.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    new StringBuilder().append("Signed in as ").append(googleAccount.getEmail());

                    TextView status = rootView.findViewById(R.id.status);
                    status.setText(googleAccount.getDisplayName());
                    SharedPreferences prefs = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();
                    // The callback only edits row 14 in place. No notifyDataSetChanged is called
                    // here, so the check mark appears at the adapter's next refresh, such as the
                    // one LoadStatsTask performs.
                    AppHelper.getHelper().fetchRemoteData(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "✔";
                        }
                    });
                    // The dialog only appears here; the sync itself starts when the user picks one
                    // of its buttons.
                    msgDataInfo();
                    updateUI(true);
                    AppHelper.getHelper().saveAccount(googleAccount);

                })
                .addOnFailureListener(exception -> {
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Asks how to apply the account's backup. The positive (overwrite) button passes false as
     * SyncDataTask's isMerge argument, and the negative (merge) button passes true. Both clear the
     * sync-pending flag first and build the task with signingOut false.
     */
    private void msgDataInfo() {
        AlertDialog alert = new AlertDialog.Builder(mActivity)
                .create();
        alert.setMessage(AppHelper.getString(R.string.msg_data_signin));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getHelper().setSyncPending(mActivity, false);
            new SettingFragment.SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{false});
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getHelper().setSyncPending(mActivity, false);
            new SettingFragment.SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
        });
        alert.show();
    }

    /**
     * Plain constructor with no arguments; LoadStatsTask uses it to swap in a fresh copy of this
     * screen.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    /**
     * Revokes the app's access on the sign-in client and switches to the signed-out layout once
     * the Task completes, whether it succeeded or not. Exceptions thrown while starting the call
     * are printed and swallowed.
     */
    private void revokeAccess() {
        try {
            AppHelper.getHelper().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 must match the case in onActivityResult, or the result is ignored.
     */
    private void signIn() {
        Intent signInIntent = AppHelper.getHelper().getSignInClient().getSignInIntent();
        startFragmentActivity(this, signInIntent, 1);
    }

    /**
     * Asks for confirmation before signing out. Yes starts SyncDataTask(true) with no arguments;
     * that is allowed because the signing-out branch of doInBackground never reads params.
     */
    private void signOut() {

        AlertDialog alert = new AlertDialog.Builder(mActivity)
                .create();
        alert.setMessage(AppHelper.getString(R.string.msg_data_signout));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
            dialog.dismiss();
            new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> {
            dialog.dismiss();
        });
        alert.show();
    }

    /**
     * Shows either the sign-in button alone, or the status panel plus the sign-out controls; the
     * two sets are never visible together.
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
     * With all=true, confirms and then wipes the cache and download folders and every stored
     * preference; SyncDataTask uses this during sign-out. With all=false, offers three choices
     * (everything, downloads only, favorites only), and each of these also marks sync as pending.
     * Every path ends with LoadStatsTask(true), which rebuilds the screen.
     */
    public void cleanData(boolean all) {

        if (all) {
            AlertDialog alert = new AlertDialog.Builder(mActivity)
                    .create();
            alert.setMessage(AppHelper.getString(R.string.msg_delete_title));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
                // Arguments are a null title, indeterminate false and cancelable false, so the
                // user cannot dismiss the dialog while files are being deleted.
                ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
                new Thread(() -> {
                    try {
                        File file = new File(AppHelper.cacheDir);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }
                        file = new File(AppHelper.downloadDir);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Running this in finally means the preferences are cleared and the dialog
                        // closed even if a folder could not be emptied. It is posted to the UI
                        // thread because the dialog and AsyncTask.execute must be used from the
                        // main thread.
                        mActivity.runOnUiThread(() -> {
                            AppHelper.getHelper().getPrefs(mActivity).clear();
                            progressDialog.dismiss();
                            // Passing true replaces the fragment, so every row, including the
                            // block count and ads price, is rebuilt from the cleared state.
                            new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                }).start();
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> {
                dialog.dismiss();
            });
            alert.show();
        } else {
            // The array order is the order of the switch cases below: 0 for everything, 1 for
            // downloads, 2 for favorites.
            CharSequence[] items = new CharSequence[]{AppHelper.getString(R.string.msg_clean_all), AppHelper.getString(R.string.msg_clean_download), AppHelper.getString(R.string.msg_clean_favorites)};
            // Creating and Building the Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getString(R.string.msg_clean_title));
            builder.setItems(items, (ddialog, witem) -> {
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
                switch (witem) {
                    case 0:
                        new Thread(() -> {
                            try {
                                File file = new File(AppHelper.cacheDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }
                                file = new File(AppHelper.downloadDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getHelper().getPrefs(mActivity).clear();
                                    AppHelper.getHelper().setSyncPending(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 1:
                        new Thread(() -> {
                            try {
                                // For each downloaded id, this removes the download record and
                                // resets the stored anime: downloaded false, each episode's state
                                // and byte count set to 0, parts cleared, localPath empty, then
                                // saved. Ids with no stored anime are skipped after the download
                                // record is removed.
                                ArrayList<String> animeIds = AppHelper.getHelper().getPrefs(mActivity).getList("DOWNLOAD");
                                for (String animeId : animeIds) {
                                    AppHelper.getHelper().removeDownload(animeId);
                                    Anime anime = AnimeStorage.load(animeId);
                                    if (anime != null) {
                                        anime.downloaded = false;
                                        for (Anime.Episode2 episode : anime.episodes) {
                                            episode.downloadState = 0;
                                            episode.downloadedBytes = 0;
                                            episode.parts.clear();
                                        }
                                        anime.localPath = "";
                                        AnimeStorage.save(anime);
                                    }
                                }

                                File file = new File(AppHelper.cacheDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }
                                file = new File(AppHelper.downloadDir);
                                if (file.exists()) {
                                    FileUtils.cleanDirectory(file);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // The DOWNLOAD list is emptied in finally, so it is reset even
                                    // if resetting an entry or deleting files threw.
                                    AppHelper.getHelper().getPrefs(mActivity).putList("DOWNLOAD", new ArrayList<>());
                                    AppHelper.getHelper().setSyncPending(getContext(), true);
                                    progressDialog.dismiss();
                                    new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 2:
                        // No file work is needed here; the thread only posts the favorites reset
                        // to the UI thread.
                        new Thread(() -> {
                            mActivity.runOnUiThread(() -> {
                                AppHelper.getHelper().getPrefs(mActivity).putList("FAVORITES", new ArrayList<>());
                                AppHelper.getHelper().setSyncPending(getContext(), true);
                                progressDialog.dismiss();
                                new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                        }).start();
                        break;
                    // Only reached for an index outside the three items. The progress dialog was
                    // already shown above, so it must be dismissed here too.
                    default:
                        progressDialog.dismiss();
                        ddialog.dismiss();
                        break;
                }
            });
            builder.setNegativeButton(AppHelper.getString(R.string.msg_cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                try {
                    handleSignInResult(data);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                break;
            }
            default:
                // ignore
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
        mActivity = getActivity() != null ? getActivity() : AppHelper.getHelper().getCurrentActivity();

        // Set click listeners
        (rootView.findViewById(R.id.sign_in_button)).setOnClickListener(v -> signIn());
        (rootView.findViewById(R.id.sign_out_button)).setOnClickListener(v -> signOut());
        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        // The sync button plays a 500 ms wave animation and runs a non-signing-out sync with
        // isMerge true, so local data is kept and the backup is merged in.
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave)
                    .duration(500)
                    .playOn(v);
            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
        });


        SharedPreferences prefs = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        // "$14.99" is shown only until billing details supply a real price. A fetched price is
        // cached under "removeads", so later launches show it even before sku details load.
        String priceRemoveAds = prefs.getString("removeads", "$14.99");
        // Creates the shared storage helper only if no earlier code has already set it.
        if (AppHelper.storageUtils == null) {
            AppHelper.storageUtils = StorageUtils.create(mActivity);
        }
        // Skipped when ads are already disabled or no sku details have loaded; only the sku
        // "removeads" updates the cached price.
        if (!AdsManager.disabled && AppHelper.getHelper().skuDetails != null) {
            for (SkuDetails skuDetail : AppHelper.getHelper().skuDetails) {
                String sku = skuDetail.getSku();
                String price = skuDetail.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    priceRemoveAds = price;
                }
            }
        }
        listSetting = rootView.findViewById(R.id.listSetting);

        prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // Upper-cased source name plus two spaces; with no stored source the row shows only the
        // two spaces.
        String provider = prefs.getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        // Row order fixes the indices used elsewhere: 0 first link, 1 source, 2/8/13/19 spacers
        // (icon 0, empty text), 3–7 display and notification options, 9 database size ("...KB"
        // until LoadStatsTask replaces it), 10 storage, 11 auto-delete, 12 block count, 14 ads,
        // 15–18 consent, rating, share and more, 20–23 links, privacy and info.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), provider));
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
        // The value is the number of entries in the BLOCK list, shown as text, for example "3".
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), AppHelper.getHelper().getPrefs(mActivity).getList("BLOCK").size() + ""));
        mItems.add(new SettingItem(0, "", ""));
        // Row 14 shows a check mark once ads are disabled, otherwise the price resolved above;
        // onResume and SyncDataTask later rewrite this same index.
        if (AdsManager.disabled) {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "✔"));
        } else {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), priceRemoveAds));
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
        // False means the task only refreshes the adapter. With true it would replace this
        // fragment with a new one whose onCreateView runs the task again.
        new LoadStatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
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
        SharedPreferences prefs = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
        if (prefs.getString("Email", "").isEmpty()) {
            updateUI(false);
        } else {
            TextView status = rootView.findViewById(R.id.status);
            status.setText(prefs.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Recomputes the stats rows in place, without replacing the fragment.
     */
    public void refreshData() {
        new LoadStatsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands the purchase flow to the helper, using this screen's activity.
     */
    public void removeAds() {
        AppHelper.getHelper().purchaseRemoveAds(mActivity);
    }

    /**
     * Argument: isMerge, read only when not signing out. Progress: 0–100, shown in a horizontal
     * dialog. Result: true on success. onPreExecute stops the update service and shows the dialog;
     * doInBackground restores the backup; onPostExecute handles the outcome.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {

        ProgressDialog progressDialog;
        boolean signingOut = false;

        public SyncDataTask(boolean signingOut) {
            this.signingOut = signingOut;
        }

        /**
         * Used by the Close button of the failure dialog.
         */
        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // For each downloaded id, scans every stored preference entry whose key starts with
            // "MANGA-" and whose suffix is not in the DOWNLOAD list, clears the parts of each
            // episode of that Anime and saves it. With an empty DOWNLOAD list nothing is touched.
            // Any error is printed and the sync continues.
            try {
                ArrayList<String> animeIds = AppHelper.getHelper().getPrefs(mActivity).getList("DOWNLOAD");
                for (String animeId : animeIds) {
                    HashMap<String, ?> entries = (HashMap<String, ?>) AppHelper.getHelper().getPrefs(mActivity).getAll();
                    for (String key : entries.keySet()) {

                        if (key.startsWith("MANGA-") && !animeIds.contains(key.replaceFirst("MANGA-", ""))) {
                            Anime files = (Anime) entries.get(key);
                            for (int j = 0; j < files.episodes.size(); j++) {
                                files.episodes.get(j).parts.clear();
                                AnimeStorage.save(files);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Starts as true; any Throwable in the restore below turns it into false and leads to
            // the failure dialog.
            Boolean ret = true;
            try {

                SharedPreferences prefs = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                String email = prefs.getString("Email", "");
                HashMap<String, Object> data = null;
                // Sign-out restores the account's backup before local data is wiped. Passing this
                // task lets the repository report progress through updateProgress. An invalid
                // backup after restore returns false, which keeps the user signed in.
                if (signingOut) {
                    data = AppHelper.loadBackup("AnimeTurkish", email);
                    AnimeRepository.getInstance().restoreBackup(data, this);
                    publishProgress(80);
                    if (!AppHelper.isBackupValid("AnimeTurkish", email)) {
                        return false;
                    }
                } else {
                    // Calling without an argument throws here inside the try, so the call ends as
                    // a failed sync rather than a crash.
                    boolean isMerge = params[0];
                    // Overwrite fetches the backup first, then clears the cache, the data folder
                    // and stored prefs.
                    if (!isMerge) {
                        // The backup is fetched before anything is deleted. If it is null, the
                        // method returns false and local files and preferences are left as they
                        // were.
                        data = AppHelper.loadBackup("AnimeTurkish", email);
                        if (data == null) {
                            return false;
                        }
                        File file = new File(AppHelper.cacheDir);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }
                        file = new File(AppHelper.downloadDir);
                        if (file.exists()) {
                            FileUtils.cleanDirectory(file);
                        }

                        AppHelper.getHelper().getPrefs(mActivity).clear();
                    }
                    publishProgress(10);

                    // Merge keeps local data and restores the backup over it. Progress jumps 10 →
                    // 80, then the backup's validity decides success.
                    if (isMerge) {
                        AnimeRepository.getInstance().restoreBackup(AppHelper.loadBackup("AnimeTurkish", email), this);
                        publishProgress(80);
                        if (!AppHelper.isBackupValid("AnimeTurkish", email)) {
                            return false;
                        }
                    } else {
                        // The backup was loaded before the local wipe above.
                        publishProgress(30);
                        AnimeRepository.getInstance().restoreBackup(data, this);
                        publishProgress(90);
                    }
                }
                // Both successful paths end at 100 so the horizontal bar fills completely before
                // onPostExecute dismisses it.
                publishProgress(100);

            } catch (Throwable e) {
                e.printStackTrace();
                ret = false;
            }
            return ret;
        }

        /**
         * Public wrapper around the protected publishProgress so other objects holding this task
         * can move the dialog's bar.
         */
        public void updateProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(final Boolean ret) {

            if (!ret) {
                progressDialog.dismiss();
                AlertDialog alert = new AlertDialog.Builder(mActivity)
                        .create();
                alert.setTitle("Sync Failed");
                alert.setMessage("Can't synchronize data. Please check your connection and try again!");
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (dialog, which) -> dismissDialog(dialog, which));
                alert.show();
                return;
            } else {
                SharedPreferences prefs = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Removing Email makes onStart and LoadStatsTask treat the user as signed out. The
                // remove-ads setting and AdsManager.disabled are reset, row 14 gets the cached
                // price back, and cleanData(true) asks before wiping local data. The finally block
                // still dismisses the progress, revokes access and signs out of the client even if
                // these steps threw.
                if (signingOut) {
                    try {
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        AppHelper.getHelper().getSettings().putBoolean("removeads", false);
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
                            AppHelper.getHelper().getSignInClient().signOut();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // onPreExecute stopped the update service, so it is started again here with
                    // the current FAVORITES and FOLLOW lists, unless it is already running. Then
                    // LoadStatsTask(true) rebuilds the screen.
                    progressDialog.dismiss();
                    // Start UpdateService
                    boolean mRunning = AppHelper.getHelper().isServiceRunning(AnimeUpdateService.class);
                    if (!mRunning) {
                        try {
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppHelper.getHelper().getPrefs(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppHelper.getHelper().getPrefs(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    new LoadStatsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            // Reached only on success, because the failure branch returns early.
            AppHelper.getHelper().setSyncPending(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {

            // progress[0] is on the 0–100 scale set by setMax(100); for example 80 fills four
            // fifths of the bar.
            progressDialog.setProgress(progress[0]);

        }

        @Override
        protected void onPreExecute() {
            boolean mRunning = AppHelper.getHelper().isServiceRunning(AnimeUpdateService.class);
            if (mRunning) {
                AppHelper.getHelper().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));
            }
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
     * Result slot 0 is the readable size of the app's data folder and slot 1 the backup
     * description. With reloadFragment true, onPostExecute replaces the fragment in R.id.container
     * with a new instance; otherwise it only redraws the list.
     */
    private class LoadStatsTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;
        boolean reloadFragment = false;

        public LoadStatsTask(boolean reloadFragment) {
            this.reloadFragment = reloadFragment;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Slots start null, and a slot left unset by an exception stays null when passed to
            // onPostExecute.
            String[] ret = new String[2];
            try {
                String location = AppHelper.getDataRoot(mActivity, false);
                String dataFolder = AppHelper.getHelper().getFolder(location, AppHelper.getString(io.presage.R.string.app_name));
                File dataFile = new File(dataFolder);
                // A missing folder counts as 0 bytes. Commons IO rounds down to whole units, so
                // 1,572,864 bytes shows as "1 MB".
                long size = dataFile.exists() ? FileUtils.sizeOfDirectory(dataFile) : 0;
                ret[0] = FileUtils.byteCountToDisplaySize(size);
                String backupString = AppHelper.getHelper().getBackupInfo(location);
                // A null backup description is shown as "Not Available!".
                ret[1] = backupString == null ? "Not Available!" : backupString;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final String[] ret) {
            try {
                // Row 9 receives the size text as its value; row 10 receives the backup text as
                // its info line.
                isLoaded = true;
                mItems.get(9).value = ret[0];
                mItems.get(10).info = ret[1];
                progressDialog.dismiss();
                // Reload requires the fragment to still be attached. If getActivity() returns
                // null, the exception is caught and printed, and nothing is replaced.
                if (reloadFragment) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, SettingFragment.newInstance());
                    ft.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // The four counts and the sync date are filled in only when an Email is stored; each
            // count is the size of the matching stored list. The spinner shown below is dismissed
            // in onPostExecute.
            isLoaded = false;

            SharedPreferences prefs = mActivity.getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
            if (!prefs.getString("Email", "").isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.getHelper().getPrefs(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getHelper().getPrefs(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getHelper().getPrefs(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getHelper().getPrefs(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.getHelper().getLastSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

}
