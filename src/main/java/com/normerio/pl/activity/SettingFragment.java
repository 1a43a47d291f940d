/*
 * Builds the settings screen: a fixed-order list of setting rows shown through a SettingAdapter, a
 * Google sign-in area, four counters and a sync date. Sign-in goes from signIn through request
 * code 1 to onActivityResult and then handleSignInResult. That method stores the email in the
 * "AnimePolishInfo" preferences, asks whether to overwrite or merge, and starts SyncDataTask.
 * SyncDataTask and the cleanData branches change shared storage and the download and cache folders
 * off the main thread. They then run StatsLoadTask, which recomputes the folder size and sync
 * status and either refreshes the adapter or swaps in a fresh fragment. Other methods reach into
 * mItems by position (9, 10, 14), so the order in which onCreateView adds rows must be kept, and
 * mActivity is only set once onCreateView has run.
 */
package com.normerio.pl.activity;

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
import androidx.fragment.app.FragmentManager;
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
import com.normerio.module.Anime.Episode2;
import com.normerio.pl.adapter.SettingAdapter;
import com.normerio.pl.common.AnimeUpdateService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AdsManager;
import core.AnimeStorage;
import app.core.CloudSync;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Host activity, set in onCreateView from getActivity() or, when that is null, from the
     * helper's current activity; dialogs, preferences and storage lookups in every method and task
     * go through it.
     */
    Activity mActivity;
    private TextView txtFavorites, txtFollow, txtDownload, txtRecent, txtSyncDate;
    private ImageButton btnSync;
    RecyclerView listSetting;
    SettingAdapter mSettingAdapter;
    /**
     * Set to false when a StatsLoadTask starts and to true when its results are bound.
     */
    Boolean isLoaded = false;
    /**
     * Settings rows in display order. Positions are fixed by onCreateView: 9 holds the database
     * size, 10 the storage row whose info carries the sync status, and 14 the remove-ads row whose
     * value is either a price or a check mark.
     */
    ArrayList<SettingItem> mItems = new ArrayList<>();
    private View rootView;

    /**
     * Resolves the account from the sign-in result asynchronously. On success it stores "Email"
     * and "EmailName"; onStart and both tasks later treat a non-empty "Email" as meaning the user
     * is signed in.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> {
                    new StringBuilder().append("Signed in as ").append(googleAccount.getEmail());

                    // Display user name
                    ((TextView) rootView.findViewById(R.id.status)).setText(googleAccount.getDisplayName());

                    // Save login info
                    SharedPreferences userInfo = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor userInfo_edit = userInfo.edit();
                    userInfo_edit.putString("Email", googleAccount.getEmail());
                    userInfo_edit.putString("EmailName", googleAccount.getDisplayName());
                    userInfo_edit.apply();

                    // When the account's data is fetched, the remove-ads row (index 14) gets the
                    // check mark, the same value onResume writes once ads are disabled.
                    AppHelper.getInstance().fetchUserData(googleAccount.getEmail(), new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            SettingFragment.this.mItems.get(14).value = "\u2714";
                        }
                    });

                    // Choose overwrite or merge and update data
                    msgDataInfo();
                    updateUI(true);
                    // The account is handed to the helper only after the choice dialog is already
                    // showing, so it is set by the time the user taps Overwrite or Merge.
                    AppHelper.getInstance().setAccount(googleAccount);
                })
                .addOnFailureListener(e -> {
                    // On failure the sign-in button is visible again and the status and sign-out
                    // views are hidden.
                    updateUI(false);
                    Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Both buttons clear the sync flag and run a non-upload SyncDataTask. The boolean passed to
     * executeOnExecutor becomes params[0], the merge switch: false (Overwrite) fetches cloud data,
     * wipes local folders and storage, then restores; true (Merge) syncs cloud data over the
     * existing local data.
     */
    private void msgDataInfo() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signin));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getInstance().setSyncFlag(mActivity, false);
            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge), (dialog, which) -> {
            dialog.dismiss();
            AppHelper.getInstance().setSyncFlag(mActivity, false);
            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
        alertDialog.show();
    }

    /**
     * Also used by StatsLoadTask to rebuild the screen, because a fresh instance builds its own
     * mItems from scratch.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    public SettingFragment() {
    }

    /**
     * Revoking access from google
     */
    private void revokeAccess() {
        // Any exception from getting the client or starting the revoke is printed and swallowed.
        // The signed-out layout is applied only when the revoke task completes.
        try {
            AppHelper.getInstance().getSignInClient().revokeAccess()
                    .addOnCompleteListener(task -> {
                        updateUI(false);
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void signIn() {
        Intent signInIntent = AppHelper.getInstance().getSignInClient().getSignInIntent();
        // Request code 1 must match the check in onActivityResult, or the result is ignored.
        startActivityForResultSafely(this, signInIntent, 1);
    }

    /**
     * Confirming runs SyncDataTask in upload mode. After a successful sync, that task removes the
     * stored account, asks to wipe local data through cleanData(true), and revokes access. No just
     * closes the dialog.
     */
    private void signOut() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(AppHelper.getString(R.string.msg_data_signout));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
            dialog.dismiss();
            new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Switches between the signed-out layout (sign-in button only) and the signed-in layout
     * (status info and sign-out area).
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
     * With isFullDelete, a confirmation precedes a full wipe; otherwise a list offers three kinds
     * of cleanup. In each branch, slow folder deletion runs on a new thread, while storage edits,
     * dialog dismissal and the StatsLoadTask(true) reload are posted back to the UI thread.
     */
    public void cleanData(boolean isFullDelete) {
        if (isFullDelete) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
            alertDialog.setMessage(AppHelper.getString(R.string.msg_delete_title));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (dialog, which) -> {
                // Show Progress
                final ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
                new Thread(() -> {
                    try {
                        // Delete directory
                        File file = new File(AppHelper.downloadDir);
                        if (file.exists())
                            FileUtils.cleanDirectory(file);
                        File fileCache = new File(AppHelper.cacheDir);
                        if (fileCache.exists())
                            FileUtils.cleanDirectory(fileCache);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        // Runs in finally, so storage is cleared and the progress dialog dismissed
                        // even if cleaning a folder throws.
                        mActivity.runOnUiThread(() -> {
                            // Clear saved data
                            AppHelper.getInstance().getStorage(mActivity).clear();

                            // Dismiss progress
                            progressDialog.dismiss();

                            // Normalize data
                            new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });
                    }
                }).start();
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (d, i) -> d.dismiss());
            alertDialog.show();
        } else {
            final CharSequence[] options = {
                    AppHelper.getString(R.string.msg_clean_all),
                    AppHelper.getString(R.string.msg_clean_download),
                    AppHelper.getString(R.string.msg_clean_favorites)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(AppHelper.getString(R.string.msg_clean_title));
            builder.setItems(options, (dialog, item) -> {
                // Show Progress
                final ProgressDialog progd = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
                // The item index follows the options array: 0 cleans everything, 1 downloads and
                // cache, 2 favorites.
                switch (item) {
                    case 0:
                        // Clean all
                        new Thread(() -> {
                            try {
                                // Delete directory
                                File file = new File(AppHelper.downloadDir);
                                if (file.exists())
                                    FileUtils.cleanDirectory(file);
                                File fileCache = new File(AppHelper.cacheDir);
                                if (fileCache.exists())
                                    FileUtils.cleanDirectory(fileCache);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // Unlike the full-delete path, this branch also sets the sync flag
                                // to true after clearing storage.
                                mActivity.runOnUiThread(() -> {
                                    // Save info
                                    AppHelper.getInstance().getStorage(mActivity).clear();

                                    // Reset Flag
                                    AppHelper.getInstance().setSyncFlag(getContext(), true);

                                    // Dismiss progress
                                    progd.dismiss();

                                    // Reload data
                                    new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    case 1:
                        // Clean download and cache folder
                        new Thread(() -> {
                            // Each key in the "DOWNLOAD" list is removed from the helper, and its
                            // stored Anime is reset: downloaded is set to false, each episode's
                            // state and byte count go to 0 and its parts are cleared, the local
                            // path is emptied, and the entry is saved. Keys with no stored Anime
                            // are skipped.
                            try {
                                // Reset download menu
                                for (String key : AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD")) {
                                    AppHelper.getInstance().removeEntry(key);
                                    Anime anime = AnimeStorage.load(key);
                                    if (anime == null)
                                        continue;
                                    anime.downloaded = false;
                                    for (Episode2 episode : anime.episodes) {
                                        episode.downloadState = 0;
                                        episode.downloadedBytes = 0;
                                        episode.parts.clear();
                                    }
                                    anime.localPath = "";
                                    AnimeStorage.save(anime);
                                }

                                // Download directory
                                File file = new File(AppHelper.downloadDir);
                                if (file.exists())
                                    FileUtils.cleanDirectory(file);
                                File fileCache = new File(AppHelper.cacheDir);
                                if (fileCache.exists())
                                    FileUtils.cleanDirectory(fileCache);
                            } catch (Throwable e) {
                                e.printStackTrace();

                            } finally {
                                // The download list is emptied in finally, so it ends up empty
                                // even if resetting an entry or deleting a folder threw part-way.
                                mActivity.runOnUiThread(() -> {
                                    // Save Download
                                    AppHelper.getInstance().getStorage(mActivity).putList("DOWNLOAD", new ArrayList<>());

                                    // Reset Flag
                                    AppHelper.getInstance().setSyncFlag(getContext(), true);

                                    // Dismiss progress
                                    progd.dismiss();

                                    // Reload data
                                    new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                });
                            }
                        }).start();
                        break;
                    // The worker thread only posts back to the UI thread, so emptying "FAVORITES"
                    // and the reload both run there.
                    case 2:
                        // Clean favorites
                        new Thread(() -> mActivity.runOnUiThread(() -> {
                            // Save favorites
                            AppHelper.getInstance().getStorage(mActivity).putList("FAVORITES", new ArrayList<>());

                            // Reset Flag
                            AppHelper.getInstance().setSyncFlag(getContext(), true);

                            // Dismiss progress
                            progd.dismiss();

                            // Reload data
                            new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        })).start();
                        break;
                    // Any other index just dismisses the progress dialog and the list dialog.
                    default:
                        progd.dismiss();
                        dialog.dismiss();
                        break;
                }

            });
            builder.setNegativeButton(AppHelper.getString(R.string.msg_cancel), (d, i) -> d.dismiss());
            builder.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from signIn is handled; anything thrown while reading the result is
        // printed and dropped.
        if (requestCode == 1) {
            try {
                handleSignInResult(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast means the host must be Main, or attaching throws ClassCastException; section 6
        // is reported to it.
        super.onAttach(activity);
        ((Main) activity).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_settings, container, false);
        // Get activity
        mActivity = (getActivity() == null ? AppHelper.getInstance().getCurrentActivity() : getActivity());

        // Bind signin area
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());

        // Counter views filled by StatsLoadTask.onPreExecute when an account is stored.
        txtFavorites = rootView.findViewById(R.id.txtFavorites);
        txtFollow = rootView.findViewById(R.id.txtFollow);
        txtDownload = rootView.findViewById(R.id.txtDownload);
        txtRecent = rootView.findViewById(R.id.txtRecent);

        txtSyncDate = rootView.findViewById(R.id.txtSyncDate);
        btnSync = rootView.findViewById(R.id.btnSync);
        // Plays a 500 ms wave animation on the button and starts a merge sync (non-upload mode,
        // params[0] true).
        btnSync.setOnClickListener(v -> {
            YoYo.with(Techniques.Wave).duration(500).playOn(v);
            new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });

        // Setting menu
        SharedPreferences pref = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
        // Cached remove-ads price, defaulting to "$14.99" until a product query has stored a real
        // one.
        String mRemoveAdsPrice = pref.getString("removeads", "$14.99");

        // Bind calculate size
        if (AppHelper.storageUtils == null)
            AppHelper.storageUtils = StorageUtils.getStorageInfo(mActivity);

        // Bind remove ads
        if (!AdsManager.disabled && AppHelper.getInstance().skuDetails != null) {
            // When ads are still enabled and product details are loaded, the "removeads" price
            // replaces the cached value and is written back, so later openings show it even before
            // the query returns.
            for (SkuDetails details : AppHelper.getInstance().skuDetails) {
                String sku = details.getSku();
                String price = details.getPrice();
                if (sku.equals("removeads")) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("removeads", price);
                    editor.apply();
                    mRemoveAdsPrice = price;
                }
            }
        }

        // Set up the list view
        listSetting = rootView.findViewById(R.id.listSetting);

        SharedPreferences root = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source is uppercased and padded with two spaces, e.g. "abc" becomes "ABC  ";
        // with nothing stored it is just the two spaces.
        String mAnimeSource = root.getString("ANIME-SOURCE", "").toUpperCase() + "  ";
        // Rows with icon 0 and empty text act as separators, at positions 2, 8, 13 and 19.
        // Counting from 0, the database row lands at 9 (shows "...KB" until StatsLoadTask fills
        // it), storage at 10 and remove ads at 14, the indices used elsewhere.
        mItems.add(new SettingItem(R.drawable.ic_mangaworld, "Manga World \u2013 Best Manga Reader", ""));
        mItems.add(new SettingItem(R.drawable.ic_launcher, AppHelper.getString(R.string.setting_animesource), mAnimeSource));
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
        // The block row's value is the size of the stored "BLOCK" list, as text.
        mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block), AppHelper.getInstance().getStorage(mActivity).getList("BLOCK").size() + ""));
        mItems.add(new SettingItem(0, "", ""));
        // Row 14 shows the check mark when ads are already disabled, and the cached or queried
        // price otherwise.
        if (AdsManager.disabled)
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "\u2714"));
        else
            mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), mRemoveAdsPrice));
        mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getString(R.string.setting_consent), ""));
        mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getString(R.string.setting_rating), ""));
        mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getString(R.string.setting_share), ""));
        mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getString(R.string.setting_more), ""));
        mItems.add(new SettingItem(0, "", ""));
        mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
        mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getString(R.string.setting_mail), ""));
        mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getString(R.string.privacy_info), ""));
        mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getString(R.string.setting_info), "2.12.9"));

        // Bind
        mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
        // The adapter gets this fragment together with the shared mItems list, so later writes
        // into mItems appear once notifyDataSetChanged is called.
        listSetting.setAdapter(mSettingAdapter);
        listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
        listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
        // Runs StatsLoadTask(false) below, which fills rows 9 and 10 and refreshes the adapter
        // without rebuilding the fragment.
        listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Calculate storage and recover data
        new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If ads were disabled while the screen was away, row 14 switches to the check mark; the
        // comparison avoids a refresh when it already shows it.
        if (AdsManager.disabled) {
            // Check remove ads price
            if (!mItems.get(14).value.equalsIgnoreCase("\u2714")) {
                mItems.get(14).value = "\u2714";
                mSettingAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        // A non-empty "Email" alone decides the signed-in layout. Here the status shows the email,
        // while handleSignInResult shows the display name.
        super.onStart();
        // Restore preferences
        SharedPreferences userInfo = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
        // Check saved email for resource
        String userEmail = userInfo.getString("Email", "");
        if (!userEmail.isEmpty()) {
            ((TextView) rootView.findViewById(R.id.status)).setText(userInfo.getString("Email", ""));
            updateUI(true);
        } else
            updateUI(false);
    }

    /**
     * Reloads size and sync status into the current list without replacing the fragment.
     */
    public void refreshData() {
        new StatsLoadTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands the purchase flow to the helper with the host activity.
     */
    public void removeAds() {
        AppHelper.getInstance().removeAdsPurchase(mActivity);
    }

    /**
     * Starts the activity only when an intent is given
     */
    public static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent returns without starting anything, so signIn does nothing when the client
        // gives no intent.
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Stats data for setting
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, String[]> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute. reloadContainer chooses between
         * replacing the fragment and only notifying the adapter.
         */
        ProgressDialog progressDialog;
        boolean reloadContainer = false;

        public StatsLoadTask(boolean mReloadContainer) {
            this.reloadContainer = mReloadContainer;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // result[0] is the readable size of the app-named folder under the storage path, e.g.
            // 1,572,864 bytes gives "1 MB", since byteCountToDisplaySize truncates to whole units;
            // a missing folder gives "0 bytes". If something throws first, the unset slots stay
            // null.
            String[] result = new String[2];
            try {
                // Calculate directory size
                String rootDir = AppHelper.getStoragePath(mActivity, false);

                // App Folder
                File file = new File(AppHelper.getInstance().resolvePath(rootDir, AppHelper.getString(R.string.app_name)));
                result[0] = FileUtils.byteCountToDisplaySize((file.exists() ? FileUtils.sizeOfDirectory(file) : 0));

                String syncDate = AppHelper.getInstance().getSyncStatus(rootDir);
                // A null sync status becomes "Not Available!".
                result[1] = (syncDate == null ? "Not Available!" : syncDate);

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String[] s) {
            // s[0] goes into row 9's value and s[1] into row 10's info. With reloadContainer, the
            // fragment in R.id.container is replaced by a new instance that rebuilds everything;
            // otherwise only the adapter is notified. Anything thrown, for example when
            // getActivity() is null, is printed and the remaining steps are skipped.
            try {
                // Set flag
                isLoaded = true;

                // Bind storage info
                mItems.get(9).value = s[0];
                mItems.get(10).info = s[1];
                progressDialog.dismiss();

                // Update data
                if (reloadContainer) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment mfrag = SettingFragment.newInstance();
                    fragmentTransaction.replace(R.id.container, mfrag);
                    fragmentTransaction.commit();
                } else
                    mSettingAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * The counters are filled only when an email is stored: the sizes of the FAVORITES,
         * FOLLOW, DOWNLOAD and RECENT lists, plus the sync date in 10 sp text. The spinner is
         * shown in either case.
         */
        @Override
        protected void onPreExecute() {
            // Set flag
            isLoaded = false;
            // Check for account
            SharedPreferences userInfo = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
            String email = userInfo.getString("Email", "");
            if (!email.isEmpty()) {
                try {
                    // Set data
                    txtFavorites.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("FAVORITES").size()));
                    txtFollow.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("FOLLOW").size()));
                    txtDownload.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD").size()));
                    txtRecent.setText(String.valueOf(AppHelper.getInstance().getStorage(mActivity).getList("RECENT").size()));
                    txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.getInstance().getSyncDate(mActivity));
                    txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Show progress
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_reload));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Syncs local data with the signed-in account
     */
    public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * True for the sign-out path (push to the cloud, then drop the account); false for the
         * sign-in and sync-button paths, where params[0] selects merge or overwrite.
         */
        boolean uploadMode = false;
        ProgressDialog progressDialog;

        public SyncDataTask(boolean mUploadMode) {
            this.uploadMode = mUploadMode;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // First stage: for stored "MANGA-" entries whose key without the prefix is not in the
            // download list, every episode's parts are cleared and the entry saved. E.g.
            // "MANGA-42" is cleared when "42" is absent, and "MANGA-7" is kept when "7" is listed.
            // With an empty download list, the outer loop does not run and nothing is cleared.
            try {
                // Clear parts of manga entries that are not in the download list
                ArrayList<String> storageList = AppHelper.getInstance().getStorage(mActivity).getList("DOWNLOAD");
                for (String path : storageList) {
                    HashMap<String, ?> entries = (HashMap<String, ?>) AppHelper.getInstance().getStorage(mActivity).getAll();
                    for (String key : entries.keySet()) {
                        if (key.startsWith("MANGA-")) {
                            if (storageList.contains(key.replaceFirst("MANGA-", "")))
                                continue;
                            Anime anime = (Anime) entries.get(key);
                            for (int i = 0; i < anime.episodes.size(); i++) {
                                anime.episodes.get(i).parts.clear();
                                AnimeStorage.save(anime);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Second stage: any exception here makes the task return false, which shows the
            // failure dialog.
            try {
                SharedPreferences userInfo = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
                String userEmail = userInfo.getString("Email", "");
                // Upload mode pulls the cloud data, passes it to CloudSync together with this
                // task, and returns false if the cloud data then fails verification.
                if (uploadMode) {
                    // Sync with cloud data
                    HashMap<String, Object> result = AppHelper.getCloudData("AnimePolish", userEmail);
                    CloudSync.getInstance().sync(result, this);
                    publishProgress(80);

                    // Check result
                    if (!AppHelper.verifyCloudData("AnimePolish", userEmail))
                        return false;
                } else {
                    // Non-upload mode reads params[0], so its callers must pass the merge flag.
                    // signOut passes none, which only works because upload mode never reads it.
                    boolean mergeData = params[0];

                    // Get Cloud Data before any local data is cleared
                    HashMap<String, Object> cloudData = mergeData ? null : AppHelper.getCloudData("AnimePolish", userEmail);
                    // Overwrite fetches cloud data first and stops with false if there is none, so
                    // local folders and storage are wiped only when something can be restored.
                    if (!mergeData && cloudData == null)
                        return false;

                    // Clear local data unless merging
                    if (!mergeData) {
                        // Delete download
                        File file = new File(AppHelper.downloadDir);
                        if (file.exists())
                            FileUtils.cleanDirectory(file);
                        // Delete cache
                        File fileCache = new File(AppHelper.cacheDir);
                        if (fileCache.exists())
                            FileUtils.cleanDirectory(fileCache);
                        // Cleanup database
                        AppHelper.getInstance().getStorage(mActivity).clear();
                    }
                    // Progress goes 10, 30, 90, 100 for overwrite, 10, 80, 100 for merge, and 80,
                    // 100 for upload, on the 0–100 bar set in onPreExecute.
                    publishProgress(10);

                    if (mergeData) {
                        // Sync with cloud data
                        HashMap<String, Object> result = AppHelper.getCloudData("AnimePolish", userEmail);
                        CloudSync.getInstance().sync(result, this);
                        publishProgress(80);

                        // Check result
                        if (!AppHelper.verifyCloudData("AnimePolish", userEmail))
                            return false;
                    } else {
                        // Cloud Data was fetched before local data was cleared
                        publishProgress(30);

                        // Restore database
                        CloudSync.getInstance().sync(cloudData, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Lets code outside the task report progress, which the protected publishProgress does not
         * allow.
         */
        public void updateProgress(int mProgress) {
            publishProgress(mProgress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure a dialog is shown and the method returns early, so the sync-flag reset at
            // the end is skipped.
            if (!result) {
                progressDialog.dismiss();
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setTitle("Sync Failed");
                alertDialog.setMessage("Can't synchronize data. Please check your connection and try again!");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
                return;
            } else {
                SharedPreferences pref = mActivity.getSharedPreferences("AnimePolishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor userInfo_edit = pref.edit();
                // Sign out
                if (uploadMode) {
                    // After a successful upload, the stored account is removed, the remove-ads
                    // preference and AdsManager.disabled are reset, and row 14 gets the cached
                    // price back. cleanData(true) then asks before wiping local data. Revoke and
                    // sign-out run in finally, so they happen even if the earlier steps throw.
                    try {
                        // Sign out
                        userInfo_edit.remove("Email");
                        userInfo_edit.remove("EmailName");
                        userInfo_edit.apply();

                        // Update remove ads
                        AppHelper.getInstance().getPreferences().putBoolean("removeads", false);
                        AdsManager.disabled = false;
                        mItems.get(14).value = pref.getString("removeads", "$14.99");

                        // Clear Data
                        cleanData(true);

                        // Update UI
                        updateUI(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            progressDialog.dismiss();
                            // Revoke...
                            revokeAccess();
                            // google sign out
                            AppHelper.getInstance().getSignInClient().signOut();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // After a successful download or merge, the update service is started with the
                    // FAVORITES and FOLLOW lists if it is not running, then StatsLoadTask(true)
                    // rebuilds the screen from the new data.
                    progressDialog.dismiss();

                    // Check and start update service
                    if (!AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class)) {
                        try {
                            Intent mIntent = new Intent(getActivity(), AnimeUpdateService.class);
                            mIntent.putStringArrayListExtra("FAVORITES", AppHelper.getInstance().getStorage(getActivity()).getList("FAVORITES"));
                            mIntent.putStringArrayListExtra("FOLLOW", AppHelper.getInstance().getStorage(getActivity()).getList("FOLLOW"));
                            mActivity.startService(mIntent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Update storage
                    new StatsLoadTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            // Remove flag
            AppHelper.getInstance().setSyncFlag(getContext(), false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is a percentage matching setMax(100).
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            // Stop updater service
            if (AppHelper.getInstance().isServiceRunning(AnimeUpdateService.class))
                AppHelper.getInstance().getCurrentActivity().stopService(new Intent(mActivity, AnimeUpdateService.class));

            // Show progress
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }
}
