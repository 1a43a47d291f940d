/*
 * Shows the settings screen: a list of setting rows, Google account sign-in and sign-out, and two
 * background tasks that refresh storage figures and synchronize account data. onCreateView must
 * run first, because it sets mActivity and rootView and fills mItems, and the other methods and
 * tasks read them. Rows in mItems are found by fixed position: 9 holds the download-folder size,
 * 10 the sync info and 14 the ads state. Sign-in runs signIn, then onActivityResult with request
 * code 1, then handleSignInResult, which stores the account and lets the user choose overwrite or
 * merge for SyncDataTask. StorageInfoTask either redraws the list or replaces the whole fragment
 * so every row is rebuilt.
 */
package com.normerio.it.activity;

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
import com.normerio.it.adapter.SettingAdapter;
import com.normerio.it.common.AnimeUpdateService;
import com.normerio.StorageUtils;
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
import app.core.MenuData2;
import app.core.SettingItem;
import app.core.SuccessCallback;

import org.apache.commons.io.FileUtils;

/**
 * Each task and dialog callback is an inner class or lambda that reads this fragment's fields, so
 * they must not run before onCreateView has assigned them.
 */
public class SettingFragment extends Fragment {

  private static final String TAG = "SettingFragment.SignIn";
  /**
   * Inflated in onCreateView; updateUI, onStart and handleSignInResult look up the account views
   * through it.
   */
  private View rootView;
  private TextView txtFavorites;
  private TextView txtFollow;
  private TextView txtDownload;
  private TextView txtRecent;
  private TextView txtSyncDate;
  private ImageButton btnSync;
  RecyclerView listSetting;

  Activity mActivity;
  SettingAdapter mSettingAdapter;
  /**
   * Set false in StorageInfoTask.onPreExecute and true in its onPostExecute.
   */
  Boolean isLoaded = false;

  /**
   * Filled once in onCreateView in a fixed order of 24 rows; indexes 9, 10 and 14 are read and
   * written by position elsewhere, so inserting or removing rows above them shifts what those
   * writes touch.
   */
  ArrayList<SettingItem> mItems = new ArrayList<>();

  /**
   * Reads the account from the sign-in result asynchronously and handles success or failure in
   * separate listeners. On success it stores Email and EmailName in the "AnimeItalianInfo"
   * preferences, which onStart and StorageInfoTask later use to decide whether a user is signed
   * in.
   */
  private void handleSignInResult(final Intent data) {
    GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(account -> {
      // Signed in successfully, show authenticated UI.
      TextView status = rootView.findViewById(R.id.status);
      status.setText(account.getDisplayName());

      SharedPreferences info = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = info.edit();
      edit.putString("Email", account.getEmail());
      edit.putString("EmailName", account.getDisplayName());
      edit.apply();

      AppHelper.instance().verifyAccount(account.getEmail(), new SuccessCallback() {
        @Override
        public void onSuccess() {
          // Row 14 is the ads row; a verified account gets the same check mark that onCreateView
          // shows when ads are disabled.
          mItems.get(14).value = "\u2714";
        }
      });
      // The overwrite-or-merge prompt starts the first sync for the newly signed-in account.
      msgDataInfo();
      updateUI(true);
      AppHelper.instance().saveAccount(account);

    })
        .addOnFailureListener(e -> {
          updateUI(false);
          Toast.makeText(mActivity, "Failed to sign in. Please try again!", Toast.LENGTH_LONG).show();
        });
  }

