// Stand-in for a Snap Ad Kit internal type (ad SDK, its obfuscated name kept as the files call it).
package com.snap.adkit.internal;

public class O8 {
}
