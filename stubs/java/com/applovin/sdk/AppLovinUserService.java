// Stand-in for the AppLovin consent service (ad SDK): the consent dialog is dismissed at once.
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinUserService {
    public interface OnConsentDialogDismissListener {
        void onDismiss();
    }

    public void showConsentDialog(Activity activity, OnConsentDialogDismissListener listener) {
        if (listener != null) listener.onDismiss();
    }
}
