// Stand-in for Facebook Audience Network's benchmark annotation (ad SDK): the time limits of a call.
package com.facebook.ads.internal.bench;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Benchmark {
    int failAtMillis();

    int warnAtMillis();
}
