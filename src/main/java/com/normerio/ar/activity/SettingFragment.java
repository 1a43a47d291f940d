/*
 * Builds the settings screen: a fixed list of setting rows, a Google sign-in area, a sync button
 * with counters, and cleanup actions for local data. onCreateView fills mItems in a fixed order
 * and starts LoadInfoTask, which writes the database size into row 9 and the sync status into row
 * 10. Signing in stores the account email and asks whether to overwrite or merge, then runs
 * SyncDataTask. SyncDataTask and cleanData both end by running LoadInfoTask with refresh on, which
 * swaps in a fresh SettingFragment. The stored "Email" preference decides whether the signed-in
 * views and counters are shown. Every task and callback needs mActivity, rootView and mItems, so
 * onCreateView must run first.
 */
package com.normerio.ar.activity;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.animeworldapp.one.R;
import com.normerio.ShadowVerticalSpaceItemDecorator;
import com.normerio.VerticalSpaceItemDecorator;
import com.normerio.AppHelper;
import com.normerio.ar.adapter.SettingAdapter;
import com.normerio.ar.common.AnimeUpdateService;
import com.normerio.StorageUtils;
import com.normerio.module.Anime;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.SettingItem;
import app.core.SuccessCallback;
import app.core.SyncClient;

import org.apache.commons.io.FileUtils;

/**
 * Settings fragment whose adapter reads mItems by position. Row 9 shows the database size, row 10
 * the sync status and row 14 the remove-ads price or a check mark, so any insert above these rows
 * shifts those indices.
 */
public class SettingFragment extends Fragment {

    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    /**
     * Set to false when LoadInfoTask starts and to true when its results are applied.
     */
    Boolean isLoaded = false;
    /**
     * The host activity, or the main activity from AppHelper when getActivity() returns null in
     * onCreateView. Every dialog and preference lookup here uses it.
     */
    Activity mActivity;
    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Filled only in onCreateView. Code elsewhere indexes it directly: get(9), get(10) and
     * get(14).
     */
    ArrayList<SettingItem> mItems = new ArrayList<SettingItem>();

    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;

    private View rootView;

    public SettingFragment() {

    }

