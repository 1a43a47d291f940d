/*
 * Tables that map enum ordinals to case numbers 1 to 3 for switch statements. STATE_SWITCH covers
 * three NavigationAction values, and GESTURE_SWITCH covers TAP_LEFT, TAP_RIGHT and SWIPE_DOWN; any
 * other ordinal reads 0.
 */
package app.core;

import com.snapchat.kit.sdk.playback.core.ui.a;

public final class NavigationSwitchMaps {
  public static final  int[] STATE_SWITCH = new int[NavigationAction.values().length];

  public static final  int[] GESTURE_SWITCH;

  static {
    STATE_SWITCH[NavigationAction.NAVIGATE_TO_NEXT.ordinal()] = 1;
    STATE_SWITCH[NavigationAction.NAVIGATE_TO_PREVIOUS.ordinal()] = 2;
    STATE_SWITCH[NavigationAction.CLOSE_PLAYER.ordinal()] = 3;
    GESTURE_SWITCH = new int[a.values().length];
    GESTURE_SWITCH[a.TAP_LEFT.ordinal()] = 1;
    GESTURE_SWITCH[a.TAP_RIGHT.ordinal()] = 2;
    GESTURE_SWITCH[a.SWIPE_DOWN.ordinal()] = 3;
  }
}
