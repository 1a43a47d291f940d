/*
 * Shows a list of language sources, each with a flag and a count of saved favourites, and opens
 * the matching per-language main activity when a row is tapped or when a source was remembered
 * from an earlier run. onCreate fills listData, binds LanguageAdapter, may run a one-time version
 * check through checkValidData, then asks for storage permission. autoStart runs either straight
 * from onCreate or from onRequestPermissionsResult. Both autoStart and the row click set
 * AppHelper.animeSource and call AppHelper.init on a worker thread, then call loadActivity, which
 * starts the chosen activity for a result. onActivityResult dismisses the wait dialog and closes
 * this screen when the result code is 0.
 */
package com.normerio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.animeworldapp.one.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AdsManager;

import org.jsoup.Jsoup;

public class Root extends AppCompatActivity {
  /**
   * Set to this activity in onCreate; the dialog buttons call finish on it to close the screen.
   */
  private Activity mActivity;
  private ListView lstAnime;
	/**
	 * Wait spinner shown before a source is loaded; a new dialog replaces the field on each load,
	 * and onActivityResult dismisses whichever one it holds.
	 */
	private ProgressDialog mProgress;
	
	/**
	 * Filled in onCreate in display order; the adapter reads it by row position and autoStart
	 * scans it to match a stored code.
	 */
	ArrayList<LanguageItem> listData = new ArrayList<>();
	
	/**
	 * label is the row text and the value stored as the source name, flagRes is the row's
	 * drawable, and code is the two-letter key that getView and loadActivity compare without
	 * regard to case.
	 */
	private static class LanguageItem {
	  String label;
	  int flagRes;
	  String code;
	  
	  private LanguageItem(String label, int flagRes, String code) {
	    this.label = label;
	    this.flagRes = flagRes;
	    this.code = code;
	  }
	}
	
	/**
	 * Reads the activity's listData through rootRef on every call, so the row count and contents
	 * follow that list rather than a copy.
	 */
	private static class LanguageAdapter extends BaseAdapter {
	  private WeakReference<Root> rootRef;
	  private LayoutInflater inflater;
	  
	  public LanguageAdapter(Root rootActivity) {
      rootRef = new WeakReference<>(rootActivity);
      // The inflater is built from the activity context that was passed in, which supplies the
      // theme used for the row layout.
      inflater = LayoutInflater.from(rootRef.get());
	  }
	  
	  @Override
	  public int getCount() {
	    return rootRef.get().listData.size();
	  }
	
	  @Override
	  public Object getItem(int position) {
      return null;
	  }
	
	  @Override
	  public long getItemId(int position) {
      return 0;
	  }
	
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
      // ListView hands back recycled rows, so a row may arrive carrying the dimmed or disabled
      // state of an earlier item.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.cell_root, null);
      }
      
      final TextView txtName = convertView.findViewById(R.id.txtName);
      final ImageView imgFlag = convertView.findViewById(R.id.imgFlag);
      final TextView txtFavorites = convertView.findViewById(R.id.txtFavorites);
      
      LanguageItem item = rootRef.get().listData.get(position);
      
      txtName.setText(item.label);
      imgFlag.setImageResource(item.flagRes);
      