  /**
   * Asks how to combine the account's backup with local data. Overwrite passes false as mergeData,
   * so SyncDataTask fetches the backup, wipes local files and storage, then applies it. Merge
   * passes true and keeps local data.
   */
  private void msgDataInfo() {
    AlertDialog alert = new AlertDialog.Builder(mActivity).create();
    alert.setMessage(AppHelper.getString(R.string.msg_data_signin));
    alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_overwrite),
        (DialogInterface.OnClickListener) (dialog, which) -> {
          dialog.dismiss();
          AppHelper.instance().setSyncing(mActivity, false);
          new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        });
    alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_merge),
        (DialogInterface.OnClickListener) (dialog, which) -> {
          dialog.dismiss();
          AppHelper.instance().setSyncing(mActivity, false);
          new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        });
    alert.show();
  }

  public static SettingFragment newInstance() {
    return new SettingFragment();
  }

  // [START revokeAccess]
  private void revokeAccess() {
    try {
      AppHelper.instance().getSignInClient().revokeAccess().addOnCompleteListener(task -> updateUI(false));
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }
  // [END revokeAccess]

  // [START signIn]
  private void signIn() {
    // Request code 1 must match the check in onActivityResult.
    Intent signInIntent = AppHelper.instance().getSignInClient().getSignInIntent();
    safeStartActivityForResult(this, signInIntent, 1);
  }
  // [END signIn]

  // [START signOut]
  private void signOut() {
    // Asks for confirmation. On yes, SyncDataTask runs in sign-out mode with no arguments, because
    // that branch never reads mergeData.
    AlertDialog alert = new AlertDialog.Builder(mActivity).create();
    alert.setMessage(AppHelper.getString(R.string.msg_data_signout));
    alert.setButton(DialogInterface.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes), (DialogInterface.OnClickListener) (dialog, which) -> {
      dialog.dismiss();
      new SyncDataTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    });
    alert.setButton(DialogInterface.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
    alert.show();
  }
  // [END signOut]

  // [START onActivityResult]
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // resultCode is not checked; handleSignInResult reads the outcome from the intent, and its
    // failure listener covers unsuccessful results.
    if (requestCode == 1) {
      try {
        handleSignInResult(data);
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    }
  }
  // [END onActivityResult]

  // [START updateUI]
  private void updateUI(boolean signedIn) {

    // Signed in shows the status block and sign-out controls and hides the sign-in button; signed
    // out does the reverse.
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
  // [END updateUI]

  @Override
  public void onAttach(Activity activity) {
    // The cast means this fragment must be hosted by Main, otherwise a ClassCastException is
    // thrown.
    super.onAttach(activity);
    ((Main) activity).onSectionAttached(6);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.frag_settings, container, false);

    // Falls back to the helper's current activity when the fragment is not yet attached, so later
    // preference and dialog calls have a context.
    mActivity = getActivity() == null ? AppHelper.instance().getCurrentActivity() : getActivity();

    // Button listeners
    rootView.findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
    rootView.findViewById(R.id.sign_out_button).setOnClickListener(v -> signOut());

    txtFavorites = rootView.findViewById(R.id.txtFavorites);
    txtFollow = rootView.findViewById(R.id.txtFollow);
    txtDownload = rootView.findViewById(R.id.txtDownload);
    txtRecent = rootView.findViewById(R.id.txtRecent);
    txtSyncDate = rootView.findViewById(R.id.txtSyncDate);

    btnSync = rootView.findViewById(R.id.btnSync);
    // Plays a 500 ms wave animation on the button and starts a sync in merge mode.
    btnSync.setOnClickListener(v -> {
      Techniques technique = Techniques.Wave;
      YoYo.with(technique)
          .duration(500)
          .playOn(v);
      new SyncDataTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    });

    SharedPreferences info = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
    // The cached price is shown unless fresh billing details give a newer one. The same key is
    // read back on sign-out to restore row 14.
    String price = info.getString("removeads", "$14.99");

    // Created lazily once and shared through the static field.
    if (AppHelper.storageUtils == null) {
      AppHelper.storageUtils = StorageUtils.forActivity(mActivity);
    }

    // Only the "removeads" product updates the price. Its value is saved so later screens start
    // with it even when billing details are not loaded.
    if (!AdsManager.disabled && AppHelper.instance().skuDetails != null) {
      for (SkuDetails skuDetails : AppHelper.instance().skuDetails) {
        String sku = skuDetails.getSku();
        String _price = skuDetails.getPrice();
        if (sku.equals("removeads")) {
          SharedPreferences.Editor edit = info.edit();
          edit.putString("removeads", _price);
          edit.apply();
          price = _price;
        }
      }
    }

    listSetting = rootView.findViewById(R.id.listSetting);

    SharedPreferences info2 = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
    // The stored source is upper-cased and padded with two spaces; an unset source shows as just
    // the spaces.
    String settingSrv = info2.getString("ANIME-SOURCE", "").toUpperCase() + "  ";

    // Rows with icon 0 and empty text are separators. Positions used elsewhere: 9 is the database
    // size, 10 the storage row whose info holds sync text, and 14 the ads row.
    mItems.add(new SettingItem(R.drawable.ic_mangaworld,"Manga World \u2013 Best Manga Reader",""));
    mItems.add(new SettingItem(com.tapjoy.sdk.R.drawable.ic_launcher,AppHelper.getString(R.string.setting_animesource),settingSrv));
    mItems.add(new SettingItem(0, "", ""));

    mItems.add(new SettingItem(R.drawable.orientation_icon,AppHelper.getString(R.string.setting_orientation),""));
    mItems.add(new SettingItem(R.drawable.defaultscreen_icon,AppHelper.getString(R.string.setting_screen),""));
    mItems.add(new SettingItem(R.drawable.theme_icon,AppHelper.getString(R.string.setting_theme),""));
    mItems.add(new SettingItem(R.drawable.adult_icon,AppHelper.getString(R.string.setting_adult),""));
    mItems.add(new SettingItem(R.drawable.notification_icon,AppHelper.getString(R.string.setting_notification),""));

    mItems.add(new SettingItem(0, "", ""));
    // Placeholder until StorageInfoTask writes the formatted folder size.
    mItems.add(new SettingItem(R.drawable.db_icon,AppHelper.getString(R.string.setting_db),"...KB"));
    mItems.add(new SettingItem(R.drawable.storage_icon,AppHelper.getString(R.string.setting_storage),""));
    mItems.add(new SettingItem(R.drawable.autodelete_icon, AppHelper.getString(R.string.setting_delete),""));
    // Shows how many entries the BLOCK list holds, for example "3".
    mItems.add(new SettingItem(R.drawable.block_icon, AppHelper.getString(R.string.setting_block),"" + AppHelper.instance().storage(mActivity).getList("BLOCK").size()));

    mItems.add(new SettingItem(0, "", ""));

    // Ads row shows a check mark when ads are disabled, otherwise the price worked out above.
    if(AdsManager.disabled)
      mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), "\u2714"));
    else
      mItems.add(new SettingItem(R.drawable.ads_icon, AppHelper.getString(R.string.setting_ads), price));

    mItems.add(new SettingItem(R.drawable.consent_icon, AppHelper.getString(R.string.setting_consent),""));
    mItems.add(new SettingItem(R.drawable.rating_icon, AppHelper.getString(R.string.setting_rating),""));
    mItems.add(new SettingItem(R.drawable.share_icon, AppHelper.getString(R.string.setting_share), ""));
    mItems.add(new SettingItem(R.drawable.more_icon, AppHelper.getString(R.string.setting_more), ""));

    mItems.add(new SettingItem(0, "", ""));
    mItems.add(new SettingItem(R.drawable.facebook_icon, "Facebook", ""));
    mItems.add(new SettingItem(R.drawable.mail_icon, AppHelper.getString(R.string.setting_mail), ""));
    mItems.add(new SettingItem(com.applovin.sdk.R.drawable.privacy_icon, AppHelper.getString(R.string.privacy_info), ""));

    // The version is fixed text, not read from the package.
    mItems.add(new SettingItem(R.drawable.info_icon, AppHelper.getString(R.string.setting_info), "2.12.9"));

    mSettingAdapter = new SettingAdapter(this, mActivity, R.layout.cell_setting, mItems);
    listSetting.setAdapter(mSettingAdapter);

    listSetting.setLayoutManager(new LinearLayoutManager(getContext()));
    // Both decorators apply to every row, so they add spacing and shadow together.
    listSetting.addItemDecoration(new ShadowVerticalSpaceItemDecorator(getContext(), 1));
    listSetting.addItemDecoration(new VerticalSpaceItemDecorator(2));

    // false means the result only redraws the list and does not replace the fragment.
    new StorageInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Covers ads being disabled while the fragment was in the background. The check-mark
    // comparison avoids a redraw when the row already shows it.
    if (AdsManager.disabled) {
      if (!mItems.get(14).value.equalsIgnoreCase("\u2714")) {
        mItems.get(14).value = "\u2714";
        mSettingAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // A non-empty stored Email is the signed-in test. Unlike handleSignInResult, the status here
    // shows the email, not the display name.
    SharedPreferences info = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);

    String email = info.getString("Email", "");
    if(email.isEmpty())
      updateUI(false);
    else {
      ((TextView) rootView.findViewById(R.id.status)).setText(info.getString("Email", ""));
      updateUI(true);
    }
  }

  /**
   * With needBackup, used after sign-out, it asks once and then wipes cache, download folder and
   * all storage. Without it, it offers three choices: all data, downloads only, or favorites only.
   * Each path ends with StorageInfoTask(true), which rebuilds the fragment so counts and sizes are
   * recalculated.
   */
  public void cleanData(boolean needBackup) {

    if(needBackup) {
      AlertDialog backupAlert = new AlertDialog.Builder(mActivity).create();
      backupAlert.setMessage(AppHelper.getString(R.string.msg_delete_title));
      backupAlert.setButton(AlertDialog.BUTTON_POSITIVE, AppHelper.getString(R.string.msg_yes),
          (DialogInterface.OnClickListener) (dialog, which) -> {

            // Not cancelable, so the user waits until the finally block dismisses it.
            ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);

            // File deletion runs off the UI thread. FileUtils.cleanDirectory deletes a folder's
            // contents but keeps the folder itself.
            new Thread(() -> {

              try {
                // AnimeSource
                File cacheFolder = new File(AppHelper.cacheDir);
                if(cacheFolder.exists())
                  FileUtils.cleanDirectory(cacheFolder);

                File downloadFolder = new File(AppHelper.downloadDir);
                if(downloadFolder.exists())
                  FileUtils.cleanDirectory(downloadFolder);
              } catch (Throwable ex) {
                ex.printStackTrace();
              } finally {
                // The finally block runs even when deletion throws, so storage is still cleared
                // and the dialog closed. Storage and UI work is posted back to the UI thread.
                mActivity.runOnUiThread(() -> {
                  AppHelper.instance().storage(mActivity).clearAll();
                  progressDialog.dismiss();
                  new StorageInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });
              }

            }).start();
          });

      backupAlert.setButton(AlertDialog.BUTTON_NEGATIVE, AppHelper.getString(R.string.msg_no), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
      backupAlert.show();
    } else {
      // Item positions match the switch cases: 0 all, 1 downloads, 2 favorites.
      CharSequence items[] = new CharSequence[]{
          AppHelper.getString(R.string.msg_clean_all),
          AppHelper.getString(R.string.msg_clean_download),
          AppHelper.getString(R.string.msg_clean_favorites)};

      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(AppHelper.getString(R.string.msg_clean_title));
      builder.setItems(items, (dialog, which) -> {
        ProgressDialog progressDialog = ProgressDialog.show(mActivity, null, AppHelper.getString(R.string.msg_wait), false, false);
        switch (which) {
          case 0:  // Clean ALL

            new Thread(() -> {
              try {
                // AnimeSource
                File cacheFolder = new File(AppHelper.cacheDir);
                if(cacheFolder.exists())
                  FileUtils.cleanDirectory(cacheFolder);

                File downloadFolder = new File(AppHelper.downloadDir);
                if(downloadFolder.exists())
                  FileUtils.cleanDirectory(downloadFolder);
              } catch (Throwable ex) {
                ex.printStackTrace();
              } finally {
                mActivity.runOnUiThread(() -> {
                  AppHelper.instance().storage(mActivity).clearAll();
                  // Unlike the needBackup path, this path also sets the syncing flag to true.
                  AppHelper.instance().setSyncing(getContext(), true);
                  progressDialog.dismiss();
                  new StorageInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });
              }
            }).start();

            break;

          case 1:  // Clean Download

            new Thread(() -> {
              try {
                // Download
                ArrayList<String> downloads = AppHelper.instance().storage(mActivity).getList("DOWNLOAD");
                for (String download : downloads) {
                  AppHelper.instance().forgetAnime(download);
                  Anime anime = AnimeStorage.find(download);
                  if (anime != null) {
                    anime.downloaded = false;
                    for (Anime.Episode2 ep2 : anime.episodes) {
                      ep2.downloadState = 0;
                      ep2.downloadedBytes = 0;
                      ep2.parts.clear();
                    }
                    anime.localPath = "";
                    AnimeStorage.save(anime);
                  }
                }

                // AnimeSource
                File cacheFolder = new File(AppHelper.cacheDir);
                if(cacheFolder.exists())
                  FileUtils.cleanDirectory(cacheFolder);

                File downloadFolder = new File(AppHelper.downloadDir);
                if(downloadFolder.exists())
                  FileUtils.cleanDirectory(downloadFolder);

              } catch (Throwable ex) {
                ex.printStackTrace();
              } finally {
                mActivity.runOnUiThread(() -> {
                  // The DOWNLOAD list is emptied in finally, so it is reset even if a file step
                  // failed.
                  AppHelper.instance().storage(mActivity).putList("DOWNLOAD", new ArrayList<>());
                  AppHelper.instance().setSyncing(getContext(), true);
                  progressDialog.dismiss();
                  new StorageInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });
              }

            }).start();

            break;

          case 2:  // Clean Favorites
            // Nothing runs in the background here: the thread only posts back to the UI thread,
            // where the FAVORITES list is reset.
            new Thread(() -> mActivity.runOnUiThread(() -> {
              AppHelper.instance().storage(mActivity).putList("FAVORITES", new ArrayList<>());
              AppHelper.instance().setSyncing(getContext(), true);
              progressDialog.dismiss();
              new StorageInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            })).start();

            break;

          // Reached only for a position outside the three items; closes both dialogs without
          // changing anything.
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
   * Recomputes storage figures and redraws the list in place.
   */
  public void refreshData() {
    new StorageInfoTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void removeAds() {
    AppHelper.instance().showRemoveAds(mActivity);
  }

  // Starts the activity only when there is an intent to start.
  public static void safeStartActivityForResult(Fragment fragment, Intent intent, int requestCode) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
    if (intent == null) {
      return;
    }
    fragment.startActivityForResult(intent, requestCode);
  }

  /**
   * onPreExecute fills the account counters and shows a spinner. doInBackground measures the app's
   * download folder and reads sync info. onPostExecute writes rows 9 and 10, then either redraws
   * or replaces the fragment.
   */
  private class StorageInfoTask extends AsyncTask<Void, Void, String[]> {
    ProgressDialog progressDialog;
    boolean refreshFragment = false;

    public StorageInfoTask(boolean refresh) {
      refreshFragment = refresh;
    }

    @Override
    protected String[] doInBackground(Void... params) {

      // Slot 0 holds the formatted size and slot 1 the sync text. If an exception interrupts the
      // work, the slots not yet set stay null and are written to the rows that way.
      String[] result = new String[2];

      try {
        String rootDir =  AppHelper.getStorageDir(mActivity, false);
        String downloadDir = AppHelper.instance().buildPath(rootDir, AppHelper.getString(io.presage.R.string.app_name));
        File aFolder = new File(downloadDir);

        // A missing folder counts as 0 bytes. byteCountToDisplaySize truncates to whole units, so
        // 1,536,000 bytes (about 1.46 MB) shows as "1 MB".
        long folderSize = !aFolder.exists() ? 0 : FileUtils.sizeOfDirectory(aFolder);
        result[0] = FileUtils.byteCountToDisplaySize(folderSize);

        String syncInfo = AppHelper.instance().getSyncInfo(rootDir);
        // A null from the helper becomes the fixed text "Not Available!".
        result[1] = syncInfo == null ? "Not Available!" : syncInfo;
      } catch (Throwable ex) {
        ex.printStackTrace();
      }

      return result;
    }

    @Override
    protected void onPostExecute(String[] result) {

      try {
        isLoaded = true;
        mItems.get(9).value = result[0];
        mItems.get(10).info = result[1];

        // Dismisses the spinner that onPreExecute created for this run.
        progressDialog.dismiss();

        // Replacing the container with a fresh instance makes onCreateView rebuild every row,
        // including the ads row and the BLOCK count. Otherwise only the existing rows are redrawn.
        if (refreshFragment) {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
          fragmentTransaction.replace(R.id.container, newInstance());
          fragmentTransaction.commit();
        } else {
          mSettingAdapter.notifyDataSetChanged();
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    }

    @Override
    protected void onPreExecute() {
      isLoaded = false;

      SharedPreferences info = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
      // The account counters are refreshed only when an email is stored; each one shows the size
      // of a stored list.
      if (!info.getString("Email", "").isEmpty()) {

        try {
          txtFavorites.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("FAVORITES").size()));
          txtFollow.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("FOLLOW").size()));
          txtDownload.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("DOWNLOAD").size()));
          txtRecent.setText(String.valueOf(AppHelper.instance().storage(mActivity).getList("RECENT").size()));
          txtSyncDate.setText(AppHelper.getString(R.string.setting_sync) + ": " + AppHelper.instance().getSyncDate(mActivity));
          txtSyncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } catch (Throwable ex) {
          ex.printStackTrace();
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
   * Pulls or pushes account data through AppHelper and MenuData2. signingOut picks the sign-out
   * path; otherwise mergeData[0] picks merge (true) or overwrite (false). Progress runs from 0 to
   * 100 in a horizontal, non-cancelable dialog, and MenuData2.syncData receives the task so it can
   * report progress through reportProgress.
   */
  public class SyncDataTask extends AsyncTask<Boolean, Integer, Boolean> {
    ProgressDialog progressDialog;
    boolean signingOut = false;

    public SyncDataTask(boolean signingOut) {
      this.signingOut = signingOut;
    }

    @Override
    protected Boolean doInBackground(Boolean... mergeData) {

      try {
        // remove dirty data
        ArrayList<String> downloads = AppHelper.instance().storage(mActivity).getList("DOWNLOAD");
        for (String download : downloads) {
          HashMap<String, ?> aMap = (HashMap<String, ?>) AppHelper.instance().storage(mActivity).getAll();
          for (String key : aMap.keySet()) {
            if (key.startsWith("MANGA-") && !downloads.contains(key.replaceFirst("MANGA-", ""))) {
              for (Anime.Episode2 ep2 : ((Anime) aMap.get(key)).episodes) {
                ep2.parts.clear();
                AnimeStorage.save((Anime) aMap.get(key));
              }
            }
          }
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }

      try {
        SharedPreferences info = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        String email = info.getString("Email", "");
        // Sign-out sends the account's map to syncData, then downloads and applies the backup. A
        // false from restoreBackup shows the "Sync Failed" dialog.
        if (signingOut) {

          HashMap<String, ?> animeMap = AppHelper.getAnimeMap("AnimeItalian", email);
          MenuData2.instance().syncData(animeMap, this);

          // progressing
          publishProgress(80);

          // download & apply the Backup!
          if (!AppHelper.restoreBackup("AnimeItalian", email)) {
            return false;
          }

        } else {
          // get Backup before any local data is removed; a missing backup counts as a failure,
          // so the "Sync Failed" dialog is shown
          HashMap<String, ?> backupMap = mergeData[0] ? null : AppHelper.getAnimeMap("AnimeItalian", email);
          if (!mergeData[0] && backupMap == null) return false;
          // remove cache files
          if (!mergeData[0]) {
            // AnimeSource
            File cacheFolder = new File(AppHelper.cacheDir);
            if (cacheFolder.exists())
              FileUtils.cleanDirectory(cacheFolder);

            File downloadFolder = new File(AppHelper.downloadDir);
            if (downloadFolder.exists())
              FileUtils.cleanDirectory(downloadFolder);

            // storage
            AppHelper.instance().storage(mActivity).clearAll();
          }

          // Progress steps reported here: overwrite 10, 30, 90, 100; merge 10, 80, 100; sign-out
          // 80, 100. syncData may report more values in between.
          publishProgress(10);

          // Merge keeps local storage and sends the fetched map to syncData before restoring the
          // backup.
          if (mergeData[0]) {
            // getMerged
            HashMap<String, ?> mergeMap = AppHelper.getAnimeMap("AnimeItalian", email);
            MenuData2.instance().syncData(mergeMap, this);

            // progressing
            publishProgress(80);

            // download & apply the Backup!
            if (!AppHelper.restoreBackup("AnimeItalian", email)) {
              return false;
            }
          } else {
            // progressing
            publishProgress(30);

            // Overwrite applies the map fetched before the wipe, since local storage is now empty.
            MenuData2.instance().syncData(backupMap, this);

            // progressing
            publishProgress(90);
          }
        }

        // progressing
        publishProgress(100);

      } catch (Throwable ex) {
        // Any exception in this block counts as a failed sync and shows the failure dialog.
        ex.printStackTrace();
        return false;
      }

      return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      // Only the first value is used; the dialog was created in onPreExecute, before any progress
      // arrives.
      progressDialog.setProgress(progress[0]);
    }

    /**
     * publishProgress is protected in AsyncTask, so this public wrapper lets the sync code, which
     * holds a reference to the task, report progress.
     */
    public void reportProgress(int progress) {
      publishProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean syncResult) {
      // The early return also skips the setSyncing call at the end of this method.
      if (!syncResult) {
        progressDialog.dismiss();

        AlertDialog alert = new AlertDialog.Builder(mActivity).create();
        alert.setTitle("Sync Failed");
        alert.setMessage("Can't synchronize data. Please check your connection and try again!");
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", (dialog, which) -> dialog.dismiss());
        alert.show();
        return;
      } else {
        SharedPreferences info = mActivity.getSharedPreferences("AnimeItalianInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = info.edit();
        // A successful sign-out removes the stored email keys, turns ads back on and restores row
        // 14 to the cached price. cleanData(true) then offers to wipe local data. The finally
        // block still closes the dialog and revokes and signs out the Google account if those
        // steps throw.
        if (signingOut) {

          try {
            edit.remove("Email");
            edit.remove("EmailName");
            edit.apply();

            AppHelper.instance().getPrefs().putBoolean("removeads", false);
            AdsManager.disabled = false;
            mItems.get(14).value = info.getString("removeads", "$14.99");

            // clear cache
            cleanData(true);
            updateUI(false);
          } catch (Throwable ex) {
            ex.printStackTrace();
          } finally {
            try {
              progressDialog.dismiss();
              revokeAccess();
              AppHelper.instance().getSignInClient().signOut();
            } catch (Throwable ex) {
              ex.printStackTrace();
            }
          }

        } else {
          progressDialog.dismiss();

          // The update service stopped in onPreExecute is started again with the current FAVORITES
          // and FOLLOW lists, unless it is already running.
          if (!AppHelper.instance().isServiceRunning(AnimeUpdateService.class)) {
            try {
              Intent intent = new Intent(getActivity(), AnimeUpdateService.class);
              intent.putStringArrayListExtra("FAVORITES", AppHelper.instance().storage(getActivity()).getList("FAVORITES"));
              intent.putStringArrayListExtra("FOLLOW", AppHelper.instance().storage(getActivity()).getList("FOLLOW"));
              mActivity.startService(intent);
            } catch ( Throwable ex) {
              ex.printStackTrace();
            }
          }

          // Rebuilds the fragment so the counts and sizes reflect the synced data.
          new StorageInfoTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }

      AppHelper.instance().setSyncing(getContext(), false);
    }

    @Override
    protected void onPreExecute() {
      // The update service is stopped for the length of the sync; a successful sync that is not a
      // sign-out restarts it in onPostExecute.
      if (AppHelper.instance().isServiceRunning(AnimeUpdateService.class)) {
        Intent intent = new Intent(mActivity, AnimeUpdateService.class);
        AppHelper.instance().getCurrentActivity().stopService(intent);
      }

      progressDialog = new ProgressDialog(mActivity);
      progressDialog.setIndeterminate(false);
      // Progress is on a 0 to 100 scale, matching the publishProgress values in doInBackground.
      progressDialog.setMax(100);
      progressDialog.setCancelable(false);
      progressDialog.setMessage(AppHelper.getString(R.string.msg_wait));
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.show();
    }
  }
}
