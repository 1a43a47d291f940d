// Stand-in for Smaato SDK's int consumer (ad SDK).
package com.smaato.sdk.core.util;

public interface IntConsumer {
    void accept(int value);
}
