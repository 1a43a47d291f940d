/*
 * Binds a list of settings rows to a RecyclerView and picks each row's widgets and behavior from
 * the row item's iconRes alone. onBindViewHolder first clears the recycled holder's click and
 * switch listeners and resets visibility, then runs a chain of independent iconRes checks. These
 * checks attach dialogs, intents, spinners, a switch or a segmented control. Settings are written
 * through AppHelper preferences, and some handlers call back into the owning SettingFragment to
 * clean data, remove ads or refresh the list. The storage spinner keeps iItemSelected across
 * binds, dialogs and a background copy thread, and every activity launch goes through
 * startActivitySafely.
 */
package com.normerio.en.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.normerio.AppHelper;
import com.normerio.Root;
import com.normerio.StorageUtils;
import com.normerio.en.activity.SettingFragment;
import com.normerio.en.notifications.NotificationEventReceiver;
import com.normerio.module.SettingHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import app.core.AdsManager;
import app.core.MenuData;
import app.core.SettingItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class SettingAdapter extends RecyclerView.Adapter<SettingHolder>
{
    /**
     * Layout id inflated for every row in onCreateViewHolder; its views must include everything
     * SettingHolder looks up, such as the spinner, switchButton and segmentControl ids used in
     * layout rules below.
     */
    private int layoutResourceId;
    /**
     * The caller's list, held by reference, so edits to item.value or item.info here are seen by
     * the caller. Handlers read the fixed positions 9, 10 and 12, so the list order must keep
     * those rows in place.
     */
    private List<SettingItem> menuItems;
    private SettingFragment mFragment;
    private Activity mActivity;
    /**
     * Index of the storage volume the spinner last committed. It is reset on each storage-row bind
     * and compared in onItemSelected so that re-selecting the same entry, including the spinner's
     * own initial callback, does nothing.
     */
    private int iItemSelected=0;

    /**
     * Stores the references only; nothing is copied or validated, so a null list fails later in
     * getItemCount.
     */
    public SettingAdapter(SettingFragment fragment, Activity activity, int resource,   List<SettingItem> item)
    {

        this.mActivity  = activity;
        this.mFragment = fragment;
        this.layoutResourceId = resource;
        this.menuItems =   item;

    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    /**
     * Spacer rows (iconRes 0) report themselves disabled. This is not an override of
     * RecyclerView.Adapter, so it only matters to callers that ask it directly.
     */
    public boolean isEnabled(int position) {
        SettingItem m = menuItems.get(position);
        if(m.iconRes==0)
            return false;

        return true;
    }
    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
           // Guards against a position that no longer exists in the list; the row is left as the
           // recycled holder had it.
           if(position>= menuItems.size()) return;
        SettingItem item = menuItems.get(position);
        if(item==null) return;

        try {
            // Holders are recycled, so the previous row's listeners must be dropped before
            // anything is set. Otherwise the setChecked calls below would fire the old row's
            // switch listener and write the old row's setting.
            holder.itemView.setOnClickListener(null);
            holder.switchButton.setOnCheckedChangeListener(null);
            // iconRes 0 marks a spacer row: a transparent background with every child view hidden.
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
                // For real rows the optional controls are INVISIBLE rather than GONE, so they keep
                // their layout space until a matching branch below shows them.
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

            // Promo row with a light yellow background. On tap it looks up config text under a
            // prefixed key and tries a web link from it; failing that, it launches the installed
            // package or opens its store page.
            if(item.iconRes == R.drawable.ic_mangaworld)
            {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(view ->
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    // Default package, used whenever the config lookup is blank or its JSON cannot
                    // be read.
                    String packageName = "com.mangaworld.appworld5";
                    String key = AppHelper.keyPrefix+packageName;
                    String json = AppHelper.decode(key);

                    if(!AppHelper.isBlank(json))
                    {
                        try {
                            JSONObject object = new JSONObject(json);
                            // "package" is read before "weblink". If only weblink is missing,
                            // getString throws after packageName has already been replaced, so the
                            // fallback below uses the configured package.
                            packageName = object.getString("package");

                            json = object.getString("weblink");

                            if(!AppHelper.isBlank(json)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json));
                                startActivitySafely(mActivity, intent);
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // getLaunchIntentForPackage returns null when the package is not
                        // installed, which selects the store path.
                        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);

                        if(intent == null) {
                            try {
                                // The market: scheme is tried first. startActivitySafely lets
                                // ActivityNotFoundException through, so a device with no store app
                                // falls through to the https store page.
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                startActivitySafely(mActivity, intent);

                            } catch (android.content.ActivityNotFoundException anfe) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                startActivitySafely(mActivity, intent);
                            }
                        }else{
                            startActivitySafely(mActivity, intent);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
            }

            // Database row: the tap is handed to the fragment's cleanData with false.
            if (item.iconRes == R.drawable.db_icon)
            {
                holder.itemView.setOnClickListener(view ->
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    mFragment.cleanData(false);
                });
            }

            // Source row: asks for confirmation, then clears the saved source and restarts the app
            // at Root.
            if (item.iconRes == R.drawable.ic_launcher)
            {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                    alertDialog.setMessage(mActivity.getString(R.string.msg_change_source));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
                            (dialog, which) ->
                            {
                                dialog.dismiss();
                                // Removing ANIME-SOURCE from the RootInfo preferences must happen
                                // before Root starts, so Root reads the preferences without a
                                // stored source.
                                SharedPreferences mPrefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                                mPrefs.edit().remove("ANIME-SOURCE").apply();
                                // NEW_TASK together with CLEAR_TASK discards the existing task.
                                // Finishing this activity afterwards keeps it from lingering
                                // behind the new one.
                                Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivitySafely(mActivity, intent);
                                mActivity.finish();
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,  mActivity.getString(R.string.msg_no),
                            (dialog, which) -> {
                                dialog.dismiss();
                            });
                    alertDialog.show();
                });
            }

            // Block-list row: shows the stored BLOCK entries, all pre-checked, and on OK removes
            // every entry the user unchecked.
            if (item.iconRes == R.drawable.block_icon)
            {
                holder.itemView.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getString(R.string.setting_block));
                    List<String> blockedItems = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
                    // The dialog shows a sorted copy, so dialog index i refers to list[i] and not
                    // to the stored order. For example, stored [b, a] is shown as [a, b].
                    String[] list = blockedItems.toArray(new String[] {});
                    Arrays.sort(list);
                    final boolean[] checkedItems = new boolean[list.length];
                    Arrays.fill(checkedItems,true);
                    // The array is captured by both lambdas; each toggle writes its slot so the OK
                    // handler sees the final state.
                    builder.setMultiChoiceItems(list, checkedItems, (dialog, which, isChecked) -> checkedItems[which] = isChecked);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is re-read at OK time and entries are removed by value, because
                        // the sorted indexes do not match the stored order. For example, with [a,
                        // b] shown and a unchecked, the stored list loses a and becomes [b].
                        ArrayList<String> newBlock =  AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");

                        for(int i=0;i<checkedItems.length; i++){
                            if(!checkedItems[i]){
                                newBlock.remove(list[i]);
                            }
                        }
                        AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", newBlock  );

                        // Row 12's value shows the remaining count, so the example above sets it
                        // to "1".
                        SettingItem item1 = menuItems.get(12);
                        item1.value = ""+newBlock.size();
                        notifyItemRangeChanged(position, 1);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

                    AlertDialog alert = builder.create();
                    alert.show();
                });
            }

            // Rating row: the store listing is used when AppHelper.isFromStore accepts this
            // package, otherwise a fixed web page.
            if (item.iconRes == R.drawable.rating_icon)
            {
                holder.itemView.setOnClickListener(view ->
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    final String appPackageName = mActivity.getPackageName(); // getPackageName() from Context or Activity object

                    if(AppHelper.isFromStore(appPackageName))
                    {
                        try {
                            // The market: URI is tried first; ActivityNotFoundException from
                            // startActivitySafely falls back to the https listing.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                            startActivitySafely(mActivity, intent);

                        } catch (android.content.ActivityNotFoundException anfe) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            startActivitySafely(mActivity, intent);

                        }
                    }
                    else{
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/?store_name=sample-store"));
                            startActivitySafely(mActivity, intent);

                        } catch (android.content.ActivityNotFoundException anfe) {

                            anfe.printStackTrace();
                        }
                    }

                });
            }

            // Share row: tries to attach the installed APK file itself and falls back to a
            // text-only share if anything throws.
            if (item.iconRes == R.drawable.share_icon)
            {

                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {

                        // sourceDir is the path of the installed APK, which is shared as the
                        // stream.
                        String apklocation = mActivity.getApplicationInfo().sourceDir;
                        Intent intent =new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: " + "https://www.app.example");

                        Uri imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(  mActivity, "com.animeworldapp.one.provider",  new File(apklocation))
                                : Uri.fromFile(new File(apklocation));

                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        // Without this grant the receiving app could not read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, "Share app via");
                        startActivitySafely(mActivity,  chooser);

                    }
                    catch (Throwable t) {
                        // Any failure building or launching the APK share, including a missing
                        // FileProvider entry, ends here and sends only the subject and link text.
                        Intent intent =new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: " + "https://www.app.example");

                        Intent chooser = Intent.createChooser(intent, "Share app via");
                        startActivitySafely(mActivity,  chooser);

                    }
                });
            }

            // More-apps row: opens AppHelper.moreAppsUrl.
            if (item.iconRes == R.drawable.more_icon)
            {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl));
                    startActivitySafely(mActivity,  myIntent);
                });
            }

            // While AdsManager.disabled is set no listener is attached. Because listeners were
            // cleared at the top, the row then ignores taps.
            if (item.iconRes == R.drawable.ads_icon )
            {
                if(!AdsManager.disabled) {
                    holder.itemView.setOnClickListener(view -> {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        mFragment.removeAds();
                    });
                }
            }

            // Consent row: a tap calls AdsManager.warmUp with the activity.
            if (item.iconRes == R.drawable.consent_icon)
            {
                 holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                     AdsManager.warmUp(mActivity);
                });
            }

            // Storage row: shows item.info, an info button that toasts the current default path,
            // and a spinner of storage volumes.
            if (item.iconRes == R.drawable.storage_icon)
            {
                holder.storageInfo.setText(item.info);
                holder.storageInfo.setVisibility(View.VISIBLE);
                 holder.spinner.setVisibility(View.VISIBLE);
                holder.btnInfo.setVisibility(View.VISIBLE);

                holder.btnInfo.setOnClickListener(view -> {  YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(view);     Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();});


                // The volume list is a shared static cache, filled on first bind only; later binds
                // reuse it.
                if(AppHelper.storageVolumes.size()==0){
                    AppHelper.storageVolumes = StorageUtils.getVolumes(mActivity);
                }

                final int N = AppHelper.storageVolumes.size();
                String[] values = new String[N];
                 // Current storage path, matched below against each volume path by exact content.
                 String selected = AppHelper.getStoragePath(mActivity, true);

                int i=0;
                int selItem = -1;
                // values[i] mirrors AppHelper.storageVolumes.get(i), so a spinner index below N
                // maps straight to a volume.
                for( StorageUtils.StorageVolume si : AppHelper.storageVolumes)
                {
                    values[i] = si.getPath();
                    if(selected!=null && selected.contentEquals(values[i]))
                        selItem = i;

                    i++;
                }

                // the current path is not one of the known volumes: list it as an extra entry
                if(selItem == -1 && selected !=null)
                {
                    // For example, with two volumes and a current path matching neither, values
                    // grows to three entries and selItem becomes 2. onItemSelected treats index 2
                    // as out of range.
                    String[] newOne = new String[N+1];

                    for(i=0; i<N; i++)
                        newOne[i] = values[i];

                    newOne[N] = selected;
                    values = newOne;
                    selItem = N;
                }

                // With no current path and no match, the first volume is shown as selected.
                if(selItem<0) selItem = 0;

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);


                // The title is laid out left of the spinner so long titles do not run under it;
                // the same applies in the other spinner, switch and segment branches.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // Passing false means no animation. The stored index is copied into iItemSelected
                // so the selection callback the spinner delivers after binding matches it and
                // returns early.
                holder.spinner.setSelection(selItem, false);
                iItemSelected = selItem;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int itemIndex, long id)
                    {
                        // Re-selecting the committed volume, or the spinner's own first callback,
                        // is ignored.
                        if(itemIndex == iItemSelected){
                            return;
                        }
                        // The old path is captured before setStorageVolume changes
                        // AppHelper.defaultStoragePath, so it remains the copy source.
                        final String src = AppHelper.defaultStoragePath;

                        // An index past the known volumes is the extra entry added for an unknown
                        // current path. Row 10's info becomes "Not Available!" and the row is
                        // rebound.
                        if((itemIndex>=AppHelper.storageVolumes.size() || (itemIndex<0))){
                            SettingItem item1 = menuItems.get(10);
                            item1.info = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                        StorageUtils.StorageVolume volume =  AppHelper.storageVolumes.get(itemIndex);

                        // Removable volumes are refused with a message. Rebinding row 10 puts the
                        // spinner back on the stored selection, because no setting was changed.
                        if(volume.removable){

                            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.msg_sdcard));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                    (dialog, which) -> dialog.dismiss());
                            alertDialog.show();
                            notifyItemChanged(10);
                            return;
                        }

                        // The previous volume is kept for rollback; it is null when iItemSelected
                        // pointed at the extra entry, so no rollback happens then.
                        final StorageUtils.StorageVolume oldVolume = iItemSelected < AppHelper.storageVolumes.size()
                                ? AppHelper.storageVolumes.get(iItemSelected) : null;
                        // The new volume is applied at once, before the user answers the move
                        // prompt; later failures switch it back to oldVolume.
                        AppHelper.setStorageVolume(mActivity, volume);
                        AppHelper.trackEvent(mActivity, "AnimeOnline_DL", "AnimeOnline_CV");
                        SettingItem item1 = menuItems.get(9);
                        // When row 9's value text starts with "0", the move prompt is skipped and
                        // the fragment just refreshes.
                        if( !item1.value.startsWith("0"))
                        {
                            // move old files to new folder
                            final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                            alertDialog.setMessage(mActivity.getString(R.string.msg_change_storage));
                             alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
                                    (dialog, which) ->
                                    {
                                        dialog.dismiss();

                                        // The size of the old folder (0 if it does not exist) is
                                        // checked with hasSpace before any copying; on failure the
                                        // old volume is restored.
                                        long size = 0;
                                        File dir = new File(src);
                                        if(dir.exists())
                                            size = FileUtils.sizeOfDirectory(dir);

                                        if(!AppHelper.getInstance().hasSpace(size))
                                        {
                                            if(oldVolume != null){
                                                AppHelper.setStorageVolume(mActivity, oldVolume);
                                                AppHelper.trackEvent(mActivity, "AnimeOnline_DL", "AnimeOnline_CV");
                                            }

                                            // Dialog callbacks run on the UI thread, so
                                            // runOnUiThread executes this at once.
                                            mActivity.runOnUiThread(() -> {

                                                AlertDialog alertDialog1 = new AlertDialog.Builder(mActivity).create();
                                                alertDialog1.setTitle(mActivity.getString(R.string.msg_transfer_fail));
                                                alertDialog1.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
                                                alertDialog1.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog11, which1) -> {
                                                    dialog11.dismiss();

                                                    mActivity.runOnUiThread(() -> {
                                                        mFragment.refreshData();
                                                    });
                                                });

                                                alertDialog1.show();
                                            });
                                            return;
                                        }

                                        // The last argument false makes the progress dialog
                                        // non-cancelable, so it stays until the finally block
                                        // dismisses it.
                                        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer), mActivity.getString(R.string.msg_wait), false, false);

                                        // A one-element array lets the worker lambda record
                                        // failure for the finally block's UI runnable, which is
                                        // posted after the catch.
                                        final boolean[] failed = {false};
                                        // Copying runs off the UI thread; every UI or setting
                                        // change from it is posted back with runOnUiThread.
                                        new Thread(() -> {

                                            try {
                                                File hiddenFile = new File(src);
                                                // Nothing is moved when the new path equals the old
                                                // one, ignoring case, or when the old folder is
                                                // missing.
                                                if (!src.equalsIgnoreCase(AppHelper.defaultStoragePath) && hiddenFile.exists()) {
                                                    // The copy comes before the delete, so if
                                                    // copyDirectory throws, the source folder is left
                                                    // intact and the old volume is restored.
                                                    FileUtils.copyDirectory(hiddenFile, new File(AppHelper.defaultStoragePath));
                                                    FileUtils.deleteDirectory(hiddenFile);
                                                }

                                            } catch (Exception e) {
                                                failed[0] = true;
                                                mActivity.runOnUiThread(() -> {
                                                    if(oldVolume != null){
                                                        AppHelper.setStorageVolume(mActivity, oldVolume);
                                                        AppHelper.trackEvent(mActivity, "AnimeOnline_DL", "AnimeOnline_CV");
                                                    }
                                                    if (e.getLocalizedMessage() != null)
                                                        Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                });
                                                e.printStackTrace();
                                            }
                                            finally {
                                                // This runs whether the move succeeded or failed.
                                                // The new index is recorded only after a
                                                // successful copy.
                                                mActivity.runOnUiThread(() -> {
                                                    progressDialog.dismiss();
                                                    mFragment.refreshData();
                                                    if(!failed[0])
                                                        iItemSelected = itemIndex;
                                                });
                                            }

                                        }).start();
                                    });

                            // Declining keeps the new volume without moving files and commits the
                            // new index.
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        AppHelper.getInstance().getUiActivity(mActivity).runOnUiThread(() -> {
                                            mFragment.refreshData();
                                            iItemSelected = itemIndex;
                                        });
                                    });

                            alertDialog.show();
                        }
                        else{

                            // This branch refreshes the fragment but leaves iItemSelected
                            // unchanged here.
                            AppHelper.getInstance().getUiActivity(mActivity).runOnUiThread(() -> {
                                mFragment.refreshData();
                            });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }

            // Default-screen row: the spinner position is stored as is. For example, picking
            // menu_download stores 3, and the stored value selects the entry on the next bind.
            if (item.iconRes == R.drawable.defaultscreen_icon)
            {
                holder.spinner.setVisibility(View.VISIBLE);

                // The old listener is removed before setAdapter and setSelection, so they cannot
                // write through a listener left from a previous bind.
                holder.spinner.setOnItemSelectedListener(null);
                String[] values = new String[5];
                values[0] = mActivity.getString(R.string.menu_home);
                values[1] = mActivity.getString(R.string.menu_favorite);
                values[2] = mActivity.getString(R.string.menu_follow);
                values[3] = mActivity.getString(R.string.menu_download);
                values[4] = mActivity.getString(R.string.menu_recent);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                int defscreen = AppHelper.getInstance().getDefaultScreen(mActivity);
                holder.spinner.setSelection(defscreen, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View view, final int itemIndex, long id)
                    {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        AppHelper.getInstance().setDefaultScreen(mActivity, itemIndex);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }

            // Theme row: the spinner lists AppHelper.getThemeNames; a different choice is stored,
            // applied and the current activity recreated.
            if (item.iconRes == R.drawable.theme_icon)
            {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] values = AppHelper.getThemeNames(mActivity);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                int prev = AppHelper.getInstance().getThemeIndex(mActivity);
                // The index from getThemeIndex must be within the theme name array for
                // setSelection to match it.
                holder.spinner.setSelection(prev, false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View view, final int itemIndex, long id)
                    {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(view);
                        int prev = AppHelper.getInstance().getThemeIndex(mActivity);

                        // Comparing with the stored index stops the spinner's callback after
                        // binding, which reports the same index, from recreating the activity
                        // endlessly.
                        if(prev!=itemIndex)
                        {
                            AppHelper.getInstance().setThemeIndex(mActivity, itemIndex);
                            AppHelper.applyTheme(mActivity, AppHelper.getInstance().getThemeIndex(mActivity) );
                            // restartFlag is set to 5 just before recreate; its reader is in
                            // AppHelper.
                            AppHelper.restartFlag = 5;
                            AppHelper.getInstance().getCurrentActivity().recreate();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }

            // Adult-content row: the switch shows and writes AppHelper's adult-content flag.
            if (item.iconRes == R.drawable.adult_icon)
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);
                 boolean isAdult = AppHelper.getInstance().isAdultContent(mActivity);
                // setChecked runs while no listener is attached (it was cleared at the top), so
                // binding does not write the setting back.
                holder.switchButton.setChecked(isAdult);
                holder.switchButton.setOnCheckedChangeListener((compoundButton, checked) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(compoundButton);
                    AppHelper.getInstance().setAdultContent(mActivity, checked);
                });
            }

            // Orientation row: the stored value maps to a segment. SENSOR_LANDSCAPE selects
            // landscape, SENSOR_PORTRAIT selects portrait, and any other value selects both.
            if (item.iconRes == R.drawable.orientation_icon)
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                int prevOrient = AppHelper.getInstance().getOrientation(mActivity);
                switch (prevOrient){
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
                holder.segmentControl.setOnCheckedChangeListener((radioGroup, id) -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(radioGroup);
                    // Each segment stores its matching ActivityInfo constant, with btnBoth storing
                    // SCREEN_ORIENTATION_SENSOR.
                    if (id == R.id.btnLandscape) {
                        AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                    } else if (id == R.id.btnPortrait) {
                        AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                    } else if (id == R.id.btnBoth)
                    {
                        AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    }
                    // The stored value is read back and applied to this activity right away, not
                    // only on the next start.
                    mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientation(mActivity));
                });
            }

            // Notifications row: the switch schedules or cancels notifications and then saves the
            // enabled flag.
            if (item.iconRes == R.drawable.notification_icon)
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                holder.switchButton.setVisibility(View.VISIBLE);

                boolean isAdult = AppHelper.getInstance().isNotificationsEnabled(mActivity);
                holder.switchButton.setChecked(isAdult);
                holder.switchButton.setOnCheckedChangeListener((compoundButton, checked) ->
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(compoundButton);
                    if(checked)
                    {
                        // SDK_INT > 25 means API 26 and up, which use MenuData scheduling; older
                        // versions use NotificationEventReceiver alarms.
                        if(Build.VERSION.SDK_INT>25) {
                            MenuData.getInstance().scheduleNotifications(mActivity);
                        }
                        else {
                            NotificationEventReceiver.setupAlarm(mActivity);
                        }
                    }
                    else
                    {
                        if(Build.VERSION.SDK_INT>25) {
                            MenuData.getInstance().cancelNotifications(mActivity);
                        }
                        else{
                            NotificationEventReceiver.removeAlarm(mActivity);
                        }
                    }

                    // The flag is saved after scheduling, whether the switch was turned on or off.
                    AppHelper.getInstance().setNotificationsEnabled(mActivity, checked);
                });
            }

            // Donate row: both the image button and the whole row open AppHelper.donateUrl.
            if (item.iconRes == R.drawable.donate_icon)
            {
                holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
                        startActivitySafely(mActivity,  myIntent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });

                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(v);
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
                        startActivitySafely(mActivity, myIntent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // Mail row: opens a chooser for a mailto intent whose subject carries the saved source
            // name and a fixed version.
            if (item.iconRes == R.drawable.mail_icon)
            {
                holder.itemView.setOnClickListener(view ->
                {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto","support@app.example", null));
                    String version = "2.12.9";

                    SharedPreferences prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                    String sSource = prefs.getString("ANIME-SOURCE-NAME", "");

                    // For example, a saved source name "A" gives the suffix "[A] v2.12.9"; with no
                    // saved name it is "[] v2.12.9".
                    version = "["+ sSource+"] v" + version;
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android]" + version);
                    startActivitySafely(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
                });
            }

            // This row opens AppHelper.facebookUrl; exceptions from the launch are printed.
            if (item.iconRes == R.drawable.facebook_icon)
            {
                holder.itemView.setOnClickListener(view -> {
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl));
                        startActivitySafely(mActivity,  myIntent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // Privacy row: opens AppHelper.privacyUrl the same way.
            if (item.iconRes == R.drawable.privacy_icon)
            {
                holder.itemView.setOnClickListener(view -> {
                     YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(view);
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl));
                        startActivitySafely(mActivity,  myIntent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            // Tapping anywhere on a switch row calls performClick on the switch, which toggles it
            // and fires the checked-change listener set above.
            if (item.iconRes == R.drawable.adult_icon||  item.iconRes == R.drawable.notification_icon)
            {
                holder.itemView.setOnClickListener(view -> {
                     holder.switchButton.performClick();
                });
            }

        }catch (Throwable th){
            // A failure anywhere in binding is printed and leaves the row as far as it was bound;
            // the TV focus handler below is still attached.
            th.printStackTrace();
        }

        // On TV the focused row turns grey. Losing focus restores the background chosen in
        // binding: transparent for spacers, yellow for the promo row and white for the rest.
        if(AppHelper.isTv()) {

            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(0xFFCCCCCC);
                } else if (item.iconRes == 0) {
                    v.setBackgroundResource(R.drawable.transparent);
                } else if (item.iconRes == R.drawable.ic_mangaworld) {
                    v.setBackgroundColor(Color.parseColor("#FFFFCC"));
                } else {
                    v.setBackgroundColor(0xFFFFFFFF);
                }

            });
        }
    }

    @NonNull
    @Override
    public SettingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new SettingHolder(mActivity, view);
    }


    /**
     * Writes a fixed debug log line, ignores a null intent and otherwise calls startActivity
     * directly. ActivityNotFoundException therefore reaches the caller, which is why the
     * store-link callers catch it.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent==null) return;
        activity.startActivity(intent);
    }
}
