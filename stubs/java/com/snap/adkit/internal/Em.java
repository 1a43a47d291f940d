// Stand-in for Snap Ad Kit's single-value async result (ad SDK, its obfuscated name kept as the files call it).
package com.snap.adkit.internal;

public interface Em<T> {
}
