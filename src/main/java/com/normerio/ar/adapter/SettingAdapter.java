/*
 * Renders a settings screen as a RecyclerView list in which each row's controls and click
 * behaviour are chosen by comparing its SettingItem.iconRes with drawable ids. onCreateViewHolder
 * inflates the same layout for every row. onBindViewHolder first clears the recycled holder's
 * listeners and resets visibility, then runs a chain of independent iconRes checks that each wire
 * one kind of row. Actions are passed to the SettingFragment (cleanData, removeAds, refreshData)
 * or to AppHelper preferences and static state. The storage spinner keeps the applied index in the
 * field iItemSelected, which its dialogs and background copy thread update later on the UI thread.
 */
package com.normerio.ar.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import com.normerio.AppHelper;
import com.normerio.Root;
import com.normerio.StorageUtils;
import com.normerio.ar.activity.SettingFragment;
import com.normerio.ar.notifications.NotificationEventReceiver;
import com.normerio.module.SettingHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.SettingItem;
import app.core.SyncClient;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Settings list adapter. Each row's look and behaviour is chosen by comparing item.iconRes with
 * drawable ids. An icon of 0 marks a blank row with no content.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Held by reference, not copied. Click handlers write into the value and info fields of items
     * at fixed indices (9, 10, 12) and then ask for those positions to be rebound.
     */
    private List<SettingItem> menuItems;
    private Activity mActivity;
    /**
     * Layout inflated for every row; the adapter has a single view type.
     */
    private int layoutResourceId;
    /**
     * Receives the cleanData, removeAds and refreshData calls made by the row handlers.
     */
    private SettingFragment mFragment;

    public SettingAdapter(SettingFragment fragment, Activity context,
                          int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = context;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Blank separator rows (iconRes 0) report false and every other row reports true; List.get
     * throws for a position outside the list.
     */
    public boolean isEnabled(int position) {
        SettingItem item = menuItems.get(position);
        return (item.iconRes != 0);
    }

    /**
     * Binding works in three steps: reset the recycled holder, apply the base look (blank or
     * normal), then let every matching iconRes block make its own controls visible and attach
     * listeners. The blocks are separate ifs rather than else-ifs, so adult_icon and
     * notification_icon rows also reach the shared switch-row handler at the end.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // Guards against a stale position arriving after the list has shrunk.
        if (position >= menuItems.size()) {
            return;
        }
        final SettingItem item = menuItems.get(position);
        // A null item returns before the reset below, so the holder keeps whatever the previous
        // bind showed.
        if (item == null) return;
        // Every throwable raised while wiring is caught and printed, so a bad item leaves its row
        // half bound instead of crashing the list; the television focus listener after the try is
        // installed either way.
        try {
            // Holders are recycled, so listeners from the row bound earlier must be dropped. The
            // switch listener is cleared before any setChecked below, so restoring a saved state
            // does not fire the previous row's handler.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // Blank rows hide every child view and use a transparent background.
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
                // Normal rows start with all optional controls hidden; each type block below makes
                // visible only the controls it needs.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);
                holder.itemIcon.setImageResource(item.iconRes);
                holder.itemTitle.setText(item.title);
                holder.itemValue.setText(item.value);

                // INVISIBLE rather than GONE keeps these views' space in the layout, and the title
                // is later anchored LEFT_OF one of them.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }
            // Highlighted promo row. On click, the remote config entry for the default package is
            // read as JSON with "package" and "weblink". A non-empty weblink is opened and the
            // handler returns. getString throws when a key is missing; if "package" was read but
            // "weblink" is absent, the new package name is kept and the launch path below uses it.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String packageName = "com.mangaworld.appworld5";
                    String json = AppHelper.fetchConfig(AppHelper.keyPrefix + packageName);
                    if (!AppHelper.isEmptyString(json)) {
                        try {
                            JSONObject jObj = new JSONObject(json);
                            packageName = jObj.getString("package");
                            String website = jObj.getString("weblink");
                            if (!AppHelper.isEmptyString(website)) {// open weblink
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                                mActivity.startActivity(intent);
                                return;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    // A null launch intent means the package is not installed, so its store page
                    // is opened instead. If no app handles the market scheme, the same page is
                    // opened on the web store; any other failure is only printed.
                    try {// open app via package id
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent == null) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                mActivity.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                mActivity.startActivity(intent);
                            }
                        } else {
                            mActivity.startActivity(intent);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
            // Data-cleaning row; passes false to the fragment's cleanData.
            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.cleanData(false);
                });
            }
            // Source-change row: the yes button clears the saved source and restarts Root; no just
            // dismisses.
            if (item.iconRes == R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                    dialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
                            (dialog1, which) -> {
                                dialog1.dismiss();
                                // The saved source is removed before the restart, so the new Root
                                // sees no source. CLEAR_TASK together with NEW_TASK removes the
                                // current activity stack.
                                mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit()
                                        .remove("ANIME-SOURCE").apply();
                                Intent intent = new Intent(mActivity, Root.class).addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                mActivity.startActivity(intent);
                                // Ends this activity so it is not left behind the restarted Root.
                                mActivity.finish();
                            });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no),
                            (dialog12, which) -> dialog12.dismiss());
                    dialog.show();
                });
            }
            // Block-list row: shows the stored "BLOCK" strings as a checklist with every entry
            // checked, and OK removes the entries the user unchecked.
            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.setting_block));
                    // toArray produces a separate array that is sorted only for display, so
                    // checkbox indices refer to storedData and not to the stored list's order;
                    // removal at OK therefore goes by value.
                    String[] storedData = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK")
                            .toArray(new String[]{});
                    Arrays.sort(storedData);
                    // add a checkbox list
                    boolean[] selections = new boolean[storedData.length];
                    // All boxes start checked because every shown entry is currently blocked; the
                    // listener records changes in place.
                    Arrays.fill(selections, true);
                    builder.setMultiChoiceItems(storedData, selections, (dialog, which, isChecked) -> selections[which] = isChecked);
                    // add OK and Cancel buttons
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again from preferences, and remove(Object) drops the
                        // first equal element. Example: stored [b, a] is shown as [a, b];
                        // unchecking b gives selections [true, false], so "b" is removed and [a]
                        // is saved.
                        ArrayList<String> array = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < selections.length; i++) {
                            if (!selections[i]) {// remove
                                array.remove(storedData[i]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity)
                                .putStringList("BLOCK", array);
                        // The remaining count is written as text into the item at index 12, and
                        // this row's position is rebound.
                        menuItems.get(12).value = "" + array.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    // create and show the alert dialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }
            // Rating row: builds flagged by isPlayStoreBuild open this app's store page, using the
            // web page when no app handles the market scheme. Other builds open a fixed store web
            // page, and a missing handler is only printed.
            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String appPackageName = mActivity.getPackageName();
                    if (AppHelper.isPlayStoreBuild(appPackageName)) {
                        //Rating on playstore
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            //Google play app is missing, open the web store
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } else {
                        //Rating on Aptoide
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://store.example/?store_name=example-store")));
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();//aptoide not found, do nothing
                        }
                    }
                });
            }
            // Share row: sends this app's installed package file from sourceDir as an APK
            // attachment.
            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        File toSend = new File(mActivity.getApplicationInfo().sourceDir);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", toSend);
                        } else {
                            uri = Uri.fromFile(toSend);
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    } catch (Throwable t) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        mActivity.startActivity(Intent.createChooser(shareIntent, "Share app via"));
                    }
                });
            }
            // Opens AppHelper.moreAppsUrl; no error handling, unlike the donate and link rows.
            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl));
                    mActivity.startActivity(intent);
                });
            }
            // Wired only while ads are enabled; otherwise the row keeps the null click listener
            // set during the reset.
            if (item.iconRes == R.drawable.ads_icon && !AdsManager.disabled) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.removeAds();
                });
            }
            // Consent row; calls AdsManager.warmUp with the activity.
            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AdsManager.warmUp(mActivity);
                });
            }
            // Storage row: shows the info text, the spinner of storage paths and an info button
            // that toasts the current default path.
            if (item.iconRes == R.drawable.storage_icon) {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });
                // Volumes are cached in AppHelper's static list and queried only while that list
                // is empty, so an empty result is queried again on every bind.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = StorageUtils.getStorageVolumes(mActivity);
                }
                // Finds the index of the saved path among the volumes. Example: volumes [/a, /b]
                // with saved /b give index 1.
                int size = AppHelper.storageVolumes.size();
                String[] storages = new String[size];
                int mSelectedStorage = -1;
                String defaultPath = AppHelper.getSelectedStoragePath(mActivity, true);
                int counter = 0;
                for (StorageUtils.StorageVolume volume : AppHelper.storageVolumes) {
                    storages[counter] = volume.getPath();
                    if (defaultPath != null && defaultPath.contentEquals(storages[counter])) {
                        mSelectedStorage = counter;
                    }
                    counter++;
                }
                //selected path is not among the volumes: append it to the list
                if (mSelectedStorage == -1 && defaultPath != null) {
                    String[] list = new String[size + 1];
                    for (int i = 0; i < size; i++) {
                        list[i] = storages[i];
                    }
                    list[size] = defaultPath;
                    mSelectedStorage = size;
                    storages = list;
                }
                // Only reached when the saved path is null and matched nothing, in which case the
                // first entry is shown.
                if (mSelectedStorage < 0) {
                    mSelectedStorage = 0;//default
                }
                //Attaching data adapter to spinner
                final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                        mActivity, R.layout.spinner_item, storages);
                // Drop down layout style - list view with radio button
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // attaching data adapter to spinner
                holder.spinner.setAdapter(dataAdapter);
                // The title's existing layout params are edited in place so the title ends left of
                // the spinner.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // set the initial position in the spinner, provided that one is available.
                holder.spinner.setSelection(mSelectedStorage, false);
                // Records the shown index as the one currently applied; only the storage row
                // writes this field.
                iItemSelected = mSelectedStorage;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parentView, View selectedItemView, final int position, long id) {
                        if (position == iItemSelected) {
                            return;
                        }
                        // Captured before setStorageVolume runs, so the copy below still has the
                        // previous directory as its source.
                        String oldPath = AppHelper.defaultStoragePath;
                        // Only real volume indices are handled here; the appended saved-path entry
                        // or any other index goes to the else branch.
                        if (position < AppHelper.storageVolumes.size() && position >= 0) {
                            StorageUtils.StorageVolume volume1 = AppHelper.storageVolumes.get(position);
                            // Removable volumes are refused with a message. The item at index 10
                            // is then rebound, and if that item is the storage row, the spinner
                            // selection is worked out again from the saved path.
                            if (volume1.removable) {//block this
                                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                                dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Ok",
                                        (dialog1, which) -> dialog1.dismiss());
                                dialog.show();
                                notifyItemChanged(10);//error
                                return;
                            }
                            // The previous volume is kept for rolling back; it is null when the
                            // applied index was the appended non-volume entry.
                            final StorageUtils.StorageVolume oldVolume = iItemSelected < AppHelper.storageVolumes.size()
                                    ? AppHelper.storageVolumes.get(iItemSelected) : null;
                            // The new volume takes effect and the two named caches are reset
                            // before the user is asked about moving data, so declining still
                            // leaves the new location in use.
                            AppHelper.setStorageVolume(mActivity, volume1);
                            //reset old cache
                            AppHelper.resetCache(mActivity, "AnimeArabic_DL", "AnimeArabic_CV");
                            // A value at index 9 that starts with "0" is taken to mean there is
                            // nothing to move, so the fragment is only refreshed.
                            if (!menuItems.get(9).value.startsWith("0")) {
                                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                                dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
                                        (dialog12, which) -> {
                                            dialog12.dismiss();
                                            // The whole old directory is measured (0 if it does
                                            // not exist), and hasEnoughSpace decides whether the
                                            // move may start.
                                            long total = 0;
                                            File oldDir = new File(oldPath);
                                            if (oldDir.exists()) {
                                                total = FileUtils.sizeOfDirectory(oldDir);
                                            }
                                            boolean canMove = AppHelper.getInstance().hasEnoughSpace(total);
                                            // Not enough space: the previous volume and caches are
                                            // restored, and a failure dialog refreshes the
                                            // fragment when it is dismissed. iItemSelected is left
                                            // unchanged.
                                            if (!canMove) {
                                                if (oldVolume != null) {
                                                    AppHelper.setStorageVolume(mActivity, oldVolume);
                                                    AppHelper.resetCache(mActivity, "AnimeArabic_DL", "AnimeArabic_CV");
                                                }
                                                mActivity.runOnUiThread(() -> {
                                                    android.app.AlertDialog d = new android.app.AlertDialog
                                                            .Builder(mActivity).create();
                                                    d.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                                                    d.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                                                    d.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Ok",
                                                            (dialog1, which1) -> {
                                                                dialog1.dismiss();
                                                                mActivity.runOnUiThread(() -> mFragment.refreshData());
                                                            });
                                                    d.show();
                                                });
                                                return;
                                            }
                                            // Non-cancelable progress dialog shown for the copy.
                                            // failed is a one-element array because lambdas may
                                            // only capture effectively final locals, yet the
                                            // thread must report back.
                                            final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer)
                                                    , mActivity.getString(R.string.msg_wait), false, false);
                                            final boolean[] failed = {false};
                                            // Copying runs on a new thread so the UI thread is not
                                            // blocked. The old tree is copied to the new default
                                            // path and then deleted; the step is skipped when both
                                            // paths are equal ignoring case or the old directory
                                            // is missing.
                                            new Thread(() -> {
                                                try {
                                                    File target = new File(oldPath);
                                                    if (!oldPath.equalsIgnoreCase(AppHelper.defaultStoragePath) && target.exists()) {
                                                        FileUtils.copyDirectory(target, new File(AppHelper.defaultStoragePath));
                                                        FileUtils.deleteDirectory(target);
                                                    }
                                                } catch (Exception e) {
                                                    failed[0] = true;
                                                    mActivity.runOnUiThread(() -> {
                                                        if (oldVolume != null) {
                                                            AppHelper.setStorageVolume(mActivity, oldVolume);
                                                            AppHelper.resetCache(mActivity, "AnimeArabic_DL", "AnimeArabic_CV");
                                                        }
                                                        if (e.getLocalizedMessage() != null) {
                                                            Toast.makeText(mActivity, "ERROR: " +
                                                                    e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    e.printStackTrace();
                                                } finally {
                                                    mActivity.runOnUiThread(() -> {
                                                        progressDialog.dismiss();
                                                        mFragment.refreshData();
                                                        if (!failed[0]) {
                                                            iItemSelected = position;
                                                        }
                                                    });
                                                }
                                            }).start();
                                        });
                                // Declining the move keeps the new volume without copying
                                // anything, refreshes the fragment and records the new index as
                                // applied.
                                dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
                                        mActivity.getString(R.string.msg_no),
                                        (dialog1, which) -> {
                                            dialog1.dismiss();
                                            AppHelper.getInstance().getUiActivity(mActivity).runOnUiThread(() -> {
                                                mFragment.refreshData();
                                                iItemSelected = position;
                                            });
                                        });
                                dialog.show();
                            } else {
                                // Nothing to move: only the fragment is refreshed. iItemSelected
                                // is not updated on this path.
                                AppHelper.getInstance().getUiActivity(mActivity)
                                        .runOnUiThread(() -> mFragment.refreshData());
                            }
                        } else {
                            // Non-volume choice: the item at index 10 gets the info text "Not
                            // Available!" and is rebound.
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);//error
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
            // Default-screen row: five entries in the order home, favorite, follow, download,
            // recent, and the selected index is saved as the default screen.
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                //Spinner
                //disable before setting up data
                holder.spinner.setOnItemSelectedListener(null);
                String[] colors = {mActivity.getString(R.string.menu_home),
                        mActivity.getString(R.string.menu_favorite),
                        mActivity.getString(R.string.menu_follow),
                        mActivity.getString(R.string.menu_download),
                        mActivity.getString(R.string.menu_recent)};
                // Create an ArrayAdapter using the string array and a default spinner layout
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item, colors);
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                int defaultScreen = AppHelper.getInstance().getDefaultScreen(mActivity);
                // The saved index is applied without animation before the new listener is
                // attached.
                holder.spinner.setSelection(defaultScreen, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
                        // There is no equality check here, so every selection callback, including
                        // one for the current index, saves the index again.
                        YoYo.with(Techniques.Shake).duration(500).playOn(itemView);
                        // Make edit
                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            // Theme row: lists AppHelper's theme names; picking a different one saves the index,
            // applies the theme, sets restartFlag to 5 and recreates the current activity.
            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                //Spinner
                //disable before setting up data
                holder.spinner.setOnItemSelectedListener(null);
                // Create an ArrayAdapter using the string array and a default spinner layout
                String[] names = AppHelper.getThemeNames(mActivity);
                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item, names);
                // Specify the layout to use when the list of choices appears
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // attaching data adapter to spinner
                holder.spinner.setAdapter(adapter1);
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params1.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // set the initial position in the spinner, provided that one is available.
                int defaultIndex = AppHelper.getInstance().getThemeIndex(mActivity);
                holder.spinner.setSelection(defaultIndex, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(itemView);
                        // The equality check stops a callback for the saved index from recreating
                        // the activity again after it has already been recreated.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) == position) {
                            return;
                        }
                        AppHelper.getInstance().setThemeIndex(mActivity, position);
                        AppHelper.applyTheme(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                        AppHelper.restartFlag = 5;
                        AppHelper.getInstance().getCurrentActivity().recreate();//this reloads everything
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            //switch
            if (item.iconRes == R.drawable.adult_icon) {
                // Adult row: the title ends left of the switch, and the switch shows and saves the
                // adult setting.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // Safe against firing the previous row's handler only because the switch listener
                // was cleared during the reset.
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getInstance().setAdultMode(mActivity, isChecked);
                });
            }
            // Orientation row: a three-button segment control maps to sensor landscape, sensor
            // portrait and full sensor.
            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                // set the initial position in the segmentControl, provided that one is available.
                int lastOrientation = AppHelper.getInstance().getOrientation(mActivity);
                // SCREEN_ORIENTATION_SENSOR and any unrecognised saved value both check the "both"
                // button.
                switch (lastOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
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
                    // The saved value is read back and applied to this activity at once, so the
                    // choice takes effect without a restart.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientation(mActivity));
                });
            }
            // Notification row: the switch schedules or cancels background checks and then saves
            // the enabled flag.
            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // API levels above 25 use SyncClient scheduling; older levels use the
                        // alarm set up by NotificationEventReceiver. Enabling and disabling use
                        // the same split, so the mechanism that is cancelled matches the one that
                        // was scheduled.
                        if (Build.VERSION.SDK_INT > 25) {//Oreo
                            SyncClient.getInstance().schedule(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 25) {//Oreo
                            SyncClient.getInstance().cancel(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppHelper.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });
            }
            // Donate row: both the image button and the whole row open donateUrl, and failures are
            // only printed.
            if (item.iconRes == R.drawable.donate_icon) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
                        mActivity.startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {// open website
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
                        mActivity.startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (item.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@app.example", null));
                    // The subject includes the stored source name from the "RootInfo" preferences,
                    // or an empty name when none is saved.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android]"
                            + "[" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                            .getString("ANIME-SOURCE-NAME", "") + "] v2.12.9");
                    mActivity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }
            // Opens AppHelper.facebookUrl; failures are only printed.
            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {// open website
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl));
                        mActivity.startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // Opens AppHelper.privacyUrl; failures are only printed.
            if (item.iconRes == R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {// open website
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl));
                        mActivity.startActivity(intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // For switch rows, a tap anywhere on the row clicks the switch, which toggles it and
            // runs the listener set above.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon) {
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // On television devices a focused row turns light gray. Losing focus restores the same
        // base background chosen during binding: transparent for blank rows, the highlight colour
        // for the promo row, white otherwise.
        if (AppHelper.isTelevision()) {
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

    /**
     * Index of the storage-spinner entry currently applied. It starts at 0, is set on each
     * storage-row bind, and is updated by the storage dialogs and by the copy thread's completion
     * callback on the UI thread.
     */
    private int iItemSelected = 0;

    /**
     * viewType is ignored; every row inflates layoutResourceId with attachToRoot false because
     * RecyclerView adds the view itself, and the holder also receives the activity.
     */
    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }
}
