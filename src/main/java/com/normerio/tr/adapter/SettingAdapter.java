/*
 * Binds a RecyclerView of settings rows, each a SettingItem, and gives each row its behaviour by
 * matching the item's iconRes against known drawable ids, so the icon also serves as the row's
 * kind. onBindViewHolder first clears old listeners and resets widget visibility. It then runs
 * through a chain of independent checks that show a switch, spinner, segment control or button and
 * attach handlers; rows with iconRes 0 become blank section headers. Handlers read and write app
 * state through AppHelper's settings, launch activities through startActivitySafely, and call back
 * into the owning SettingFragment to refresh, clean data or remove ads. The storage row's spinner
 * shares the iItemSelected field with a transfer flow that may move the data folder to another
 * volume on a background thread, and several handlers edit menuItems entries at fixed positions
 * before asking for a rebind.
 */
package com.normerio.tr.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.normerio.module.SettingHolder;
import com.normerio.StorageUtils;
import com.normerio.tr.activity.SettingFragment;
import com.normerio.tr.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.SettingItem;
import app.core.AnimeRepository;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * getItemViewType is not overridden, so every row, header or not, uses the same holder layout, and
 * binding decides which widgets show.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Owning screen; the handlers call its cleanData, removeAds and refreshData.
     */
    private SettingFragment mFragment;
    /**
     * Context for the dialogs, toasts, preferences and activity launches made by the row handlers.
     */
    private Activity mActivity;
    /**
     * Index, among the storage spinner's entries, of the volume now in use. It is set on each bind
     * of the storage row and after a transfer or a declined transfer. onItemSelected ignores a
     * pick equal to it. After a failed or refused transfer it is the index whose volume is put
     * back.
     */
    private int iItemSelected = 0;
    /**
     * The list passed in is stored as is, so handlers edit entries in place (value, info) and then
     * request a rebind to show the edit.
     */
    private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row in onCreateViewHolder, headers included.
     */
    private int layoutResourceId;

    /**
     * No views are built here; rows are created lazily by onCreateViewHolder and filled by
     * onBindViewHolder.
     */
    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItem) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItem;
    }

    @Override
    public int getItemCount() {
        // Header rows are ordinary entries with iconRes 0, so they are counted too.
        return menuItems.size();
    }


    /**
     * Header rows, those with iconRes 0, report false, and every row with an icon reports true. A
     * position outside the list throws from get.
     */
    public boolean isEnabled(int position) {
        SettingItem item = menuItems.get(position);
        return item.iconRes != 0;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int pos) {
        // Guards a stale position, for example a rebind requested after the list shrank, instead
        // of letting get throw.
        if (pos >= menuItems.size()) {
            return;
        }
        final SettingItem item = menuItems.get(pos);
        // A null entry leaves the holder exactly as it was last bound.
        if (item == null) {
            return;
        }
        // Any exception while binding is printed and swallowed, so one bad row stays partly bound
        // instead of crashing the list. The TV focus handling after the try still runs.
        try {
            // Holders are recycled, so the previous row's click and switch listeners are removed
            // first; otherwise a header could keep another row's action. Clearing the switch
            // listener before any setChecked also keeps the restored state from firing an old
            // handler.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // iconRes 0 marks a section header: every widget is hidden and only the transparent
            // background remains.
            if (item.iconRes == 0) {
                // new section.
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
                // Content rows start with all optional controls INVISIBLE rather than GONE, so
                // they keep their layout space. The type checks below make the needed control
                // VISIBLE.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(item.iconRes);
                holder.itemTitle.setText(item.title);
                holder.itemValue.setText(item.value);

                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // Row that opens another app. A stored JSON config, looked up by AppHelper.keyPrefix
            // plus the default package name, may replace the package and supply a weblink. A
            // non-blank weblink is opened with ACTION_VIEW and ends the click. Otherwise the
            // package is launched if it can be, and if not its store page is opened.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view -> {
                    // Every clickable row plays a 500 ms shake on the tapped view before acting.
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String appKey = AppHelper.keyPrefix + "com.mangaworld.appworld5";
                    String jsonConfig = AppHelper.readConfig(appKey);
                    String pkg = "com.mangaworld.appworld5";
                    if (!AppHelper.isBlank(jsonConfig)) {
                        try {
                            JSONObject configObj = new JSONObject(jsonConfig);
                            pkg = configObj.getString("package");
                            String weblink = configObj.getString("weblink");
                            if (!AppHelper.isBlank(weblink)) {
                                startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                                return;
                            }
                        } catch (Throwable ignore) {
                            // A malformed config or a missing key is printed and ignored, and the
                            // launch path below runs. If "package" was read but "weblink" is
                            // missing, the package from the config is still used.
                            ignore.printStackTrace();
                        }
                    }
                    try {
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(pkg);
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity, so the store page is shown instead.
                        if (intent == null) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                                SettingAdapter.startActivitySafely(mActivity, intent);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                // startActivity throws ActivityNotFoundException when nothing
                                // handles the market: scheme, for example when there is no store
                                // app, so the web store page is tried next.
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                                SettingAdapter.startActivitySafely(mActivity, intent);
                            }
                        } else {
                            SettingAdapter.startActivitySafely(mActivity, intent);
                        }
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                });
            }

            // Clean-data row; what cleanData(false) removes is decided by the fragment.
            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.cleanData(false);
                });
            }

            // Source-change row: after confirmation the stored ANIME-SOURCE preference is removed
            // and Root is restarted in a fresh task.
            if (item.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    // Yes clears the source choice and restarts, and No only closes the dialog.
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        SharedPreferences prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already lack the key when Root starts and reads them.
                        prefs.edit().remove("ANIME-SOURCE").apply();
                        // CLEAR_TASK together with NEW_TASK drops every activity in the task, so
                        // Root starts alone; finish then closes this activity as well.
                        Intent intent = new Intent(mActivity, Root.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        SettingAdapter.startActivitySafely(mActivity, intent);
                        mActivity.finish();
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
                    alertDialog.show();
                });
            }

            // Block-list row: shows every stored BLOCK entry, sorted and pre-checked, and pressing
            // OK removes each unchecked entry. Nothing can be added here.
            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.setting_block));
                    final String[] animes = AppHelper.settings().listStore(mActivity).getList("BLOCK").toArray(new String[0]);
                    // The sorted copy only drives the dialog. Removal is by value, so the stored
                    // list keeps its own order. With duplicate names, each unchecked line removes
                    // one occurrence.
                    Arrays.sort(animes);
                    // checked is indexed like animes, and the multi-choice listener keeps it in
                    // step with the dialog's ticks.
                    final boolean[] checked = new boolean[animes.length];
                    Arrays.fill(checked, true);
                    builder.setMultiChoiceItems(animes, checked, (dialogInterface, which, isChecked) -> {
                        checked[which] = isChecked;
                    });
                    builder.setPositiveButton("OK", (dialogInterface, which) -> {
                        // The list is read again when OK is pressed rather than reused from when
                        // the dialog opened.
                        ArrayList<String> blocks = AppHelper.settings().listStore(mActivity).getList("BLOCK");
                        for (int i = 0; i < checked.length; i++) {
                            if (!checked[i]) {
                                blocks.remove(animes[i]);
                            }
                        }
                        AppHelper.settings().listStore(mActivity).putList("BLOCK", blocks);
                        // The new count goes into entry 12 of menuItems, while the rebind targets
                        // pos, the clicked row. For example, 5 stored entries with 2 unchecked
                        // stores 3.
                        menuItems.get(12).value = "" + blocks.size();
                        SettingAdapter.this.notifyItemRangeChanged(pos, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.dismiss());
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                });
            }

            // Rating row: AppHelper.isInstalled on this app's own package chooses between the
            // store page (market: first, then the web page if nothing handles market:) and a fixed
            // other page.
            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    final String appPackageName = mActivity.getPackageName();
                    boolean installed = AppHelper.isInstalled(appPackageName);
                    if (installed) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                            SettingAdapter.startActivitySafely(mActivity, intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            SettingAdapter.startActivitySafely(mActivity, intent);
                        }
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=sample"));
                            SettingAdapter.startActivitySafely(mActivity, intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            // Share row: sends this app's own installed APK, located through sourceDir, through a
            // chooser.
            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        File apkFile = new File(mActivity.getApplicationInfo().sourceDir);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://downloads.example");
                        Uri uri = Build.VERSION.SDK_INT >= 24
                                ? FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", apkFile)
                                : Uri.fromFile(apkFile);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        SettingAdapter.startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
                    } catch (Throwable ignored) {
                        // Any failure, such as the provider not covering that path, falls back to
                        // sharing only the subject and text.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://downloads.example");
                        SettingAdapter.startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    SettingAdapter.startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl)));
                });
            }

            // The ads row gets a click action only while AdsManager.disabled is false; otherwise
            // it is shown but does nothing when tapped.
            if (item.iconRes == R.drawable.ads_icon && !AdsManager.disabled) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }

            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AdsManager.warmUp(mActivity);
                });
            }

            // Storage row: the spinner lists each known volume path. When the current path matches
            // none of them, it is added as one extra last entry. The current path is selected.
            if (item.iconRes == R.drawable.storage_icon) {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // The info button shows the current default storage path as a toast.
                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });
                // prepare storage data
                if (AppHelper.storageVolumes.size() == 0) {
                    // Volumes are queried once and cached in AppHelper.storageVolumes, and later
                    // binds reuse the cached list.
                    AppHelper.storageVolumes = StorageUtils.getStorageVolumes(mActivity);
                }
                // nWrittable counts the cached volumes; rgData grows by one below only when the
                // current path is not among them.
                int nWrittable = AppHelper.storageVolumes.size();
                String[] rgData = new String[nWrittable];
                // i starts at -1 because it is pre-incremented before each path is stored.
                int i = -1, iStorageHistory = -1;
                String devicePath = AppHelper.getStoragePath(mActivity, true);
                for (StorageUtils.StorageVolume sv : AppHelper.storageVolumes) {
                    rgData[++i] = sv.getPath();
                    // A volume whose path equals the current storage path marks the entry to
                    // select; if several match, the last one wins.
                    if (devicePath != null && devicePath.contentEquals(rgData[i])) {
                        iStorageHistory = i;
                    }
                }
                // Example: two volumes and a current path on neither gives three entries, with the
                // path last and index 2 selected. With a null current path and no match, index 0
                // is selected.
                if (iStorageHistory == -1 && devicePath != null) {
                    final String[] desktopData = new String[nWrittable + 1];
                    for (int j = 0; j < nWrittable; j++) {
                        desktopData[j] = rgData[j];
                    }
                    desktopData[nWrittable] = devicePath;
                    iStorageHistory = nWrittable;
                    rgData = desktopData;
                }
                if (iStorageHistory < 0) {
                    iStorageHistory = 0;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, rgData);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                // LEFT_OF keeps the title from running under the spinner. The rule is added to the
                // title's own layout params on each bind of this row.
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(iStorageHistory, false);
                // iItemSelected is set before the listener is attached, so a report of the entry
                // already in use is ignored by onItemSelected.
                SettingAdapter.this.iItemSelected = iStorageHistory;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        if (position == SettingAdapter.this.iItemSelected) {
                            return; // refuse to change self.
                        }
                        // Read before setStorageVolume runs, so it names the folder in use before
                        // this change; the transfer copies from it.
                        final String oldLocation = AppHelper.defaultStoragePath;
                        // Positions at or past the volume count belong to the extra current-path
                        // entry. Choosing it changes nothing and only marks entry 10's info as
                        // unavailable.
                        if (position >= AppHelper.storageVolumes.size() || position < 0) {
                            // not a known storage volume
                            SettingItem currentItem = SettingAdapter.this.menuItems.get(10);
                            currentItem.info = "Not Available!";
                            SettingAdapter.this.notifyItemChanged(10);
                        } else {
                            final StorageUtils.StorageVolume volume = AppHelper.storageVolumes.get(position);
                            // Only non-removable volumes are applied. A removable one shows a
                            // notice and rebinds entry 10, and iItemSelected is left unchanged.
                            if (!volume.removable) {
                                // The volume is applied and the caches reset before the user is
                                // asked about moving data, so answering No still keeps the new
                                // volume.
                                AppHelper.setStorageVolume(mActivity, volume);
                                AppHelper.resetCache(mActivity, "AnimeTurkish_DL", "AnimeTurkish_CV");
                                // Transfer data to new storage
                                if (SettingAdapter.this.menuItems.get(9).value.startsWith("0")) {
                                    // Transfer nothing! Just update the storage info.
                                    AppHelper.settings().getUiActivity(mActivity).runOnUiThread(() -> refreshWithoutTransfer());
                                } else {
                                    // Yes sizes the old folder and copies it if there is room. No
                                    // keeps the new volume without moving data and records it as
                                    // selected.
                                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                    alertDialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
                                            (dialogInterface, i) -> startTransfer(oldLocation, position, dialogInterface, i));
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no),
                                            (dialogInterface, i) -> revertSelection(position, dialogInterface, i));
                                    alertDialog.show();
                                }
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                                alertDialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialogInterface, i) -> dismissDialog(dialogInterface, i));
                                alertDialog.show();
                                SettingAdapter.this.notifyItemChanged(10);
                            }
                        }
                    }

                    private void refreshWithoutTransfer() {
                        // Only reloads the fragment's data; on this path iItemSelected is not
                        // updated.
                        SettingAdapter.this.mFragment.refreshData();
                    }

                    // The old directory is sized here on the UI thread; a missing directory counts
                    // as 0 bytes. If space is short, the data stays in place and the old volume,
                    // still held by iItemSelected, is selected again.
                    private void startTransfer(String oldLocation, int position, DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        File file = new File(oldLocation);
                        long outSize = file.exists() ? FileUtils.sizeOfDirectory(file) : 0;
                        if (!AppHelper.settings().hasEnoughSpace(outSize)) {
                            // The bound check skips restoring when iItemSelected is the extra
                            // current-path entry, which has no volume object; the new volume then
                            // stays in place.
                            if (SettingAdapter.this.iItemSelected < AppHelper.storageVolumes.size()) {
                                AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(SettingAdapter.this.iItemSelected));
                                AppHelper.resetCache(mActivity, "AnimeTurkish_DL", "AnimeTurkish_CV");
                            }
                            SettingAdapter.this.mActivity.runOnUiThread(() -> showNotEnoughSpaceDialog());
                        } else {
                            // The progress dialog cannot be cancelled; only finishTransfer closes
                            // it.
                            ProgressDialog dialog = ProgressDialog.show(SettingAdapter.this.mActivity, SettingAdapter.this.mActivity.getString(R.string.msg_tranfer), SettingAdapter.this.mActivity.getString(R.string.msg_wait), false, false);
                            // The copy runs on a plain thread so the UI stays responsive, and all
                            // UI work after it is posted back with runOnUiThread.
                            new Thread(() -> copyStorageInBackground(oldLocation, dialog, position)).start();
                        }
                    }

                    private void copyStorageInBackground(String oldLocation, ProgressDialog dialog, int position) {
                        // A one-element array, because the lambda in finally must read a value
                        // that the catch block sets.
                        final boolean[] failed = {false};
                        try {
                            File oldFile = new File(oldLocation);
                            // Nothing is copied when the old path equals the new one, ignoring
                            // case, or when the old folder is missing. The old folder is deleted
                            // only after copyDirectory returns.
                            if (!oldLocation.equalsIgnoreCase(AppHelper.defaultStoragePath) && oldFile.exists()) {
                                FileUtils.copyDirectory(oldFile, new File(AppHelper.defaultStoragePath));
                                FileUtils.deleteDirectory(oldFile);
                            }
                        } catch (Exception e) {
                            // Marks the run as failed and restores the volume at iItemSelected,
                            // with the same bound check as in startTransfer.
                            failed[0] = true;
                            if (SettingAdapter.this.iItemSelected < AppHelper.storageVolumes.size()) {
                                AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(SettingAdapter.this.iItemSelected));
                                AppHelper.resetCache(mActivity, "AnimeTurkish_DL", "AnimeTurkish_CV");
                            }
                            // Toasts must be shown from the UI thread, so the error is posted
                            // there.
                            SettingAdapter.this.mActivity.runOnUiThread(() -> showErrorToast(e));
                            e.printStackTrace();
                        } finally {
                            // This runs in finally, so the dialog is dismissed on success and
                            // failure alike. The new index is recorded only after a successful copy.
                            SettingAdapter.this.mActivity.runOnUiThread(() -> finishTransfer(dialog, failed[0] ? SettingAdapter.this.iItemSelected : position));
                        }
                    }

                    private void showErrorToast(Exception e) {
                        // A null message shows no toast; the stack trace is still printed by the
                        // caller.
                        if (e.getLocalizedMessage() != null) {
                            Toast.makeText(SettingAdapter.this.mActivity,
                                    "ERROR: " + e.getLocalizedMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    private void finishTransfer(ProgressDialog dialog, int position) {
                        // Receives iItemSelected after a failure, which leaves the field as it
                        // was, or the new position after a success.
                        dialog.dismiss();
                        SettingAdapter.this.mFragment.refreshData();
                        SettingAdapter.this.iItemSelected = position;
                    }

                    private void revertSelection(int position, DialogInterface dialogInterface, int i) {
                        // Keeps the newly applied volume: it only reloads the fragment and records
                        // position as selected, without moving any data.
                        dialogInterface.dismiss();
                        AppHelper.settings().getUiActivity(SettingAdapter.this.mActivity)
                                .runOnUiThread(() -> refreshAndSelect(position));
                    }

                    private void refreshAndSelect(int position) {
                        SettingAdapter.this.mFragment.refreshData();
                        SettingAdapter.this.iItemSelected = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                    private void showNotEnoughSpaceDialog() {
                        // Shown after the previous volume was put back; OK reloads the fragment so
                        // the list reflects that volume.
                        AlertDialog alertDialog = new AlertDialog.Builder(SettingAdapter.this.mActivity).create();
                        alertDialog.setTitle(SettingAdapter.this.mActivity.getString(R.string.msg_transfer_fail));
                        alertDialog.setMessage(SettingAdapter.this.mActivity.getString(R.string.msg_not_enough_sd));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialogInterface, i) -> dismissAndRefresh(dialogInterface, i));
                        alertDialog.show();
                    }

                    private void dismissAndRefresh(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        SettingAdapter.this.mActivity.runOnUiThread(() -> refreshAfterTransfer());
                    }

                    private void refreshAfterTransfer() {
                        SettingAdapter.this.mFragment.refreshData();
                    }

                    private void dismissDialog(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }

            // Default-screen row: five fixed choices whose spinner index is stored as is, so their
            // order must match what getDefaultScreen and setDefaultScreen expect.
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before setAdapter and setSelection, so a selection
                // change made while rebuilding is not reported to a listener from an earlier bind.
                holder.spinner.setOnItemSelectedListener(null);
                final String[] rgData = new String[]{
                        mActivity.getString(R.string.menu_home),
                        mActivity.getString(R.string.menu_favorite),
                        mActivity.getString(R.string.menu_follow),
                        mActivity.getString(R.string.menu_download),
                        mActivity.getString(R.string.menu_recent)
                };
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, rgData);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.settings().getDefaultScreen(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Every reported selection is saved, including one equal to the stored
                        // index.
                        AppHelper.settings().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                // Theme names come from AppHelper, and a spinner index is the same number as the
                // stored theme index.
                final String[] rgData = AppHelper.getThemeNames(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, rgData);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.settings().getThemeIndex(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Only a changed index is saved, applied and followed by recreate;
                        // reselecting or reporting the theme already in use does nothing.
                        if (AppHelper.settings().getThemeIndex(mActivity) != position) {
                            AppHelper.settings().setThemeIndex(mActivity, position);
                            AppHelper.applyTheme(mActivity, AppHelper.settings().getThemeIndex(mActivity));
                            AppHelper.restartFlag = 5;
                            // recreate is called on AppHelper's current activity, which need not
                            // be mActivity.
                            AppHelper.settings().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            if (item.iconRes == R.drawable.adult_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // The checked state is restored while no listener is attached (cleared at the
                // start of binding), and the handler is set only afterwards, so binding itself
                // never writes the setting.
                holder.switchButton.setChecked(AppHelper.settings().isAdultEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                    AppHelper.settings().setAdultEnabled(mActivity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                final int requested = AppHelper.settings().getOrientation(mActivity);
                // The stored orientation maps to one of three buttons; any value other than sensor
                // landscape or sensor portrait shows Both.
                switch (requested) {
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
                holder.segmentControl.setOnCheckedChangeListener((radioGroup, i) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(radioGroup);
                    // The chosen button is stored, then the stored value is read back and applied
                    // to this activity right away. An id matching none of the buttons stores
                    // nothing but still reapplies the stored value.
                    if (i == R.id.btnLandscape)
                        AppHelper.settings().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else if (i == R.id.btnPortrait)
                        AppHelper.settings().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (i == R.id.btnBoth)
                        AppHelper.settings().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mActivity.setRequestedOrientation(AppHelper.settings().getOrientation(mActivity));
                });
            }

            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.settings().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(compoundButton);
                    // Turning the switch on schedules work and turning it off cancels it. Sync
                    // jobs are used above API 25 (N_MR1) and an alarm on older versions.
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            AnimeRepository.getInstance().scheduleSyncJob(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            AnimeRepository.getInstance().cancelSyncJobs(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    // If scheduling throws, this line is not reached and the stored flag keeps its
                    // old value.
                    AppHelper.settings().setNotificationsEnabled(mActivity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.donate_icon) {
                // The image button and the whole row both open AppHelper.donateUrl, so either tap
                // works.
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@mail.example", null));

                    SharedPreferences prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                    String sourceName = prefs.getString("ANIME-SOURCE-NAME", "");

                    // The subject tags the stored source name, which is empty when none is stored.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + sourceName + "] v2.12.9");
                    SettingAdapter.startActivitySafely(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }

            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl)));
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                });
            }

            if (item.iconRes == com.applovin.sdk.R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        SettingAdapter.startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl)));
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                });
            }

            // Placed after the other checks so it replaces any click listener set above. Tapping
            // these rows toggles the switch through performClick, which fires the switch's change
            // handler.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon) {
                holder.itemView.setOnClickListener(view -> holder.switchButton.performClick());
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        // Outside the try, so it runs even when binding failed. When focus is lost, the background
        // goes back to what binding chose for the row kind: transparent for headers, the tinted
        // colour for the app row, and white otherwise.
        if (AppHelper.isTvMode()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    //highlighted row
                    v.setBackgroundColor(Color.LTGRAY);
                } else if (item.iconRes == 0) {
                    v.setBackgroundResource(R.drawable.transparent);
                } else if (item.iconRes == R.drawable.ic_mangaworld) {
                    v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    //normal row
                    v.setBackgroundColor(Color.WHITE );
                }
            });
        }
    }

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View view = inflater.inflate(layoutResourceId, viewGroup, false);
        return new SettingHolder(mActivity, view);
    }

    public static void startActivitySafely(Activity activity, Intent intent) {
        // Logs a fixed marker line on every call, before the null check.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored. Otherwise startActivity may throw ActivityNotFoundException,
        // which reaches the caller; several handlers catch it to try a fallback.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