      // Full opacity and the enabled flag are restored first, so a recycled row that last showed
      // ZH is not left dimmed for the item it now shows.
      txtName.setAlpha(1.0f);
      imgFlag.setAlpha(1.0f);
      txtFavorites.setAlpha(1.0f);
      convertView.setEnabled(true);
      // favourites count per language, read from that language's preferences
      String lang = item.code;
      // Only codes with a matching preferences file get a count here; ZH clears the count text and
      // unknown codes leave whatever text the row layout or a recycled row already shows. The count
      // is the number of pieces after splitting the stored string on the separator string, and
      // TextUtils.split returns an empty array for an empty string, so no saved favourites shows 0.
      if (lang.equalsIgnoreCase("AR")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeArabic_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("DE")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeGerman_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("EN")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeOnline_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("ES")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeSpanish_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("FR")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeFrench_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("ID")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeIndo_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("IT")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeItalian_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("PL")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimePolish_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("PT")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeBrasil_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("TH")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeThai_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("TR")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeTurkish_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      if (lang.equalsIgnoreCase("RU")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeRussian_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
       if (lang.equalsIgnoreCase("VI")) {
        SharedPreferences preferences = MyApplication.getContext().getSharedPreferences("AnimeViet_preferences", Context.MODE_PRIVATE);
        
        String favorites = preferences.getString("FAVORITES", "");
        
        List<String> arr = Arrays.asList(TextUtils.split(favorites, "\u201a\u2017\u201a"));
        txtFavorites.setText(String.valueOf(arr.size()));
      }
      // ZH has no preferences file, so its count is blanked and its row is faded to 0.3 opacity.
      if (lang.equalsIgnoreCase("ZH")) {
        txtFavorites.setText("");
        txtName.setAlpha(0.3f);
        imgFlag.setAlpha(0.3f);
        txtFavorites.setAlpha(0.3f);
      }
      // A label carrying this marker is faded and disabled; the ZH label carries it, so that row
      // ends up both faded and disabled, and the click handler skips it too.
      if (item.label.contains("(Comming Soon)")) {
        txtName.setAlpha(0.3f);
        imgFlag.setAlpha(0.3f);
        txtFavorites.setAlpha(0.3f);
        
        convertView.setEnabled(false);
      }
      
      // Rows alternate colours by position: 0 is white, 1 is light blue, 2 is white again, and so
      // on.
      if (position % 2 == 0) convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
      else convertView.setBackgroundColor(Color.parseColor("#CAE1FF"));
      
      return convertView;
	  }
	}
	
	/**
	 * Skips the list when a source was saved on an earlier run. An empty ANIME-SOURCE means
	 * nothing was chosen, and the method returns without showing anything.
	 */
	private void autoStart() {
    SharedPreferences preferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
		
		String source = preferences.getString("ANIME-SOURCE", "");
		if (!source.isEmpty()) {
	    String sourceName = preferences.getString("ANIME-SOURCE-NAME", "");
	    // The stored name is rewritten from the current label of the item whose code matches, so a
	    // changed label replaces the saved one; an empty stored name is left empty.
	    if (!sourceName.isEmpty()) {
	      for (LanguageItem item : listData) {
	        if (source.equalsIgnoreCase(item.code)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ANIME-SOURCE-NAME", item.label);
            editor.apply();
            break;
          }
        }
      }
      
      // The spinner is shown on the UI thread before the worker starts, and onActivityResult
      // dismisses it once the started activity returns.
      mProgress = new ProgressDialog(this);
      mProgress.setIndeterminate(false);
      mProgress.setMessage(AppHelper.getResString(R.string.msg_wait));
      mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgress.show();
      
			new Thread(() -> {
				// animeSource and init use the lower-case code, while loadActivity matches
				// case-insensitively on the stored form.
				AppHelper.animeSource = source.toLowerCase();
	      AppHelper.init(getApplicationContext(), source.toLowerCase());
        loadActivity(source);
      }).start();
		}
	}
	
