// Stand-in for Facebook Audience Network's banner view (ad SDK): its load config builder type only; no ad loads.
package com.facebook.ads;

public class AdView {
    public interface AdViewLoadConfigBuilder extends Ad.LoadConfigBuilder {
        Ad.LoadAdConfig build();

        Ad.LoadConfigBuilder withBid(String bid);
    }
}
