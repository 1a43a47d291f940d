// Stand-in for a Snap Ad Kit internal type and its nested item type (ad SDK, obfuscated names kept as the files
// call them).
package com.snap.adkit.internal;

public class wg {
    public static class b {
    }
}