	/**
	 * Registers this activity with AppHelper and loads it, then maps the code to a Main class. It
	 * runs on the worker threads started by autoStart and by the row click. The codes are
	 * distinct, so at most one branch sets the intent.
	 */
	private void loadActivity(String source) {
    AppHelper.getInstance().setActivity(this);
    AppHelper.getInstance().load();
    
	  Intent intent = null;
    
    if (source.equalsIgnoreCase("AR")) {
      intent = new Intent(getApplicationContext(), com.normerio.ar.activity.Main.class);
    }
    if (source.equalsIgnoreCase("DE")) {
      intent = new Intent(getApplicationContext(), com.normerio.de.activity.Main.class);
    }
    if (source.equalsIgnoreCase("EN")) {
      intent = new Intent(getApplicationContext(), com.normerio.en.activity.Main.class);
    }
    if (source.equalsIgnoreCase("ES")) {
      intent = new Intent(getApplicationContext(), com.normerio.es.activity.Main.class);
    }
    if (source.equalsIgnoreCase("FR")) {
      intent = new Intent(getApplicationContext(), com.normerio.fr.activity.Main.class);
    }
    if (source.equalsIgnoreCase("ID")) {
      intent = new Intent(getApplicationContext(), com.normerio.id.activity.Main.class);
    }
    if (source.equalsIgnoreCase("IT")) {
      intent = new Intent(getApplicationContext(), com.normerio.it.activity.Main.class);
    }
    if (source.equalsIgnoreCase("PL")) {
      intent = new Intent(getApplicationContext(), com.normerio.pl.activity.Main.class);
    }
    if (source.equalsIgnoreCase("PT")) {
      intent = new Intent(getApplicationContext(), com.normerio.pt.activity.Main.class);
    }
    if (source.equalsIgnoreCase("TH")) {
      intent = new Intent(getApplicationContext(), com.normerio.th.activity.Main.class);
    }
    if (source.equalsIgnoreCase("TR")) {
      intent = new Intent(getApplicationContext(), com.normerio.tr.activity.Main.class);
    }
    if (source.equalsIgnoreCase("RU")) {
      intent = new Intent(getApplicationContext(), com.normerio.ru.activity.Main.class);
    }
    if (source.equalsIgnoreCase("VI")) {
      intent = new Intent(getApplicationContext(), com.normerio.vi.activity.Main.class);
    }
    if (source.equalsIgnoreCase("ZH")) {
      // no activity for ZH yet
    }
    
    // ZH and any unmatched code end here; the dialog's only button closes this activity.
    // loadActivity runs on a worker thread, so the dialog is built and shown on the UI thread.
    if (intent == null) runOnUiThread(() -> {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
      builder.setMessage("The application does not support your language. Please contact via email to " + "resolve this issue.")
        .setCancelable(false)
        .setPositiveButton("Ok", (dialog, id) -> mActivity.finish());
      
      builder.show();
    });
    else startActivityForResultSafely(this, intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dismiss sits inside a try that catches Throwable, so a failure while closing the
		// spinner is only printed and the result-code check below still runs.
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
		  if (mProgress != null) mProgress.dismiss();
		}
		catch (Throwable e) {
      e.printStackTrace();
		}
		
		// A result code of 0 from the language activity closes this screen as well, so the user
		// does not land back on the list.
		if (resultCode == 0) finish();
	}
	
	/**
	 * Returns true when the installed version passes either an online or an offline comparison. On
	 * true it stores ValidData in RootInfo, and onCreate then skips this check on later launches.
	 * It is called from onCreate on the main thread.
	 */
	public boolean checkValidData(Context context) {
    boolean online = false, offline = false;
    
		SharedPreferences preferences = context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
		
		try {
      String _VersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      
			String updateUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en";
			// Fetches the app's store listing page with a 10-second timeout, a desktop user agent
			// and a referrer, and keeps the whole HTML as text.
			String _Html = Jsoup.connect(updateUrl)
					.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
					.timeout(1000 * 10)
					.referrer("http://www.google.com")
					.get()
					.outerHtml();
			String _Pattern = "\"";
			String _PatternStart = "privacy-policy.html\"";
			String _PatternEnd = "\"";
			
			// the version string is the next quoted value after the privacy policy link
			int _Start = _Html.indexOf(_Pattern, _Html.lastIndexOf(_PatternStart) + _PatternStart.length()) + 1;
			int _End = _Html.indexOf(_PatternEnd, _Start + 1);
			String _NewVersion = _Html.substring(_Start, _End);
			
			// Online passes when the installed version code is not greater than the one read from
			// the page; both values go through AppHelper.versionCode.
			online = (AppHelper.versionCode(_VersionName) <= AppHelper.versionCode(_NewVersion));
		}
		catch (Throwable e) {
      e.printStackTrace();
		}
		
		if (!online) {
			try {
        String _VersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        
        if (_VersionName.split("\\.").length > 3) {
          return true;
        }
        else {
          String fileUrl = AppHelper.baseUrl + "AnimeWorld.tvt";
          
          // The fallback reads a text file under AppHelper.baseUrl and compares its content as a
          // version, using the same rule as the online check.
          String raw = AppHelper.readRemoteText(fileUrl);
          offline = (AppHelper.versionCode(_VersionName) <= AppHelper.versionCode(raw));
        }
			}
			catch (Throwable e) {
        e.printStackTrace();
			}
		}
		else offline = true;
		
		if (offline) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("ValidData", true);
      editor.apply();
		}
		
		return offline;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView below, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
    AdsManager.disableSplash(this);
		
