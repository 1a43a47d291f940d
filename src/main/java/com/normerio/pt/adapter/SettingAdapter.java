/*
 * Binds a list of setting rows to a RecyclerView and picks each row's controls and behavior by
 * comparing the item's icon resource id against a fixed set of drawables. A row whose icon is 0
 * draws as a blank spacer. Every other row shows its icon, title and value, and then any matching
 * branch reveals a switch, spinner, segmented control or button. That branch wires a listener that
 * reads or writes preferences through AppHelper, starts an external Intent, or calls back into the
 * owning SettingFragment. The storage row does the most work: picking a volume saves it, may offer
 * to move existing files, checks free space and copies on a worker thread. iItemSelected records
 * the volume index last committed, and listeners are cleared at the start of every bind because
 * holders are recycled between rows.
 */
package com.normerio.pt.adapter;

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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.Root;
import com.normerio.AppHelper;
import com.normerio.module.SettingHolder;
import com.normerio.pt.activity.SettingFragment;
import com.normerio.pt.notifications.NotificationEventReceiver;
import com.normerio.StorageUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.SettingItem;
import app.core.SyncManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Keeps the caller's item list by reference, so writes into an item's value or info fields show up
 * once the matching row is rebound through a notify call.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * Spinner index of the storage volume that is currently committed. onItemSelected ignores a
     * selection equal to it, and the failure paths re-apply the volume at this index. Each bind of
     * the storage row resets it to the index of the current storage path.
     */
    private int iItemSelected = 0;
    /**
     * Same list object the constructor received. Positions 9, 10 and 12 are read or written
     * directly by the storage and block-list handlers below.
     */
    private List<SettingItem> menuItems;
    private SettingFragment mFragment;
    private Activity mActivity;
    /**
     * Inflated for every row in onCreateViewHolder, so all rows share one layout and the binder
     * shows or hides its parts.
     */
    private int layoutResourceId;

    /**
     * Stores references only and does no work. The activity is used for every Intent, dialog and
     * preference call, and the fragment receives the data-refresh callbacks.
     */
    public SettingAdapter(SettingFragment f, Activity a, int layoutResourceId, List<SettingItem> objects) {
        this.mActivity = a;
        this.mFragment = f;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = objects;
    }

    @Override
    public int getItemCount() {
        // Counts spacer rows too, since they are ordinary items with iconRes 0.
        return menuItems.size();
    }

    /**
     * Not a RecyclerView override. It reports false for spacer rows, whose icon id is 0, and true
     * for every other row.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // Guards against a bind request for a position beyond the current list, for example after
        // the list shrinks, instead of throwing from get().
        if (position >= menuItems.size()) {
            return;
        }

        SettingItem menuItem = menuItems.get(position);
        if (menuItem == null) return;

        // Any exception while binding is printed and swallowed, leaving the row in whatever state
        // it had reached. The television focus listener below is still attached because it sits
        // outside this try.
        try {
            // A recycled holder can still carry the listeners of the row it showed before. The
            // switch listener in particular must be cleared before setChecked runs, or restoring
            // this row's state would fire the old row's handler.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // Spacer rows hide every child and take a transparent background, so they act only as
            // gaps between groups.
            if (menuItem.iconRes == 0) {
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
                holder.itemIcon.setImageResource(menuItem.iconRes);
                holder.itemTitle.setText(menuItem.title);
                holder.itemValue.setText(menuItem.value);
                // INVISIBLE keeps each control's layout space so titles align across rows, while
                // storageInfo is GONE and takes no space. The matching branches below make only
                // their own control visible.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // The branches that follow are separate ifs rather than an else chain. A row can match
            // more than one, and the last itemView click listener set is the one that stays.
            if (menuItem.iconRes == R.drawable.ic_mangaworld) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String app = "com.mangaworld.appworld5";
                    // A saved JSON config, when present, replaces the default package name. If it
                    // also has a non-blank weblink, that link opens and the handler stops. If
                    // "package" parses but "weblink" is missing, getString throws after app was
                    // already reassigned, so the launch below uses the configured package.
                    String cfg = AppHelper.loadConfig(AppHelper.keyPrefix + app);
                    if (!AppHelper.isBlank(cfg)) {
                        try {
                            JSONObject json = new JSONObject(cfg);
                            app = json.getString("package");
                            String url = json.getString("weblink");
                            if (!AppHelper.isBlank(url)) {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // Launch the app if installed, otherwise open its store page
                    try {
                        // A null launch intent means the package cannot be launched here. The
                        // handler then opens its store page through the market scheme and falls
                        // back to the web page when no app handles that scheme.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(app);
                        if (intent == null) {
                            try {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                            } catch (ActivityNotFoundException ex) {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
                            }
                        } else {
                            mActivity.startActivity(intent);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            if (menuItem.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    // The work is delegated to the fragment with a false flag. This adapter does
                    // no data cleanup itself.
                    mFragment.cleanData(false);
                });
            }
            if (menuItem.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                    dialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (d, which) -> {
                        d.dismiss();
                        // Removing the saved source key and restarting Root with CLEAR_TASK and
                        // NEW_TASK drops the whole back stack. finish() ends this activity as
                        // well, so Back cannot return to the old source's screens.
                        mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                        Intent ii = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(ii);
                        mActivity.finish();
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (d, which) -> d.dismiss());
                    dialog.show();
                });
            }
            if (menuItem.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                    alert.setTitle(mActivity.getString(R.string.setting_block));
                    // The dialog lists the stored block entries sorted, with all of them checked.
                    // Unchecking an entry removes it on OK, and entries are never added here. For
                    // example, stored [b, a] shows as [a, b], and unchecking b leaves
                    // checkedValues [true, false], so "b" is removed.
                    ArrayList<String> items = AppHelper.getInstance().getPreferences(mActivity).getStringList("BLOCK");
                    String[] blockValues = items.toArray(new String[0]);
                    Arrays.sort(blockValues);
                    boolean[] checkedValues = new boolean[blockValues.length];
                    Arrays.fill(checkedValues, true);
                    // checkedValues is an array so the lambda can change its elements while the
                    // variable itself stays effectively final, which Java requires for captured
                    // locals.
                    alert.setMultiChoiceItems(blockValues, checkedValues, (DialogInterface arg0, int arg1, boolean arg2) -> checkedValues[arg1] = arg2);

                    alert.setPositiveButton("OK", (DialogInterface arg0, int arg1) -> {
                        // The list is read again at OK time and entries are removed by value, not
                        // by index. The sorted display order therefore never has to match the
                        // stored order.
                        ArrayList<String> blackList = AppHelper.getInstance().getPreferences(mActivity).getStringList("BLOCK");
                        for (int i = 0; i < checkedValues.length; i++) {
                            if (!checkedValues[i]) {
                                blackList.remove(blockValues[i]);
                            }
                        }
                        AppHelper.getInstance().getPreferences(mActivity).putStringList("BLOCK", blackList);
                        // The new entry count is written into the item at index 12 as text. Only
                        // this tapped row's position is then rebound.
                        menuItems.get(12).value = "" + blackList.size();
                        notifyItemRangeChanged(position, 1);
                    });

                    alert.setNegativeButton("Cancel", (DialogInterface arg0, int arg1) -> arg0.dismiss());
                    alert.create().show();
                });
            }

            if (menuItem.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    String packageName = mActivity.getPackageName();
                    // Store builds open the store listing through the market scheme and fall back
                    // to the web listing when nothing handles that scheme. Other builds open a
                    // fixed web page and only log a missing handler.
                    if (AppHelper.isPlayStoreBuild(packageName)) {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://app-store.example/?store_name=app-store")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            if (menuItem.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        String filename = mActivity.getApplicationInfo().sourceDir;
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-site.example");
                        Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(filename))
                                : Uri.fromFile(new File(filename));
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent intent = Intent.createChooser(share, "Share app via");
                        mActivity.startActivity(intent);
                    } catch (Throwable e) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-site.example");
                        Intent intent = Intent.createChooser(share, "Share app via");
                        mActivity.startActivity(intent);
                    }
                });
            }
            if (menuItem.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl)));
                });
            }
            if (menuItem.iconRes == R.drawable.ads_icon) {
                if (!AdsManager.disabled) {
                    holder.itemView.setOnClickListener((View v) -> {
                        YoYo.with(Techniques.Shake).duration(500).playOn(v);
                        mFragment.removeAds();
                    });
                }
            }
            if (menuItem.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    AdsManager.warmUp(mActivity);
                });
            }

            if (menuItem.iconRes == R.drawable.storage_icon) {
                holder.storageInfo.setText(menuItem.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);
                holder.btnInfo.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });
                // The volume list is cached in a static field of AppHelper and is queried from
                // StorageUtils only while that list is empty.
                if (AppHelper.storageVolumes.size() == 0)
                    AppHelper.storageVolumes = StorageUtils.getStorageVolumes(mActivity);
                int length = AppHelper.storageVolumes.size();
                String[] sdValues = new String[length];
                int iTarget = -1;
                int i = 0;
                // The loop finds which volume path equals the current storage path. For volumes
                // [/a, /b] and target /c, no index matches, so the code below builds [/a, /b, /c]
                // with iTarget 2. A null target leaves iTarget at -1, which is then clamped to 0.
                String target = AppHelper.getStoragePath(mActivity, true);
                for (StorageUtils.StorageVolume path : AppHelper.storageVolumes) {
                    sdValues[i] = path.getPath();
                    if (target != null && target.contentEquals(sdValues[i])) iTarget = i;
                    i++;
                }
                // A custom path not among the volumes is appended as the last entry
                if (iTarget == -1 && target != null) {
                    String[] tmpValues = new String[length + 1];
                    System.arraycopy(sdValues, 0, tmpValues, 0, length);
                    tmpValues[length] = target;
                    sdValues = tmpValues;
                    // This appended index equals storageVolumes.size(), so picking it later fails
                    // the bounds check in onItemSelected and yields "Not Available!".
                    iTarget = length;
                }
                if (iTarget < 0) iTarget = 0;

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, sdValues);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                // addRule changes the title's existing layout params in place, so the title ends
                // to the left of the spinner instead of running under it.
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Passing false selects without animation. iItemSelected is set to the same index
                // right after, so if the spinner later reports this initial selection,
                // onItemSelected returns at once instead of starting a transfer.
                holder.spinner.setSelection(iTarget, false);
                iItemSelected = iTarget;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    private void refreshData() {
                        mFragment.refreshData();
                    }

                    // Runs on a worker thread, so every UI call goes through runOnUiThread. The
                    // old directory is deleted only after copyDirectory returns normally. Nothing
                    // is copied when it is the current defaultStoragePath (compared ignoring case) or does
                    // not exist.
                    private void copyStorage(String dirPath, ProgressDialog progressDialog, int index) {
                        // A one-element array lets the finally lambda read a flag that the catch
                        // block sets, since captured locals must be effectively final.
                        final boolean[] failed = {false};
                        try {
                            File df = new File(dirPath);
                            if (!dirPath.equalsIgnoreCase(AppHelper.defaultStoragePath) && df.exists()) {
                                FileUtils.copyDirectory(df, new File(AppHelper.defaultStoragePath));
                                FileUtils.deleteDirectory(df);
                            }
                        } catch (Exception ee) {
                            failed[0] = true;
                            // iItemSelected still holds the previous index at this point, because
                            // finishTransfer has not run. The volume that was active before the
                            // failed copy is therefore saved again, provided that index is in
                            // range.
                            if (iItemSelected < AppHelper.storageVolumes.size()) {
                                AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                AppHelper.saveStorageKeys(mActivity, "AnimeBrasil_DL", "AnimeBrasil_CV");
                            }
                            mActivity.runOnUiThread(() -> showError(ee));
                            ee.printStackTrace();
                        } finally {
                            // The finally block makes sure the progress dialog is dismissed whether
                            // the copy worked or failed. iItemSelected moves to index only on success.
                            mActivity.runOnUiThread(() -> finishTransfer(progressDialog, failed[0] ? iItemSelected : index));
                        }
                    }

                    // Runs on the UI thread after copyStorage finishes. It closes the progress
                    // dialog, refreshes the fragment's data and records which volume index is now
                    // committed.
                    private void finishTransfer(ProgressDialog progressDialog, int index) {
                        progressDialog.dismiss();
                        mFragment.refreshData();
                        iItemSelected = index;
                    }

                    // A message-less exception shows nothing, so a copy can fail without a toast
                    // while the old volume is still restored.
                    private void showError(Exception ee) {
                        if (ee.getLocalizedMessage() != null)
                            Toast.makeText(mActivity, "ERROR: " + ee.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    private void refreshAfterSkip() {
                        refreshData();
                    }

                    // The user declined to move files. The new volume was already saved in
                    // onItemSelected, so the new index is accepted without copying anything, and
                    // the refresh happens on the activity that AppHelper reports for UI work.
                    private void cancelTransfer(int index, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppHelper.getInstance().getUiActivity(mActivity).runOnUiThread(() -> applySelection(index));
                    }

                    private void applySelection(int index) {
                        refreshData();
                        iItemSelected = index;
                    }

                    // remainingSpace is the total size of the old directory, or 0 when that
                    // directory is missing. hasSpaceFor decides whether the copy may start. If it
                    // may not, the previous volume is restored and a failure dialog is shown
                    // instead of copying.
                    private void confirmTransfer(String dirPath, int index, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        long remainingSpace = 0;
                        File df = new File(dirPath);
                        if (df.exists()) {
                            remainingSpace = FileUtils.sizeOfDirectory(df);
                        }
                        if (!AppHelper.getInstance().hasSpaceFor(remainingSpace)) {
                            // iItemSelected still holds the old volume, which is selected again.
                            if (iItemSelected < AppHelper.storageVolumes.size()) {
                                AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                AppHelper.saveStorageKeys(mActivity, "AnimeBrasil_DL", "AnimeBrasil_CV");
                            }
                            mActivity.runOnUiThread(() -> showTransferFailed());
                        } else {
                            // Both flags are false, so the dialog cannot be cancelled by the user
                            // and is closed only by finishTransfer.
                            ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer), mActivity.getString(R.string.msg_wait), false, false);
                            // The copy runs on its own thread so a large directory does not block
                            // the UI. The progress dialog instance is passed along so that thread
                            // can dismiss it through runOnUiThread.
                            new Thread(() -> copyStorage(dirPath, progressDialog, index)).start();
                        }
                    }

                    private void showTransferFailed() {
                        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                        dialog.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                        dialog.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (d, which) -> onFailureDismissed(d, which));
                        dialog.show();
                    }

                    // Refreshes after the out-of-space dialog closes, so the fragment shows the
                    // volume that was restored.
                    private void onFailureDismissed(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(() -> refreshData());
                    }

                    private static void dismissDialog(DialogInterface d, int which) {
                        d.dismiss();
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Re-selecting the committed volume, including the spinner's own report of
                        // its initial selection, does nothing.
                        if (position == iItemSelected) return;

                        // The old storage path is captured before setStorageVolume below changes
                        // defaultStoragePath. confirmTransfer later copies from this old path into
                        // the newly set one.
                        String dirPath = AppHelper.defaultStoragePath;
                        // Out-of-range positions, such as the appended custom path, set the info
                        // of item 10 to "Not Available!" and rebind that row. No volume is saved
                        // and iItemSelected is left as it was.
                        if (position >= AppHelper.storageVolumes.size() || position < 0) {
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                        StorageUtils.StorageVolume storage = AppHelper.storageVolumes.get(position);
                        // Removable volumes are refused with a message, and row 10 is rebound.
                        // Nothing is saved, so the previous volume stays active.
                        if (storage.removable) {
                            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            dialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (d, which) -> dismissDialog(d, which));
                            dialog.show();
                            notifyItemChanged(10);
                            return;
                        }
                        // The new volume is saved before the user answers the move question. Both
                        // answers keep it, and only the failure paths switch back to
                        // iItemSelected's volume.
                        AppHelper.setStorageVolume(mActivity, storage);
                        AppHelper.saveStorageKeys(mActivity, "AnimeBrasil_DL", "AnimeBrasil_CV");
                        // An item 9 value beginning with "0" is taken to mean there is nothing to
                        // move, so no dialog appears and only the data is refreshed.
                        if (!menuItems.get(9).value.startsWith("0")) {
                            AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            dialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (d, which) -> confirmTransfer(dirPath, position, d, which));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (d, which) -> cancelTransfer(position, d, which));
                            dialog.show();
                        } else {
                            AppHelper.getInstance().getUiActivity(mActivity).runOnUiThread(() -> refreshAfterSkip());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            }
            if (menuItem.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is cleared before setAdapter and setSelection, so neither call
                // can run a handler left over from this holder's previous row.
                holder.spinner.setOnItemSelectedListener(null);
                String[] values = new String[]{
                        mActivity.getString(R.string.menu_home),
                        mActivity.getString(R.string.menu_favorite),
                        mActivity.getString(R.string.menu_follow),
                        mActivity.getString(R.string.menu_download),
                        mActivity.getString(R.string.menu_recent)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // The stored default-screen index selects among the five labels in the order
                // listed above, and the listener stores the chosen position back with the same
                // meaning.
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
            if (menuItem.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] values = AppHelper.getThemeNames(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // The theme changes only when the index really differs. The new index is
                        // saved and applied, restartFlag is set, and the current activity is
                        // recreated so the theme takes effect, which re-runs its setup.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != position) {
                            AppHelper.getInstance().setThemeIndex(mActivity, position);
                            AppHelper.applyTheme(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
                            AppHelper.restartFlag = 5;
                            AppHelper.getInstance().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
            if (menuItem.iconRes == R.drawable.adult_icon) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultMode(mActivity));
                holder.switchButton.setOnCheckedChangeListener((view, statue) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AppHelper.getInstance().setAdultMode(mActivity, statue);
                });
            }
            if (menuItem.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                int orientation = AppHelper.getInstance().getOrientation(mActivity);
                // Only the two sensor-locked values map to Portrait or Landscape. Any other stored
                // value, including plain SENSOR, checks the Both button.
                switch (orientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.segmentControl.check(R.id.btnPortrait);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.segmentControl.check(R.id.btnLandscape);
                        break;
                    default:
                        holder.segmentControl.check(R.id.btnBoth);
                        break;
                }
                holder.segmentControl.setVisibility(View.VISIBLE);
                holder.segmentControl.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(group);
                    if (checkedId == R.id.btnLandscape)
                        AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else if (checkedId == R.id.btnPortrait)
                        AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if (checkedId == R.id.btnBoth)
                        AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    // The value is read back from preferences and applied at once, so the screen
                    // follows the choice without a restart.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientation(mActivity));
                });
            }
            if (menuItem.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((view, statue) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    if (statue) {
                        // API level 26 and above schedules or cancels through SyncManager, while
                        // older devices use the alarm in NotificationEventReceiver. The preference
                        // is written only after scheduling or cancelling.
                        if (Build.VERSION.SDK_INT > 25) {
                            SyncManager.getInstance().scheduleSync(mActivity);
                        } else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 25) {
                            SyncManager.getInstance().cancelSync(mActivity);
                        } else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }
                    AppHelper.getInstance().setNotificationsEnabled(mActivity, statue);
                });
            }
            // The image button and the whole row both open the donate URL, and a missing browser
            // is only logged.
            if (menuItem.iconRes == R.drawable.donate_icon) {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (menuItem.iconRes == R.drawable.mail_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "contact@app-support.example", null));
                    // The saved source name goes into the mail subject, and is empty when no
                    // source was ever chosen.
                    String sourceName = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + sourceName + "] v2.12.9");
                    mActivity.startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }
            if (menuItem.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.facebookUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            if (menuItem.iconRes == com.applovin.sdk.R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    try {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.privacyUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
            // This runs after the branches above, so tapping anywhere on these rows calls
            // performClick on the switch. That toggles it and fires the change listener set
            // earlier in this bind.
            if (menuItem.iconRes == R.drawable.adult_icon || menuItem.iconRes == R.drawable.notification_icon) {
                holder.itemView.setOnClickListener((View v) -> holder.switchButton.performClick());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // On television, focus paints the row light gray. Losing focus restores the same
        // background the bind chose for that kind of row: transparent for spacers, the highlight
        // color for the promoted app row and white otherwise.
        if (AppHelper.isTelevision()) {
            holder.itemView.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else if (menuItem.iconRes == 0) {
                    v.setBackgroundResource(R.drawable.transparent);
                } else if (menuItem.iconRes == R.drawable.ic_mangaworld) {
                    v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    /**
     * There is only one view type, so every holder comes from the same layout. The activity is
     * passed to SettingHolder along with the inflated view.
     */
    @Override
    public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

}
