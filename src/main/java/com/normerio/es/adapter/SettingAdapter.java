/*
 * Binds the rows of a settings screen in a RecyclerView. Each SettingItem is matched by its
 * iconRes against known drawables, and that match decides which extra widgets show (switch,
 * spinner, segmented control, image button) and what a tap does. Actions leave through Intents,
 * AppHelper preference calls, or calls back into the SettingFragment, such as cleanData, removeAds
 * and refreshData. The storage row does the most work: it lists volumes, switches to a newly
 * picked one, can copy the old folder on a worker thread, and rolls back if that fails. Some
 * handlers reach into menuItems by fixed index (9, 10, 12), so the order of the list matters.
 */
package com.normerio.es.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.animeworldapp.one.R;
import com.normerio.AppHelper;
import com.normerio.Root;
import com.normerio.StorageUtils;
import com.normerio.es.activity.SettingFragment;
import com.normerio.es.notifications.NotificationEventReceiver;
import com.normerio.module.SettingHolder;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;
import app.core.CloudSyncManager;
import app.core.SettingItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Deprecation warnings are suppressed for the whole class, which uses ProgressDialog among other
 * older APIs.
 */
@SuppressWarnings("deprecation")
public class SettingAdapter extends RecyclerView.Adapter<SettingHolder> {


	/**
	 * Used as the Context for dialogs, intents, preferences and toasts, and as the host that is
	 * finished when the source changes.
	 */
	private Activity mActivity;
	/**
	 * Receives the calls that reload or reset the screen: cleanData, removeAds and refreshData.
	 */
	private SettingFragment mFragment;
	/**
	 * Layout inflated for every row in onCreateViewHolder; it must contain every view that
	 * SettingHolder exposes.
	 */
	private int layoutResourceId;
	/**
	 * Kept by reference, so writes such as the block count or the storage "Not Available!" text
	 * change the caller's items in place.
	 */
	private List<SettingItem> menuItems;
	/**
	 * Index of the storage spinner's committed choice. It is one field for the whole adapter, not
	 * per holder: it is set on each bind of the storage row and after a finished or declined
	 * transfer, and it lets onItemSelected ignore the selection it already has.
	 */
	private int iItemSelected = 0;
    public SettingAdapter(SettingFragment fragment, Activity activity, int layoutResourceId, List<SettingItem> menuItems) {
    	
        this.mActivity = activity;
        this.mFragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.menuItems = menuItems;
    }
    
    @Override
    public int getItemCount() {
    	return menuItems.size();
    	
    }

    /**
     * A row counts as enabled only when it has an icon; rows with iconRes 0 are drawn as empty
     * transparent spacers in onBindViewHolder.
     */
    public boolean isEnabled(int position) {
        return(menuItems.get(position).iconRes!=0);
    }
    
