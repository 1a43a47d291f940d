// Stand-in for Smaato SDK's object checks (ad SDK): hands on to java.util.Objects.
package com.smaato.sdk.core.util;

public final class Objects {
    private Objects() {
    }

    public static <T> T requireNonNull(T value) {
        return java.util.Objects.requireNonNull(value);
    }
}
