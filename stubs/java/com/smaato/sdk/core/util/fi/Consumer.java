// Stand-in for Smaato SDK's consumer (ad SDK).
package com.smaato.sdk.core.util.fi;

public interface Consumer<T> {
    void accept(T value);
}