		// A null animeSource means AppHelper has not been set up in this process, so it is set up
		// from the stored code in lower case. When nothing is stored, the empty string is passed
		// on.
		if (AppHelper.animeSource == null) {
			SharedPreferences preferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
			String source = preferences.getString("ANIME-SOURCE", "").toLowerCase();
			AppHelper.init(getApplicationContext(), source);
			AppHelper.animeSource = source;
		}
		setContentView(R.layout.act_root);
		mActivity = this;
		
		lstAnime = findViewById(R.id.lstAnime);
		
    // Insertion order is the on-screen order; ZH is added last and carries the marker that
    // disables its row.
    listData.add(new LanguageItem("انمي عربي", R.drawable.flag_ar, "AR"));
    listData.add(new LanguageItem("Anime auf Deutsch", R.drawable.flag_de, "DE"));
    listData.add(new LanguageItem("Anime Online", R.drawable.flag_en, "EN"));
    listData.add(new LanguageItem("Anime Español", R.drawable.flag_es, "ES"));
    listData.add(new LanguageItem("Anime Français", R.drawable.flag_fr, "FR"));
    listData.add(new LanguageItem("Anime Indonesia", R.drawable.flag_id, "ID"));
    listData.add(new LanguageItem("Anime Italiano", R.drawable.flag_it, "IT"));
    listData.add(new LanguageItem("Anime po Polsku", R.drawable.flag_pl, "PL"));
    listData.add(new LanguageItem("Brasil Anime", R.drawable.flag_pt, "PT"));
    listData.add(new LanguageItem("อะนิเมะไทย", R.drawable.flag_th, "TH"));
    listData.add(new LanguageItem("Anime Türkçe", R.drawable.flag_tr, "TR"));
    listData.add(new LanguageItem("Русская аниме", R.drawable.flag_ru, "RU"));
    listData.add(new LanguageItem("Anime Việt", R.drawable.flag_vi, "VI"));
    listData.add(new LanguageItem("中国动漫 (Comming Soon)", R.drawable.flag_zh, "ZH"));
		
		LanguageAdapter adapter = new LanguageAdapter(this);
		lstAnime.setAdapter(adapter);
		lstAnime.setOnItemClickListener((parent, view, position, id) -> {
      // Any label containing a parenthesis is ignored, which covers the ZH row that getView shows
      // as disabled.
      if (listData.get(position).label.contains("(")) return;
      
      YoYo.with(Techniques.Shake).duration(500).playOn(view);
      
      mProgress = new ProgressDialog(this);
      mProgress.setIndeterminate(false);
      mProgress.setMessage(AppHelper.getResString(R.string.msg_wait));
      mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgress.show();
      
      // The code and label are saved before loading, so autoStart on the next launch goes straight
      // to this source.
      new Thread(() -> {
        String source = listData.get(position).code;
        
        SharedPreferences preferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ANIME-SOURCE", source);
        editor.putString("ANIME-SOURCE-NAME", listData.get(position).label);
        editor.apply();
        
        AppHelper.animeSource = source.toLowerCase();
        AppHelper.init(getApplicationContext(), source.toLowerCase());
        loadActivity(listData.get(position).code);
      }).start();
		});
		
		// The validity check runs only for packages that AppHelper.isValidPackage accepts and only
		// until ValidData has been stored once.
		if (AppHelper.isValidPackage(getPackageName())) {
      SharedPreferences preferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
      if (!preferences.getBoolean("ValidData", false)) {
        // Without a network connection the check cannot run, so a dialog is shown whose only
        // button closes the activity.
        if (!AppHelper.isNetworkAvailable(mActivity)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
          builder.setMessage("Please connect to the internet and try again!")
            .setCancelable(false)
            .setPositiveButton("Ok", (dialog, id) -> mActivity.finish());
          builder.show();
        }
        else {
          // The permit-all thread policy allows the network calls in checkValidData to run here on
          // the main thread, which blocks onCreate until they finish or time out.
          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
          StrictMode.setThreadPolicy(policy);
          
          // finish does not return from onCreate, so the permission step below still runs after a
          // failed check.
          if (!checkValidData(mActivity)) finish();
        }
      }
    }
	  
		//  Check Permission
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      }
      else autoStart();
    }
    else autoStart();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// autoStart runs whatever the user answered, so a denied permission still loads the saved
		// source.
		autoStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Logs the call, then starts the activity for a result; a null intent returns without starting
	 * anything, though loadActivity only ever passes a non-null one.
	 */
	public static void startActivityForResultSafely(ComponentActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