	@Override
	public void onBindViewHolder(@NonNull SettingHolder holder, final int position) {
		// Ignores positions past the end and null items, so a list that shrinks between notify and
		// bind does not throw here.
		if (position >= menuItems.size()) return;
		final SettingItem item = menuItems.get(position);
		if (item==null) return;
		//ITEM
		try {
			// Holders are recycled, so listeners from the previous row are cleared first.
			// Otherwise setChecked further down would fire an old row's switch listener and write
			// the wrong preference, and rows with no action would keep an old click handler.
			holder.itemView.setOnClickListener(null);
			holder.switchButton.setOnCheckedChangeListener(null);
			// A spacer row (iconRes 0) hides every child view and has a transparent background,
			// leaving only the row's own height.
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
			} else {
				// Normal rows start with all optional widgets INVISIBLE rather than GONE, so they
				// keep their space; the branches below turn on only the widget each row needs.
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
			
			
			//MANGA WORLD APP
			if (item.iconRes==R.drawable.ic_mangaworld) {
				// This row's tinted background is repeated in the TV focus handler at the end so
				// that losing focus restores it.
				holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);                     
						String pk = "com.mangaworld.appworld5";
						// A config decoded from AppHelper for this package may replace the package
						// name and supply a weblink. A non-blank weblink is opened and ends the
						// click; if it is blank, or the JSON fails to parse, the code falls
						// through to launch the app by package.
						String cfg = AppHelper.decodeConfig(AppHelper.keyPrefix + pk);
						if (!AppHelper.isBlank(cfg)) {
							try {
								JSONObject jsonObj = new JSONObject(cfg);
								pk = jsonObj.getString("package");
								String weblink = jsonObj.getString("weblink");
								if (!AppHelper.isBlank(weblink)) {
									mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
									return;
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						try {
							PackageManager pm = mActivity.getPackageManager();
						    Intent launchIntentManga = pm.getLaunchIntentForPackage(pk);
					        if (launchIntentManga == null) {
					        	try {
					        		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pk)));
				                } catch (android.content.ActivityNotFoundException anfe) {
				                	mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pk)));
				                }
					        } else {
					        	mActivity.startActivity(launchIntentManga);
					        }        			
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
			}
	    	//CLEAR DATA
	    	if (item.iconRes==R.drawable.db_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);                     
						// The fragment does the clearing; false is passed straight through as its
						// only argument.
						mFragment.cleanData(false);
					}
				});
	    	}
	    	//CHANGE SOURCE
	    	if (item.iconRes==com.tapjoy.sdk.R.drawable.ic_launcher) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);
	    				// On "yes" the stored ANIME-SOURCE key is removed from the RootInfo
	    				// preferences and Root is started in a new, cleared task while this
	    				// activity finishes, so the app restarts and asks for a source again.
	    				AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
	    				alertDialog.setMessage(mActivity.getString(R.string.msg_change_source));
	    				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,  mActivity.getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    						dialog.dismiss();
	    						SharedPreferences prefs = mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
				                prefs.edit().remove("ANIME-SOURCE").apply();
				                Intent intentReload = new Intent(mActivity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				                mActivity.startActivity(intentReload);
				                mActivity.finish();
	    					}
	    				});
	    				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,  mActivity.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    						dialog.dismiss();			 
	    					}
	    				});
	    				alertDialog.show();
	    			}
	    		});
	    	}
	    	//BLOCK ANIME GENRE
	    	if (item.iconRes==R.drawable.block_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
		      			  public void onClick(View v) {
		      				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		      				builder.setTitle(mActivity.getString(R.string.setting_block));
		      				// The dialog shows a sorted copy of the stored "BLOCK" list with every
		      				// entry checked; unchecking an entry marks it for removal when OK is
		      				// pressed.
		      				CharSequence[] values = AppHelper.getInstance().getBlockStore(mActivity).loadList("BLOCK").toArray(new CharSequence[0]);
		      				Arrays.sort(values);
		      				
		      			    // checkedItems is indexed like the sorted values array, and the
		      			    // multi-choice listener keeps it in step with the user's taps.
		      			    final boolean[] checkedItems = new boolean[values.length];
		      			    Arrays.fill(checkedItems, true);
		      			    builder.setMultiChoiceItems(values, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

		      			        public void onClick(DialogInterface dialog, int item, boolean isChecked) {
		      			            checkedItems[item] = isChecked;
		      			        }
		      			    });
		      			    
		      			    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int i) {
									// The list is read again from the store and entries are
									// removed by their text, so the sorted order of the dialog
									// does not matter. Example: stored [b, a, c] shows as [a, b,
									// c]; unchecking "b" saves [a, c] and sets the count to "2".
									ArrayList<String> blockList = AppHelper.getInstance().getBlockStore(mActivity).loadList("BLOCK");
									for (int j = 0; j < checkedItems.length; j++) {
										if (!checkedItems[j]) {
											blockList.remove(values[j].toString());
										}
									}
									AppHelper.getInstance().getBlockStore(mActivity).saveList("BLOCK",blockList);
									// The new count goes into the item at index 12 and then this
									// row is rebound.
									menuItems.get(12).value = blockList.size()+"";
									notifyItemRangeChanged(position, 1);
								}
		      			    });
		      			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
								}
		      			    });
		      			    AlertDialog alert = builder.create();
		      			    alert.show();
		      			  }
	      		});	    		
	    	}
	    	//RATE APP
	    	if (item.iconRes==R.drawable.rating_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);
	    				String pk = mActivity.getPackageName();
		          		if (AppHelper.isPlayStoreBuild(pk)){
		          			try {
		                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pk)));
		                    } catch (android.content.ActivityNotFoundException anfe) {
		                    	mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pk)));
		                    }
		          		} else {
		          			try {
		          				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=sample")));
		                    } catch (android.content.ActivityNotFoundException anfe) {
		                    	anfe.printStackTrace();
		                    }
		          		}
	    			}
	    		});
	    	}
	    	//SHARE APP
	    	if (item.iconRes==R.drawable.share_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);                     
	    				try {
	    					String thisApp = mActivity.getApplicationInfo().sourceDir;
		            		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		            		sendIntent.setType("application/vnd.android.package-archive");
		            		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
		            		sendIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: "+"https://app.example");
		            		sendIntent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT>=24?FileProvider.getUriForFile(mActivity, "com.animeworldapp.one.provider", new File(thisApp)):Uri.fromFile(new File(thisApp)));
		    	            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	            mActivity.startActivity(Intent.createChooser(sendIntent, "Share app via"));
	                	} catch (Throwable e) {
	                		Intent sendIntent = new Intent(Intent.ACTION_SEND);
	                		sendIntent.setType("text/plain");
		            		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
		            		sendIntent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: "+"https://app.example");
		    	            mActivity.startActivity(Intent.createChooser(sendIntent, "Share app via"));
	                	}
	    			}
	    		});
	    	}
	    	//MORE APPS
	    	if (item.iconRes==R.drawable.more_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);
	    				// No try/catch here, unlike the donate and privacy rows, so a missing
	    				// browser would throw out of the click handler.
	    				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.moreAppsUrl)));
	    			}
	    		});
	    	}
	    	//REMOVE ADS
	    	if (item.iconRes==R.drawable.ads_icon && !AdsManager.disabled) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);
	    				mFragment.removeAds();
	    			}
	    		});
	    	}
	    	//ADS CONSENT
	    	if (item.iconRes==R.drawable.consent_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);
	    				// Tapping the consent row calls AdsManager.warmUp with the activity and
	    				// nothing else.
	    				AdsManager.warmUp(mActivity);
	    			}
	    		});
	    	}
	    	//STORAGE PATH
	    	if (item.iconRes==R.drawable.storage_icon) {
	    		// The storage row shows item.info under the title, a spinner of volumes, and an
	    		// info button that toasts the current defaultStoragePath.
	    		holder.storageInfo.setText(item.info);
	    		holder.storageInfo.setVisibility(View.VISIBLE);
	    		holder.spinner.setVisibility(View.VISIBLE);
				holder.btnInfo.setVisibility(View.VISIBLE);
				holder.btnInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);
						Toast.makeText(mActivity, AppHelper.defaultStoragePath, Toast.LENGTH_SHORT).show();
					}
				});
	    		// The volume list is filled lazily on first bind and cached in AppHelper for the
	    		// later lookups by index.
	    		if (AppHelper.storageVolumes.size()==0) AppHelper.storageVolumes = StorageUtils.listVolumes(mActivity);
	    		int i=0;
	    		String[] list = new String[AppHelper.storageVolumes.size()];
	    		// The stored path is matched to a volume by exact text. Example: volumes [/a, /b]
	    		// and stored /b give position 1; stored /c gives the list [/a, /b, /c] with
	    		// position 2; a null path leaves position -1, which becomes 0.
	    		String selectedVolumn = AppHelper.getStoragePath(mActivity, true);
			    int spinnerPosition = -1;
	    		for (StorageUtils.StorageVolume volumn:AppHelper.storageVolumes) {
	        		list[i] = volumn.getPath();
	        		if (selectedVolumn!=null && selectedVolumn.contentEquals(list[i])) spinnerPosition=i;
	        		i++;
	    		}
	    		// keep a selected path that is not among the known volumes as an extra entry
	    		if (spinnerPosition==-1 && selectedVolumn!=null) {
	    			String[] tmp =new String[list.length+1];
	    			for (int j=0;j<list.length;j++) {
	    				tmp[j] = list[j];
	    			}
	    			tmp[list.length] = selectedVolumn;
	    			list = tmp;
	    			// i equals the number of known volumes here, which is the index of the
	    			// appended entry.
	    			spinnerPosition=i;
	    		}
	    		if (spinnerPosition<0) spinnerPosition=0;
	    		// The spinner uses the app's own item layout for the closed view and the
	    		// platform's default layout for the dropdown.
	    		ArrayAdapter<String> data = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, list);
	 	       	data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(data);
				((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
		    	// Passing false selects without animating. Setting iItemSelected to the same index
		    	// makes the first onItemSelected callback, which a Spinner fires after its
		    	// selection is set, return early.
		    	holder.spinner.setSelection(spinnerPosition, false);
		    	iItemSelected = spinnerPosition;
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
						if (position==iItemSelected) return;
						// toPath is read before setStorageVolume runs. The copy below goes from
						// toPath to whatever defaultStoragePath holds once the thread runs, so
						// this order matters.
						String toPath = AppHelper.defaultStoragePath;
						// The appended extra entry has an index equal to storageVolumes.size(), so
						// picking it lands here: item 10 is marked "Not Available!" and rebound.
						if (position>=AppHelper.storageVolumes.size() || position<0) {
							menuItems.get(10).info = "Not Available!";
							notifyItemChanged(10);							
							return;
						}
				        StorageUtils.StorageVolume volume = AppHelper.storageVolumes.get(position);
				        // Removable volumes are refused with a message. Because no volume was
				        // saved, rebinding item 10 recomputes the spinner position from the
				        // unchanged stored path and puts it back.
				        if (volume.removable) {
							AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
				    		alertDialog.setMessage(mActivity.getString(R.string.msg_sdcard));
				    		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				dialog.dismiss();
				    			}
				    		});
				    		alertDialog.show();
				    		notifyItemChanged(10);
				    		return;
				    	}
						// The previous volume is kept for rollback. It is null when iItemSelected
						// points at the appended entry, and in that case nothing is restored on
						// failure.
						final StorageUtils.StorageVolume oldVolume = iItemSelected<AppHelper.storageVolumes.size() ? AppHelper.storageVolumes.get(iItemSelected) : null;
						// The new volume is saved before any copy, and the cache keys are reset
						// each time the volume changes so cached entries follow the new path.
						AppHelper.setStorageVolume(mActivity, volume);
						AppHelper.resetCacheKeys(mActivity, "AnimeSpanish_DL", "AnimeSpanish_CV");
						// When item 9's value begins with "0", the switch happens with no transfer
						// prompt and the fragment simply refreshes.
						if (menuItems.get(9).value.startsWith("0")) {
							AppHelper.getInstance().getHostActivity(mActivity).runOnUiThread(new Runnable() {
								public void run() {
									mFragment.refreshData();
								}
							});			    							    				
						} else {
							// Otherwise the user chooses whether to move the existing files to the
							// new volume or keep them where they are.
							AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
							alertDialog.setMessage(mActivity.getString(R.string.msg_change_storage));
							alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									File sourceFile = new File(toPath);
									// The space needed is the full size of the old folder, or 0 if
									// it no longer exists, which always passes the space check.
									long limit = sourceFile.exists()?FileUtils.sizeOfDirectory(sourceFile):0;
									boolean enoughSpace = AppHelper.getInstance().hasEnoughSpace(limit);			    									
									if (!enoughSpace) {
										// Not enough room: the old volume and cache keys are
										// restored, an error dialog is shown, and its Ok button
										// refreshes the fragment.
										if (oldVolume!=null) {
											AppHelper.setStorageVolume(mActivity, oldVolume);
											AppHelper.resetCacheKeys(mActivity, "AnimeSpanish_DL", "AnimeSpanish_CV");
										}
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
								            	alertDialog.setTitle(mActivity.getString(R.string.msg_transfer_fail));
								            	alertDialog.setMessage(mActivity.getString(R.string.msg_not_enough_sd));
								            	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														mActivity.runOnUiThread(new Runnable() {
															public void run() {
																mFragment.refreshData();
															}
														});
													}
												});
								            	alertDialog.show();
											}
										});
										return;
									}
									// The progress dialog is not indeterminate and cannot be
									// cancelled, so the user waits until the finally block
									// dismisses it.
									final ProgressDialog progress = ProgressDialog.show(mActivity, mActivity.getString(R.string.msg_tranfer), mActivity.getString(R.string.msg_wait), false, false);
									// A one-element array is used so the worker thread can set the
									// flag that the final UI runnable reads.
									final boolean[] failed = {false};
									// The copy runs on a plain thread to keep disk work off the UI
									// thread; all dialogs and toasts go back through
									// runOnUiThread.
									new Thread (new Runnable(){
										@Override
										public void run() {
											try {
												File destinationFile = new File(AppHelper.defaultStoragePath);
												File sourceFile = new File(toPath);
												// Nothing is copied when the old and new paths
												// match, ignoring case, or the old folder is gone.
												// Otherwise the folder is copied first and deleted
												// only after the copy returns.
												if (!toPath.equalsIgnoreCase(AppHelper.defaultStoragePath)&&sourceFile.exists()) {
										    		FileUtils.copyDirectory(sourceFile, destinationFile);
										    		FileUtils.deleteDirectory(sourceFile);
										    	}
											} catch (Exception e) {
												// Any exception from the copy or the delete marks
												// the move as failed and restores the old volume and
												// its cache keys.
												failed[0] = true;
												if (oldVolume!=null) {
													AppHelper.setStorageVolume(mActivity, oldVolume);
													AppHelper.resetCacheKeys(mActivity, "AnimeSpanish_DL", "AnimeSpanish_CV");
												}
												// A toast is shown only when the exception has a
												// message; the stack trace is always printed.
												if (e.getLocalizedMessage()!=null) mActivity.runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(mActivity, "ERROR: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
													}
												});
												e.printStackTrace();
											} finally {
												// This runs whether or not the copy succeeded. It
												// dismisses the progress dialog, refreshes, and
												// records the new index on the UI thread after a
												// successful copy.
												mActivity.runOnUiThread(new Runnable() {
													public void run() {
														progress.dismiss();
														mFragment.refreshData();
														if (!failed[0]) iItemSelected = position;
													}
												});
											}
										}
									}).start();
								}
							});
							// "No" keeps the new volume without moving any files, then refreshes
							// and records the new index on the UI thread.
							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.msg_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									AppHelper.getInstance().getHostActivity(mActivity).runOnUiThread(new Runnable() {
										public void run() {
											mFragment.refreshData();
											iItemSelected = position;
										}
									});											
								}
							});
							alertDialog.show();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
	    	}    
	    	//DEFAULT SCREEN
	    	if (item.iconRes==R.drawable.defaultscreen_icon) {
	    		// Five fixed screen names are shown; the spinner index is stored directly through
	    		// setDefaultScreen, so the order of this array must match the stored values.
	    		holder.spinner.setVisibility(View.VISIBLE);
	    		// The old listener is removed before the adapter and selection change, so this
	    		// binding's own setSelection does not call setDefaultScreen with a stale handler.
	    		holder.spinner.setOnItemSelectedListener(null);	    		
	    		String[] list = new String[]
	    				{
	    				  mActivity.getString(R.string.menu_home), mActivity.getString(R.string.menu_favorite),
	  					  mActivity.getString(R.string.menu_follow), mActivity.getString(R.string.menu_download), 
	  					  mActivity.getString(R.string.menu_recent)
	  					};
	    		ArrayAdapter<String> data = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, list);
	 	       	data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(data);
				((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
		    	holder.spinner.setSelection(AppHelper.getInstance().getDefaultScreen(mActivity),false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
						// Each selection event saves the index, including the first callback a
						// Spinner can send after being bound.
						YoYo.with(Techniques.Shake).duration(500).playOn(v);
						AppHelper.getInstance().setDefaultScreen(mActivity, position);
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});	    			    			    	
	    	}    	
	    	//THEME 
	    	if (item.iconRes==R.drawable.theme_icon) {
	    		// Theme names come from AppHelper, and the spinner index is the stored theme
	    		// index.
	    		holder.spinner.setVisibility(View.VISIBLE);
	    		holder.spinner.setOnItemSelectedListener(null);
	    		String[] values = AppHelper.getThemeNames(mActivity);
	    		ArrayAdapter<String> data = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, values);
	 	       	data.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.spinner.setAdapter(data);
				((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
		    	holder.spinner.setSelection(AppHelper.getInstance().getThemeIndex(mActivity),false);
				holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
						YoYo.with(Techniques.Shake).duration(500).playOn(v);
						// Only a real change is applied: the index is saved and applied,
						// restartFlag is set to 5, and the current activity is recreated to show
						// the theme. The callback for the same index does nothing.
						if (AppHelper.getInstance().getThemeIndex(mActivity)!=position) {
							AppHelper.getInstance().setThemeIndex(mActivity, position);
							AppHelper.applyThemeSelection(mActivity, AppHelper.getInstance().getThemeIndex(mActivity));
							AppHelper.restartFlag = 5;
							AppHelper.getInstance().getCurrentActivity().recreate();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
	    	}
	    	//ADULT CONTENT
	    	if (item.iconRes==R.drawable.adult_icon) {
	    		((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
	    		// The checked state is set while no listener is attached (it was cleared at the
	    		// start of binding), so binding does not write the preference back.
	    		holder.switchButton.setVisibility(View.VISIBLE);
	    		holder.switchButton.setChecked(AppHelper.getInstance().isAdultContentEnabled(mActivity));
	        	holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	                	YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
	                	AppHelper.getInstance().setAdultContentEnabled(mActivity, isChecked);
	                }
	            });
	    	}
	    	//ORIENTATION SETTING
	    	if (item.iconRes==R.drawable.orientation_icon) {
	    		((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
	    		// The stored value is an ActivityInfo constant. Landscape and portrait select
	    		// their buttons; SCREEN_ORIENTATION_SENSOR and any other value select "both".
	    		int setting = AppHelper.getInstance().getOrientationSetting(mActivity);
				switch (setting) {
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
	    		holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){  
	    		    public void onCheckedChanged(RadioGroup rg, int checked) {
	    		    	YoYo.with(Techniques.Shake).duration(500).playOn(rg);
	    		        // Each button maps back to one sensor-based constant, and the saved value
	    		        // is applied to this activity right away.
	    		        if (checked == R.id.btnLandscape) {
	    		        	AppHelper.getInstance().setOrientationSetting(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    		        } else if (checked == R.id.btnPortrait) {
	    		        	AppHelper.getInstance().setOrientationSetting(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    		        } else if (checked == R.id.btnBoth) {
	    		        	AppHelper.getInstance().setOrientationSetting(mActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    		        }
	    		        mActivity.setRequestedOrientation(AppHelper.getInstance().getOrientationSetting(mActivity));
	    		    }                      
	    		});  
	    	}
	    	//ACTIVE NOTIFICATION
	    	if (item.iconRes==R.drawable.notification_icon) {
	    		((RelativeLayout.LayoutParams)holder.itemTitle.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
	    		holder.switchButton.setVisibility(View.VISIBLE);
	    		// As with the adult switch, the state is set before the listener is attached so
	    		// binding has no side effects.
	    		holder.switchButton.setChecked(AppHelper.getInstance().isNotificationsEnabled(mActivity));
	        	holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
	                	YoYo.with(Techniques.Shake).duration(500).playOn(buttonView);
	                	if (isChecked) {
	                		// Above API 25 the periodic work goes through CloudSyncManager; older
	                		// versions use the alarm set by NotificationEventReceiver. The
	                		// preference flag is saved after either path.
	                		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
	                			CloudSyncManager.getInstance().enableSync(mActivity);
	                		} else {
	                			NotificationEventReceiver.setupAlarm(mActivity);
	                		}
	                	} else {
	                		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
	                			CloudSyncManager.getInstance().disableSync(mActivity);
	                		} else {
	                			NotificationEventReceiver.removeAlarm(mActivity);
	                		}
	                	}
	                	AppHelper.getInstance().setNotificationsEnabled(mActivity, isChecked);
	                }
	            });
	    	}
	    	//DONATE APP
	    	if (item.iconRes==R.drawable.donate_icon) {
	    		// Both the extra image button and the whole row open donateUrl; failures such as
	    		// no browser are only logged.
	    		holder.imageButton.setVisibility(View.VISIBLE);
	    		holder.imageButton.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);                     
	    				try {
	                		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
	                	} catch (Throwable e) {
	                		e.printStackTrace();
	                	}
	    			}
	    		});
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);                     
	    				try {
	                		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.donateUrl)));
	                	} catch (Throwable e) {
	                		e.printStackTrace();
	                	}
	    			}
	    		});
	    	}
	    	//APP REPORT EMAIL
	    	if (item.iconRes==R.drawable.mail_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);
	    				// A mailto chooser whose subject includes the stored ANIME-SOURCE-NAME, or
	    				// an empty string if none is stored.
	    				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@app.example", null));
	    				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[AnimeWorld-Android]["+mActivity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "")+"] v2.12.9");
	    				mActivity.startActivity(Intent.createChooser(sendIntent, "Choose an Email client :"));
	    			}
	    		});
	    	}
	    	//FACEBOOK
	    	if (item.iconRes==R.drawable.facebook_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);                     
	    				try {
	                		// Opens the URL held in AppHelper.facebookUrl; failures are only
	                		// logged.
	                		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.facebookUrl)));
	                	} catch (Throwable e) {
	                		e.printStackTrace();
	                	}
	    			}
	    		});
	    	}
	    	
	    	
	    	//PRIVACY
	    	if (item.iconRes==com.applovin.sdk.R.drawable.privacy_icon) {
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				YoYo.with(Techniques.Shake)
				        .duration(500)
				        .playOn(v);                     
	    				try {
	                		// Opens AppHelper.privacyUrl; failures are only logged.
	                		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.privacyUrl)));
	                	} catch (Throwable e) {
	                		e.printStackTrace();
	                	}
	    			}
	    		});
	    	}

	    	
	    	
	    	//CLICK ON THE WHOLE ITEM
	    	if (item.iconRes==R.drawable.adult_icon
	    	 || item.iconRes==R.drawable.notification_icon) {
	    		// For switch rows a tap anywhere on the row calls performClick on the switch,
	    		// which toggles it and runs the checked listener set above.
	    		holder.itemView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
	    				holder.switchButton.performClick();
	    			}
	    		});
	    	}
		} catch (Throwable e) {
			// Any exception while binding is logged and the rest of this row's setup is skipped,
			// leaving whatever was already applied.
			e.printStackTrace();
		}
		//BIND EVENTS
		if (AppHelper.isTelevision()) {
			// On TV the focused row turns light gray. Losing focus restores the same background
			// that binding chose: transparent for spacers, the tint for the manga row, white for
			// the rest.
			holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) v.setBackgroundColor(Color.LTGRAY);
					else if (item.iconRes==0) v.setBackgroundResource(R.drawable.transparent);
					else if (item.iconRes==R.drawable.ic_mangaworld) v.setBackgroundColor(Color.parseColor("#FFFFCC"));
					else v.setBackgroundColor(Color.WHITE);
				}
			});
		}
	}
	
	
	
	@Override
	public @NonNull SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    // Inflated with attachToRoot false, as RecyclerView attaches the view itself; the holder
	    // also gets the activity.
	    View view = LayoutInflater.from(parent.getContext())
	            .inflate(layoutResourceId, parent, false);
	    return new SettingHolder(mActivity, view);
	}

}
