// Stand-in for Facebook Audience Network's ad type (ad SDK): the load config types.
package com.facebook.ads;

public interface Ad {
    interface LoadAdConfig {
    }

    interface LoadConfigBuilder {
    }
}
