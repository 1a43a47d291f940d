// Stand-in for Snap Kit playback's navigation gesture (its obfuscated name kept, as the files call it).
package com.snapchat.kit.sdk.playback.core.ui;

public enum a {
    TAP_LEFT,
    TAP_RIGHT,
    SWIPE_DOWN
}
