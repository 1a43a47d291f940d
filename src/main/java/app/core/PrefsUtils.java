package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.normerio.AppHelper;

public class PrefsUtils {
    /** An editor of the current language's preferences, where its lists and anime are kept. */
    public static SharedPreferences.Editor getEditor() {
        return AppHelper.getInstance().getContext().getSharedPreferences(AppHelper.settingsPrefsName, Context.MODE_PRIVATE).edit();
    }
}
