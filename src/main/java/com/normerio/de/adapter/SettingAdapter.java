/*
 * Builds the settings list, turning each SettingItem into one RecyclerView row whose widgets and
 * click behavior are picked by comparing the item's iconRes with known drawable ids. A row with
 * iconRes 0 is a blank separator with every widget hidden. Any other row shows its icon, title and
 * value, and each matching branch then adds a switch, spinner, segmented control, image button or
 * click handler. Actions either open outside screens through startActivityLogged, write
 * preferences through AppHelper, or call back into the owning SettingFragment. The storage spinner
 * can switch volumes, move the old folder on a worker thread and restore the old volume on
 * failure, and several handlers reach rows by fixed list index (9, 10, 12), so the order of the
 * item list matters.
 */
package com.normerio.de.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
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
import com.normerio.de.activity.SettingFragment;
import com.normerio.de.notifications.NotificationEventReceiver;
import com.normerio.module.SettingHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import app.core.AdsManager;
import app.core.BackgroundJobs;
import app.core.SettingItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Context for every dialog, toast, intent launch and preference read made by the row handlers.
     */
    private Activity mActivity;
    /**
     * Owning screen, which receives the cleanData, removeAds and refreshData callbacks from row
     * actions.
     */
    private SettingFragment mFragment;
    /**
     * Holds the caller's list itself, not a copy, so handlers that write value or info into
     * entries change the caller's items too.
     */
    private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row in onCreateViewHolder; all rows share it and differ only in
     * which child views are shown.
     */
    private int layoutResourceId;
    /**
     * Index of the storage spinner entry currently taken as in effect. Binding the storage row
     * resets it, and onItemSelected ignores any selection equal to it. This keeps the callback
     * that setSelection raises during binding from starting a storage change.
     */
    private int iItemSelected = 0;

    /**
     * The fragment and activity are kept for callbacks and UI work, and data is adopted as the
     * live backing list.
     */
    public SettingAdapter(SettingFragment fragment, Activity activity, final int layoutResourceId, final List<SettingItem> data) {
        mActivity = activity;
        mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        menuItems = data;
    }

    @Override
    public int getItemCount() {
        // Reads the size straight from the backing list, so data must not be null.
        return menuItems.size();
    }

    /**
     * True only for rows with a nonzero icon. Separator rows (iconRes 0) report false.
     */
    public boolean isEnabled(int position) {
        SettingItem item = menuItems.get(position);
        if (item.iconRes != 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // Guards against a position past the end of the list, for example after the list shrank.
        // The holder then keeps whatever it showed before.
        if (position >= menuItems.size())
            return;

        SettingItem item = menuItems.get(position);

        // A null entry is skipped the same way, leaving the recycled holder unchanged.
        if (item == null)
            return;

        // Any exception while binding is printed and swallowed, so a row can end up half bound.
        // The TV focus listener after this block is still installed.
        try {
            // Holders are recycled, so handlers left by a row bound earlier are cleared first.
            // Clearing the switch listener before setChecked below also keeps that programmatic
            // change from writing a preference.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // Separator row: transparent background and every child hidden with GONE, so it takes
            // no space beyond the row itself.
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

            // Promo row. Its click first reads a config stored under AppHelper.keyPrefix plus the
            // default package name. The "package" field replaces the target package. A nonblank
            // "weblink" is opened instead and ends the click. If "package" is present but
            // "weblink" is missing, the exception is caught after the package has already changed.
            if (item.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String packageName = "com.mangaworld.appworld5";
                    String json = AppHelper.decodeConfig(AppHelper.keyPrefix + packageName);
                    if (!AppHelper.isBlank(json)) {
                        try {
                            JSONObject object = new JSONObject(json);
                            packageName = object.getString("package");
                            String webLink = object.getString("weblink");
                            if (!AppHelper.isBlank(webLink)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                                startActivityLogged(mActivity, intent);
                                return;
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    // A non-null launch intent means the target app is installed and is started
                    // directly. Otherwise the store's market: page opens, with the https store
                    // page as fallback when nothing handles market: links.
                    try {
                        boolean isInstalled = false;
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            isInstalled = true;
                        }
                        if (!isInstalled) {
                            try {
                                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                startActivityLogged(mActivity, launchIntent);
                            } catch (ActivityNotFoundException anfe) {
                                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                startActivityLogged(mActivity, launchIntent);
                            }
                        } else {
                            startActivityLogged(mActivity, intent);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }

            // Clears app data through the fragment. The false argument is passed through
            // unchanged.
            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.cleanData(false);
                });
            }

            // Source row. After confirmation it removes the saved ANIME-SOURCE key and restarts
            // Root with clear-task and new-task flags, so the whole back stack is dropped, then
            // finishes this activity.
            if (item.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                    dialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (d, which) -> {
                        d.dismiss();
                        SharedPreferences sharedPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.remove("ANIME-SOURCE").apply();
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityLogged(mActivity, intent);
                        mActivity.finish();
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (d, which) -> d.dismiss());
                    dialog.show();
                });
            }

            // Block list row. The dialog shows a sorted copy of the saved BLOCK list with every
            // entry checked. Unchecking can only remove entries, never add them. For example,
            // saved [c, a, b] shows a, b, c; unchecking b and pressing OK saves [c, a] and writes
            // "2" as a value.
            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.setting_block));
                    // The sorted array is separate from the saved list, so removal below goes by
                    // string value, not index. With duplicates, List.remove drops only the first
                    // match per unchecked entry.
                    String[] contents = AppHelper.getInstance().getSettings(mActivity).getList("BLOCK").toArray(new String[] {});
                    Arrays.sort(contents);
                    boolean[] checks = new boolean[contents.length];
                    Arrays.fill(checks, true);
                    // The checks array is captured by both lambdas, so toggles made in the dialog
                    // are what the OK handler reads.
                    builder.setMultiChoiceItems(contents, checks, (dialog, which, isChecked) -> checks[which] = isChecked);
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // Reloads the list rather than reusing contents, so the original order is
                        // kept for the entries that survive.
                        ArrayList<String> list = AppHelper.getInstance().getSettings(mActivity).getList("BLOCK");
                        for (int i = 0; i < checks.length; i++) {
                            if (!checks[i]) {
                                list.remove(contents[i]);
                            }
                        }
                        AppHelper.getInstance().getSettings(mActivity).putList("BLOCK", list);
                        // The count goes to the item at fixed index 12, while the row rebound is
                        // the one whose bind position was captured here. The new count appears on
                        // this row only when it sits at index 12.
                        menuItems.get(12).value = list.size() + "";
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                    AlertDialog alert = builder.create();
                    alert.show();
                });
            }

            // Rating row. When AppHelper.isFromPlayStore says so, this app's store page opens,
            // market: first and then https. Otherwise a fixed alternate store address opens, and a
            // missing handler is only printed.
            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String appId = mActivity.getPackageName();
                    if (AppHelper.isFromPlayStore(appId)) {
                        try {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
                            startActivityLogged(mActivity, launchIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
                            startActivityLogged(mActivity, launchIntent);
                        }
                    } else {
                        try {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=example-store"));
                            startActivityLogged(mActivity, launchIntent);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        ApplicationInfo app = mActivity.getApplicationInfo();
                        String filePath = app.sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(filePath))
                                : Uri.fromFile(new File(filePath));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Grants the receiving app read access to the content URI. Without it the
                        // receiver could not open the shared file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, "Share app via");
                        startActivityLogged(mActivity, chooser);
                    } catch (Throwable err) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
                        Intent chooser = Intent.createChooser(intent, "Share app via");
                        startActivityLogged(mActivity, chooser);
                    }
                });
            }

            // Opens the address held in AppHelper.moreAppsUrl.
            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl));
                    startActivityLogged(mActivity, intent);
                });
            }

            // While AdsManager.disabled is true, no click handler is set, and the cleared listener
            // from the top leaves the row inert.
            if (item.iconRes == R.drawable.ads_icon) {
                if (!AdsManager.disabled) {
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.removeAds();
                    });
                }
            }

            // Tapping calls AdsManager.warmUp with the activity; nothing else happens here.
            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AdsManager.warmUp(mActivity);
                });
            }

            // Storage row. It shows the item's info text, a spinner of storage paths and an info
            // button that toasts the current default storage path.
            if (item.iconRes == R.drawable.storage_icon) {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String path = AppHelper.defaultStoragePath;
                    Toast.makeText(mActivity, path, Toast.LENGTH_SHORT).show();
                });
                // The volume list is cached in AppHelper and filled only when empty, so it is
                // scanned once and reused on later binds.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = StorageUtils.getStorageVolumes(mActivity);
                }
                String[] entries = new String[AppHelper.storageVolumes.size()];
                // The selected index is the volume whose path exactly equals the current storage
                // path. It stays -1 when none matches.
                String selectedPath = AppHelper.getCurrentStoragePath(mActivity, true);
                int selectedIndex = -1;
                int index = 0;
                for (StorageUtils.StorageVolume volumeInfo : AppHelper.storageVolumes) {
                    entries[index] = volumeInfo.getPath();
                    if (selectedPath != null && selectedPath.contentEquals(entries[index])) {
                        selectedIndex = index;
                    }
                    index++;
                }
                // A current path that matches no volume is appended as one extra final entry and
                // selected. For example, volumes [/a, /b] with current /c give entries [/a, /b,
                // /c] and index 2. That extra index equals storageVolumes.size(), so picking it
                // later goes to the Not Available branch.
                if (selectedIndex == -1 && selectedPath != null) {
                    String[] tempEntries = new String[entries.length + 1];
                    for (int i = 0; i < entries.length; i++) {
                        tempEntries[i] = entries[i];
                    }
                    tempEntries[entries.length] = selectedPath;
                    entries = tempEntries;
                    selectedIndex = entries.length - 1;
                }
                // A null current path with no match falls back to the first entry.
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                // Lays the title out to the left of the spinner so long titles do not run under
                // it. The layout params object is changed in place.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(selectedIndex, false);
                // Recorded together with setSelection, so the selection callback raised by binding
                // matches it and returns early.
                iItemSelected = selectedIndex;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        // Re-picking the accepted entry, or the callback raised during binding,
                        // does nothing.
                        if (position == iItemSelected) {
                            return;
                        }

                        // Taken before any change, because setStorageVolume below is expected to
                        // update defaultStoragePath. oldPath is then the folder to move data out
                        // of.
                        String oldPath = AppHelper.defaultStoragePath;
                        // Only real volume indexes proceed. The appended current-path entry or any
                        // other index goes to the Not Available branch.
                        if (position < AppHelper.storageVolumes.size() && position >= 0) {
                            StorageUtils.StorageVolume volumeInfo = AppHelper.storageVolumes.get(position);
                            // Removable volumes are refused with a message. Rebinding row 10 puts
                            // the spinner back on the accepted entry, and iItemSelected stays the
                            // same.
                            if (volumeInfo.removable) {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (d, which) -> d.dismiss());
                                dialog.show();
                                notifyItemChanged(10);
                                return;
                            }
                            // The volume to return to if the move fails. It is null when the
                            // accepted entry was the appended extra path, and then no rollback
                            // happens.
                            final StorageUtils.StorageVolume oldVolume = iItemSelected < AppHelper.storageVolumes.size()
                                    ? AppHelper.storageVolumes.get(iItemSelected) : null;
                            // The new volume and storage keys take effect at once, before the user
                            // is asked whether to move existing data.
                            AppHelper.setStorageVolume(mActivity, volumeInfo);
                            AppHelper.setStorageKeys(mActivity, "AnimeGerman_DL", "AnimeGerman_CV");
                            // The value of the item at index 9 decides whether to offer a move. A
                            // value starting with "0" skips the dialog and only refreshes. Any
                            // other value, such as "12...", asks first.
                            if (!menuItems.get(9).value.startsWith("0")) {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (d, which) -> {
                                    d.dismiss();
                                    // The old folder's size is measured on the UI thread, and a
                                    // folder that does not exist counts as 0.
                                    File sourceFolder = new File(oldPath);
                                    long totalSize = 0L;
                                    if (sourceFolder.exists())
                                        totalSize = FileUtils.sizeOfDirectory(sourceFolder);
                                    // If there is not enough free space, nothing is copied. The
                                    // old storage setting is restored, and the list refreshes once
                                    // the error is dismissed.
                                    if (!AppHelper.getInstance().hasEnoughSpace(totalSize)) {
                                        if (oldVolume != null) {
                                            AppHelper.setStorageVolume(mActivity, oldVolume);
                                            AppHelper.setStorageKeys(mActivity, "AnimeGerman_DL", "AnimeGerman_CV");
                                        }
                                        mActivity.runOnUiThread(() -> {
                                            AlertDialog errorDialog = new AlertDialog.Builder(mActivity).create();
                                            errorDialog.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                                            errorDialog.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                                            errorDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dVar, which2) -> {
                                                dVar.dismiss();
                                                mActivity.runOnUiThread(() -> {
                                                    mFragment.refreshData();
                                                });
                                            });
                                            errorDialog.show();
                                        });
                                        return;
                                    }
                                    // The dialog cannot be cancelled (last argument false), so the
                                    // user waits until the worker finishes.
                                    final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer), mActivity.getString(R.string.msg_wait), false, false);
                                    // A one-element array, because the lambdas can only capture
                                    // effectively final locals but the worker must report failure
                                    // to the finally block.
                                    final boolean[] failed = {false};
                                    // The copy runs off the UI thread. Every UI change from here
                                    // on goes through runOnUiThread.
                                    Thread thread = new Thread(() -> {
                                        try {
                                            File source = new File(oldPath);
                                            // Moves data only when the old and new paths differ,
                                            // ignoring case, and the old folder exists. The copy
                                            // finishes before the delete starts, so a failed copy
                                            // leaves the source in place.
                                            if (!oldPath.equalsIgnoreCase(AppHelper.defaultStoragePath)) {
                                                if (source.exists()) {
                                                    FileUtils.copyDirectory(source, new File(AppHelper.defaultStoragePath));
                                                    FileUtils.deleteDirectory(source);
                                                }
                                            }
                                        } catch (Exception e) {
                                            failed[0] = true;
                                            mActivity.runOnUiThread(() -> {
                                                if (oldVolume != null) {
                                                    AppHelper.setStorageVolume(mActivity, oldVolume);
                                                    AppHelper.setStorageKeys(mActivity, "AnimeGerman_DL", "AnimeGerman_CV");
                                                }
                                                if (e.getLocalizedMessage() != null)
                                                    Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            });
                                            e.printStackTrace();
                                        } finally {
                                            // This runs on success and on failure alike: the
                                            // progress dialog closes and the data reloads. The new
                                            // index becomes the accepted one only after a
                                            // successful copy.
                                            mActivity.runOnUiThread(() -> {
                                                progressDialog.dismiss();
                                                mFragment.refreshData();
                                                if (!failed[0]) {
                                                    iItemSelected = position;
                                                }
                                            });
                                        }
                                    });
                                    thread.start();
                                });
                                // Declining keeps the new volume without moving data, and the new
                                // index is accepted after the refresh.
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (d, which) -> {
                                    d.dismiss();
                                    AppHelper.getInstance().getUiActivity(mActivity).runOnUiThread(() -> {
                                        mFragment.refreshData();
                                        iItemSelected = position;
                                    });
                                });
                                dialog.show();
                            } else {
                                // No data to move: the screen refreshes, and iItemSelected is left
                                // unchanged here.
                                AppHelper.getInstance().getUiActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();
                                });
                            }
                        } else {
                            // An index with no matching volume marks the storage row at fixed
                            // index 10 as unavailable and rebinds it.
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });
            }

            // Default screen row. Its spinner offers five screens in a fixed order, and the chosen
            // index is saved through setDefaultScreen.
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is cleared before setAdapter and setSelection, so rebinding a
                // recycled spinner does not save an unintended value.
                holder.spinner.setOnItemSelectedListener(null);
                String[] labels = new String[] {mActivity.getString(R.string.menu_home),mActivity.getString(R.string.menu_favorite),mActivity.getString(R.string.menu_follow), mActivity.getString(R.string.menu_download), mActivity.getString(R.string.menu_recent)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });
            }

            // Theme row. Its spinner lists the names from AppHelper.getThemeNames and is
            // preselected with the saved theme index.
            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] labels = AppHelper.getThemeNames(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Comparing with the saved index stops the callback raised by the initial
                        // selection from recreating the activity over and over.
                        int oldPos = AppHelper.getInstance().getThemeIndex(mActivity);
                        if (oldPos != position) {
                            // Saves the index, applies that theme, sets restartFlag to 5 and
                            // recreates the current activity so the theme takes effect.
                            AppHelper.getInstance().setThemeIndex(mActivity, position);
                            AppHelper.applyTheme(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.restartFlag = 5;
                            AppHelper.getInstance().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // do nothing
                    }
                });
            }

            // Adult mode switch. It shows the saved state, and each toggle is written straight
            // back through setAdultMode.
            if (item.iconRes == R.drawable.adult_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultMode(mActivity));
                holder.switchButton.setOnCheckedChangeListener((v, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AppHelper.getInstance().setAdultMode(mActivity, isChecked);
                });
            }

            // Orientation row. A saved value of sensor landscape or sensor portrait checks the
            // matching button; any other value checks Both.
            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                switch (AppHelper.getInstance().getOrientationSetting(mActivity)) {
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
                // Saves the chosen orientation and applies it to the activity at once by reading
                // the saved setting back.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);
                    if (checkedId == R.id.btnLandscape) {
                        AppHelper.getInstance().setOrientationSetting(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnPortrait) {
                        AppHelper.getInstance().setOrientationSetting(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.btnBoth) {
                        AppHelper.getInstance().setOrientationSetting(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientationSetting(mActivity));
                });
            }

            // Notification switch. On API 26 and up (SDK_INT above 25) it schedules or cancels
            // through BackgroundJobs; on older versions it sets or removes the alarm through
            // NotificationEventReceiver.
            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((v, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    if (isChecked) {
                        if (Build.VERSION.SDK_INT > 25) {
                            BackgroundJobs.getInstance().schedule(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 25) {
                            BackgroundJobs.getInstance().cancel(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    // The preference is saved after scheduling, whichever way the switch was
                    // turned.
                    AppHelper.getInstance().setNotificationEnabled(mActivity, isChecked);
                });
            }

            // Donate row. Both the image button and a tap anywhere on the row open
            // AppHelper.donateUrl, and any failure is only printed.
            if (item.iconRes == R.drawable.donate_icon) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
                        startActivityLogged(mActivity, intent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
                        startActivityLogged(mActivity, intent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }

            // Support mail row. The mailto subject carries the saved source name (empty when
            // unset) and a fixed version label, and the user picks an email app from a chooser.
            if (item.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                    SharedPreferences sharedPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                    String animeSource = sharedPref.getString("ANIME-SOURCE-NAME", "");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + animeSource + "] v2.12.9");
                    Intent activityIntent = Intent.createChooser(intent, "Choose an Email client :");
                    startActivityLogged(mActivity, activityIntent);
                });
            }

            // Opens AppHelper.facebookUrl, and any failure is only printed.
            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl));
                        startActivityLogged(mActivity, intent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }

            // Opens AppHelper.privacyUrl, compared against an icon id from another package's R
            // class; any failure is only printed.
            if (item.iconRes == com.applovin.sdk.R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl));
                        startActivityLogged(mActivity, intent);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }

            // Set after the branches above, so a tap anywhere on a switch row toggles the switch.
            // performClick fires its checked-change listener, which saves the new state.
            if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon) {
                holder.itemView.setOnClickListener(v -> {
                    holder.switchButton.performClick();
                });
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Outside the try, so TV focus highlighting works even if binding threw. Focus turns the
        // row light gray, and losing focus restores the background that binding gave it for its
        // iconRes.
        if (AppHelper.isTv()) {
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

    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        View view =
                LayoutInflater.from(parent.getContext()).inflate(this.layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    /**
     * Every intent launch in this adapter goes through here. It logs a fixed line, drops a null
     * intent, and otherwise starts the activity, letting ActivityNotFoundException reach the
     * caller. That is why the callers catch it to fall back from market: links.
     */
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> " + "Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
