/*
 * Static shortcuts for an AdView load-config builder: one builds the load config and the other
 * applies a bid string. Both carry Benchmark annotations with warn and fail thresholds of 1 and 5
 * milliseconds.
 */
package app.core;

import com.facebook.ads.Ad;
import com.facebook.ads.AdView;
import com.facebook.ads.internal.bench.Benchmark;

public final class AdViewLoadConfigs {
    @Benchmark(failAtMillis = 5, warnAtMillis = 1)
    public static Ad.LoadAdConfig buildLoadConfig(AdView.AdViewLoadConfigBuilder adViewLoadConfigBuilder) {
        return adViewLoadConfigBuilder.build();
    }

    @Benchmark(failAtMillis = 5, warnAtMillis = 1)
    public static Ad.LoadConfigBuilder withBid(AdView.AdViewLoadConfigBuilder adViewLoadConfigBuilder, String str) {
        return adViewLoadConfigBuilder.withBid(str);
    }
}