    /**
     * Reads the Google account from the sign-in activity's result intent. On success it shows the
     * display name, stores email and display name in the "AnimeArabicInfo" preferences, and sets
     * the ads row to a check mark if AppHelper confirms the email. It then asks how to sync,
     * switches to the signed-in views and saves the account through AppHelper. On failure it shows
     * the signed-out views and a toast.
     */
    private void handleSignInResult(Intent intent) {
        GoogleSignIn.getSignedInAccountFromIntent(intent)
                .addOnSuccessListener(googleAccount -> {

                    // Show signed-in UI.

                    ((TextView) rootView.findViewById(R.id.status)).setText(googleAccount.getDisplayName());

                    // Other methods read these keys: LoadInfoTask and onStart check "Email" to
                    // decide whether the user is signed in, and SyncDataTask removes both keys on
                    // sign-out.
                    SharedPreferences settings = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("Email", googleAccount.getEmail());
                    editor.putString("EmailName", googleAccount.getDisplayName());
                    editor.apply();

                    AppHelper.getInstance().verifyEmail(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            mItems.get(14).value = "✔";
                        }
                    });

                    // The dialog opens before updateUI, so the user picks overwrite or merge right
                    // after signing in.
                    msgDataInfo();
                    updateUI(true);

                    AppHelper.getInstance().saveAccount(googleAccount);

                })
                .addOnFailureListener(e -> {
                    // Sign in was unsuccessful
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Two-button dialog shown after sign-in. Both buttons clear the updating flag and start a
     * SyncDataTask with signedIn false. The positive button passes false, so local data is wiped
     * and the backup restored. The negative button passes true, so the backup is synced over the
     * local data that is kept.
     */
    private void msgDataInfo() {

        final AlertDialog alert = new AlertDialog.Builder(mActivity).create();

        alert.setMessage(AppHelper.getString(R.string.msg_data_signin));

        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getInstance().setUpdating(mActivity, false);
            // The Boolean argument becomes overwriteDirectory[0] in doInBackground.
            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getInstance().setUpdating(mActivity, false);
            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        alert.show();
    }

    public static SettingFragment newInstance() {
        SettingFragment f = new SettingFragment();
        return f;
    }

    /**
     * Revokes the app's access for the current Google account and shows the signed-out views when
     * the task completes. Any Throwable, such as a missing sign-in client, is caught and printed,
     * and the UI is left as it was.
     */
    private void revokeAccess() {
        try {
            GoogleSignInClient client = AppHelper.getInstance().getSignInClient();
            client.revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an activity for a result from the given fragment, so the result arrives in that
     * fragment's onActivityResult. A null intent returns without starting anything.
     */
    public static void startFragmentActivityForResult(Fragment f, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }

        f.startActivityForResult(intent, requestCode);
    }

    /**
     * Request code 1 must match the case in onActivityResult that passes the result to
     * handleSignInResult.
     */
    private void signIn() {

        Intent signInIntent = AppHelper.getInstance().getSignInClient().getSignInIntent();

        startFragmentActivityForResult(SettingFragment.this, signInIntent, 1);
    }

    /**
     * Asks for confirmation before signing out. Yes runs SyncDataTask with signedIn true and no
     * argument. That path syncs first, then clears the account data and signs out in
     * onPostExecute.
     */
    private void signOut() {

        final AlertDialog alert = new AlertDialog.Builder(mActivity).create();

        alert.setMessage(AppHelper.getString(R.string.msg_data_signout));

        alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
            dialog.dismiss();
            new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> {
            dialog.dismiss();
        });
        alert.show();
    }

    /**
     * Toggles the sign-in button against the status and sign-out views; signedIn true hides the
     * button and shows the other two.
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
     * all true asks one confirmation and then wipes the download and cache folders and the whole
     * store. all false offers three choices: everything, only downloads, or only favorites. Every
     * path that finishes runs LoadInfoTask with refresh on, which rebuilds the fragment.
     */
    public void cleanData(boolean all) {

        if (all) {

            final AlertDialog alert = new AlertDialog.Builder(mActivity).create();

            alert.setMessage(AppHelper.getString(R.string.msg_delete_title));

            alert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {

                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);

                // File deletion runs off the UI thread. The store clear and dialog dismissal are
                // posted back to the UI thread in finally, so they happen even if a folder could
                // not be cleaned.
                new Thread(() -> {
                    try {
                        File f = new File(AppHelper.downloadDir);
                        if (f.exists()) FileUtils.cleanDirectory(f);
                        File f1 = new File(AppHelper.cacheDir);
                        if (f1.exists()) FileUtils.cleanDirectory(f1);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        mActivity.runOnUiThread(() -> {
                            // Clears the whole store, including the FAVORITES, FOLLOW, DOWNLOAD
                            // and RECENT lists shown in the counters.
                            AppHelper.getInstance().getStore(mActivity).clear();
                            progressDialog.dismiss();

                            new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                }).start();

            });

            alert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> {
                dialog.dismiss();
            });
            alert.show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Item order sets the value of which in the listener below: 0 cleans everything, 1
            // cleans downloads, 2 clears favorites.
            CharSequence[] charSequences = {
                    AppHelper.getString(R.string.msg_clean_all),
                    AppHelper.getString(R.string.msg_clean_download),
                    AppHelper.getString(R.string.msg_clean_favorites)
            };
            builder.setTitle(AppHelper.getString(R.string.msg_clean_title));
            builder.setItems(charSequences, (dialog, which) -> {

                // The dialog is not cancelable, so it stays until a case dismisses it on the UI
                // thread.
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);

                switch (which) {
                    case 0:
                        new Thread(() -> {
                            try {
                                File f = new File(AppHelper.downloadDir);
                                if (f.exists()) FileUtils.cleanDirectory(f);
                                File f1 = new File(AppHelper.cacheDir);
                                if (f1.exists()) FileUtils.cleanDirectory(f1);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    AppHelper.getInstance().getStore(mActivity).clear();
                                    // Unlike the all branch, each option here sets the updating
                                    // flag to true.
                                    AppHelper.getInstance().setUpdating(getContext(), true);
                                    progressDialog.dismiss();

                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 1:

                        // For each downloaded hash, this removes the download, clears each
                        // episode's status, size and parts, resets localPath and saves. Hashes with
                        // no stored Anime are skipped.
                        new Thread(() -> {
                            try {
                                // Reads the DOWNLOAD list before anything is removed; the list is
                                // emptied only in finally.
                                List<String> downloadList = AppHelper.getInstance().getStore(mActivity).getList("DOWNLOAD");

                                for (String hash : downloadList) {


                                    AppHelper.getInstance().removeDownload(hash);

                                    Anime m = AnimeStorage.load(hash);

                                    if (m != null) {

                                        m.downloaded = false;

                                        // Remove downloaded status
                                        List<Anime.Episode2> episodeList = m.episodes;
                                        for (Anime.Episode2 o : episodeList) {
                                            o.downloadState = 0;
                                            o.downloadedBytes = 0;
                                            o.parts.clear();
                                        }

                                        m.localPath = "";

                                        AnimeStorage.save(m);
                                    }
                                }

                                // The folders are emptied after the per-anime records are reset,
                                // so stored records no longer point at the deleted files.
                                File f = new File(AppHelper.downloadDir);
                                if (f.exists()) FileUtils.cleanDirectory(f);
                                File f1 = new File(AppHelper.cacheDir);
                                if (f1.exists()) FileUtils.cleanDirectory(f1);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                mActivity.runOnUiThread(() -> {
                                    // Runs in finally, so the DOWNLOAD list is emptied even if the
                                    // loop above threw partway.
                                    AppHelper.getInstance().getStore(mActivity).putList("DOWNLOAD", new ArrayList<String>());
                                    AppHelper.getInstance().setUpdating(getContext(), true);
                                    progressDialog.dismiss();

                                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();

                        break;

                    case 2:

                        // No background work is needed for favorites; the thread only posts the
                        // list reset to the UI thread.
                        new Thread(() -> {
                            mActivity.runOnUiThread(() -> {
                                AppHelper.getInstance().getStore(mActivity).putList("FAVORITES", new ArrayList<String>());
                                AppHelper.getInstance().setUpdating(getContext(), true);
                                progressDialog.dismiss();

                                new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                        }).start();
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
     * Syncs local data with the backup for the stored email and shows a horizontal progress dialog
     * from 0 to 100. signedIn true is the sign-out path: it syncs and then removes the account on
     * success. signedIn false takes a Boolean argument choosing whether local data is kept or
     * wiped first. A false result shows a failure dialog.
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Created in onPreExecute. onProgressUpdate and onPostExecute use it, so the task must go
         * through execute and not call doInBackground directly.
         */
        ProgressDialog progressDialog;
        boolean signedIn = false;

        public SyncDataTask(boolean signedIn) {
            this.signedIn = signedIn;
        }

        /**
         * First clears saved parts for store entries keyed "MANGA-<hash>" whose hash is not in the
         * DOWNLOAD list; for example "MANGA-x7" has its parts cleared when "x7" is not listed. The
         * scan repeats once per DOWNLOAD entry, and an empty list skips it. Then it syncs as
         * signedIn and the argument select. It returns false when there is no backup to restore,
         * when the sync is incomplete, or on any exception.
         */
        @Override
        protected Boolean doInBackground(Boolean... overwriteDirectory) {

            try {

                List<String> downloadList = AppHelper.getInstance().getStore(mActivity).getList("DOWNLOAD");

                for (String k : downloadList) {

                    // The store's entries are read as a map of key to value, and values under
                    // "MANGA-" keys are cast to Anime.
                    HashMap<String, ?> allEntries = (HashMap<String, ?>) AppHelper.getInstance().getStore(mActivity).getAll();

                    for (String o : allEntries.keySet()) {

                        if (o.startsWith("MANGA-")
                                && downloadList.contains(o.replaceFirst("MANGA-", "")) == false) {

                            Anime m = (Anime) allEntries.get(o);
                            for (int i = 0; i < m.episodes.size(); i++) {
                                m.episodes.get(i).parts.clear();

                                AnimeStorage.save(m);
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {

                // The app name and stored email identify the backup for loadBackup and
                // isSyncComplete. With no stored email, an empty string is passed.
                String appName = "AnimeArabic";
                String email = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE).getString("Email", "");

                if (signedIn) {

                    HashMap<String, ?> map = AppHelper.loadBackup(appName, email);
                    // The task passes itself so the sync client can report progress through
                    // reportProgress.
                    SyncClient.getInstance().sync(map, this);
                    // The sign-out path reports 80, then 100 on success.
                    publishProgress(80);

                    if (!AppHelper.isSyncComplete(appName, email)) {
                        return false;
                    }

                } else {

                    // true keeps local data and syncs over it, reporting 10, 80 and 100. false
                    // replaces local data with the backup, reporting 10, 30, 90 and 100.
                    boolean saveData = overwriteDirectory[0];

                    // Overwrite loads the backup first; a null backup returns false with local
                    // data kept. Then it empties the local data folder, the cache folder and the
                    // whole store.
                    HashMap<String, ?> backup = saveData ? null : AppHelper.loadBackup(appName, email);
                    if (!saveData && backup == null) {
                        return false;
                    }
                    if (!saveData) {
                        File f = new File(AppHelper.downloadDir);
                        if (f.exists()) FileUtils.cleanDirectory(f);
                        File f1 = new File(AppHelper.cacheDir);
                        if (f1.exists()) FileUtils.cleanDirectory(f1);

                        AppHelper.getInstance().getStore(mActivity).clear();
                    }

                    publishProgress(10);

                    if (saveData) {
                        HashMap<String, ?> map = AppHelper.loadBackup(appName, email);
                        SyncClient.getInstance().sync(map, this);
                        publishProgress(80);

                        // Only the keep-local branch checks isSyncComplete; the restore branch
                        // returns true once sync returns without throwing.
                        if (!AppHelper.isSyncComplete(appName, email)) {
                            return false;
                        }
                    } else {
                        publishProgress(30);
                        SyncClient.getInstance().sync(backup, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);

                return true;

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Public so code outside the task, such as SyncClient, can drive the progress bar;
         * publishProgress itself is protected.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        /**
         * Used as the Close button listener of the failure dialog, through a method reference.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * Runs on the UI thread. Failure dismisses the progress dialog and shows a retry message.
         * Success on the sign-out path drops the account keys, resets remove-ads and the ads row,
         * and starts cleanData(true), which asks its own confirmation before wiping. It then
         * revokes access and signs out. Success otherwise restarts the update service and reloads
         * the screen. Only success clears the updating flag.
         */
        @Override
        protected void onPostExecute(Boolean success) {

            if (!success) {

                progressDialog.dismiss();

                AlertDialog.Builder quitDialog = new AlertDialog.Builder(mActivity);
                quitDialog.setTitle("Sync Failed");
                quitDialog.setMessage("Can't synchronize data. Please check your connection and try again!");

                quitDialog.setNegativeButton("Close", SyncDataTask::dismissDialog);
                quitDialog.show();

            } else {

                SharedPreferences settings = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                if (signedIn) {

                    try {

                        editor.remove("Email");
                        editor.remove("EmailName");
                        // The account keys go first, so LoadInfoTask and onStart show the
                        // signed-out state from here on.
                        editor.apply();

                        AppHelper.getInstance().getPrefs().setBoolean("removeads", false);

                        // Ads are turned back on for the session together with the stored
                        // removeads flag, since the purchase followed the account.
                        AdsManager.disabled = false;

                        // Row 14 shows the cached price from the "removeads" preference, or the
                        // built-in default when none is cached.
                        mItems.get(14).value = settings.getString("removeads", "$14.99");

                        // Delete data
                        cleanData(true);

                        updateUI(false);

                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {

                        try {
                            // Runs in finally, so the dialog closes and the Google session is
                            // revoked and signed out even if the cleanup above threw.
                            progressDialog.dismiss();

                            SettingFragment.this.revokeAccess();
                            AppHelper.getInstance().getSignInClient().signOut();

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    progressDialog.dismiss();

                    // Restart the update service with the synced lists
                    if (!AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
                            intent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStore(getActivity()).getList("FAVORITES"));
                            intent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStore(getActivity()).getList("FOLLOW"));
                            mActivity.startService(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Refresh is on, so the fragment is replaced and every row is rebuilt from the
                    // synced store.
                    new LoadInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                AppHelper.getInstance().setUpdating(getContext(), false);
            }
        }

        /**
         * Stops the update service so it does not change the store during the sync. It then shows
         * a non-cancelable 0–100 progress dialog that stays until onPostExecute.
         */
        @Override
        protected void onPreExecute() {

            // Stop the update service while syncing
            if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppHelper.getInstance().getMainActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }
    }

    /**
     * Reloads the size and sync status in place and updates the adapter, without replacing the
     * fragment.
     */
    public void refreshData() {
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Computes the data folder size and the sync status off the UI thread and writes them into
     * rows 9 and 10. Before that, it fills the counters when an email is stored. With
     * refreshFragment true it replaces this fragment in R.id.container with a new instance instead
     * of updating the adapter.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, String[]> {

        boolean refreshFragment = false;

        ProgressDialog progressDialog;

        public LoadInfoTask(boolean refreshFragment) {
            this.refreshFragment = refreshFragment;
        }

        @Override
        protected String[] doInBackground(Void... nothing) {

            // Element 0 is the readable folder size and element 1 the sync status. If the try
            // block throws early, they stay null.
            String a[] = new String[2];
            try {

                String rootPath = AppHelper.getStoragePath(mActivity, false);
                String dataDir = AppHelper.getInstance().getDataFolder(rootPath, AppHelper.getString(io.presage.R.string.app_name));
                File f = new File(dataDir);
                long size = 0;
                // A missing data folder counts as size 0.
                if (f.exists()) size = FileUtils.sizeOfDirectory(f);

                // The commons-io formatter rounds down to whole units: 1,572,864 bytes (1.5 MB)
                // shows as "1 MB", and 0 shows as "0 bytes".
                a[0] = FileUtils.byteCountToDisplaySize(size);

                String syncStatus = AppHelper.getInstance().getSyncStatus(rootPath);

                if (syncStatus == null) {
                    syncStatus = "Not Available!";
                }

                a[1] = syncStatus;

            } catch (Throwable e) {
                e.printStackTrace();
            }

            return a;
        }

        /**
         * Any exception, including a null getActivity() when the fragment is detached, is caught
         * and printed. When it is thrown before dismiss, the spinner stays open.
         */
        @Override
        protected void onPostExecute(String[] a) {

            try {
                isLoaded = true;
                mItems.get(9).value = a[0];

                mItems.get(10).info = a[1];
                progressDialog.dismiss();

                // The replacement fragment builds its own mItems and starts another LoadInfoTask
                // with refresh off, so the refresh happens once.
                if (refreshFragment) {
                    FragmentManager frag = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragTransaction = (frag).beginTransaction();
                    fragTransaction.replace(R.id.container, SettingFragment.newInstance());
                    fragTransaction.commit();
                } else {
                    mSettingAdapter.notifyDataSetChanged();
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Counters and sync date are filled only when an email is stored, because they describe
         * synced data. With no email, the views keep their layout text.
         */
        @Override
        protected void onPreExecute() {
            isLoaded = false;

            SharedPreferences settings = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
            String email = settings.getString("Email", "");

            if (!email.isEmpty()) {
                try {
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getStore(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.getInstance().getSyncDate(mActivity));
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

    /**
     * The remove-ads purchase flow is owned by AppHelper; once it finishes, onResume puts the
     * check mark in row 14.
     */
    public void removeAds() {
        AppHelper.getInstance().showRemoveAds(mActivity);
    }

    /**
     * The host must be a Main or the cast throws ClassCastException; 6 is the section number
     * passed to it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    /**
     * Inflates the layout, binds buttons and counters, and builds the 24 list rows in a fixed
     * order. Zero icons with empty text act as group spacers at indices 2, 8, 13 and 19. The
     * starting price comes from the "removeads" preference. It is replaced, and cached, by the
     * "removeads" SKU price when ads are enabled and SKU details are loaded. Before returning it
     * starts LoadInfoTask to fill the size and sync rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.frag_settings, container, false);

        if (getActivity() != null) {
            // Kept in a field so background tasks can reach an activity after they start.
            mActivity = getActivity();
        } else {
            mActivity = AppHelper.getInstance().getMainActivity();
        }

        // Button listeners
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> SettingFragment.this.signIn());
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> SettingFragment.this.signOut());

        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);
        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

        btnSync = rootView.findViewById(R.id.btnSync);
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            // The sync button uses keep-local mode, like the merge choice after sign-in, with no
            // wipe.
            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        SharedPreferences settings = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        String price = settings.getString("removeads", "$14.99");

        // AppHelper.storageUtils is created once and shared; later fragments reuse it.
        if (AppHelper.storageUtils == null) AppHelper.storageUtils = StorageUtils.create(mActivity);

        // Set the remove ads button price info
        if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null) {
            for (SkuDetails sku : AppHelper.getInstance().skuDetails) {
                String value = sku.getSku();
                String price2 = sku.getPrice();
                // Only the SKU with id "removeads" sets the price. The preference write caches it
                // for the next screen build and for sign-out.
                if (value.equals("removeads")) {
                    price = price2;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                }
            }
        }

        listSetting = rootView.findViewById(R.id.listSetting);

        SharedPreferences preferences = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String source = preferences.getString("ANIME-SOURCE", "");

        // The two trailing spaces pad the source name in row 1's value column; an empty preference
        // leaves just the padding.
        source = source.toUpperCase() + "  ";

        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World – Best Manga Reader", ""));
        mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), source));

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
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), "" + AppHelper.getInstance().getStore(mActivity).getList("BLOCK").size()));

        mItems.add(new SettingItem(0, "", ""));

        // Row 14 shows a check mark when ads are disabled, otherwise the price; onResume and
        // sign-out update this same index.
        if (AdsManager.disabled) {
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "✔"));
        } else {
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

        mSettingAdapter = new SettingAdapter(SettingFragment.this, mActivity, R.layout.cell_setting, mItems);
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Refresh is off here, so the adapter is only notified and the fragment is not replaced.
        new LoadInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    /**
     * The purchase flow may finish while another screen is in front. On return, row 14 switches to
     * a check mark if ads are now disabled. The adapter is redrawn only when the value changes.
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
     * Picks the sign-in views from the stored email each time the fragment starts. The status
     * shows the email here, while a fresh sign-in shows the display name.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences settings = mActivity.getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
        String email = settings.getString("Email", "");
        if (email.isEmpty()) {
            updateUI(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(settings.getString("Email", ""));
            updateUI(true);
        }
    }

    /**
     * Only request code 1, from signIn, is handled. Throwables from reading the result are caught,
     * and other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                try {
                    handleSignInResult(data);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }
}
