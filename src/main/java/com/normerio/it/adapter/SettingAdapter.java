/*
 * Drives a settings screen in a RecyclerView. Every bind first clears the recycled holder's click
 * and switch listeners and resets its views, then picks the controls and listeners for the row
 * from its icon resource. Listeners write settings through AppHelper, call SettingFragment for
 * cleanData, removeAds and refreshData, and open other screens through startActivitySafely. The
 * storage row is the most involved: its spinner lists storage volumes, and the shared field
 * iItemSelected holds the last committed entry. Changing the entry switches storage at once and
 * may move the old folder on a background thread, with results posted back to the UI thread.
 */
package com.normerio.it.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.Root;
import com.normerio.AppHelper;
import com.normerio.it.activity.SettingFragment;
import com.normerio.it.notifications.NotificationEventReceiver;
import com.normerio.module.SettingHolder;
import com.normerio.StorageUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.SettingItem;
import app.core.MenuData2;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Binds the settings list. Each row's behaviour is chosen by comparing SettingItem.iconRes with
 * drawable ids, and an icon of 0 marks a category header with no controls. Some handlers reach
 * fixed rows by index (9, 10 and 12), so the caller must build the item list with those rows in
 * those places.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Layout inflated for every row in onCreateViewHolder. There is a single view type, so header
     * and setting rows share this layout and differ only in which children are shown.
     */
    private int layoutResourceId;
    /**
     * Held by reference, not copied. Handlers change the value and info fields of entries in place
     * and then notify, so the caller's list sees those edits.
     */
    private List<SettingItem> menuItems;
    /**
     * Used for dialogs, toasts, preferences, intents and runOnUiThread. Any handler that outlives
     * the activity still points at it.
     */
    private Activity mActivity;
    /**
     * Gets the calls that need the screen's own data: cleanData, removeAds and refreshData after a
     * storage change.
     */
    private SettingFragment mFragment;
    /**
     * Index of the storage spinner entry last taken as current. It is shared by every storage
     * listener this adapter creates, and is reset on each bind of that row and at the end of a
     * transfer. Listeners compare against it to ignore a repeat selection, and read it to restore
     * the previous volume when a transfer fails.
     */
    private int iItemSelected = 0;

    /**
     * Stores the arguments without checks. The list must not be null, because getItemCount calls
     * size on it.
     */
    public SettingAdapter(SettingFragment cFragment, Activity activity, int resource, List<SettingItem> objects) {
        mActivity = activity;
        mFragment = cFragment;
        layoutResourceId = resource;
        menuItems = objects;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * RecyclerView.Adapter declares no isEnabled, so this is a plain method. It returns false for
     * header rows, whose icon is 0, and true for all others.
     */
    public boolean isEnabled(int position) {
        SettingItem holder = menuItems.get(position);
        return holder.iconRes != 0;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, int position) {

        // Guards against a position past the list, for example when the list shrank before a
        // pending bind ran.
        if (position >= menuItems.size()) {
            return;
        }

        SettingItem settingItem = menuItems.get(position);
        if (settingItem == null) {
            return;
        }

        // Any throwable while binding is printed, and the remaining branches for this row are
        // skipped. The TV focus listener after the try block is still installed.
        try {
            // Holders are recycled, so the previous row's listeners are cleared first. Clearing
            // the switch listener before any setChecked below keeps setChecked from firing another
            // row's listener and writing that row's setting.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // Header row: every child is hidden, so only the transparent background remains.
            if (settingItem.iconRes == 0) {//category
                holder.itemView.setBackgroundResource(R.drawable.transparent);
                holder.itemIcon.setVisibility(View.GONE);
                holder.itemTitle.setVisibility(View.GONE);
                holder.itemValue.setVisibility(View.GONE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.btnInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.GONE);
                holder.imageButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                // Ordinary rows show icon, title and value and hide every control. Each branch
                // below shows again only the controls it uses. INVISIBLE keeps the controls' space
                // in the layout, while storageInfo is GONE and takes none.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(settingItem.iconRes);
                holder.itemTitle.setText(settingItem.title);
                holder.itemValue.setText(settingItem.value);

                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // Promotion row with a tinted background. A click reads a JSON config stored under
            // AppHelper.keyPrefix plus the package id. A non-empty "weblink" is opened and ends
            // the click. Otherwise the app named by "package" is launched, or its store page is
            // opened.
            if (settingItem.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String url = "com.mangaworld.appworld5";
                    String cPackage = AppHelper.readConfig(AppHelper.keyPrefix + "com.mangaworld.appworld5");
                    if (!AppHelper.isEmpty(cPackage)) {
                        try {
                            // Worked case: for config {"package":"x"} with no "weblink", url is
                            // already "x" when getString("weblink") throws. The throwable is
                            // printed and the code below launches or offers "x". Unparseable JSON
                            // keeps the default package id.
                            JSONObject jsonObject = new JSONObject(cPackage);
                            url = jsonObject.getString("package");
                            String weblink = jsonObject.getString("weblink");
                            if (!AppHelper.isEmpty(weblink)) {
                                SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(weblink)));
                                return;
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                    try {
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity. In that case the market: URI is tried
                        // first, and the https store page is used when no activity handles
                        // market:.
                        Intent launchIntentForPackage = mActivity.getPackageManager().getLaunchIntentForPackage(url);
                        if (launchIntentForPackage == null) {
                            try {
                                SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + url)));
                            } catch (ActivityNotFoundException e2) {
                                SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + url)));
                            }
                        } else {
                            SettingAdapter.startActivitySafely(mActivity, launchIntentForPackage);
                        }
                    } catch (Throwable th2) {
                        th2.printStackTrace();
                    }
                });
            }
            // Database row. It only forwards to the fragment; cleanData receives false here.
            if (settingItem.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.cleanData(false);
                });
            }
            // Matches a launcher drawable from another library's R class. A confirmation dialog is
            // shown; -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
            if (settingItem.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AlertDialog create = new AlertDialog.Builder(mActivity).create();
                    create.setMessage(mActivity.getString(R.string.msg_change_source));
                    create.setButton(-1, mActivity.getString(R.string.msg_yes), (dialog, which) -> {
                        dialog.dismiss();
                        // Removing ANIME-SOURCE from the RootInfo preferences, then restarting at
                        // Root with CLEAR_TASK and NEW_TASK, drops the whole back stack. Finishing
                        // this activity keeps it from lingering behind the new task.
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        Intent addFlags = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        SettingAdapter.startActivitySafely(mActivity, addFlags);
                        mActivity.finish();
                    });
                    create.setButton(-2, mActivity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
                    create.show();
                });
            }
            // Block list row. Stored "BLOCK" entries are shown sorted, all checked, and unchecking
            // an entry removes it on OK. Example: stored [b, a, c] shows a, b, c; unchecking b and
            // pressing OK saves [a, c] and sets row 12's value to "2".
            if (settingItem.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.setting_block));
                    final String[] singerArray = AppHelper.getInstance().getListStore(mActivity).getList("BLOCK").toArray(new String[0]);
                    Arrays.sort(singerArray);
                    // Shared by the choice listener and the OK handler, so OK sees every toggle.
                    // Cancel just closes, and nothing is written.
                    boolean[] checkeds = new boolean[singerArray.length];
                    Arrays.fill(checkeds, true);
                    builder.setMultiChoiceItems(singerArray, checkeds, (dialog, which, isChecked) -> {
                        checkeds[which] = isChecked;
                    });
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        boolean[] deleted = checkeds;
                        // Removal goes by string, and ArrayList.remove(Object) drops only the
                        // first match. A name stored twice is shown twice, and each unchecked copy
                        // removes one occurrence.
                        ArrayList<String> singerList = AppHelper.getInstance().getListStore(mActivity).getList("BLOCK");
                        for (int cc = 0; cc < deleted.length; cc++) {
                            if (!deleted[cc]) {
                                singerList.remove(singerArray[cc]);
                            }
                        }
                        AppHelper.getInstance().getListStore(mActivity).putList("BLOCK", singerList);
                        menuItems.get(12).value = "" + singerList.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                });
            }

            // For store builds, the store page of this app's own package is opened, with the https
            // page as fallback when market: has no handler. Other builds open a fixed web page.
            if (settingItem.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String packageName = mActivity.getPackageName();
                    if (AppHelper.isPlayStoreBuild(packageName)) {
                        try {
                            SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse("https://apps.example/?store_name=app-store")));
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                        }
                    }
                });
            }
            // Shares the installed APK file from sourceDir as a package archive, with subject and
            // link text attached.
            if (settingItem.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        String sharePath = mActivity.getApplicationInfo().sourceDir;
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        Uri uri;
                        // From API 24, passing a file: URI to another app throws
                        // FileUriExposedException, so a FileProvider content URI is used. The read
                        // grant flag lets the receiving app open it.
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(mActivity,
                                    "com.animeworldapp.one.provider",
                                    new File(sharePath));
                        } else {
                            uri = Uri.fromFile(new File(sharePath));
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        SettingAdapter.startActivitySafely(mActivity, Intent.createChooser(shareIntent, "Share app via"));
                    } catch (Throwable th) {
                        String shareBody = "Download latest version at link: https://app.example";
                        String shareSub = "Anime World - Best Anime App";
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        SettingAdapter.startActivitySafely(mActivity, Intent.createChooser(sharingIntent, "Share app via"));
                    }
                });
            }
            if (settingItem.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.moreAppsUrl)));
                });
            }
            // When AdsManager.disabled is true, no listener is set, and the click listener cleared
            // at the top leaves the row inert.
            if (settingItem.iconRes == R.drawable.ads_icon && !AdsManager.disabled) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }
            if (settingItem.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AdsManager.warmUp(mActivity);
                });
            }

            // Storage row: shows the info line, the info button and the volume spinner. The button
            // toasts the current default storage path.
            if (settingItem.iconRes == R.drawable.storage_icon) {
                holder.storageInfo.setText(settingItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });

                // The volume list lives in AppHelper.storageVolumes and is loaded here only while
                // it is empty. A non-empty list is reused as is on every bind.
                int i = 0;
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = StorageUtils.getStorageList(mActivity);
                }

                String[] spinnerArray = new String[AppHelper.storageVolumes.size()];

                // Current storage path, matched by exact string equality against each volume path.
                // When several volumes match, indexPos ends on the last one.
                String appStorage = AppHelper.getStoragePath(mActivity, true);
                int indexPos = -1;
                for (final StorageUtils.StorageVolume volume : AppHelper.storageVolumes) {
                    spinnerArray[i] = volume.getPath();
                    if (appStorage != null && appStorage.contentEquals(spinnerArray[i])) {
                        indexPos = i;
                    }
                    i++;
                }

                // the current storage is not in the list: append it as an extra entry
                if (indexPos == -1 && appStorage != null) {
                    String[] spinnerNew = new String[spinnerArray.length + 1];
                    for (int ii = 0; ii < spinnerArray.length; ii++) {
                        spinnerNew[ii] = spinnerArray[ii];
                    }
                    spinnerNew[spinnerArray.length] = appStorage;
                    // Example: with two volumes and a current path outside them, the entries are
                    // [v0, v1, current] and indexPos is 2. That index equals storageVolumes.size(),
                    // so choosing it again later is reported as "Not Available!" by the listener.
                    indexPos = spinnerArray.length;
                    spinnerArray = spinnerNew;
                }

                // Reached when appStorage is null and no volume matched. Entry 0 is then only a
                // default, not the current path.
                if (indexPos < 0)
                    indexPos = 0;

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                // Keeps the title to the left of the spinner, so long titles wrap instead of
                // running under it.
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                param.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Selection is set without animation before the new listener is attached, and
                // iItemSelected is set to the same index. If the spinner later reports that index,
                // the listener returns at its first check.
                holder.spinner.setSelection(indexPos, false);
                iItemSelected = indexPos;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long j) {

                        if (i == iItemSelected) {
                            return;
                        }

                        // Captured before setStorage changes AppHelper.defaultStoragePath. It is the
                        // source folder of any later copy.
                        final String oldStorage = AppHelper.defaultStoragePath;
                        // Only the appended current-path entry can lie past the end of
                        // storageVolumes.
                        if (i >= AppHelper.storageVolumes.size() || i < 0) {
                            // Row 10 must be the storage row. Rebinding it shows this info text
                            // and resets the spinner to the entry matching the current path, since
                            // storage has not changed.
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }

                        StorageUtils.StorageVolume volume = AppHelper.storageVolumes.get(i);
                        // Removable volumes are refused with a message. setStorage has not run
                        // yet, so rebinding row 10 puts the spinner back on the current storage.
                        if (volume.removable) {
                            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            dialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                            dialog.setButton(-2, "Ok", (dialog2, which) -> dismissDialog(dialog2, which));
                            dialog.show();
                            notifyItemChanged(10);
                            return;
                        }

                        // Storage switches before the user is asked, so both dialog outcomes start
                        // from the new volume. setupFolders creates the two working folders there.
                        AppHelper.setStorage(mActivity, volume);
                        AppHelper.setupFolders(mActivity, "AnimeItalian_DL", "AnimeItalian_CV");

                        // Row 9's value is read as the amount of data to move. Any value whose
                        // first character is 0, such as "0" or "0.5", skips the question and only
                        // refreshes.
                        String mValue = menuItems.get(9).value;

                        if (mValue.startsWith("0")) {
                            // On this path iItemSelected is not updated. It changes only when the
                            // storage row is bound again.
                            AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> refreshFragmentAfterSwitch());
                            return;
                        }

                        // Yes moves the old folder's data to the new storage. No keeps the new
                        // storage and leaves the old data where it was.
                        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                        dialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                        dialog.setButton(-1, mActivity.getString(R.string.msg_yes), (dialog2, which) ->
                                confirmTransfer(oldStorage, i, dialog2, which));
                        dialog.setButton(-2, mActivity.getString(R.string.msg_no), (dialog2, which) ->
                                revertSelection(i, dialog2, which));
                        dialog.show();
                    }

                    private void dismissDialog(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                    private void refreshFragmentAfterSwitch() {
                        mFragment.refreshData();
                    }

                    // Despite its name, this does not go back to the old volume. Storage was
                    // already switched, and applyItemSelection records the new index as current.
                    private void revertSelection(int position, android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> applyItemSelection(position));
                    }

                    private void applyItemSelection(int i) {
                        mFragment.refreshData();
                        iItemSelected = i;
                    }

                    // Measures the old folder, or 0 when it no longer exists, and checks the new
                    // storage has room. On success a non-cancellable progress dialog is shown and
                    // the copy runs on a new thread, keeping the blocking directory copy off the
                    // main thread.
                    private void confirmTransfer(String oldStorage, int newIndex, android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        long size = 0;
                        File file = new File(oldStorage);
                        if (file.exists()) {
                            size = FileUtils.sizeOfDirectory(file);
                        }
                        if (!AppHelper.getInstance().hasEnoughSpace(size)) {
                            // iItemSelected still holds the old volume, which is selected again.
                            if (iItemSelected < AppHelper.storageVolumes.size()) {
                                AppHelper.setStorage(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                AppHelper.setupFolders(mActivity, "AnimeItalian_DL", "AnimeItalian_CV");
                            }
                            mActivity.runOnUiThread(() -> showNotEnoughSpaceDialog());
                            return;
                        }
                        ProgressDialog progressDialog = ProgressDialog.show(mActivity,
                                mActivity.getString(R.string.msg_tranfer),
                                mActivity.getString(R.string.msg_wait), false, false);
                        new Thread(() -> copyStorageData(oldStorage, progressDialog, newIndex)).start();
                    }

                    private void showNotEnoughSpaceDialog() {
                        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                        dialog.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                        dialog.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                        dialog.setButton(-2, "Ok", (dialog2, which) -> dismissAndRefresh(dialog2, which));
                        dialog.show();
                    }

                    private void dismissAndRefresh(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(() -> refreshFragmentData());
                    }

                    private void refreshFragmentData() {
                        mFragment.refreshData();
                    }

                    // Runs on the worker thread. UI work is posted through runOnUiThread. The
                    // one-element array lets the lambda in finally read a flag set in catch, since
                    // a plain local it captures would have to be effectively final.
                    private void copyStorageData(String oldStorage, ProgressDialog progressDialog, int newIndex) {
                        final boolean[] failed = {false};
                        try {
                            try {
                                File file = new File(oldStorage);
                                // defaultStoragePath already points at the new storage. Equal
                                // paths, compared ignoring case, or a missing old folder mean
                                // there is nothing to copy.
                                if (!oldStorage.equalsIgnoreCase(AppHelper.defaultStoragePath) && file.exists()) {
                                    FileUtils.copyDirectory(file, new File(AppHelper.defaultStoragePath));
                                    // The old folder is deleted only after copyDirectory returns.
                                    // If the copy throws, the old data is untouched. If the delete
                                    // throws, both places hold data and the previous volume is
                                    // restored.
                                    FileUtils.deleteDirectory(file);
                                }
                            } catch (Exception e) {
                                failed[0] = true;
                                if (iItemSelected < AppHelper.storageVolumes.size()) {
                                    AppHelper.setStorage(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                    AppHelper.setupFolders(mActivity, "AnimeItalian_DL", "AnimeItalian_CV");
                                }
                                mActivity.runOnUiThread(() -> showCopyError(e));
                                e.printStackTrace();
                            }
                        } finally {
                            // Runs whether or not the copy failed, so the progress dialog is
                            // always closed. The new index is recorded only after a successful copy.
                            mActivity.runOnUiThread(() -> finishTransfer(progressDialog, failed[0] ? iItemSelected : newIndex));
                        }
                    }

                    // Exceptions without a message show no toast, though the stack trace is still
                    // printed by the caller.
                    private void showCopyError(Exception e) {
                        if (e.getLocalizedMessage() != null) {
                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Dismisses the progress dialog, refreshes the screen and records the index
                    // passed in. That is the old index after a failed copy and the new one after
                    // success.
                    private void finishTransfer(ProgressDialog progressDialog, int newIndex) {
                        progressDialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = newIndex;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            // Default screen row. The stored value is an index into these five entries, in this
            // order, so reordering them changes the meaning of stored settings.
            if (settingItem.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // Removed before setAdapter and setSelection, so those calls cannot reach a
                // listener left on a recycled holder.
                holder.spinner.setOnItemSelectedListener(null);

                String[] spinnerArray = new String[5];
                spinnerArray[0] = mActivity.getString(R.string.menu_home);
                spinnerArray[1] = mActivity.getString(R.string.menu_favorite);
                spinnerArray[2] = mActivity.getString(R.string.menu_follow);
                spinnerArray[3] = mActivity.getString(R.string.menu_download);
                spinnerArray[4] = mActivity.getString(R.string.menu_recent);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                param.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int posCurrent = AppHelper.getInstance().getDefaultScreen(mActivity);
                holder.spinner.setSelection(posCurrent, false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            // Theme row. Names come from AppHelper.getThemeNames, and the stored index selects
            // among them.
            if (settingItem.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String[] spinnerArray = AppHelper.getThemeNames(mActivity);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, spinnerArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                param.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int posCurrent = AppHelper.getInstance().getThemeIndex(mActivity);
                holder.spinner.setSelection(posCurrent, false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        YoYo.with(Techniques.Shake).duration(500).playOn(view);

                        // Recreating the activity binds this row again with the stored index. This
                        // check stops that bind from writing and recreating a second time.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) == i)
                            return;

                        AppHelper.getInstance().setThemeIndex(mActivity, i);
                        // Applies the index read back from storage rather than i, then marks
                        // restartFlag before the current activity is recreated.
                        AppHelper.applyTheme(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                        AppHelper.restartFlag = 5;
                        AppHelper.getInstance().getCurrentActivity().recreate();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            // Switch state is set while no listener is attached, because it was cleared at the
            // top. Showing the stored value therefore does not write it again.
            if (settingItem.iconRes == R.drawable.adult_icon) {

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                param.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContent(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }

            // Any stored orientation other than sensor landscape or sensor portrait shows the Both
            // button. Choosing Both stores SCREEN_ORIENTATION_SENSOR.
            if (settingItem.iconRes == R.drawable.orientation_icon) {

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                param.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                int currentOrientation = AppHelper.getInstance().getOrientation(mActivity);
                switch (currentOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    default:
                        holder.segmentControl.check(R.id.btnBoth);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);

                    if (checkedId == R.id.btnLandscape) {
                        AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnPortrait) {
                        AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.btnBoth) {
                        AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                    // Reads the value back from AppHelper, so the activity applies what was stored
                    // rather than the button id.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientation(mActivity));
                });

            }

            // On API 26 and later, notifications are scheduled or cancelled through MenuData2;
            // older versions set or remove an alarm through NotificationEventReceiver. The enabled
            // flag is saved after the schedule change.
            if (settingItem.iconRes == R.drawable.notification_icon) {

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                param.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT > 25) {
                            MenuData2.getInstance().scheduleNotifications(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 25) {
                            MenuData2.getInstance().cancelNotifications(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppHelper.getInstance().setNotificationEnabled(mActivity, isChecked);
                });
            }

            // The image button and the whole row both open the donation URL, so either tap works.
            if (settingItem.iconRes == R.drawable.donate_icon) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e3) {
                        e3.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e3) {
                        e3.printStackTrace();
                    }
                });
            }

            // Builds a mailto URI with Uri.fromParts and a chooser. The subject embeds the stored
            // ANIME-SOURCE-NAME from RootInfo, or nothing between the brackets when it is unset.
            if (settingItem.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String mailUri = "mailto";
                    String aEmail = "contact@mail.example";
                    Intent aIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(mailUri, aEmail, null));
                    aIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "[AnimeWorld-Android]["
                            + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "")
                            + "] v2.12.9");
                    SettingAdapter.startActivitySafely(mActivity, Intent.createChooser(aIntent, "Choose an Email client :"));
                });
            }

            if (settingItem.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.facebookUrl)));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                });
            }
            // Matches a privacy drawable from another library's R class and opens
            // AppHelper.privacyUrl.
            if (settingItem.iconRes == com.applovin.sdk.R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent("android.intent.action.VIEW", Uri.parse(AppHelper.privacyUrl)));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                });
            }

            // Rows with a switch forward row taps to it. performClick toggles the switch and fires
            // the checked-change listener set above, so tap and toggle share one write path.
            if (settingItem.iconRes == R.drawable.adult_icon || settingItem.iconRes == R.drawable.notification_icon) {
                holder.itemView.setOnClickListener(v -> {
                    holder.switchButton.performClick();
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // In TV mode, a focused row turns light gray. On losing focus, the background is restored
        // with the same rules the bind used, so those rules must change together.
        if (AppHelper.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((View view, boolean hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else if (settingItem.iconRes == 0) {
                    view.setBackgroundResource(R.drawable.transparent);
                } else if (settingItem.iconRes == R.drawable.ic_mangaworld) {
                    view.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    /**
     * The view type is ignored, and every row inflates the same layout. attachToRoot is false
     * because RecyclerView adds the view itself.
     */
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(layoutResourceId, viewGroup, false);
        return new SettingHolder(mActivity,view);
    }

    /**
     * Logs a fixed line, returns quietly for a null intent, and otherwise starts the activity.
     * ActivityNotFoundException is not caught here, so the callers' catch blocks can fall back to
     * another URI.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        activity.startActivity(intent);
    }

}
