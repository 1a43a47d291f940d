/*
 * Drives a RecyclerView of settings rows. Each row is a SettingHolder filled from a SettingItem
 * supplied by a SettingFragment. onBindViewHolder first resets the row to a plain look and then
 * runs a series of separate checks on item.iconRes, and each matching check attaches that row's
 * click handler, spinner, switch or segment control. Handlers read and write preferences through
 * AppHelper and open outside screens through the static startActivity helper. They also call back
 * into the fragment to clean data, remove ads and refresh. The storage row keeps the current
 * spinner position in the shared field iItemSelected and moves downloaded data between volumes on
 * a background thread, then returns to the UI thread to close the dialog and refresh the fragment.
 */
package com.normerio.id.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import com.normerio.id.activity.SettingFragment;
import com.normerio.id.notifications.NotificationEventReceiver;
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
import app.core.SyncManager2;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Adapter for the settings list. Each row's behaviour is chosen by comparing item.iconRes with
 * drawable ids, so two rows sharing an icon would get the same handlers.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {

    /**
     * Spinner position of the storage volume treated as current. Every storage-row listener shares
     * it. Each bind of that row sets it from idx, and it is updated after a finished move or a
     * declined move. onItemSelected compares against it, so a callback for the position already
     * recorded does nothing.
     */
    private int iItemSelected = 0;

    /**
     * Host activity, used to build dialogs and intents, read preferences and post work to the UI
     * thread.
     */
    private Activity mActivity;
    /**
     * Fragment that handlers call back into: cleanData, removeAds and refreshData.
     */
    private SettingFragment mFragment;
    /**
     * Single layout inflated for every row, so every holder has all of the accessory views that
     * onBindViewHolder shows or hides.
     */
    private int layoutResourceId;
    /**
     * Backing list, held by reference. Handlers below write to items in it (value, info) and read
     * the items at positions 9, 10 and 12.
     */
    private List<SettingItem> menuItems;



    /**
     * Only stores the arguments. Nothing is bound until the RecyclerView asks for rows.
     */
    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResource, List<SettingItem> settingItems) {
        this.mActivity = activity;
        this.mFragment= fragment;
        this.layoutResourceId = layoutResource;
        this.menuItems = settingItems;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * A row counts as enabled only when it has an icon. Rows with iconRes 0 are drawn as blank
     * spacers by onBindViewHolder.
     */
    public boolean isEnabled(int position) {
        return menuItems.get(position).iconRes != 0;
    }


    /**
     * Holders are recycled, so each bind clears listeners and resets visibility before the iconRes
     * checks add back what this row needs. If a check throws, the exception is printed and the row
     * stays partly bound instead of crashing the list. The TV focus handling after the catch runs
     * either way.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, int position) {

        // Positions past the end of the list leave the holder untouched.
        if(position >= menuItems.size()) {
            return;
        }

        SettingItem item = menuItems.get(position);
        // A null item returns before any reset, so a recycled holder keeps the content and
        // listeners of the row it showed before.
        if(item == null) return;

        try {
            // Listeners are cleared first so that the setChecked calls further down do not fire a
            // handler left over from whichever row this holder showed before.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // iconRes 0 marks a spacer row. It gets a transparent background and all children are
            // GONE, so only the bare container is left.
            if(item.iconRes == 0) {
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

                // These accessories are INVISIBLE rather than GONE, so they keep their layout
                // space. storageInfo alone is GONE, and only the storage row shows it.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }


            // The decoded config is looked up under AppHelper.keyPrefix plus the default package. A
            // non-empty "weblink" opens in the browser and skips the app launch. If parsing or
            // either getString throws, the exception is logged and the launch continues with
            // whatever mangaPackage holds at that moment.
            if(item.iconRes == R.drawable.ic_mangaworld) {
                // Tinted background for this row. The TV focus listener at the end restores the
                // same color when focus leaves.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    String key = AppHelper.keyPrefix + "com.mangaworld.appworld5";

                    String mangaworld = AppHelper.decode(key);
                    // Default package for the launch. If the stored JSON has no "package" key,
                    // getString throws before the assignment and this default is kept.
                    String mangaPackage = "com.mangaworld.appworld5";
                    String mangaWeblink = "";

                    // The stored config may override the package and point to a web link instead
                    if(!AppHelper.isEmptyString(mangaworld)) {
                        try {
                            JSONObject obj = new JSONObject(mangaworld);
                            mangaPackage = obj.getString("package");
                            mangaWeblink = obj.getString("weblink");
                            if(!AppHelper.isEmptyString(mangaWeblink)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mangaWeblink));
                                startActivity(mActivity, intent);
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(mangaPackage);
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher entry. In that case the store page opens instead: the
                        // market URI first, then the https page if no app handles market URIs.
                        if (launchIntent == null) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mangaPackage));
                                startActivity(mActivity, intent);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mangaPackage));
                                startActivity(mActivity, intent);
                            }
                        } else {
                            startActivity(mActivity, launchIntent);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Delegates to the fragment. What the false argument means is decided inside
            // cleanData.
            if(item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.cleanData(false);
                });
            }

            // The row is matched by a drawable id from a library's R class. On confirm, the saved
            // source is removed and the task restarts at Root.
            if(item.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                    dialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (di, i) -> {
                        di.dismiss();
                        // "ANIME-SOURCE" is removed from the private "RootInfo" preferences.
                        // apply() writes the change asynchronously, but the in-memory preferences
                        // already lack the key when Root starts.
                        SharedPreferences sharedPrefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        sharedPrefs.edit().remove("ANIME-SOURCE").apply();

                        Intent intent = new Intent(mActivity, Root.class);
                        // CLEAR_TASK only takes effect together with NEW_TASK. Together they drop
                        // the whole back stack so only Root remains, and finish() also closes this
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mActivity, intent);
                        mActivity.finish();

                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (di, i) -> {
                        di.dismiss();
                    });
                    dialog.show();

                });
            }

            // Lists every stored "BLOCK" entry, sorted and all checked. Unchecking entries and
            // pressing OK removes them, so this dialog can only shrink the list, never add to it.
            if(item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(view->{

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.setting_block));

                    ArrayList<String> blocks = AppHelper.getPrefs().getStore(mActivity).getList("BLOCK");
                    final CharSequence[] charSequenceItems = blocks.toArray(new CharSequence[0]);
                    // Sorting changes the order against the stored list, so the OK handler matches
                    // entries by text rather than by index. Example: stored ["b","a"] is shown as
                    // ["a","b"], and unchecking "b" leaves ["a"].
                    Arrays.sort(charSequenceItems);

                    final boolean[] checkedItems = new boolean[charSequenceItems.length];
                    Arrays.fill(checkedItems, true);

                    // Each toggle is recorded in checkedItems at the same index as the sorted
                    // array, which the OK handler reads back.
                    builder.setMultiChoiceItems(charSequenceItems, checkedItems, (dialog,which,isChecked) -> checkedItems[which] = isChecked);

                    builder.setPositiveButton("OK", (dialogInterface, i) -> {
                        // The list is read again here rather than reusing the copy taken when the
                        // dialog opened, so the removals apply to the store as it is at OK time.
                        ArrayList<String> blocks1 = AppHelper.getPrefs().getStore(mActivity).getList("BLOCK");
                        for(int i1=0; i1 < checkedItems.length; i1++) {
                            // ArrayList.remove(Object) drops only the first matching entry, so a
                            // text stored twice loses one copy per unchecked entry.
                            if(!checkedItems[i1]) blocks1.remove(charSequenceItems[i1].toString());
                        }

                        AppHelper.getPrefs().getStore(mActivity).putList("BLOCK", blocks1);

                        SettingItem item1 = menuItems.get(12);
                        item1.value = "" + blocks1.size();

                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialogInterface, i2) -> dialogInterface.dismiss());

                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }

            // When isFromPlayStore accepts the package, the app's own store page opens, with the
            // same market-then-https fallback as the launch row above. Otherwise a fixed web store
            // URL opens, and a missing handler is only printed.
            if(item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    String packageName = mActivity.getPackageName();

                    if (AppHelper.isFromPlayStore(packageName)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            startActivity(mActivity, intent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(mActivity, intent);
                        }
                    } else {
                        try {
                            Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=sample-store"));
                            startActivity(mActivity, intent);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }

            // Shares the installed APK file (sourceDir) as an attachment along with a text
            // message. If anything throws, it falls back to a text-only share with the same
            // subject and text.
            if(item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        String apkPath = mActivity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");

                        Uri fileUri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(apkPath))
                                : Uri.fromFile(new File(apkPath));


                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        // The read grant lets the receiving app open the content URI of the APK.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(mActivity, Intent.createChooser(intent, "Share app via"));

                    } catch (Throwable throwable) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");

                        startActivity(mActivity, Intent.createChooser(intent, "Share app via"));

                    }
                });
            }


            if(item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    startActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl)));
                });
            }

            // The listener is added only while ads are not disabled. With AdsManager.disabled set,
            // the row stays unclickable.
            if(item.iconRes == R.drawable.ads_icon && !AdsManager.disabled) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    mFragment.removeAds();
                });
            }

            // Hands the activity to AdsManager.warmUp on each tap.
            if(item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    AdsManager.warmUp(mActivity);
                });
            }


            //Internal Storage
            if(item.iconRes == R.drawable.storage_icon) {
                // The storage row shows its info text, an info button and a spinner of volume
                // paths.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);

                holder.btnInfo.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // The toast shows the storage path currently in use.
                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });

                // The volume list is cached in AppHelper and is filled on the first bind that
                // finds it empty.
                if(AppHelper.storageVolumes.size() == 0)
                    AppHelper.storageVolumes = StorageUtils.getVolumes(mActivity);

                int count = AppHelper.storageVolumes.size();
                String[] storages = new String[count];
                String currentpath = AppHelper.getSelectedStorage(mActivity, true);

                int idx=-1;
                int n = 0;
                for(StorageUtils.StorageVolume volume : AppHelper.storageVolumes) {
                    storages[n++] = volume.getPath();
                    // Exact, case-sensitive path match. idx ends at the matching volume. Example:
                    // volumes ["/a","/b"] with current "/b" give idx 1.
                    if(currentpath != null && currentpath.contentEquals(storages[n-1])) idx = n-1;
                }

                // Current path is not among the known volumes: append it as an extra entry
                if(idx==-1 && currentpath != null) {
                    String[] tmpstorages = new String[count+1];
                    System.arraycopy(storages, 0, tmpstorages, 0, count);
                    tmpstorages[count] = currentpath;
                    storages = tmpstorages;
                    idx = count;
                }
                // With no match and a null current path, idx stays -1 and is clamped to the first
                // entry. Example: volumes ["/a","/b"] with current "/c" give the entries
                // ["/a","/b","/c"] and idx 2.
                if(idx<0) idx = 0;


                // Entries may be one longer than AppHelper.storageVolumes when the current path
                // was appended above.
                ArrayAdapter adapter = new ArrayAdapter(mActivity,R.layout.spinner_item, storages);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                // Puts the title to the left of the spinner so they do not overlap. addRule
                // changes the holder's layout params in place.
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The selection is set without animation and before the new listener is attached.
                // iItemSelected is synced to the same index so that the listener ignores a
                // callback for this position.
                holder.spinner.setSelection(idx, false);
                iItemSelected = idx;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                        // Choosing the recorded position again does nothing, and this includes any
                        // callback the spinner delivers for its initial selection.
                        if(position == iItemSelected) return;

                        String oldpath = AppHelper.defaultStoragePath;
                        // Positions at or past the volume list size point to the appended
                        // current-path entry, which has no volume. Example: with two volumes,
                        // position 2 sets item 10's info to "Not Available!" and redraws it.
                        if(position>=AppHelper.storageVolumes.size() || position<0) {
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                        }
                        else {
                            StorageUtils.StorageVolume currentStorage = AppHelper.storageVolumes.get(position);
                            // A removable volume is refused with a message and no selection is
                            // saved. Redrawing row 10 rebinds the spinner from the saved path.
                            if(currentStorage.removable) {
                                AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                dialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (di, i) -> di.dismiss());
                                dialog.show();
                                SettingAdapter.this.notifyItemChanged(10);
                            } else {
                                // The new volume is selected before any files move. oldpath was
                                // read beforehand, so the copy below runs from the old location to
                                // the new AppHelper.defaultStoragePath.
                                final StorageUtils.StorageVolume oldStorage = iItemSelected < AppHelper.storageVolumes.size()
                                        ? AppHelper.storageVolumes.get(iItemSelected) : null;
                                // oldStorage is null when iItemSelected pointed at the appended
                                // path entry. The failure paths below then have no volume to
                                // select again.
                                AppHelper.selectStorageVolume(mActivity, currentStorage);
                                AppHelper.trackEvent(mActivity, "AnimeIndo_DL", "AnimeIndo_CV");
                                // When item 9's value does not start with "0", the user is asked
                                // whether to move the data. Otherwise the new volume stays
                                // selected and the fragment is only refreshed.
                                if(!menuItems.get(9).value.startsWith("0")) {
                                    AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                                    dialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (di, i) -> {
                                        di.dismiss();
                                        File olddir = new File(oldpath);

                                        boolean transfer = true;
                                        // A missing old directory counts as size 0. When space is
                                        // short, the old storage is selected again and the file
                                        // move is skipped.
                                        long size = olddir.exists() ? FileUtils.sizeOfDirectory(olddir) : 0;
                                        // hasEnoughSpace is given the total byte size of the old
                                        // directory.
                                        if(!AppHelper.getPrefs().hasEnoughSpace(size)) transfer = false;

                                        if(!transfer) {
                                            if(oldStorage != null) {
                                                AppHelper.selectStorageVolume(mActivity, oldStorage);
                                                AppHelper.trackEvent(mActivity, "AnimeIndo_DL", "AnimeIndo_CV");
                                            }
                                            mActivity.runOnUiThread(() -> {
                                                AlertDialog dialog1 = new AlertDialog.Builder(mActivity).create();
                                                dialog1.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                                                dialog1.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                                                dialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (di1, i1) -> {
                                                    di1.dismiss();
                                                    mActivity.runOnUiThread(this::refreshFragment);
                                                });
                                                dialog1.show();
                                            });
                                            return;
                                        }

                                        // Move the downloaded data to the newly selected storage in the background
                                        final ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer), mActivity.getString(R.string.msg_wait), false, false);
                                        // A one-element array lets the lambdas set the flag, since
                                        // a captured local must be effectively final.
                                        final boolean[] failed = {false};
                                        // The copy runs off the UI thread, and every UI update
                                        // from it goes through runOnUiThread.
                                        new Thread(()-> {
                                            try {
                                                File oldDir = new File(oldpath);
                                                // If the paths are equal ignoring case, or the old
                                                // directory is missing, the copy is skipped and the
                                                // move counts as a success.
                                                if(!oldpath.equalsIgnoreCase(AppHelper.defaultStoragePath) && oldDir.exists()) {
                                                    FileUtils.copyDirectory(oldDir, new File(AppHelper.defaultStoragePath));
                                                    // The old directory is deleted only after
                                                    // copyDirectory returns without throwing. If the
                                                    // copy throws partway, the old directory stays and
                                                    // some files may already be at the new path.
                                                    FileUtils.deleteDirectory(oldDir);
                                                }
                                            }
                                            catch(Exception e) {
                                                // On failure the old volume is selected again, and
                                                // the exception message is shown when it has one.
                                                failed[0] = true;
                                                mActivity.runOnUiThread(() -> {
                                                    if(oldStorage != null) {
                                                        AppHelper.selectStorageVolume(mActivity, oldStorage);
                                                        AppHelper.trackEvent(mActivity, "AnimeIndo_DL", "AnimeIndo_CV");
                                                    }
                                                    if(e.getLocalizedMessage() != null) {
                                                        Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                e.printStackTrace();
                                            }
                                            finally {
                                                // Runs whether or not the copy failed. The progress
                                                // dialog is always dismissed, and the new position
                                                // is recorded only after a successful copy.
                                                mActivity.runOnUiThread(()-> {
                                                    progress.dismiss();
                                                    mFragment.refreshData();
                                                    if(!failed[0]) iItemSelected = position;
                                                });
                                            }
                                        }).start();
                                    });


                                    // Declining keeps the new volume selected without moving any
                                    // files, and records the new spinner position.
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (di, i) -> {
                                        di.dismiss();
                                        AppHelper.getPrefs().getActivity(mActivity).runOnUiThread(()-> {
                                            mFragment.refreshData();
                                            // Runs on the UI thread, like the other writes to
                                            // iItemSelected made from dialogs.
                                            iItemSelected = position;
                                        });
                                    });

                                    dialog.show();
                                } else {
                                    // Nothing needs moving, so only the fragment data is
                                    // refreshed.
                                    AppHelper.getPrefs().getActivity(mActivity).runOnUiThread(this::refreshFragment);
                                }
                            }
                        }
                    }


                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                    // Lets the dialog callbacks above refresh through a method reference.
                    private void refreshFragment() {
                        mFragment.refreshData();
                    }
                });
            }

            //Default Screen
            if(item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is cleared before setAdapter and setSelection, so those calls
                // cannot save a value through a listener left from an earlier bind.
                holder.spinner.setOnItemSelectedListener(null);

                // The index of each entry is what gets stored: 0 is home, 1 favorite, 2 follow, 3
                // download and 4 recent.
                String[] defaultScreens = {
                        mActivity.getString(R.string.menu_home),
                        mActivity.getString(R.string.menu_favorite),
                        mActivity.getString(R.string.menu_follow),
                        mActivity.getString(R.string.menu_download),
                        mActivity.getString(R.string.menu_recent)
                };

                ArrayAdapter adapter = new ArrayAdapter(mActivity, R.layout.spinner_item, defaultScreens);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Selects the stored index before the new listener is attached.
                holder.spinner.setSelection(AppHelper.getPrefs().getDefaultScreen(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(arg1);
                        // Every selection is written, even one equal to the stored value.
                        AppHelper.getPrefs().setDefaultScreen(mActivity, position);
                    }
                });
            }

            //Theme
            if(item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // A theme's position in this array is the index that is stored and applied.
                String[] themes = AppHelper.getThemeNames(mActivity);
                ArrayAdapter adapter = new ArrayAdapter(mActivity, R.layout.spinner_item, themes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppHelper.getPrefs().getThemeIndex(mActivity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        YoYo.with(Techniques.Shake).duration(500).playOn(arg1);
                        // Only a changed index is saved, applied and followed by a recreate. This
                        // stops the spinner's own callback for the current theme from recreating
                        // the activity again and again.
                        if (AppHelper.getPrefs().getThemeIndex(mActivity) != position) {
                            AppHelper.getPrefs().setThemeIndex(mActivity, position);
                            AppHelper.applyTheme(mActivity, AppHelper.getPrefs().getThemeIndex(mActivity));
                            AppHelper.restartFlag = 5;
                            // Recreates the activity returned by getCurrentActivity, which need
                            // not be mActivity.
                            AppHelper.getPrefs().getCurrentActivity().recreate();
                        }
                    }
                });
            }


            //Adult feature
            if(item.iconRes == R.drawable.adult_icon) {
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                // setChecked runs while the listener is still null (it was cleared at the top of
                // the bind), so binding does not write the preference.
                holder.switchButton.setChecked(AppHelper.getPrefs().isAdultEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    AppHelper.getPrefs().setAdultEnabled(mActivity, isChecked);
                });

            }


            //Orientation
            if(item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                // Maps the stored orientation to a button. Example: SENSOR_LANDSCAPE checks
                // btnLandscape, while any other value, SENSOR included, checks btnBoth.
                switch (AppHelper.getPrefs().getOrientation(mActivity)) {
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
                        AppHelper.getPrefs().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.btnPortrait) {
                        AppHelper.getPrefs().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if(checkedId == R.id.btnBoth) {
                        AppHelper.getPrefs().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // Applies the choice to this activity at once by reading the saved value back.
                    mActivity.setRequestedOrientation(AppHelper.getPrefs().getOrientation(mActivity));
                });
            }

            //Notification feature
            if(item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                holder.switchButton.setVisibility(View.VISIBLE);
                holder.switchButton.setChecked(AppHelper.getPrefs().isNotificationsEnabled(mActivity));
                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
                    if(isChecked) {
                        // API levels above 25 schedule through SyncManager2, and older ones set an
                        // alarm through NotificationEventReceiver. The preference is saved after
                        // either path.
                        if(Build.VERSION.SDK_INT > 25) SyncManager2.getInstance().schedule(mActivity);
                        else NotificationEventReceiver.setupAlarm(mActivity);
                    } else {
                        if(Build.VERSION.SDK_INT > 25) SyncManager2.getInstance().cancel(mActivity);
                        else NotificationEventReceiver.removeAlarm(mActivity);
                    }

                    AppHelper.getPrefs().setNotificationsEnabled(mActivity, isChecked);
                });
            }



            //View click
            if(item.iconRes == R.drawable.donate_icon) {
                // Both the image button and the whole row open donateUrl, and any failure is only
                // printed.
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        startActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });

                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        startActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            if(item.iconRes == R.drawable.mail_icon) {

                holder.itemView.setOnClickListener(view-> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                    // The subject embeds the saved source name from "RootInfo", which is empty
                    // when none is saved.
                    Intent emailIntent2 = new Intent (Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","support@mail.example", null));
                    emailIntent2.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" +
                            mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME","")
                            + "] v2.12.9");

                    startActivity(mActivity, Intent.createChooser(emailIntent2, "Choose an Email client :"));
                });
            }

            if(item.iconRes == R.drawable.facebook_icon) {
                holder.itemView.setOnClickListener(view->{
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);
                    try {
                        startActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }


            // The row is matched by a drawable id from a library's R class.
            if(item.iconRes == com.applovin.sdk.R.drawable.privacy_icon) {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(view);

                    try {
                        startActivity(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl)));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }


            // For the adult and notification rows, tapping anywhere on the row clicks the switch,
            // which toggles it and fires the checked-change listener set above.
            if(item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon) {
                holder.itemView.setOnClickListener(view-> holder.switchButton.performClick());
            }

        }
        catch(Throwable e) {
            // A throw here skips every remaining check for this row, and only the stack trace is
            // printed.
            e.printStackTrace();
        }


        //TV device
        if(AppHelper.isTvDevice()) {
            // On TV, a focused row turns light gray. When focus leaves, the row gets back the same
            // background the bind chose from iconRes.
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if(hasFocus) {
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
        // Every view type gets the same layout. attachToRoot is false because the RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }

    /**
     * Logs a fixed debug line through Logger and ignores a null intent. ActivityNotFoundException
     * from activity.startActivity still reaches the caller, which is why several handlers above
     * catch it.
     */
    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
