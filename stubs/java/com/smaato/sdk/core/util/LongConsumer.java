// Stand-in for Smaato SDK's long consumer (ad SDK).
package com.smaato.sdk.core.util;

public interface LongConsumer {
    void accept(long value);
}
