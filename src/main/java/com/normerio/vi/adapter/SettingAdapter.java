/*
 * Binds the rows of a settings list and picks each row's look and behaviour from its icon
 * resource. A row with icon 0 is drawn as an empty spacer. Every other row shows its icon, title
 * and value, plus the one control its icon asks for: a switch, spinner, segmented control, image
 * button or info button. Each handler opens a link or app, saves a preference through AppHelper's
 * settings, or calls the owning fragment's cleanData, removeAds or refreshData. The storage row
 * can copy the download directory to a new volume on a background thread and roll back on failure,
 * and several handlers read or redraw other rows by fixed positions in the shared menuItems list.
 */
package com.normerio.vi.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import com.normerio.AppHelper;
import com.normerio.Root;
import com.normerio.StorageUtils;
import com.normerio.module.SettingHolder;
import com.normerio.vi.activity.SettingFragment;
import com.normerio.vi.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.BackgroundTasks;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Context for dialogs, preferences, strings and runOnUiThread, and the activity every launch
     * goes through.
     */
    private Activity mActivity;
    /**
     * Owning fragment; handlers call its cleanData, removeAds and refreshData.
     */
    private SettingFragment mFragment;
    /**
     * Layout inflated for every row in onCreateViewHolder; the adapter uses a single view type.
     */
    private int layoutResourceId;

    /**
     * Held by reference, not copied. Handlers change entries at fixed indices 9, 10 and 12, so the
     * order of rows in this list matters.
     */
    private List<SettingItem> menuItems = null;

    /**
     * Index in the storage spinner of the path currently in use. It is set on bind and compared in
     * onItemSelected so that re-reporting the same index does nothing. It also picks the old
     * volume used for rollback, and it moves to a new index only after the user accepts or
     * declines a transfer.
     */
    private int iItemSelected = 0;

    /**
     * The list is kept as given, so later changes the caller makes show up after the matching
     * notify call.
     */
    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }

    @Override
    public int getItemCount() {
        // Spacer rows count too, one row per entry.
        return menuItems.size();
    }

    /**
     * Spacer rows (icon 0) report false and every other row reports true.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }


    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, int pos) {
        // Positions past the end of the list and null entries are skipped, which leaves the view
        // as it was last bound.
        if (pos >= menuItems.size()) {
            return;
        }

        SettingItem item = menuItems.get(pos);
        if (item == null) {
            return;
        }

        try {
            //Rows without an icon are blank spacers
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // A spacer hides every child view and shows a transparent background.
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
                // Optional controls start INVISIBLE and only the storage text starts GONE. The
                // icon blocks below reveal just the control their row uses.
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

            //Promoted app: open its configured web link, else launch or install the app
            if (item.iconRes == R.drawable.ic_mangaworld) {
                // The promoted row gets a tinted background; the focus listener at the end
                // restores the same colour.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    // The config key is the prefix joined to the default package name. A non-empty
                    // result is parsed as JSON with "package" and "weblink" fields.
                    String sPref = AppHelper.keyPrefix;
                    String sDefaultApp = "com.mangaworld.appworld5";
                    String sConfig = AppHelper.decryptConfig(sPref + sDefaultApp);

                    if (!AppHelper.isEmptyString(sConfig)) {
                        try {
                            // "package" is read before "weblink". If "weblink" is missing, the
                            // exception is printed but the package from the config is kept. For
                            // example, {"package":"p","weblink":""} sets sDefaultApp to p, skips
                            // the web link, and then launches p or opens its store page.
                            JSONObject jConfig = new JSONObject(sConfig);
                            sDefaultApp = jConfig.getString("package");
                            String sWebLink = jConfig.getString("weblink");

                            if (!AppHelper.isEmptyString(sWebLink)) {
                                safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(sWebLink)));
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(sDefaultApp);
                        if (intent != null) {
                            safeStartActivity(mActivity, intent);
                        } else {
                            try {
                                safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + sDefaultApp)));
                            } catch (ActivityNotFoundException e) {
                                safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + sDefaultApp)));
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            //Clean cache
            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    // Hands the work to the fragment; the adapter keeps no state of its own for
                    // this row.
                    mFragment.cleanData(false);
                });
            }

            //Change Source
            if (item.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    // Confirmation dialog; "no" only dismisses it.
                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                    dialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
                            (d, w) -> {
                                d.dismiss();

                                // Only the ANIME-SOURCE key is removed from RootInfo. Other keys
                                // there stay, including ANIME-SOURCE-NAME, which the contact row
                                // reads.
                                final SharedPreferences preferences = mActivity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE);
                                final SharedPreferences.Editor edit = preferences.edit();
                                edit.remove("ANIME-SOURCE");
                                edit.apply();

                                Intent intent = new Intent(mActivity, Root.class);
                                // These flags clear the existing task so Root starts a fresh one,
                                // and finish() then closes this activity too.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                safeStartActivity(mActivity, intent);

                                mActivity.finish();
                            }
                    );
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no),
                            (d, w) -> d.dismiss());
                    dialog.show();
                });
            }

            //Block Animes
            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.setting_block));

                    // The dialog shows a sorted copy of the stored BLOCK list with every entry
                    // checked; unchecking an entry unblocks it.
                    final ArrayList<String> arrayList = AppHelper.getSettings().getListPrefs(mActivity).getStringList("BLOCK");
                    final String[] items = arrayList . toArray (new String[0]);
                    Arrays.sort(items);

                    final boolean[] checkbox = new boolean[items.length];
                    Arrays.fill(checkbox, true);

                    // Only the checkbox array is updated here; nothing is saved until OK.
                    builder.setMultiChoiceItems(items, checkbox, (dialog, which, isChecked) ->
                            checkbox[which] = isChecked);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again and entries are removed by value, so the sort
                        // order of the dialog does not matter. Example: stored [b, a] shows as [a,
                        // b]; unchecking index 0 removes "a", saves [b] and sets row 12's value to
                        // "1".
                        ArrayList<String> newArray = AppHelper.getSettings().getListPrefs(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < checkbox.length; i++) {
                            if (!checkbox[i]) {
                                newArray.remove(items[i]);
                            }
                        }

                        AppHelper.getSettings().getListPrefs(mActivity).putStringList("BLOCK", newArray);
                        // Writes the new count into the entry at index 12 and redraws the position
                        // captured when this row was bound.
                        menuItems.get(12).value = ("" + newArray.size());
                        notifyItemRangeChanged(pos, 1);
                    });
                    // Cancel dismisses the dialog and leaves the stored list unchanged.
                    builder.setNegativeButton("Cancel", (dialog, which) ->
                            dialog.dismiss());
                    builder.create().show();
                });
            }

            //Rate Us
            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    final String packageName = mActivity.getPackageName();
                    if (AppHelper.isAppInstalled(packageName)) {
                        try {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://app-store.example/?store_name=sample-store")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            //Share Us
            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    try {
                        // sourceDir is the path of the installed APK, which is attached as the
                        // shared file.
                        String path = mActivity.getApplicationInfo().sourceDir;
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("application/vnd.android.package-archive");
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Download latest version at link: https://app-site.example");

                        Uri apkURI;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            apkURI = FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(path));
                        } else {
                            apkURI = Uri.fromFile(new File(path));
                        }

                        sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, apkURI);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        safeStartActivity(mActivity, Intent.createChooser(sendIntent, "Share app via"));
                    } catch (Throwable e) {
                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Download latest version at link: https://app-site.example");
                        safeStartActivity(mActivity, Intent.createChooser(sendIntent, "Share app via"));
                    }
                });
            }

            //More Us
            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl)));
                });
            }

            //Remove Ads
            if (item.iconRes == R.drawable.ads_icon && !AdsManager.disabled) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mFragment.removeAds();
                });
            }

            //Consent
            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    // The consent row's only action is AdsManager.warmUp with the current
                    // activity.
                    AdsManager.warmUp(mActivity);
                });
            }


            //storage
            if (item.iconRes == R.drawable.storage_icon) {
                // The storage row shows its info text, the spinner, and an info button that toasts
                // the current default storage path.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });

                // Volumes are looked up once and cached in AppHelper. An empty result is looked up
                // again on the next bind.
                if (AppHelper.storageVolumes.size() == 0) {
                    AppHelper.storageVolumes = StorageUtils.getStorageVolumes(mActivity);
                }

                String[] listPaths = new String[AppHelper.storageVolumes.size()];
                // The loop labels each entry with its volume path and selects the one that matches
                // the current path exactly, case included.
                String curPath = AppHelper.getStoragePath(mActivity, true);
                int selectedIndex = -1;
                int i = 0;
                for (StorageUtils.StorageVolume volume : AppHelper.storageVolumes) {
                    listPaths[i] = volume.getPath();
                    if (curPath != null && curPath.contentEquals(listPaths[i])) {
                        selectedIndex = i;
                    }
                    i++;
                }

                //Current path is not one of the known volumes: append it
                if (selectedIndex == -1 && curPath != null) {
                    // Example: volumes [A, B] with current path C give [A, B, C] and selectedIndex
                    // 2. Index 2 has no volume behind it, so choosing it later goes to the "Not
                    // Available!" branch.
                    String[] newListPaths = new String[listPaths.length + 1];
                    for (int j = 0; j < listPaths.length; j++) {
                        newListPaths[j] = listPaths[j];
                    }

                    newListPaths[listPaths.length] = curPath;
                    listPaths = newListPaths;
                    selectedIndex = listPaths.length - 1;
                }

                // With no current path and no match, the first entry is shown.
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, listPaths);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(dataAdapter);

                // Keeps the title to the left of the spinner so the two don't overlap.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);


                // Passing false means no animation. iItemSelected records the shown index so the
                // listener can tell a real change from a repeat.
                holder.spinner.setSelection(selectedIndex, false);
                iItemSelected = selectedIndex;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // This also absorbs any callback the spinner sends for the index just set
                        // while binding.
                        if (position == iItemSelected) {
                            return;
                        }

                        // The old storage path is captured before setStorageVolume below changes
                        // AppHelper.defaultStoragePath, because it is the source of any later transfer.
                        final String currentPath = AppHelper.defaultStoragePath;

                        // An index past the volume list can only be the appended current path. The
                        // message goes into entry 10's info and that row is redrawn, while
                        // iItemSelected stays as it was.
                        if (position >= AppHelper.storageVolumes.size() || position < 0) {
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                        } else {
                            StorageUtils.StorageVolume volume = AppHelper.storageVolumes.get(position);
                            // Removable volumes are refused: a message is shown and row 10 is
                            // redrawn. Neither the stored volume nor iItemSelected changes.
                            if (volume.removable) {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                        (d, w) -> d.dismiss());
                                dialog.show();

                                notifyItemChanged(10);

                                return;
                            }

                            // The old volume is kept for rollback. It is null when the previous
                            // selection was the appended path, and then no rollback happens.
                            final StorageUtils.StorageVolume oldVolume = iItemSelected < AppHelper.storageVolumes.size()
                                    ? AppHelper.storageVolumes.get(iItemSelected) : null;
                            // The new volume is saved before the user answers. That is why
                            // defaultStoragePath already points to the destination when the copy
                            // runs, and it stays there if the user declines.
                            AppHelper.setStorageVolume(mActivity, volume);
                            AppHelper.logEvent(mActivity, "AnimeViet_DL", "AnimeViet_CV");

                            //Existing downloads: offer to move them to the new location
                            if (!menuItems.get(9).value.startsWith("0")) {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
                                        (d, w) -> {
                                            d.dismiss();

                                            // Size is measured on the old directory; a missing
                                            // directory counts as 0 bytes.
                                            File chapterFile = new File(currentPath);
                                            long size = 0;
                                            if (chapterFile.exists()) {
                                                size = FileUtils.sizeOfDirectory(chapterFile);
                                            }

                                            // If there is not enough free space, the saved volume
                                            // goes back to the old one (when known), a failure
                                            // dialog appears, and the fragment refreshes when it
                                            // is dismissed. iItemSelected is not changed.
                                            if (!AppHelper.getSettings().hasFreeSpace(size)) {
                                                if (oldVolume != null) {
                                                    AppHelper.setStorageVolume(mActivity, oldVolume);
                                                    AppHelper.logEvent(mActivity, "AnimeViet_DL", "AnimeViet_CV");
                                                }
                                                mActivity.runOnUiThread(() -> {
                                                    AlertDialog dlg = new AlertDialog.Builder(mActivity).create();
                                                    dlg.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                                                    dlg.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                                                    dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                                            (d2, w2) -> {
                                                                d2.dismiss();
                                                                mActivity.runOnUiThread(() -> {
                                                                    mFragment.refreshData();
                                                                });
                                                            });
                                                    dlg.show();
                                                });

                                                return;
                                            }

                                            // The progress dialog cannot be cancelled by the user
                                            // and is closed only in the finally block below.
                                            final ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer),
                                                    mActivity.getString(R.string.msg_wait), false, false);

                                            // A one-element array lets the lambdas set and read
                                            // the flag. The worker writes it in catch, and the UI
                                            // runnable posted from finally reads it afterwards.
                                            final boolean[] failed = {false};
                                            // Copying a whole directory can take long, so it runs
                                            // off the UI thread.
                                            new Thread(() -> {
                                                try {
                                                    String oldPath = currentPath;
                                                    File oldDir = new File(oldPath);
                                                    // Nothing is copied when the old and new paths match
                                                    // ignoring case, or when the old directory is
                                                    // missing; both count as success. The old directory
                                                    // is deleted only after copyDirectory returns
                                                    // without throwing.
                                                    if (!oldPath.equalsIgnoreCase(AppHelper.defaultStoragePath)) {
                                                        if (oldDir.exists()) {
                                                            FileUtils.copyDirectory(new File(oldPath), new File(AppHelper.defaultStoragePath));
                                                            FileUtils.deleteDirectory(new File(oldPath));
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // On failure the rollback and toast are posted to
                                                    // the UI thread. They are posted before the finally
                                                    // runnable, so the volume is restored before
                                                    // refreshData runs.
                                                    failed[0] = true;
                                                    mActivity.runOnUiThread(() -> {
                                                        if (oldVolume != null) {
                                                            AppHelper.setStorageVolume(mActivity, oldVolume);
                                                            AppHelper.logEvent(mActivity, "AnimeViet_DL", "AnimeViet_CV");
                                                        }
                                                        if (e.getLocalizedMessage() != null) {
                                                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                    e.printStackTrace();
                                                } finally {
                                                    // This runs on success and on failure, so the
                                                    // progress dialog always closes. iItemSelected
                                                    // moves to the new position only after a successful copy.
                                                    mActivity.runOnUiThread(() -> {
                                                        progress.dismiss();
                                                        mFragment.refreshData();
                                                        if (!failed[0]) {
                                                            iItemSelected = position;
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                );
                                // Declining keeps the new volume without moving anything, so
                                // existing files stay at the old path.
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no),
                                        (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                            AppHelper.getSettings().getUiActivity(mActivity).runOnUiThread(() -> {
                                                mFragment.refreshData();
                                                iItemSelected = position;
                                            });
                                        });
                                dialog.show();
                            } else {
                                // With no downloads to move, only a refresh is done.
                                AppHelper.getSettings().getUiActivity(mActivity).runOnUiThread(() -> {
                                    mFragment.refreshData();
                                });
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            //default screen
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                // The listener is cleared before the new adapter and selection are set, so binding
                // does not fire a listener left from a previous row.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // Each entry's position is the value saved by setDefaultScreen, so reordering
                // these entries changes what saved values mean. getDefaultScreen must return an
                // index in 0..4 for setSelection.
                final String[] items = {
                        mActivity.getString(R.string.menu_home),
                        mActivity.getString(R.string.menu_favorite),
                        mActivity.getString(R.string.menu_follow),
                        mActivity.getString(R.string.menu_download),
                        mActivity.getString(R.string.menu_recent)
                };
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, items);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(dataAdapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int curIndex = AppHelper.getSettings().getDefaultScreen(mActivity);
                holder.spinner.setSelection(curIndex, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Every callback saves its position, including one sent for the index set
                        // while binding, which just writes the same value again.
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);

                        AppHelper.getSettings().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            //theme
            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // Theme names come from AppHelper; a name's position in this array is the stored
                // theme index.
                final String[] items = AppHelper.getThemeNames(mActivity);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, items);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(dataAdapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                int curIndex = AppHelper.getSettings().getThemeIndex(mActivity);
                holder.spinner.setSelection(curIndex, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Comparing with the stored index stops a recreate when the spinner
                        // reports the theme already saved, for example right after binding.
                        // Without this check each recreate could trigger another.
                        if (AppHelper.getSettings().getThemeIndex(mActivity) != position) {
                            AppHelper.getSettings().setThemeIndex(mActivity, position);

                            // The theme is applied and restartFlag is set before the current
                            // activity is recreated. That activity comes from the settings object
                            // and may not be mActivity.
                            AppHelper.applyTheme(mActivity, AppHelper.getSettings().getThemeIndex(mActivity));

                            AppHelper.restartFlag = 5;
                            AppHelper.getSettings().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            //Adult
            if (item.iconRes == R.drawable.adult_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                // The title is kept to the left of the switch. setChecked runs while no listener
                // is attached, because it was cleared at the top of the bind.
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getSettings().isAdultContentEnabled(mActivity));

                holder.switchButton.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> {
                            YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);

                            AppHelper.getSettings().setAdultContentEnabled(mActivity, isChecked);
                        });
            }

            //Orientation
            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                // Maps the saved constant to a segment; any value other than sensor landscape or
                // sensor portrait shows Both. Example: SCREEN_ORIENTATION_SENSOR selects btnBoth.
                int curOrientation = AppHelper.getSettings().getOrientation(mActivity);
                switch (curOrientation) {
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
                // Saves the chosen orientation, then applies it at once by reading the saved value
                // back.
                holder.segmentControl.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);

                    if (checkedId == R.id.btnLandscape) {
                        AppHelper.getSettings().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnPortrait) {
                        AppHelper.getSettings().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.btnBoth) {
                        AppHelper.getSettings().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    mActivity.setRequestedOrientation(AppHelper.getSettings().getOrientation(mActivity));
                });
            }

            //Show Notification
            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getSettings().areNotificationsEnabled(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // Above N_MR1 (API 26 and up) notifications go through BackgroundTasks;
                        // API 25 and lower use an alarm from NotificationEventReceiver. Disabling
                        // follows the same split, and the preference is saved after either path.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            BackgroundTasks.getInstance().schedule(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            BackgroundTasks.getInstance().cancel(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }

                    AppHelper.getSettings().setNotificationsEnabled(mActivity, isChecked);
                });
            }

            //Donate
            if (item.iconRes == R.drawable.donate_icon) {
                // Both the image button and the whole row open donateUrl.
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });

                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            //Contact
            if (item.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    // A mailto intent opened through a chooser. The subject includes
                    // ANIME-SOURCE-NAME from RootInfo, which is empty when it is not set.
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android]["
                            + mActivity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "")
                            + "] v2.12.9");
                    safeStartActivity(mActivity, Intent.createChooser(mailIntent, "Choose an Email client :"));
                });
            }

            //Facebook
            if (item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            //Privacy
            if (item.iconRes == com.applovin.sdk.R.drawable.privacy_icon) {
                // Opens privacyUrl; an error is only printed.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);

                    try {
                        safeStartActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            //make it easier to use switch button
            if (item.iconRes == R.drawable.adult_icon
                    || item.iconRes == R.drawable.notification_icon) {
                // Tapping anywhere on the row clicks the switch, which toggles it and fires the
                // checked listener set above.
                holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
            }

        } catch (Throwable e) {
            // An exception during binding is printed and the remaining steps are skipped, but the
            // focus listener below is still attached.
            e.printStackTrace();
        }

        // With focus navigation on, the focused row turns light grey. When it loses focus it gets
        // back the background this bind gave it, so these colours must match the ones set above.
        if (AppHelper.isFocusEnabled()) {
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
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is inflated without attaching it, since RecyclerView adds it to the parent
        // itself.
        View view = inflater.inflate(layoutResourceId, parent, false);

        return new SettingHolder(mActivity, view);
    }

    //Logs the call through SafeDK, then starts the activity if an intent is given
    public static void safeStartActivity(Activity activity, Intent intent) {
        // The message is logged before the null check, so it is logged even when nothing is
        // launched. Exceptions from startActivity, such as ActivityNotFoundException, pass to the
        // caller, and the catch blocks above rely on that.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
