// Stand-in for AppLovin MAX's MaxAd (ad SDK): a plain type; no ad is ever loaded, so none is made.
package com.applovin.mediation;

public interface MaxAd {
}
