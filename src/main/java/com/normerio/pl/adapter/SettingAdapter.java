/*
 * Drives the settings screen: a RecyclerView adapter that draws every SettingItem with one shared
 * row layout and chooses the row's behaviour by the item's icon resource id. Each bind clears old
 * listeners, sets a base look, then runs every icon branch so that the matching one attaches its
 * own click, switch, segment or spinner handler. Most handlers start an external intent through
 * startActivitySafely, save a preference through AppHelper or call back into SettingFragment. The
 * storage spinner shares iItemSelected with its listener across binds and, after confirmation,
 * moves the old folder on a worker thread before refreshing the fragment.
 */
package com.normerio.pl.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.normerio.module.SettingHolder;
import com.normerio.pl.activity.SettingFragment;
import com.normerio.pl.notifications.NotificationEventReceiver;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import app.core.AdsManager;
import app.core.CloudSync;
import app.core.SettingItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Icon resource ids act as the row type: the bind method compares iconRes against drawable ids,
 * and an iconRes of 0 marks a blank row with every widget hidden.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> 
{
    /**
     * Host activity used for dialogs, toasts, preferences and launching intents; it must stay
     * alive while any dialog or transfer thread started here is running.
     */
    private Activity mActivity;
    /**
     * Receives cleanData, removeAds and refreshData calls from the row handlers.
     */
    private SettingFragment mFragment;
	/**
	 * List shared with the fragment by reference; some handlers write item value or info fields at
	 * fixed indices and then ask for those rows to be rebound.
	 */
	private List<SettingItem> menuItems;
    /**
     * Layout inflated for every row, since only one view type is used.
     */
    private int layoutResourceId;
    /**
     * Spinner index of the storage volume now in use; it starts at 0, is set on each bind of the
     * storage row, and changes again only when a transfer finishes or the move is declined, so a
     * failed move can restore the volume at this index.
     */
    private int iItemSelected = 0;

    public SettingAdapter(SettingFragment mFragment, Activity act, int id, List<SettingItem> data) 
    {
        this.mActivity = act;
        this.mFragment    = mFragment;
        this.layoutResourceId = id;
		this.menuItems = data;
    }

    @Override
    public int getItemCount() 
    {
        return menuItems.size();
    }

    /**
     * Rows with no icon are drawn as empty transparent rows and report false here; every other row
     * reports true.
     */
    public boolean isEnabled(int position) {
		SettingItem item = menuItems.get(position);
		return item.iconRes != 0;
	}

    /**
     * Builds one row: the two guards drop out-of-range positions and null items, and the whole
     * body sits in a try so an error in one branch leaves the row partly set instead of crashing
     * the list.
     */
    @Override
    public void onBindViewHolder(@NonNull SettingHolder holder, final int position) 
    {
		if (position >= menuItems.size()) return;

		final SettingItem item = menuItems.get(position);
		if (item == null) return;

		try {
            // Holders are recycled, so the previous row's handlers are dropped first; each branch
            // below then attaches only its own, and a row whose branch attaches none stays inert.
            holder.itemView.setOnClickListener(null);
            // Cleared before any setChecked call below, so restoring a switch state cannot fire
            // the handler left by another row.
            holder.switchButton.setOnCheckedChangeListener(null);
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
            }

            else {
                holder.itemView.setBackgroundColor(Color.WHITE);
				holder.itemIcon.setVisibility(View.VISIBLE);
                holder.itemTitle.setVisibility(View.VISIBLE);
                holder.itemValue.setVisibility(View.VISIBLE);

				holder.itemIcon.setImageResource(item.iconRes);
                holder.itemTitle.setText(item.title);
                holder.itemValue.setText(item.value);
				// INVISIBLE keeps space in the layout while GONE removes it; branches below turn
				// on only the widget their row needs.
				holder.btnInfo.setVisibility(View.INVISIBLE);
				holder.storageInfo.setVisibility(View.GONE);
                holder.segmentControl.setVisibility(View.INVISIBLE);
                holder.switchButton.setVisibility(View.INVISIBLE);
                holder.imageButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

			////// Mangaworld App
			if (item.iconRes == R.drawable.ic_mangaworld)
			{
				// The tinted background here must match the colour restored by the television
				// focus handler at the end of this method.
				holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);

					String package_name = "com.mangaworld.appworld5";

					// A config keyed by a prefix plus the package name can redirect the tap: if it
					// parses as JSON with a non-empty weblink, that link opens and the handler
					// returns.
					String key = AppHelper.keyPrefix + package_name;
					String config = AppHelper.decrypt(key);
					if (!AppHelper.isNullOrEmpty(config)) {
						try {
							JSONObject jsonObject = new JSONObject(config);
							// The package is overwritten before the weblink check, so a config
							// with a package but an empty weblink launches that package instead; a
							// missing key throws, is caught, and the default package stays.
							package_name = jsonObject.getString("package");
							String weblink = jsonObject.getString("weblink");
							if (!AppHelper.isNullOrEmpty(weblink)){
								Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(weblink));
								startActivitySafely(mActivity, i);
								return;
							}
						}
						catch (Throwable e) {
							e.printStackTrace();
						}
					}

					try {
						Intent iap_intent = mActivity.getPackageManager().getLaunchIntentForPackage(package_name);
						// A null launch intent means the package is not installed, so its store
						// page opens instead.
						if (iap_intent == null) {
							try {
								// startActivity throws ActivityNotFoundException when no app
								// handles market URIs, which drops to the https store page.
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
								startActivitySafely(mActivity, i);
							} catch (android.content.ActivityNotFoundException anfe) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
								startActivitySafely(mActivity, i);
							}
						} else {
							startActivitySafely(mActivity, iap_intent);
						}
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				});
			}

			if (item.iconRes == R.drawable.db_icon){
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);

					// Passes false to the fragment's cleanData; the meaning of the flag lives in
					// the fragment.
					mFragment.cleanData(false);
				});
			}

			if (item.iconRes == R.drawable.ic_launcher) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);

					AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
					alertDialog.setMessage(mActivity.getString(R.string.msg_change_source));
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
							(dialog, which) -> {
								dialog.dismiss();
								// Removing the saved source and restarting Root in a fresh task
								// that clears the old one sends the user back through source
								// selection; the current activity then finishes.
								mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
								Intent intent = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivitySafely(mActivity, intent);
								mActivity.finish();
							});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialog, which) -> dialog.dismiss());
					alertDialog.show();
				});
			}

			if (item.iconRes == R.drawable.block_icon){
				holder.itemView.setOnClickListener(view -> {
					AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
					dlg.setTitle(mActivity.getString(R.string.setting_block));
					// A sorted array copy is shown, with every entry checked at first; unticking
					// an entry marks it for removal.
					String[] items = AppHelper.getInstance().getPreferences(mActivity).getList("BLOCK").toArray(new String[0]);
					Arrays.sort(items);
					final boolean[] checked = new boolean[items.length];
					Arrays.fill(checked, true);
					dlg.setMultiChoiceItems(items, checked,
							(dialog, which, isChecked) -> checked[which] = isChecked);
					dlg.setPositiveButton("OK", (dialog, which) -> {
						// The list is read again on OK and entries are removed by value, so the
						// sorted display order does not need to match the stored order.
						ArrayList<String> list = AppHelper.getInstance().getPreferences(mActivity).getList("BLOCK");
						for (int i = 0; i < checked.length; i ++)
							if (! checked[i]) list.remove(items[i]);
						AppHelper.getInstance().getPreferences(mActivity).setList("BLOCK", list);
						// The remaining count is written as text into the item at index 12, and
						// then this row is rebound so the new value shows.
						menuItems.get(12).value = "" + list.size();
						notifyItemRangeChanged(position, 1);
					});
					dlg.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
					dlg.create().show();
				});
			}

			if (item.iconRes == R.drawable.rating_icon){
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					final String appPackageName = mActivity.getPackageName();

				    // Installs from the Play Store get the market URI with an https fallback;
				    // other installs open a fixed web page.
				    if (AppHelper.isFromPlayStore(appPackageName)) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
							startActivitySafely(mActivity, intent);
						} catch (android.content.ActivityNotFoundException anfe) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
							startActivitySafely(mActivity, intent);
						}
					}
					else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=demo-shop"));
							startActivitySafely(mActivity, intent);
						}
						catch (android.content.ActivityNotFoundException anfe) {
							anfe.printStackTrace();
						}
					}
				});
			}

			if (item.iconRes == R.drawable.share_icon) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						ApplicationInfo ai = mActivity.getApplicationInfo();
						// sourceDir is the path of the installed APK, which is shared as the
						// attachment.
						String filePath = ai.sourceDir;
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("application/vnd.android.package-archive");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
						intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download-site.example");
						Uri uri;
						if (Build.VERSION.SDK_INT >= 24){
							uri = FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(filePath));
						}
						else {
							uri = Uri.fromFile(new File(filePath));
						}
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
					}
					catch (Throwable e) {
						// Any failure while building the APK share falls back to a text-only share
						// of the download link.
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
						intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download-site.example");
						startActivitySafely(mActivity, Intent.createChooser(intent, "Share app via"));
					}
				});
			}

			if (item.iconRes == R.drawable.more_icon) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl));
					startActivitySafely(mActivity, intent);
				});
			}

			// When ads are disabled this row gets no handler and, with its listener cleared above,
			// does nothing on tap.
			if (item.iconRes == R.drawable.ads_icon && ! AdsManager.disabled) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					mFragment.removeAds();
				});
			}

			if (item.iconRes == R.drawable.consent_icon) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					AdsManager.warmUp(mActivity);
				});
			}

			// The storage row shows the item's info text, an info button that toasts the current
			// default path, and a spinner of storage volumes.
			if (item.iconRes == R.drawable.storage_icon) {
				holder.storageInfo.setText(item.info);
				holder.storageInfo.setVisibility(View.VISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);
				holder.btnInfo.setVisibility(View.VISIBLE);
				holder.btnInfo.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
				});

				// selectionId stays -1 until a volume path equals the saved path exactly.
				int selectionId = - 1;
				String currentPath = null;
				// Volumes are cached in AppHelper and queried only while the cache is empty.
				if (AppHelper.storageVolumes.size() == 0) AppHelper.storageVolumes = StorageUtils.getVolumes(mActivity);
				String[] listItem = new String[AppHelper.storageVolumes.size()];
				int x = 0;
				currentPath = AppHelper.getSelectedStoragePath(mActivity, true);
				for (StorageUtils.StorageVolume volume: AppHelper.storageVolumes) {
					listItem[x] = volume.getPath();
					if ((currentPath != null) && (currentPath.contentEquals(listItem[x]))){
						selectionId = x;
					}
					x++;
				}

				////// Check current path
				if ((selectionId == -1) && (currentPath != null)) {
					// A saved path that matches no volume is appended as an extra last entry and
					// selected; for example volumes /a and /b with saved path /c give entries /a,
					// /b, /c and selectionId 2.
					String[] newItem = new String[listItem.length + 1];
					for (int i = 0; i < listItem.length; i++) newItem[i] = listItem[i];
					newItem[listItem.length] = currentPath;
					listItem = newItem;
					selectionId = listItem.length - 1;
				}

				// With no saved path and no match, the first entry is shown.
				if (selectionId < 0) {
					 selectionId = 0;
				}

				ArrayAdapter<String> theAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, listItem);
				theAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				holder.spinner.setAdapter(theAdapter);
				// The title is laid out to the left of the spinner so the two do not overlap;
				// switch and segment rows below do the same against their own widget.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

				// Recording the shown index in iItemSelected lets the listener ignore the callback
				// that reports the already-shown entry.
				holder.spinner.setSelection(selectionId, false);
				iItemSelected = selectionId;

				//// - Spinner Click Listener
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Selecting the volume already in use does nothing; defaultStoragePath is
						// captured before any change so it can serve as the source of the copy.
						if (position == iItemSelected) return;
						final String oldPath = AppHelper.defaultStoragePath;
						// Only real volume indices are acted on; the appended saved-path entry,
						// for example index 2 in the /a, /b, /c case, falls to the else branch.
						if (position < AppHelper.storageVolumes.size() && position >= 0) {
							final StorageUtils.StorageVolume volume = AppHelper.storageVolumes.get(position);
							// Removable volumes are refused: a dialog appears and row 10 is
							// rebound, which rebuilds its spinner with the saved path selected
							// again.
							if (volume.removable) {
								AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
								alertDialog.setMessage(mActivity.getString(R.string.msg_sdcard));
								alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok",
										(dialog, which) -> dialog.dismiss());
								alertDialog.show();
								notifyItemChanged(10);
								return;
							}

							// The new volume is saved before the user is asked, so declining keeps
							// the new location without moving any files.
							AppHelper.setStorageVolume(mActivity, volume);
							AppHelper.saveStorageKeys(mActivity, "AnimePolish_DL", "AnimePolish_CV");

							// When the value of the item at index 9 starts with "0", the switch is
							// applied with just a refresh and no copy prompt.
							if ( ! menuItems.get(9).value.startsWith("0")) {
								AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
								alertDialog.setMessage(mActivity.getString(R.string.msg_change_storage));
								alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes),
										(dialog, which) -> startTransfer(oldPath, position, dialog, which));
								alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no),
										(dialog, which) -> cancelSelection(position, dialog, which));
								alertDialog.show();
							}
							else {
								AppHelper.getInstance().getActivity(mActivity).runOnUiThread(() -> refreshFragmentAfterMove());
							}
						}
						else {
							// The info text of item 10 is replaced and that row is rebound.
							menuItems.get(10).info = "Not Available!";
							notifyItemChanged(10);
							return;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { }

					// Runs on the UI thread from the dialog button; it sizes the old folder (0
					// when it does not exist) and checks that much free space before copying.
					private void startTransfer(String oldPath, int position, DialogInterface dialog, int which){
						dialog.dismiss();

						long mSize = 0;
						final File oldFolder = new File(oldPath);
						if (oldFolder.exists()){
							mSize = FileUtils.sizeOfDirectory(oldFolder);
						}

						//////// Check available
						if ( ! AppHelper.getInstance().hasEnoughSpace(mSize)){
							// iItemSelected still holds the old volume, which is selected again.
							if (iItemSelected < AppHelper.storageVolumes.size()) {
								AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
								AppHelper.saveStorageKeys(mActivity, "AnimePolish_DL", "AnimePolish_CV");
							}
							mActivity.runOnUiThread(() -> showTransferFailDialog());
							return;
						}

						// The progress dialog cannot be cancelled, so the user waits until the
						// worker thread posts finishTransfer.
						final ProgressDialog ringProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer), mActivity.getString(R.string.msg_wait), false, false);
						// Copying and deleting run off the UI thread because they block for as
						// long as the folder takes to move.
						Thread thread = new Thread(() -> copyAndDeleteDirectory(oldPath, ringProgressDialog, position));
						thread.start();
					}

					// Declining refreshes the fragment and accepts the new index, since the new
					// volume was already saved.
					private void cancelSelection(int position, DialogInterface dialog, int which){
						dialog.dismiss();
						Activity activity = AppHelper.getInstance().getActivity(mActivity);
						activity.runOnUiThread(() -> refreshSelection(position));
					}

					private void refreshSelection(int position){
						mFragment.refreshData();

						iItemSelected = position;
					}

					// Runs on the worker thread, so every UI change is posted with runOnUiThread.
					private void copyAndDeleteDirectory(String oldPath, ProgressDialog dialog, int position){
						// A one-element array lets the catch block record failure for the lambda
						// in finally, which can only capture effectively final locals.
						final boolean[] failed = {false};
						try {
							final File oldFolder = new File(oldPath);
							// No copy happens when the new default path equals the old one
							// ignoring case, or when the old folder is absent.
							if (! oldPath.equalsIgnoreCase(AppHelper.defaultStoragePath) && oldFolder.exists())
							{
								FileUtils.copyDirectory(oldFolder, new File(AppHelper.defaultStoragePath));
								// Deletion runs only after the copy returns without throwing, so a
								// failed copy leaves the old folder in place.
								FileUtils.deleteDirectory(oldFolder);
							}
						}
						catch (Exception e){
							// On failure the volume at iItemSelected, still the old one, is saved
							// again before the error toast is posted.
							failed[0] = true;
							if (iItemSelected < AppHelper.storageVolumes.size()) {
								AppHelper.setStorageVolume(mActivity, AppHelper.storageVolumes.get(iItemSelected));
								AppHelper.saveStorageKeys(mActivity, "AnimePolish_DL", "AnimePolish_CV");
							}
							mActivity.runOnUiThread(() -> showErrorToast(e));
							e.printStackTrace();
						}
						finally {
							// The finally step always dismisses the progress dialog and refreshes,
							// even after an error toast. The new position is kept only after a
							// successful copy.
							mActivity.runOnUiThread(() -> finishTransfer(dialog, failed[0] ? iItemSelected : position));
						}
					}

					// Dismisses the progress dialog, reloads the fragment's data and stores the
					// index now in use.
					private void finishTransfer(ProgressDialog dialog, int position){
						dialog.dismiss();
						mFragment.refreshData();
						iItemSelected = position;
					}

					// Exceptions with no message produce no toast.
					private void showErrorToast(Exception e) {
						if (e.getLocalizedMessage() != null) {
							Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
					}

					// Shown when free space is too small; pressing Ok reloads the fragment so the
					// spinner returns to the saved volume.
					private void showTransferFailDialog(){
						AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
						alertDialog.setTitle(mActivity.getString(R.string.msg_transfer_fail));
						alertDialog.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
								(dialog, which) -> {
									dialog.dismiss();
									mActivity.runOnUiThread(() -> refreshFragment());
								});
						alertDialog.show();
					}

					private void refreshFragment(){
						mFragment.refreshData();
					}

					private void refreshFragmentAfterMove(){
						mFragment.refreshData();
					}
				});
			}

			////// Default Screen
			if (item.iconRes == R.drawable.defaultscreen_icon)
			{
				holder.spinner.setVisibility(View.VISIBLE);
				// The listener is removed before the adapter and selection are set, so filling the
				// spinner cannot trigger a save.
				holder.spinner.setOnItemSelectedListener(null);

				////// Manage items
				final String[] listItem = new String[5];
				// The array order defines the stored index: 0 home, 1 favorite, 2 follow, 3
				// download, 4 recent.
				listItem[0] = mActivity.getString(R.string.menu_home);
				listItem[1] = mActivity.getString(R.string.menu_favorite);
				listItem[2] = mActivity.getString(R.string.menu_follow);
				listItem[3] = mActivity.getString(R.string.menu_download);
				listItem[4] = mActivity.getString(R.string.menu_recent);

				////// Add items
				ArrayAdapter<String> theAdapter = new ArrayAdapter<> (mActivity, R.layout.spinner_item, listItem);
				theAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				holder.spinner.setAdapter(theAdapter);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

				////// Get ID
				int Id = AppHelper.getInstance().getDefaultScreen(mActivity);
				// Passing false to setSelection means no selection animation; any callback that
				// still arrives saves the index already stored.
				holder.spinner.setSelection(Id, false);

				////// Default Screen Click Listener
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);
						AppHelper.getInstance().setDefaultScreen(mActivity, position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { }
				});
			}

			////// Themes
			if (item.iconRes == R.drawable.theme_icon)
			{
				holder.spinner.setVisibility(View.VISIBLE);
                // Removed first for the same reason as the default screen row: restoring the
                // selection must not apply a theme.
                holder.spinner.setOnItemSelectedListener(null);
				final String[] listItem = AppHelper.getThemeNames(mActivity);
				ArrayAdapter<String> theAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, listItem);
				theAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				holder.spinner.setAdapter(theAdapter);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

				////// Get ID
                int theme_id = AppHelper.getInstance().getThemeIndex(mActivity);
				holder.spinner.setSelection(theme_id, false);

				////// Theme Click Listener
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);
                        // Acting only on a changed index stops the recreate from looping, since
                        // the rebuilt screen selects the stored theme again.
                        if (AppHelper.getInstance().getThemeIndex(mActivity) != position)
						{
							AppHelper.getInstance().setThemeIndex(mActivity, position);
							AppHelper.applyTheme(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
							// restartFlag is set to 5 just before the current activity is
							// recreated; its readers decide what that value means.
							AppHelper.restartFlag = 5;
							AppHelper.getInstance().getCurrentActivity().recreate();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) { }
				});
			}

			////// Adult filter
			if (item.iconRes == R.drawable.adult_icon)
			{
				// The switch reflects the stored adult-content flag, and each toggle stores the
				// new value at once.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isAdultContent(mActivity));
				holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
					AppHelper.getInstance().setAdultContent(mActivity, isChecked);
				});
			}

			////// Orientation
			if (item.iconRes == R.drawable.orientation_icon)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
				// Stored sensor-landscape checks the landscape button, sensor-portrait checks
				// portrait, and any other stored value, including plain sensor, checks both.
				int orientation = AppHelper.getInstance().getOrientation(mActivity);
				switch (orientation)
				{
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
					}
					else if (checkedId == R.id.btnPortrait) {
						AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
					else if (checkedId == R.id.btnBoth) {
						AppHelper.getInstance().setOrientation(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					// The stored value is read back and applied to the current activity, so the
					// change takes effect without a restart.
					mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientation(mActivity));
				});
			}

			//// Notifications
			if (item.iconRes == R.drawable.notification_icon) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isNotificationsEnabled(mActivity));
				// Toggling schedules or cancels notifications, then stores the flag.
				holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
					if (isChecked){
						// API 26 and above use CloudSync's scheduling; older versions use an alarm
						// through NotificationEventReceiver.
						if (Build.VERSION.SDK_INT > 25){
							CloudSync.getInstance().scheduleNotifications(mActivity);
						}
						else {
							NotificationEventReceiver.setupAlarm(mActivity);
						}
					}
					else {
						if (Build.VERSION.SDK_INT > 25) {
							CloudSync.getInstance().cancelNotifications(mActivity);
						}
						else {
							NotificationEventReceiver.removeAlarm(mActivity);
						}
					}
					AppHelper.getInstance().setNotificationsEnabled(mActivity, isChecked);
				});
			}

			//// Donate Feature
			if (item.iconRes == R.drawable.donate_icon)
			{
				// The donate row opens the donation link from both its image button and the row
				// itself.
				holder.imageButton.setVisibility(View.VISIBLE);
                holder.imageButton.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
						startActivitySafely(mActivity, i);
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				});
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl));
						startActivitySafely(mActivity, intent);
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				});
			}

			//// Mail bug / Question
			if (item.iconRes == R.drawable.mail_icon) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					// Opens a mail chooser addressed to the support address; the subject carries
					// the source name saved in RootInfo, or an empty name when none is stored.
					Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@support.example", null));
					Email.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android][" + mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.12.9");
					startActivitySafely(mActivity, Intent.createChooser(Email, "Choose an Email client :"));
				});
			}

			//// Facebook
			if (item.iconRes == R.drawable.facebook_icon){
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl));
						startActivitySafely(mActivity, i);
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				});
			}

			////// Privacy Document
			if (item.iconRes == R.drawable.privacy_icon)
			{
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl));
						startActivitySafely(mActivity, i);
					}
					catch (Throwable e) {
						e.printStackTrace();
					}
				});
			}

			////// Toggle button
			if (item.iconRes == R.drawable.adult_icon
					|| item.iconRes == R.drawable.notification_icon
			)
			{
				// Tapping anywhere on a switch row clicks the switch, which toggles it and runs
				// that switch's handler.
				holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		// On television the focused row turns light grey; losing focus restores the background
		// chosen at bind time for that icon.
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
	 * Inflates layoutResourceId for every row; the holder gets the activity along with the view.
	 */
	@Override
	public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutResourceId, parent, false);
		return new SettingHolder(mActivity, view);
	}

	// Logs the call through SafeDK and starts the activity unless the intent is null
	public static void startActivitySafely(Activity activity, Intent intent)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is skipped silently; an exception thrown by startActivity, such as
		// ActivityNotFoundException, reaches the caller, which is why the store handlers catch it.
		if (intent == null) return;
		activity.startActivity(intent);
	}
}
