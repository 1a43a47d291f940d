/*
 * Binds each settings row of a RecyclerView to its behaviour, choosing that behaviour by comparing
 * the row's iconRes with known drawable ids. Each bind first clears the row's click and switch
 * listeners and resets widget visibility, then the matching branches attach click handlers,
 * spinners, switches or a segmented control. These read and write preferences through the
 * AppHelper singleton and open screens or links through startActivitySafely. The storage row keeps
 * the spinner index of the volume in use in iItemSelected. Choosing another volume applies it, may
 * offer to move existing data, checks free space, copies on a worker thread and posts the result
 * back to the UI thread. Work outside the list is handed to the fragment through cleanData,
 * removeAds and refreshData.
 */
package com.normerio.ru.adapter;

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
import com.normerio.ru.activity.SettingFragment;
import com.normerio.ru.notifications.NotificationEventReceiver;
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
import app.core.ReminderScheduler;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Rows are SettingItem entries, and behaviour follows iconRes rather than position, so two items
 * sharing an icon get the same handlers.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {
    /**
     * One layout is inflated for every row whatever its view type, so it must contain every widget
     * that SettingHolder and the branches below touch.
     */
    private int layoutResourceId;

    private List<SettingItem> menuItems;
    private Activity mActivity;
    private SettingFragment mFragment;
    /**
     * Spinner index of the storage entry in use. It is set on each bind of the storage row,
     * compared in onItemSelected so that reselecting the current entry does nothing, and updated
     * when a transfer finishes or the move is declined.
     */
    private int iItemSelected =0;

    public SettingAdapter(SettingFragment fragment, Activity context, int layoutResourceId,
                          List<SettingItem> menuItems) {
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
     * Rows with iconRes 0 are blank separators and report false. RecyclerView.Adapter has no such
     * method, so it only matters where a caller invokes it directly.
     */
    public boolean isEnabled(int position) {
        return (menuItems.get(position).iconRes != 0);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
        // Guards against a bind for a position past the end, for example after the list has shrunk
        // but before the view is rebound.
        if(position >= menuItems.size())
            return;

        final SettingItem item = menuItems.get(position);
        if(item == null)
            return;

        try {
            // Holders are recycled, so listeners left by the row previously bound to this holder
            // must go first. Clearing the switch listener also keeps the setChecked calls further
            // down from firing the old row's handler with the new row's state.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // A separator row hides every widget and keeps a transparent background, so it shows
            // only as a gap.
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

                // Accessory widgets default to INVISIBLE, which keeps their space, while
                // storageInfo is GONE. Each branch below makes visible only the widgets it needs.
                holder.btnInfo.setVisibility(View.INVISIBLE);
                holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);

            }

            // This row is tinted and opens a linked app, its store listing or a configured web
            // link.
            if( item.iconRes == R.drawable.ic_mangaworld){
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    String pkgName = "com.mangaworld.appworld5";
                    // The config value is parsed as JSON with "package" and "weblink" keys. A
                    // non-empty weblink is opened and ends the handler. pkgName is assigned before
                    // weblink is read, so JSON that has a package but no weblink makes getString
                    // throw after pkgName already holds the configured package, and the launch
                    // path below then uses that package.
                    String url =  AppHelper.requestConfig( AppHelper.keyPrefix + pkgName);
                    if( !AppHelper.isNullOrEmpty(url) ){
                        try {
                            JSONObject object = new JSONObject(url);
                            pkgName = object.getString("package");
                            url = object.getString("weblink");
                            if( !AppHelper.isNullOrEmpty(url)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivitySafely(mActivity,intent);
                                return;
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }

                    try {
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity, which selects the store branch.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(pkgName);
                        if (intent == null) {
                            //Not installed, open play store
                            try {
                                // startActivity throws ActivityNotFoundException when nothing
                                // handles the market scheme, and the catch then opens the same
                                // listing over https.
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
                                startActivitySafely(mActivity,intent);
                            } catch (ActivityNotFoundException ex2) {
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
                                startActivitySafely(mActivity,intent);
                            }

                        } else {
                            //Installed -> open
                            startActivitySafely(mActivity,intent);
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.db_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    mFragment.cleanData(false);
                });
            }

            // After a confirmation, this row clears the saved source and restarts Root.
            if (item.iconRes == com.tapjoy.sdk.R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    AlertDialog alertDialog = new  AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (dialog, which) -> {
                        dialog.dismiss();

                        //clear saved source
                        SharedPreferences sharedPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        // Removing "ANIME-SOURCE" from the "RootInfo" preferences means Root
                        // starts again without a stored source.
                        sharedPref.edit().remove("ANIME-SOURCE").apply();

                        // The clear-task flags drop the current back stack, and finish() closes
                        // this activity, so the user cannot navigate back into settings that
                        // belonged to the old source.
                        Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivitySafely(mActivity,intent);
                        mActivity.finish();
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialog, which) -> {
                        dialog.dismiss();
                    });
                    alertDialog.show();
                });
            }
            if (item.iconRes == R.drawable.block_icon) {
                holder.itemView.setOnClickListener(v -> {
                    android.app.AlertDialog.Builder builderSingle = new android.app.AlertDialog.Builder(mActivity);
                    builderSingle.setTitle(mActivity.getString(R.string.setting_block));
                    // The dialog lists the stored "BLOCK" entries sorted and all checked.
                    // Unchecking an entry marks it for removal when OK is pressed.
                    List<String> blockList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK") ;

                    final String[] blocks = blockList.toArray(new String[]{} );
                    Arrays.sort(blocks);
                    final boolean[] selected = new boolean[blocks.length];
                    Arrays.fill(selected, true);

                    // Each toggle is written into selected, which the OK handler reads by the same
                    // index as blocks.
                    builderSingle.setMultiChoiceItems(blocks, selected, (dialogInterface, i, b) -> selected[i] = b);

                    builderSingle.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read again at OK time, and entries are removed by value, so
                        // the sorted display order does not have to match the stored order. For
                        // example, with stored [c, a, b], where the user unchecks b (display index
                        // 1), list.remove("b") saves [c, a]. With duplicate entries, remove drops
                        // only the first match.
                        ArrayList<String> list = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                        for( int ii = 0; ii < selected.length; ii++ ){
                            if(!selected[ii]){
                                list.remove(blocks[ii]);
                            }
                        }
                        //save list
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", list);
                        //update display
                        menuItems.get(12).value = list.size()+"";
                        notifyItemRangeChanged(position, 1);
                    });

                    builderSingle.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });
                    builderSingle.create().show();
                });
            }

            if (item.iconRes == R.drawable.rating_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);

                    String packName = mActivity.getPackageName();
                    // Installs that came through the store get the store listing, with an https
                    // fallback when no app handles the market scheme. Other installs open a fixed
                    // web page.
                    if( AppHelper.isPlayStoreInstall(packName )) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packName));
                            startActivitySafely(mActivity,intent);
                        } catch (ActivityNotFoundException e) {
                            startActivitySafely(mActivity,new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
                        }
                    }else{
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://store.example/?store_name=sample-store"));
                            startActivitySafely(mActivity,intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            if (item.iconRes == R.drawable.share_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    //file url
                    try {
                        // sourceDir is the path of the installed package archive, which is
                        // attached as the shared file.
                        String dir = mActivity.getApplicationInfo().sourceDir;

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-downloads.example");
                        // If we're on Nougat (7.0) or newer - Need to use FileProvider

                        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(dir)):
                                Uri.fromFile(new File(dir));

                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Let the receiving app read the file
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Any failure while building or starting the file share, such as the
                        // provider rejecting the path, falls through to the catch, which sends a
                        // text-only share instead.
                        startActivitySafely(mActivity,Intent.createChooser(intent, "Share app via"));

                    }catch (Throwable e){
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app-downloads.example");
                        startActivitySafely(mActivity,Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            if (item.iconRes == R.drawable.more_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    startActivitySafely(mActivity,new Intent(Intent.ACTION_VIEW,
                            Uri.parse( AppHelper.moreAppsUrl)));
                });
            }

            if (item.iconRes == R.drawable.ads_icon) {
                // When ads are disabled, no listener is attached, and the click listener stays
                // null from the reset at the top of the bind.
                if( !AdsManager.disabled )
                    holder.itemView.setOnClickListener(v -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(v);
                        mFragment.removeAds();
                    });
            }

            if (item.iconRes == R.drawable.consent_icon) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    AdsManager.warmUp(mActivity);
                });
            }

            if (item.iconRes == R.drawable.storage_icon) {
                // The storage row shows storageInfo, an info button that toasts the current
                // default path, and a spinner of storage volumes.
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);

                holder.btnInfo.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake).duration(500).playOn(v);
                    Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
                });

                String[] items;
                // The volume list is cached in AppHelper.storageVolumes and loaded on the first
                // bind that finds it empty.
                if(AppHelper.storageVolumes.size()==0){
                    AppHelper.storageVolumes = StorageUtils.getStorageVolumes(mActivity);
                }
                // iIndx becomes the index of the volume whose path equals the current storage
                // path, or stays -1 when none matches.
                int iIndx = -1;
                items = new String[AppHelper.storageVolumes.size()];
                int i = 0;
                String currStorage = AppHelper.getStoragePath(mActivity,true);
                for (StorageUtils.StorageVolume sto:AppHelper.storageVolumes){
                    items[i] = sto.getPath();
                    if( currStorage != null && currStorage.contentEquals(items[i])){
                        iIndx = i;
                    }
                    i++;
                }
                if( iIndx == -1 && currStorage != null){
                    // When the current path is not among the volumes, it is appended as an extra
                    // entry and selected. For example, volumes [/a, /b] with current path /c give
                    // items [/a, /b, /c] and iIndx 2. That index is past the end of
                    // storageVolumes, so picking it later takes the "Not Available!" branch.
                    String[] temp = new String[items.length+1];
                    for( int um = 0; um < items.length; um++){
                        temp[um]=items[um];
                    }
                    temp[temp.length-1] = currStorage;
                    items = temp;
                    iIndx = items.length-1;
                }

                // With no current path and no match, the first entry is selected. With no volumes
                // and no current path, items is empty.
                if(iIndx < 0 ){
                    iIndx = 0;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);

                // The title is laid out to the left of the spinner, so a long title does not run
                // under it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The selection is applied without animation and recorded in iItemSelected before
                // the listener is attached, so the selection callback for the initial index
                // returns at the equality check.
                holder.spinner.setSelection(iIndx,false);
                iItemSelected = iIndx;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if( position == iItemSelected )
                            return;

                        // oldDir is read before setStorageVolume runs, so it keeps naming the
                        // folder the data is moved from. copyStorage compares it with
                        // AppHelper.defaultStoragePath afterwards.
                        String oldDir = AppHelper.defaultStoragePath;
                        // Any index outside the volume list, including the appended current path,
                        // sets the info of menuItems entry 10 and rebinds it, which puts the
                        // spinner back on the current storage.
                        if( position >= AppHelper.storageVolumes.size() || position < 0 ){
                            //storage not available
                            menuItems.get(10).info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                        StorageUtils.StorageVolume volume = AppHelper.storageVolumes.get(position);

                        // Removable volumes are not applied. A message is shown, and rebinding
                        // entry 10 restores the previous selection.
                        if (volume.removable == true) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                                dialog.dismiss();
                            });
                            alertDialog.show();
                            notifyItemChanged(10);
                        }else {
                            //set new storage
                            AppHelper.setStorageVolume(mActivity, volume);
                            AppHelper.logEvent(mActivity,"AnimeRussian_DL", "AnimeRussian_CV");
                            // When the value text of menuItems entry 9 starts with "0", no move is
                            // offered and the fragment is only refreshed.
                            if( !menuItems.get(9).value.startsWith("0") ) {
                                //ask for move
                                final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();

                                alertDialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (dialog, which) -> {
                                    confirmTransfer(oldDir, position, dialog, which);
                                });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialog, which) -> {
                                    cancelTransfer(position, dialog, which);
                                });
                                alertDialog.show();

                            }else {
                                AppHelper.getInstance().getHostActivity(mActivity).runOnUiThread(() -> {
                                    refreshFragmentOnUi();
                                });
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }

                    private void refreshFragmentOnUi() {
                        mFragment.refreshData();
                    }

                    // Used as a dialog button listener through a method reference. It dismisses
                    // the dialog and then refreshes the fragment on the UI thread.
                    private void refreshAfterDismiss(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mActivity.runOnUiThread(this::refreshFragment);
                    }

                    private void showNotEnoughSpaceDialog() {
                        AlertDialog alert = new  AlertDialog.Builder(mActivity).create();
                        alert.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                        alert.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE,"Ok", this::refreshAfterDismiss);
                        alert.show();
                    }


                    // The toast is skipped when the exception has no message.
                    private void showTransferError(Exception e) {
                        if( e.getLocalizedMessage() != null ) {
                            Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Runs on the UI thread at the end of every copy attempt. It dismisses the
                    // progress dialog, refreshes the fragment and records which spinner index is
                    // now in use.
                    private void finishTransfer(ProgressDialog dialogTranfer, int position) {
                        dialogTranfer.dismiss();
                        refreshFragment();
                        iItemSelected = position;
                    }

                    private void refreshFragment() {
                        mFragment.refreshData();
                    }

                    // Runs on the worker thread. failed is a one-element array so that the lambda
                    // in finally can read a flag that is set in catch.
                    private void copyStorage(String oldDir,ProgressDialog dialogTranfer, int position) {
                        final boolean[] failed = {false};
                        try {
                            File oldFolder = new File(oldDir);
                            // The copy is skipped when the old and new paths are equal ignoring
                            // case, or when the old folder does not exist. deleteDirectory runs
                            // only if copyDirectory returned without throwing, so a failed copy
                            // leaves the old data in place.
                            if( !oldDir.equalsIgnoreCase(AppHelper.defaultStoragePath ) && oldFolder.exists()) {
                                FileUtils.copyDirectory(oldFolder, new File(AppHelper.defaultStoragePath));
                                FileUtils.deleteDirectory(oldFolder);
                            }
                        } catch (Exception e) {
                            failed[0] = true;
                            // iItemSelected can be the appended current-path entry, which lies
                            // past the end of storageVolumes, so it is range-checked before the
                            // volume is reapplied.
                            if( iItemSelected < AppHelper.storageVolumes.size() ) {
                                AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                AppHelper.logEvent(mActivity,"AnimeRussian_DL", "AnimeRussian_CV");
                            }
                            mActivity.runOnUiThread(() -> {
                               showTransferError(e);
                            });
                            e.printStackTrace();
                        }finally {
                            // The new position is recorded only after a successful copy.
                            mActivity.runOnUiThread(() -> {
                                finishTransfer(dialogTranfer,  failed[0] ? iItemSelected : position);
                            });
                        }
                    }

                    // move data
                    private void confirmTransfer(final String oldDir, final int position, DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //check free space
                        File oldFolder = new File(oldDir);
                        long  oldSize = oldFolder.exists()?FileUtils.sizeOfDirectory(oldFolder):0;
                        if( !AppHelper.getInstance().hasEnoughSpace(oldSize) ){
                            // iItemSelected still holds the old volume, which is selected again.
                            if( iItemSelected < AppHelper.storageVolumes.size() ) {
                                AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
                                AppHelper.logEvent(mActivity,"AnimeRussian_DL", "AnimeRussian_CV");
                            }
                            mActivity.runOnUiThread(() -> {
                               showNotEnoughSpaceDialog();
                            });

                            return;
                        }

                        //progress dialog
                        final ProgressDialog dialogTranfer = ProgressDialog.show(mActivity,
                                mActivity.getString(R.string.msg_tranfer),
                                mActivity.getString(R.string.msg_wait),
                                false,
                                false);

                        // The copy runs off the UI thread so that large folders do not block it.
                        // Every UI update from copyStorage is posted back with runOnUiThread.
                        new Thread(() -> {
                            copyStorage(oldDir, dialogTranfer, position);
                        }).start();
                    }

                    // The declined move leaves the newly applied volume in effect with its data
                    // unmoved, so the chosen position is recorded as the one in use.
                    private void revertSelection(int position) {
                        refreshFragment();
                        iItemSelected = position;
                    }



                    private void cancelTransfer(final int position, DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //restore old switch
                        AppHelper.getInstance().getHostActivity(mActivity).runOnUiThread(() -> {
                           revertSelection(position);
                        });
                    }
                });
            }

            // The spinner shows five screen names in a fixed order, and the selected index is
            // stored as is. The order of screens must therefore match the indices that
            // getDefaultScreen and setDefaultScreen use.
            if (item.iconRes == R.drawable.defaultscreen_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // clear listener while setting up the spinner
                holder.spinner.setOnItemSelectedListener(null);

                String[] screens = {mActivity.getString(R.string.menu_home),
                                mActivity.getString(R.string.menu_favorite),
                                mActivity.getString(R.string.menu_follow),
                                mActivity.getString(R.string.menu_download),
                                mActivity.getString(R.string.menu_recent)};

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item, screens);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // There is no equality guard here, so a selection callback for the initial index
                // only stores the same value again.
                holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity),false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);

                        AppHelper.getInstance().setDefaultScreen(mActivity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            }

            if (item.iconRes == R.drawable.theme_icon) {
                holder.spinner.setVisibility(View.VISIBLE);
                // clear listener while setting up the spinner
                holder.spinner.setOnItemSelectedListener(null);

                // The spinner lists the names from getThemeNames and starts on the stored theme
                // index.
                String[] themes = AppHelper.getThemeNames(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                        R.layout.spinner_item, themes);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setAdapter(adapter);
                holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity),false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);

                        // A change is applied only when the index differs from the stored one,
                        // which ignores the callback for the initial selection. The theme index is
                        // saved and applied, AppHelper.restartFlag is set to 5, and the current
                        // activity is recreated to show the theme.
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

            // The switch state is set while its listener is still null from the reset at the top,
            // so initialising it does not write the preference back.
            if (item.iconRes == R.drawable.adult_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                //init value
                holder.switchButton.setChecked(AppHelper.getInstance().isAdultContent(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);

                    AppHelper.getInstance().setAdultContent(mActivity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.orientation_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                //init value
                int pref = AppHelper.getInstance().getOrientationPref(mActivity);
                // Orientations other than sensor landscape and sensor portrait, including the
                // stored default, select the "both" button.
                switch( pref ) {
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
                // The listener's second argument is compared with the button ids. Each id maps to
                // an ActivityInfo orientation, and the stored value is then applied to the
                // activity at once.
                holder.segmentControl.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);

                    // check the radio button selected
                    if( isChecked == R.id.btnLandscape ){
                        AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }else if( isChecked == R.id.btnPortrait ){
                        AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }else if( isChecked == R.id.btnBoth ){
                        AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                    mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientationPref(mActivity));
                });
            }

            // Enabling the switch schedules reminders, and disabling it cancels them. Above
            // Android 7.1, ReminderScheduler is used. On older versions, the alarm set up by
            // NotificationEventReceiver is used.
            if (item.iconRes == R.drawable.notification_icon) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                //init value
                holder.switchButton.setChecked(AppHelper.getInstance().isNotificationsEnabled(mActivity));

                holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(buttonView);

                    if( isChecked ) {
                        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            ReminderScheduler.getInstance().scheduleReminder(mActivity);
                        }else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    }else {
                        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            ReminderScheduler.getInstance().cancelReminder(mActivity);
                        }else {
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }

                    // The preference is saved after scheduling, so it records the switch state
                    // even if scheduling has no visible effect.
                    AppHelper.getInstance().setNotificationsEnabled(mActivity, isChecked);
                });

            }

            // The image button and the whole row both open donateUrl.
            if (item.iconRes == R.drawable.donate_icon) {
                holder.imageButton.setVisibility(View.VISIBLE);

                holder.imageButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        startActivitySafely(mActivity,new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.donateUrl)));
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                });

                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        startActivitySafely(mActivity,new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.donateUrl)));
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.mail_icon) {

                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    // The mail subject includes the source name saved under "ANIME-SOURCE-NAME" in
                    // "RootInfo", or an empty string when none is saved.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","support@mail.example", null));
                    SharedPreferences sharedPref = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                    String sourceName = sharedPref.getString("ANIME-SOURCE-NAME","");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android]["+sourceName+"] v2.12.9");
                    startActivitySafely(mActivity,Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }

            if (item.iconRes == R.drawable.facebook_icon) {

                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        startActivitySafely(mActivity,new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.facebookUrl)));
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }

            if (item.iconRes == com.applovin.sdk.R.drawable.privacy_icon) {

                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        startActivitySafely(mActivity,new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppHelper.privacyUrl)));
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                });
            }

            // These checks run after all the branches, so a tap anywhere on a switch row goes to
            // the switch. performClick toggles the switch and fires its listener, just as a direct
            // tap would.
            if (item.iconRes == R.drawable.adult_icon ||
                    item.iconRes == R.drawable.notification_icon) {

                holder.itemView.setOnClickListener(v -> {
                    holder.switchButton.performClick();
                });
            }
        }catch (Throwable e){
            // A failure in any branch skips the rest of the bind and leaves the row partly set up.
            // The focus handling below still runs.
            e.printStackTrace();
        }

        // On television devices, the focused row turns light grey. Losing focus restores the same
        // background the bind chose: transparent for separators, tinted for the linked-app row,
        // and white for all others.
        if (AppHelper.isTelevision()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                // highlight the focused row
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
        // attachToRoot is false because RecyclerView attaches the row view itself, while parent
        // still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);

        return new SettingHolder(mActivity, view);
    }

    /**
     * A null intent is ignored. Any other intent goes to startActivity, which can still throw
     * ActivityNotFoundException, and the store-link callers above catch that to try a fallback.
     */
    public static void startActivitySafely(Activity activity, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent==null){return;}
        activity.startActivity(intent);
    }

    }
