// Stand-in for Snap Ad Kit's HTTP result (ad SDK, its obfuscated name kept as the files call it).
package com.snap.adkit.internal;

public interface al<T> {
}
