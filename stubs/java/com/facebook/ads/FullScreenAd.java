// Stand-in for Facebook Audience Network's full-screen ad (ad SDK): its show config builder type.
package com.facebook.ads;

public interface FullScreenAd {
    interface ShowConfigBuilder {
    }
}
