/*
 * Builds the rows of a settings screen from a list of SettingItem, choosing each row's look and
 * behaviour by comparing its iconRes with known drawable resources. onBindViewHolder first resets
 * a recycled holder. It then wires click, switch, segment or spinner listeners that do one of
 * three things: read and write preferences through AppHelper, open outside pages through
 * startActivitySafely, or call back into the owning SettingFragment for cleanup, ad removal and
 * refreshData. The storage row is the most involved: its spinner lists known storage volumes,
 * remembers the accepted choice in iItemSelected, and may copy the old folder to the new volume on
 * a background thread. Several handlers read or edit menuItems at fixed indices and rebind rows so
 * their text updates.
 */
package com.normerio.fr.adapter;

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
import com.normerio.Root;
import com.normerio.AppHelper;
import com.normerio.StorageUtils;
import com.normerio.fr.activity.SettingFragment;
import com.normerio.fr.common.NotificationScheduler;
import com.normerio.fr.notifications.NotificationEventReceiver;
import com.normerio.module.SettingHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Row order and content come entirely from the list passed in; the adapter keeps that same list
 * object and changes some items' value and info fields in place.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {

	private List<SettingItem> menuItems;
	private Activity mActivity;
	private SettingFragment mFragment;
	private int layoutResourceId;
	/**
	 * Position in the storage spinner of the entry currently accepted. Each bind of the storage
	 * row sets it. It advances only after a move finishes without error or after the user declines
	 * to move files, and the listener ignores a pick equal to it.
	 */
	private int iItemSelected = 0;

	/**
	 * mFragment receives the cleanup, ad-removal and refresh callbacks; mActivity is the context
	 * for dialogs, preferences and launched intents.
	 */
	public SettingAdapter(SettingFragment mFragment, Activity mActivity, int layoutResourceId, List<SettingItem> data) {
		super();
		this.mActivity = mActivity;
		this.mFragment = mFragment;
		this.layoutResourceId = layoutResourceId;
		this.menuItems = data;
	}

	@Override
	public int getItemCount() {
		// Icon-less rows are counted too, since they still take a position.
		return menuItems.size();
	}

	@Override
	public void onBindViewHolder(@NonNull final SettingHolder holder, final int position) {
		// A position past the end of the list or a null entry leaves the holder exactly as it was.
		if (position >= menuItems.size()) return;
		final SettingItem item = menuItems.get(position);
		if (item == null) return;

		try {
			// Holders are recycled across rows, so the previous row's listeners are cleared first.
			// Clearing the switch listener before any setChecked below also keeps a stale listener
			// from firing for this row's state.
			holder.itemView.setOnClickListener(null);
			holder.switchButton.setOnCheckedChangeListener(null);
			// A row with iconRes 0 hides every view over a transparent background; isEnabled
			// reports such rows as not enabled.
			if (item.iconRes==0) {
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
				// Ordinary rows start with icon, title and value shown and every optional control
				// hidden; the blocks below reveal only the control each row uses. INVISIBLE keeps
				// the controls' space, while storageInfo stays GONE unless the storage row shows
				// it.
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

			// Each block below matches one drawable id and sets that row's listeners, so at most
			// one of them applies. The exception is the final adult/notification block, which adds
			// a row click on top of the switch set earlier.
			boolean blnManga = (item.iconRes == R.drawable.ic_mangaworld);
			if (blnManga) {
				holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));

				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					// The fixed package is the default, but a stored JSON config can change the
					// target. A non-empty "weblink" is opened instead of any app. If "package"
					// reads but "weblink" is missing, getString throws after strPackage has
					// already changed, so that new package is launched.
					String strPackage = "com.mangaworld.appworld5";
					String config = AppHelper.readConfig(AppHelper.keyPrefix + "com.mangaworld.appworld5");
					if (!AppHelper.isNullOrEmpty(config)) {
						try {
							JSONObject json = new JSONObject(config);
							strPackage = json.getString("package");
							String webLink = json.getString("weblink");
							if (!AppHelper.isNullOrEmpty(webLink)) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
								startActivitySafely(mActivity, i);
								return;
							}
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}
					try {
						// getLaunchIntentForPackage is null when the package is not installed or
						// has no launch activity, and then the store page is opened.
						// startActivitySafely does not catch, so an ActivityNotFoundException for
						// the market: scheme reaches the catch and the web store page is tried.
						Intent pkgIntent = mActivity.getPackageManager().getLaunchIntentForPackage(strPackage);
						if (pkgIntent == null) {
							try {
								startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strPackage)));
							} catch (ActivityNotFoundException e) {
								startActivitySafely(mActivity,
										new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + strPackage)));
							}
						} else {
							startActivitySafely(mActivity, pkgIntent);
						}
					} catch (Throwable th) {
						th.printStackTrace();
					}
				});
			}

			boolean blnCleanData = (item.iconRes == R.drawable.db_icon);
			if (blnCleanData) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					mFragment.cleanData(false);
				});
			}

			boolean blnChangeSource = (item.iconRes == R.drawable.ic_launcher);
			if (blnChangeSource) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
					dialog.setMessage(mActivity.getString(R.string.msg_change_source));
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (dialog1, which) -> {
						dialog1.dismiss();
						// Removing the saved ANIME-SOURCE and starting Root with cleared-task
						// flags restarts the app in a fresh task without a source. finish() drops
						// this activity so Back cannot return to it.
						mActivity.getSharedPreferences("RootInfo", Activity.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
						Intent intent1 = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivitySafely(mActivity, intent1);
						mActivity.finish();
					});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialog12, which) -> dialog12.dismiss());
					dialog.show();
				});
			}

			boolean blnBlock = (item.iconRes == R.drawable.block_icon);
			if (blnBlock) {
				holder.itemView.setOnClickListener(v -> {
					AlertDialog.Builder myDialog = new AlertDialog.Builder(mActivity);
					myDialog.setTitle(mActivity.getString(R.string.setting_block));
					// The stored BLOCK entries are shown sorted and all pre-checked; unchecking
					// one marks it for removal. strings and blnSelectedItems share indices, so the
					// sort has to happen before the dialog is given the array.
					final String[] strings = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK").toArray(new String[0]);
					Arrays.sort(strings);
					final boolean[] blnSelectedItems = new boolean[strings.length];
					Arrays.fill(blnSelectedItems, true);
					myDialog.setMultiChoiceItems(strings, blnSelectedItems, (dialog, pSelectedItem, isChecked) -> blnSelectedItems[pSelectedItem] = isChecked);
					myDialog.setPositiveButton("OK", (dialog, pButton) -> {

						// The list is read again from preferences and each unchecked name is
						// removed. For example, with a, b and c stored and b unchecked, two names
						// are saved and row 12's value becomes "2"; only the clicked row is then
						// rebound.
						ArrayList<String> newList = AppHelper.getInstance().getPrefs(mActivity).getStringList("BLOCK");
						for (int index = 0; index < blnSelectedItems.length; index++) {
							if (!blnSelectedItems[index]) newList.remove(strings[index]);
						}

						AppHelper.getInstance().getPrefs(mActivity).putStringList("BLOCK", newList);
						menuItems.get(12).value = ("" + newList.size());
						notifyItemRangeChanged(position, 1);
					});

					myDialog.setNegativeButton("Cancel", (dialog, pButton) -> dialog.dismiss());

					AlertDialog dialog = myDialog.create();
					dialog.show();
				});
			}


			boolean blnRating = (item.iconRes == R.drawable.rating_icon);
			if (blnRating) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					final String packageName = mActivity.getPackageName();
					// isStoreBuild chooses between this app's store listing, with the
					// market-to-web fallback, and a fixed web page.
					if (AppHelper.isStoreBuild(packageName)) {
						try {
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException e) {
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
						}
					} else {
						try {
							startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=app-store")));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
			}

			boolean blnShare = (item.iconRes == R.drawable.share_icon);
			if (blnShare) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						String apkPath = mActivity.getApplicationInfo().sourceDir;
						Intent intent1 = new Intent(Intent.ACTION_SEND);
						intent1.setType("application/vnd.android.package-archive");
						intent1.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
						intent1.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");

						Uri shareFileUri;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							shareFileUri = FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(apkPath));
						} else {
							shareFileUri = Uri.fromFile(new File(apkPath));
						}
						intent1.putExtra(Intent.EXTRA_STREAM, shareFileUri);
						intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivitySafely(mActivity, Intent.createChooser(intent1, "Share app via"));
					} catch (Throwable th) {
						Intent sendIntent1 = new Intent(Intent.ACTION_SEND);
						sendIntent1.setType("text/plain");
						sendIntent1.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
						sendIntent1.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://app.example");
						startActivitySafely(mActivity, Intent.createChooser(sendIntent1, "Share app via"));
					}
				});
			}


			boolean blnMoreapps = (item.iconRes == R.drawable.more_icon);
			if (blnMoreapps) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl)));
				});
			}

			boolean blnRemoveAds = (item.iconRes == R.drawable.ads_icon);
			// When AdsManager.disabled is set, the remove-ads row gets no click handler.
			if (blnRemoveAds && !AdsManager.disabled) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					mFragment.removeAds();
				});
			}

			boolean blnSettingAds = (item.iconRes == R.drawable.consent_icon);
			if (blnSettingAds) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					AdsManager.warmUp(mActivity);
				});
			}


			boolean blnStorage = (item.iconRes == R.drawable.storage_icon);
			if (blnStorage) {
				// The storage row shows its info text, a volume spinner, and an info button that
				// toasts the current default storage path.
				holder.storageInfo.setText(item.info);
				holder.storageInfo.setVisibility(View.VISIBLE);
				holder.spinner.setVisibility(View.VISIBLE);
				holder.btnInfo.setVisibility(View.VISIBLE);
				holder.btnInfo.setOnClickListener(btnView -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(btnView);
					Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
				});

				// The volume list is cached in AppHelper and queried from StorageUtils only while
				// that cache is empty.
				if (AppHelper.storageVolumes.size() == 0)
					AppHelper.storageVolumes = StorageUtils.getStorageVolumes(mActivity);

				int iSize = AppHelper.storageVolumes.size();
				String[] str = new String[iSize];
				int findIndex = -1;
				// Each known volume path becomes a spinner entry, and findIndex marks the one
				// equal to the current storage path.
				String storagePath = AppHelper.getStoragePath(mActivity, true);

				int index = 0;
				for (StorageUtils.StorageVolume storage : AppHelper.storageVolumes) {
					str[index] = storage.getPath();

					if (storagePath!=null && storagePath.contentEquals(str[index])) findIndex = index;

					index++;
				}

				// The current path is not one of the known volumes: append it as an extra choice
				if (findIndex==-1 && storagePath!=null) {
					// For example, with two volumes and a current path on neither, the array grows
					// to three entries and findIndex becomes 2. That entry has no volume, so
					// picking it later reaches the Not Available branch.
					String[] tempStr = new String[iSize + 1];
					for (index = 0; index < iSize; index++) {
						tempStr[index] = str[index];
					}
					tempStr[iSize] = storagePath;
					str = tempStr;
					findIndex = iSize;
				}

				// When there is no storage path nothing matched, so the first entry is selected.
				findIndex = (findIndex < 0) ? 0 : findIndex;

				ArrayAdapter arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, str);
				arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(arrayAdapter);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

				// Selecting without animation and storing the same index in iItemSelected lets the
				// listener ignore the selection event that setting up the spinner can deliver.
				holder.spinner.setSelection(findIndex, false);
				iItemSelected = findIndex;

				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter, View view, final int pos, long id) {
						if (pos == iItemSelected) return;
						// Read before setStorageVolume runs, so this is the folder in use before
						// the change; the copy later compares it with defaultStoragePath as read
						// after the change.
						final String selectedPath = AppHelper.defaultStoragePath;
						if (pos < AppHelper.storageVolumes.size() && pos >= 0) {

							StorageUtils.StorageVolume storage = AppHelper.storageVolumes.get(pos);
							// A removable volume is refused with a message and row 10 is rebound;
							// iItemSelected stays as it was.
							if (storage.removable) {
								final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
								dialog.setMessage(mActivity.getString(R.string.msg_sdcard));
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog12, which) -> dialog12.dismiss());
								dialog.show();
								notifyItemChanged(10);
								return;
							}
							// Kept for rollback. It is null when the old selection was the
							// appended extra path, which has no volume, and then nothing is rolled
							// back.
							final StorageUtils.StorageVolume oldStorage = iItemSelected < AppHelper.storageVolumes.size()
									? AppHelper.storageVolumes.get(iItemSelected) : null;
							// The new volume and folder names take effect before the user answers
							// the dialog below.
							AppHelper.setStorageVolume(mActivity, storage);
							AppHelper.setFolderNames(mActivity, "AnimeFrench_DL", "AnimeFrench_CV");

							// Row 9's value decides whether to offer a move: a value starting with
							// "0" skips the prompt and only refreshes the fragment.
							if (!menuItems.get(9).value.startsWith("0")) {
								final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
								dialog.setMessage(mActivity.getString(R.string.msg_change_storage));
								dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), (dialog1, which) -> {
									dialog1.dismiss();

									// Yes measures the old folder (0 bytes when it does not exist)
									// and asks hasFreeSpace about that size. Without room, the
									// previous volume is restored, a failure dialog is shown, and
									// the fragment refreshes when it closes. iItemSelected is not
									// advanced, so picking the same entry again retries.
									final File fromPath = new File(selectedPath);
									long size = 0;
									if (fromPath.exists()) size = FileUtils.sizeOfDirectory(fromPath);
									boolean hasFreeSpace = AppHelper.getInstance().hasFreeSpace(size);
									if (!hasFreeSpace) {
										if (oldStorage != null) {
											AppHelper.setStorageVolume(mActivity, oldStorage);
											AppHelper.setFolderNames(mActivity, "AnimeFrench_DL", "AnimeFrench_CV");
										}
										mActivity.runOnUiThread(() -> {
											AlertDialog dialog11 = new AlertDialog.Builder(mActivity).create();
											dialog11.setTitle(mActivity.getString(R.string.msg_transfer_fail));
											dialog11.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
											dialog11.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (dialog112, which1) -> {
												dialog112.dismiss();
												mActivity.runOnUiThread(() -> mFragment.refreshData());
											});
											dialog11.show();
										});
										return;
									}

									// The progress dialog cannot be cancelled; only the background
									// thread's finally block dismisses it.
									final ProgressDialog progressD = ProgressDialog.show(mActivity,
											mActivity.getString(R.string.msg_tranfer),
											mActivity.getString(R.string.msg_wait), false, false);

									// Copy and delete run off the UI thread. An exception from the
									// copy skips the delete, so the old files stay in place. The
									// finally block always dismisses the progress dialog, and
									// records pos after a successful copy, so the spinner does not
									// trigger the move again.
									final boolean[] failed = {false};
									new Thread(() -> {
										try {
											// The copy is skipped when the old and new paths match
											// ignoring case, or when the old folder does not
											// exist; finally still runs and records pos.
											if (!selectedPath.equalsIgnoreCase(AppHelper.defaultStoragePath) && fromPath.exists()) {
												FileUtils.copyDirectory(fromPath, new File(AppHelper.defaultStoragePath));
												FileUtils.deleteDirectory(fromPath);
											}
										} catch (Exception e) {
											// failed is a one-element array so the lambda can set
											// it. This catch posts its UI task before finally
											// posts its own, so the flag is set by the time
											// finally's task reads it.
											failed[0] = true;
											mActivity.runOnUiThread(() -> {
												if (oldStorage != null) {
													AppHelper.setStorageVolume(mActivity, oldStorage);
													AppHelper.setFolderNames(mActivity, "AnimeFrench_DL", "AnimeFrench_CV");
												}
												if (e.getLocalizedMessage() != null) {
													Toast.makeText(mActivity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
												}
											});
											e.printStackTrace();
										} finally {
											mActivity.runOnUiThread(() -> {
												progressD.dismiss();
												mFragment.refreshData();
												if (!failed[0]) iItemSelected = pos;
											});
										}
									}).start();

								});
								// No keeps the new volume without moving any files and records pos
								// as accepted.
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), (dialog12, which) -> {
									dialog12.dismiss();
									AppHelper.getInstance().resolveActivity(mActivity).runOnUiThread(() -> {
										mFragment.refreshData();
										iItemSelected = pos;
									});
								});
								dialog.show();
							} else {
								AppHelper.getInstance().resolveActivity(mActivity).runOnUiThread(() -> mFragment.refreshData());
							}
						} else {
							// A position past the volume list is the appended extra path, so row
							// 10's info is set to say so and that row is rebound.
							menuItems.get(10).info = "Not Available!";
							notifyItemChanged(10);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}

			boolean blnDefaultScreen = (item.iconRes == R.drawable.defaultscreen_icon);
			if (blnDefaultScreen) {
				holder.spinner.setVisibility(View.VISIBLE);
				// The listener is cleared before the adapter and selection are set, so one left by
				// a recycled holder cannot react to them.
				holder.spinner.setOnItemSelectedListener(null);

				String[] str = new String[]{mActivity.getString(R.string.menu_home), mActivity.getString(R.string.menu_favorite),
						mActivity.getString(R.string.menu_follow), mActivity.getString(R.string.menu_download), mActivity.getString(R.string.menu_recent)};

				ArrayAdapter arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, str);
				arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(arrayAdapter);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				// The stored default screen is used directly as a position among the five names,
				// in the order listed above.
				holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity), false);

				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter, View view, final int pos, long id) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);
						AppHelper.getInstance().setDefaultScreen(mActivity, pos);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}

			boolean blnTheme = (item.iconRes == R.drawable.theme_icon);
			if (blnTheme) {
				holder.spinner.setVisibility(View.VISIBLE);
				holder.spinner.setOnItemSelectedListener(null);

				String[] str = AppHelper.getThemeNames(mActivity);
				ArrayAdapter arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, str);
				arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(arrayAdapter);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
				holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity), false);

				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter, View view, final int pos, long id) {
						YoYo.with(Techniques.Shake).duration(500).playOn(view);

						// A new theme is saved, applied, restartFlag is set to 5 and the current
						// activity is recreated. Comparing first means that reselecting the
						// current theme, or the selection event delivered at setup, does not
						// recreate the activity.
						if (AppHelper.getInstance().getThemeIndex(mActivity) != pos) {
							AppHelper.getInstance().setThemeIndex(mActivity, pos);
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

			boolean blnAdult = (item.iconRes == R.drawable.adult_icon);
			if (blnAdult) {
				// The title is made to end left of the switch that shares the row.
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				parms.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isAdultEnabled(mActivity));
				holder.switchButton.setOnCheckedChangeListener((view, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(view);
					AppHelper.getInstance().setAdultEnabled(mActivity, isChecked);
				});
			}

			boolean blnOrientation = (item.iconRes == R.drawable.orientation_icon);
			if (blnOrientation) {
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				parms.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

				// Sensor landscape and sensor portrait select their buttons; any other stored
				// value shows Both.
				int iOrentation = AppHelper.getInstance().getOrientationPref(mActivity);
				switch (iOrentation) {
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
				holder.segmentControl.setOnCheckedChangeListener((view, checkedId) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(view);

					if (checkedId == R.id.btnLandscape) {
						AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else if (checkedId == R.id.btnPortrait) {
						AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else if (checkedId == R.id.btnBoth) {
						AppHelper.getInstance().setOrientationPref(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
					// The choice is read back from preferences and applied to this activity at
					// once.
					mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientationPref(mActivity));
				});
			}

			boolean blnNotification = (item.iconRes == R.drawable.notification_icon);
			if (blnNotification) {
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) holder.itemTitle.getLayoutParams();
				parms.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.switchButton.setChecked(AppHelper.getInstance().isNotificationsEnabled(mActivity));

				holder.switchButton.setOnCheckedChangeListener((view, isChecked) -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(view);
					// Above API 25, notifications go through NotificationScheduler; otherwise they
					// go through NotificationEventReceiver's alarm. The preference is saved only
					// after scheduling or cancelling.
					if (isChecked) {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
							NotificationScheduler.getInstance().scheduleNotifications(mActivity);
						} else {
							NotificationEventReceiver.setupAlarm(mActivity);
						}
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
							NotificationScheduler.getInstance().cancelNotifications(mActivity);
						} else {
							NotificationEventReceiver.removeAlarm(mActivity);
						}
					}
					AppHelper.getInstance().setNotificationsEnabled(mActivity, isChecked);
				});
			}

			boolean blnDonate = (item.iconRes == R.drawable.donate_icon);
			if (blnDonate) {
				holder.imageButton.setVisibility(View.VISIBLE);
				// The donate image button and the whole row open the same page.
				holder.imageButton.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
					} catch (Throwable th) {
						th.printStackTrace();
					}
				});

				holder.itemView.setOnClickListener(view -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(view);
					try {
						startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
					} catch (Throwable th) {
						th.printStackTrace();
					}
				});
			}

			boolean blnMail = (item.iconRes == R.drawable.mail_icon);
			if (blnMail) {
				holder.itemView.setOnClickListener(view -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(view);
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
					// The subject combines the app tag, the saved ANIME-SOURCE-NAME (empty when
					// unset) and a version string.
					final String mSpace = "[AnimeWorld-Android]["
							+ mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.12.9";
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSpace);
					startActivitySafely(mActivity, Intent.createChooser(emailIntent, "Choose an Email client :"));
				});
			}

			boolean blnFacebook = (item.iconRes == R.drawable.facebook_icon);
			if (blnFacebook) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl)));
					} catch (Throwable th) {
						th.printStackTrace();
					}
				});
			}

			boolean blnPrivacy = (item.iconRes == R.drawable.privacy_icon);
			if (blnPrivacy) {
				holder.itemView.setOnClickListener(v -> {
					YoYo.with(Techniques.Shake).duration(500).playOn(v);
					try {
						startActivitySafely(mActivity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl)));
					} catch (Throwable th) {
						th.printStackTrace();
					}
				});
			}

			// Tapping anywhere on the adult or notification row clicks its switch, which toggles
			// it and runs the checked-change listener set above.
			if (item.iconRes == R.drawable.adult_icon || item.iconRes == R.drawable.notification_icon) {
				holder.itemView.setOnClickListener(v -> holder.switchButton.performClick());
			}

		} catch (Throwable th) {
			// Any exception while binding is printed, and the row stays bound as far as it got;
			// the focus listener below is still attached.
			th.printStackTrace();
		}

		// On TV devices a focused row turns light grey, and losing focus restores the same
		// background bind chose for that row.
		if (AppHelper.isTelevisionDevice()) {
			holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
				if (hasFocus) view.setBackgroundColor(Color.LTGRAY);
				else if (item.iconRes==0) view.setBackgroundResource(R.drawable.transparent);
				else if (item.iconRes==R.drawable.ic_mangaworld) view.setBackgroundColor(Color.parseColor("#FFFFCC"));
				else view.setBackgroundColor(Color.WHITE);
			});
		}
	}

	@Override
	public SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row inflates the one layout passed to the constructor; viewType is not consulted.
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
		return new SettingHolder(mActivity, view);
	}

	public boolean isEnabled(int position) {
		// Rows without an icon report false.
		return menuItems.get(position).iconRes != 0;
	}

	/**
	 * Logs a fixed line, returns early on a null intent and otherwise starts the intent directly.
	 * Nothing is caught, so ActivityNotFoundException and other launch errors reach the caller,
	 * where the market-to-web fallbacks depend on them.
	 */
	public static void startActivitySafely(Activity mActivity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		mActivity.startActivity(intent);
	}
}
