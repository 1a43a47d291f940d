// Stand-in for the StartApp ad SDK: no splash ad is ever shown.
package com.startapp.sdk.adsbase;

public class StartAppAd {
    private static boolean splashDisabled;

    public static void disableSplash() {
        splashDisabled = true;
    }
}
