/*
 * Shows a list of setting rows in a RecyclerView and gives each row its widgets and actions by
 * comparing the row's iconRes with known drawable ids. onCreateViewHolder inflates the layout
 * passed to the constructor for every row. onBindViewHolder first resets the shared holder
 * widgets, then the matching iconRes branch shows its control and wires listeners that read or
 * write preferences through AppHelper, launch intents through startActivitySafely, or call back
 * into the owning SettingFragment. The storage row keeps the last accepted spinner index in
 * iItemSelected, which its listener uses to ignore repeat selections and to fall back to the
 * previous volume when a data transfer cannot go ahead or fails.
 */
package com.normerio.th.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import com.normerio.AppHelper;
import com.normerio.Root;
import com.normerio.StorageUtils;
import com.normerio.module.SettingHolder;
import com.normerio.th.activity.SettingFragment;
import com.normerio.th.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.MenuData3;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Owning fragment; row handlers call back into it to clean data, remove ads and reload the
     * list through refreshData.
     */
    private SettingFragment mFragment;
    /**
     * Rows in display order, held by reference rather than copied, so the fixed indexes 9, 10 and
     * 12 used below refer to positions in the caller's list.
     */
    private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row; viewType is never consulted, so all rows share one holder
     * layout.
     */
    private int layoutResourceId;
    /**
     * Activity used as the context for dialogs, intents, preferences, toasts and the storage
     * volume query.
     */
    private Activity mActivity;
    /**
     * Index of the storage spinner choice currently treated as the active volume. Binding the
     * storage row sets it to the index of the current path, and a finished or declined transfer
     * updates it. The listener compares new selections against it and uses it to pick the volume
     * to revert to.
     */
    private int iItemSelected = 0;

    /**
     * Only stores references; nothing is inflated or bound until the RecyclerView asks for
     * holders.
     */
    public SettingAdapter(SettingFragment context, Activity activity, int layoutResourceId, List<SettingItem> data) {
        mActivity = activity;
        this.mFragment = context;
        this.layoutResourceId = layoutResourceId;
        menuItems = data;
    }

    @Override
    public int getItemCount() {
        // Follows the list size at call time, so a caller that adds or removes rows has to notify
        // the adapter itself.
        return menuItems.size();
    }



    /**
     * Rows with iconRes 0 are category headers and report disabled; every row with an icon reports
     * enabled. RecyclerView.Adapter has no such method, so it only has an effect where code calls
     * it explicitly.
     */
    public boolean isEnabled(int position) {
        if (menuItems.get(position).iconRes == 0) {
            return false;
        } else {
            return true;
        }
    }



    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int finalPosition) {

        // A stale position at or past the end of the list, for example position 15 in a 15-row
        // list, leaves the holder showing whatever it was last bound to.
        if (finalPosition >= menuItems.size()) {
            return;
        }

        final SettingItem item = menuItems.get(finalPosition);

        // A null entry likewise leaves the recycled holder unchanged.
        if (item == null)
            return;

        final int position = finalPosition;


        // All row-specific setup shares one try, so an exception in any branch (a bad stored JSON
        // config, layout params of another type) is printed and the rest of that row's setup is
        // skipped, while the TV focus listener after the try is still set.
        try {
            // Card Title/Category
            holder.itemView.setOnClickListener(null);
            // Holders are recycled, so the old click and switch listeners are removed first;
            // otherwise setChecked for the new row would fire the previous row's listener and
            // write that row's preference.
            holder.switchButton.setOnCheckedChangeListener(null);
            // Category row: every widget is hidden and the background is transparent, so only the
            // row's spacing shows.
            if (item.iconRes == 0) {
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
                // Icon row: title and value are shown. The optional controls are made INVISIBLE,
                // which keeps their layout space, and storageInfo is GONE. The matching branch
                // below makes visible only the control it needs.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(item.iconRes);
                holder.itemTitle.setText(item.title);

                holder.itemValue.setText(item.value);
                // Hide another's holder content
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // Highlighted row. On click it first looks for a stored JSON config keyed by keyPrefix
            // plus the package name. A non-blank "weblink" in it opens that link and stops.
            // Otherwise the app is launched if installed, or its store page is opened.
            if (item.iconRes == R.drawable.ic_mangaworld) {

                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    String mangaworldPackage = "com.mangaworld.appworld5";
                    String saved = AppHelper.readConfig(AppHelper.keyPrefix + mangaworldPackage);
                    if (!AppHelper.isBlank(saved)) {
                        try {
                            // getString throws when a key is missing. The catch then falls through
                            // to the launch path with whatever package name was already read.
                            // Example: a config with "package" but no "weblink" replaces the
                            // package name, throws on "weblink", and launches the replaced
                            // package.
                            JSONObject urlConfig = new JSONObject(saved);
                            mangaworldPackage = urlConfig.getString("package");
                            String link = urlConfig.getString("weblink");
                            if (!AppHelper.isBlank(link)) {
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        PackageManager packageManager = mActivity.getPackageManager();
                        // Returns null when the package is not installed or has no launcher
                        // activity, which leads to the store fallback.
                        Intent intent = packageManager.getLaunchIntentForPackage(mangaworldPackage);
                        if (intent == null) {
                            try {
                                // The market scheme is tried first. startActivitySafely does not
                                // catch ActivityNotFoundException, so when no app handles that
                                // scheme, the catch opens the https store page instead.
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mangaworldPackage));
                                startActivitySafely(mActivity, intent);
                            } catch (ActivityNotFoundException anfe) {
                                String myAppURL = "https://play.google.com/store/apps/details?id=" + mangaworldPackage;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myAppURL));
                                startActivitySafely(mActivity, intent);
                            }
                        } else {
                            startActivitySafely(mActivity, intent);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Delegates to the fragment; the false argument is passed through unchanged.
            if (item.iconRes == R.drawable.db_icon) { // DATABASE
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.cleanData(false);
                });
            }

            // Asks for confirmation. On yes, ANIME-SOURCE is removed from the "RootInfo"
            // preferences and Root is restarted, so it starts with no saved source.
            if (item.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) { // Switch Source
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AlertDialog builder = new AlertDialog.Builder(mActivity).create();
                    builder.setMessage(mActivity.getString(R.string.msg_change_source));
                    builder.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (dialog, which) -> {
                        dialog.dismiss();
                        mActivity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        // CLEAR_TASK together with NEW_TASK discards the current task's
                        // activities, so Back cannot return to this settings screen; finish()
                        // closes this activity as well.
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivitySafely(mActivity, intent);
                        mActivity.finish();
                    });
                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
                    builder.show();
                });
            }


            // Lists the stored "BLOCK" entries in a multi-choice dialog with every entry
            // pre-checked. Unchecking an entry and pressing OK removes it from the stored list.
            if (item.iconRes == R.drawable.block_icon) { // BLOCK

                holder.itemView.setOnClickListener(v -> {

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                    dialog.setTitle(mActivity.getString(R.string.setting_block));
                    String[] results = AppHelper.getInstance().getSettingsStore(mActivity).getList("BLOCK").toArray(new String[0]);
                    Arrays.sort(results);
                    // Parallel to the sorted results array: index i in both arrays refers to the
                    // same entry, and the dialog callback flips checkedItems[which].
                    final boolean[] checkedItems = new boolean[results.length];
                    Arrays.fill(checkedItems, true);

                    dialog.setMultiChoiceItems(results, checkedItems, (dialog1, which, isChecked) -> checkedItems[which] = isChecked);
                    dialog.setPositiveButton("OK", (dialog12, which) -> {
                        // The list is read again from the store and entries are removed by value,
                        // so the sorting applied for display does not matter. Example: stored [b,
                        // a] is shown as [a, b]; unchecking index 0 removes "a".
                        ArrayList<String> blocks = AppHelper.getInstance().getSettingsStore(mActivity).getList("BLOCK");
                        for (int i = 0; i <checkedItems.length; i++) {
                            if (!checkedItems[i]) {
                                blocks.remove(results[i]);
                            }
                        }
                        AppHelper.getInstance().getSettingsStore(mActivity).putList("BLOCK", blocks);
                        // Writes the remaining count as text into the row at index 12, then
                        // rebinds the clicked row's position.
                        menuItems.get(12).value = blocks.size() + "";
                        notifyItemRangeChanged(position, 1);
                    });
                    dialog.setNegativeButton("Cancel", (dialog13, which) -> dialog13.dismiss());

                    AlertDialog alert = dialog.create();
                    alert.show();
                });
            }


            // Installs detected by AppHelper.isPlayStoreInstall get the app's store page, through
            // the market scheme with an https fallback. Any other install opens a fixed web
            // address instead.
            if (item.iconRes == R.drawable.rating_icon) { // RATING
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String packageName = mActivity.getPackageName();
                    if (AppHelper.isPlayStoreInstall(packageName)) {
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=apps")));
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            // Tries to share the installed APK itself, read from sourceDir, together with a
            // subject and a download text. Any Throwable in that path falls back to a plain-text
            // share carrying the same subject and text.
            if (item.iconRes == R.drawable.share_icon) { // SHARE
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        String folder = mActivity.getApplicationInfo().sourceDir;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");

                        Uri uriFile;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String providerName = "com.animeworldapp.one.provider";
                            // The authority must match a FileProvider declared with a path that
                            // covers sourceDir; otherwise getUriForFile throws
                            // IllegalArgumentException and the text-only share runs.
                            uriFile = FileProvider.getUriForFile(mActivity, providerName, new File(folder));
                        } else {
                            uriFile = Uri.fromFile(new File(folder));
                        }
                        share.putExtra(Intent.EXTRA_STREAM, uriFile);
                        // Lets the receiving app read the content URI without holding storage
                        // permission.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivitySafely(mActivity, Intent.createChooser(share, "Share app via"));
                    } catch (Throwable e) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-download.example");
                        startActivitySafely(mActivity, Intent.createChooser(share, "Share app via"));
                    }
                });
            }

            if (item.iconRes == R.drawable.more_icon) { // MORE APPS
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl)));
                });
            }

            if (item.iconRes == R.drawable.ads_icon) { // REMOVE ADS
                // Wired only while ads are not disabled; otherwise the row keeps the null click
                // listener set at the top and does nothing.
                if (!AdsManager.disabled) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.removeAds();
                    });
                }
            }

            if (item.iconRes == R.drawable.consent_icon) { // CONSENT
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AdsManager.warmUp(mActivity);
                });
            }


            // Shows the info text, an info button and a spinner of storage paths; picking a new
            // path switches storage and may move existing data.
            if (item.iconRes == R.drawable.storage_icon) { // STORAGE
                holder.storageInfo.setText(item.info);

                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // Shows AppHelper.defaultStoragePath as it stands at the moment of the tap,
                    // not as it was at bind time.
                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });

                // Show directory list
                if (AppHelper.storageVolumes.size() == 0)
                    AppHelper.storageVolumes = StorageUtils.getVolumes(mActivity);

                // Builds one spinner choice per cached volume and selects the one whose path
                // matches the current storage path exactly; contentEquals is case-sensitive.
                int s = AppHelper.storageVolumes.size();
                String[] volumePaths = new String[s];
                int iSelected = -1;
                String curSelectionPath = AppHelper.getCurrentStoragePath(mActivity, true);
                for (int i = 0; i < AppHelper.storageVolumes.size(); i++) {
                    volumePaths[i] = AppHelper.storageVolumes.get(i).getPath();
                    if (curSelectionPath != null && curSelectionPath.contentEquals(volumePaths[i])) {
                        iSelected = i;
                    }
                }

                // The current path is not one of the volumes: append it as an extra choice
                if (iSelected == -1 && curSelectionPath != null) {
                    // Example: with two volumes and a current path on neither, there are three
                    // choices, the current path comes last and iSelected becomes 2.
                    String[] temp = new String[volumePaths.length + 1];
                    for(int i = 0; i < volumePaths.length; i++)
                        temp[i] = volumePaths[i];
                    volumePaths = temp;
                    volumePaths[volumePaths.length - 1] = curSelectionPath;
                    iSelected = volumePaths.length - 1;
                }
                // With no current path and no match, the first choice is selected.
                if (iSelected < 0)
                    iSelected = 0;

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, volumePaths);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The selection is set before the listener is attached, and iItemSelected is set
                // to the same index, so the selection callback the spinner delivers for it returns
                // early instead of switching storage.
                holder.spinner.setSelection(iSelected, false);
                iItemSelected = iSelected;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Skips repeat selections of the active index, including the first
                        // callback after binding.
                        if (position == iItemSelected) return;
                        // The old path is captured before selectStorageVolume runs, so
                        // confirmTransfer can compare it with AppHelper.defaultStoragePath as it stands
                        // afterwards.
                        String oldPath = AppHelper.defaultStoragePath;
                        // Only indexes inside storageVolumes map to real volumes. The appended
                        // current-path choice sits at index size(), so picking it sets row 10's
                        // info to "Not Available!".
                        if (position < AppHelper.storageVolumes.size() && position >= 0) {
                            StorageUtils.StorageVolume selectedVolume = AppHelper.storageVolumes.get(position);
                            // A removable volume is never selected: a message is shown and row 10
                            // is rebound, with storage left unchanged.
                            if (selectedVolume.removable) {
                                AlertDialog builder = new AlertDialog.Builder(mActivity).create();
                                builder.setMessage(mActivity.getString(R.string.msg_sdcard));
                                builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog, which1) -> dismissDialog(dialog, which1));
                                builder.show();
                                notifyItemChanged(10);
                            }
                            else {
                                // Storage switches at once, before any confirmation, so
                                // defaultStoragePath already points at the new volume when the
                                // dialog appears. The transfer dialog shows only when row 9's
                                // value does not start with "0"; for example "0" skips it and
                                // "120" shows it.
                                AppHelper.selectStorageVolume(mActivity, selectedVolume);
                                AppHelper.trackAction(mActivity, "AnimeThai_DL", "AnimeThai_CV");
                                if (!menuItems.get(9).value.startsWith("0")) {
                                    AlertDialog builder = new AlertDialog.Builder(mActivity).create();
                                    builder.setMessage(mActivity.getString(R.string.msg_change_storage));
                                    // Yes moves the data from the captured oldPath; No keeps the
                                    // new volume without moving anything and records the new
                                    // position.
                                    builder.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (dialog, which) -> confirmTransfer(oldPath, position, dialog, which));
                                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialog, which) -> cancelTransfer(position, dialog, which));
                                    builder.show();
                                } else {
                                    AppHelper.getInstance().getRootActivity(mActivity).runOnUiThread(() -> refreshFragment());
                                }
                            }
                        } else {
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }

                    private void dismissDialog(DialogInterface dialog, int which1) {
                        dialog.dismiss();
                    }

                    // Measures the old directory and checks free space with that size. Too little
                    // space reverts to the volume at iItemSelected and shows a failure dialog
                    // whose dismissal reloads the list. Otherwise a blocking progress dialog is
                    // shown and the copy runs on a background thread.
                    private void confirmTransfer(String oldPath, int position, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        File src = new File(oldPath);
                        long size = 0;
                        // When the old directory is missing, size stays 0 and the worker thread
                        // skips the copy because src does not exist.
                        if (src.exists()) {
                            size = FileUtils.sizeOfDirectory(src);
                        }
                        if (!AppHelper.getInstance().hasFreeSpace(size)) {
                            // Not enough room: return to the volume that still holds the data.
                            if (iItemSelected >= 0 && iItemSelected < AppHelper.storageVolumes.size()) {
                                AppHelper.selectStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                AppHelper.trackAction(mActivity, "AnimeThai_DL", "AnimeThai_CV");
                            }
                            mActivity.runOnUiThread(() -> {
                                AlertDialog dialog1 = new AlertDialog.Builder(mActivity).create();
                                dialog1.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                                dialog1.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                                dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog11, which1) -> dismissAndRefresh(dialog11, which1));
                                dialog1.show();

                            });
                            return;
                        }
                        // Neither indeterminate nor cancelable, so the dialog blocks input until
                        // finishTransfer dismisses it on the UI thread.
                        ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer), mActivity.getString(R.string.msg_wait), false, false);
                        // Move the downloaded data to the new storage in the background
                        final boolean[] failed = {false};
                        new Thread(() -> {
                            try {
                                // Copies only when the new path differs from oldPath, ignoring
                                // case, and the old data exists. Deletion follows the copy, so a
                                // failed copy leaves the old data in place.
                                if (!oldPath.equalsIgnoreCase(AppHelper.defaultStoragePath) && src.exists()) {
                                    FileUtils.copyDirectory(src, new File(AppHelper.defaultStoragePath));
                                    FileUtils.deleteDirectory(src);
                                }
                            } catch (Exception e) {
                                failed[0] = true;
                                // The copy failed: return to the volume that still holds the data.
                                if (iItemSelected >= 0 && iItemSelected < AppHelper.storageVolumes.size()) {
                                    AppHelper.selectStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                    AppHelper.trackAction(mActivity, "AnimeThai_DL", "AnimeThai_CV");
                                }
                                // Toasts must be shown on the UI thread; the worker thread only
                                // posts the error display.
                                mActivity.runOnUiThread(() -> showTransferError(e));
                                e.printStackTrace();
                            } finally {
                                // The new position is recorded only after a successful copy.
                                mActivity.runOnUiThread(() -> finishTransfer(progress, failed[0] ? iItemSelected : position));
                            }
                        }).start();
                    }

                    // Dismisses the no-space dialog and then reloads the list so it shows the
                    // reverted storage.
                    private void dismissAndRefresh(DialogInterface dialog11, int which1) {
                        dialog11.dismiss();
                        mActivity.runOnUiThread(() -> refreshAfterDialog());
                    }

                    private void refreshAfterDialog() {
                        mFragment.refreshData();
                    }

                    // Shows a toast only when the exception carries a message; otherwise the
                    // failure shows only through the reverted storage.
                    private void showTransferError(Exception e) {
                        if (e.getLocalizedMessage() != null) {
                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // On failure the caller passes the old iItemSelected, so the recorded index
                    // changes only after a transfer that completed without exception.
                    private void finishTransfer(ProgressDialog progress, int position) {
                        progress.dismiss();
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    // Declining the move leaves the already selected new volume active and only
                    // reloads the list and records the index.
                    private void cancelTransfer(int position, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppHelper.getInstance().getRootActivity(mActivity).runOnUiThread(() -> refreshAndSelect(position));
                    }

                    private void refreshAndSelect(int position) {
                        mFragment.refreshData();
                        iItemSelected = position;
                    }

                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        //  Do Nothing
                    }
                });
            }


            // The stored default screen is the position in this five-entry array: 0 home, 1
            // favorite, 2 follow, 3 download, 4 recent. Reordering the array changes what the
            // stored indexes mean.
            if (item.iconRes == R.drawable.defaultscreen_icon) { // DEFAULT SCREEN
                holder.spinner.setVisibility(View.VISIBLE);
                // Cleared before the adapter and selection are set, so a listener left over from a
                // recycled holder does not fire for this row.
                holder.spinner.setOnItemSelectedListener(null);

                // Create an ArrayAdapter using the string array and a default spinner layout
                String[] menuTitles = {mActivity.getString(R.string.menu_home), mActivity.getString(R.string.menu_favorite),mActivity.getString(R.string.menu_follow), mActivity.getString(R.string.menu_download),mActivity.getString(R.string.menu_recent)};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, menuTitles);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // getDefaultScreen has to return a value from 0 to 4 to match the five titles.
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }


            // Picking a different theme stores its index, applies it, sets AppHelper.restartFlag
            // and recreates AppHelper's current activity.
            if (item.iconRes == R.drawable.theme_icon) { // THEME
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String[] themeNames = AppHelper.getThemeNames(mActivity);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, themeNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Comparing with the stored index keeps a selection callback for the theme
                        // already in use from recreating the activity again.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != position) {
                            AppHelper.getInstance().setThemeIndex(mActivity, position);
                            AppHelper.applyTheme(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.restartFlag = 5;
                            AppHelper.getInstance().getActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            // The switch is set from the stored value before its listener is attached, so showing
            // the saved state does not write it back.
            if (item.iconRes == R.drawable.adult_icon) { // ADULT CONTENT

                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);

                holder.switchButton.setChecked(AppHelper.getInstance().isAdultEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultEnabled(mActivity, isChecked);
                });
            }


            // Any stored value other than sensor landscape or sensor portrait is shown as the
            // "both" button.
            if (item.iconRes == R.drawable.orientation_icon) { // ORIENTATION SETTING
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                int iOrientation = AppHelper.getInstance().getOrientationPref(mActivity);
                switch (iOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    default:
                        holder.segmentControl.check(R.id.btnBoth);
                }
                holder.segmentControl.setVisibility(View.VISIBLE);

                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);
                    if (checkedId == R.id.btnLandscape) {
                        AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        if (checkedId == R.id.btnPortrait) {
                            AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (checkedId == R.id.btnBoth) {
                            AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }
                    // The value read back from the store is applied to the activity, so the screen
                    // rotates as soon as a button is picked.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientationPref(mActivity));
                });
            }


            // Above Android N_MR1 notifications are scheduled or cancelled through MenuData3; on
            // older versions the alarm in NotificationEventReceiver is set or removed. The enabled
            // flag is stored after either path.
            if (item.iconRes == R.drawable.notification_icon) { // NOTIFICATION
                ((RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);

                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MenuData3.getInstance().scheduleNotifications(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            MenuData3.getInstance().cancelNotifications(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppHelper.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }



            // The image button and the row itself open the same donate link.
            if (item.iconRes == R.drawable.donate_icon) { // DONATE
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }



            // The subject carries the source name from the "RootInfo" preferences, an empty string
            // when unset, followed by a fixed version tag.
            if (item.iconRes == R.drawable.mail_icon) { // EMAIL
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                    String sourcename = mActivity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + sourcename + "] v2.12.9");
                    startActivitySafely(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }


            if (item.iconRes == R.drawable.facebook_icon) { // FACEBOOK

                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }


            // Opens AppHelper.privacyUrl in a viewer chosen by the system.
            if (item.iconRes == com.applovin.sdk.R.drawable.privacy_icon) { // PRIVACY
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // ROW CLICK
            if (item.iconRes == R.drawable.adult_icon ||
                    item.iconRes == R.drawable.notification_icon) {
                // Replaces any earlier row click with a click on the switch; performClick toggles
                // it and runs its change listener, so the row and the switch behave the same.
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        // FOR ANDROID TV
        if (AppHelper.isTvMode()) {
            // Set outside the try so it is applied even when row setup failed. A focused row turns
            // light gray; on losing focus it gets back the background that binding gave that kind
            // of row.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else if (item.iconRes == 0) {
                    v.setBackgroundResource(R.drawable.transparent);
                } else if (item.iconRes == R.drawable.ic_mangaworld) {
                    v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because the RecyclerView attaches the view itself; the parent only
        // supplies layout params.
        View view = layoutInflater.inflate(layoutResourceId, parent, false);



        return new SettingHolder(mActivity, view);
    }

    /**
     * Logs a fixed marker message, returns on a null intent and otherwise starts the activity.
     * ActivityNotFoundException is not caught here, so callers' catch blocks can try a fallback
     * intent.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");

        if (intent == null)
            return;
        activity.startActivity(intent);
    }
}
