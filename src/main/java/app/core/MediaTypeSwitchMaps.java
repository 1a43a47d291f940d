/*
 * Maps MediaType ordinals to switch case numbers: IMAGE is 1, VIDEO is 2, and any other ordinal is
 * 0.
 */
package app.core;

public final class MediaTypeSwitchMaps {
  public static final  int[] MEDIA_TYPE_SWITCH = new int[MediaType.values().length];

  static {
    MEDIA_TYPE_SWITCH[MediaType.IMAGE.ordinal()] = 1;
    MEDIA_TYPE_SWITCH[MediaType.VIDEO.ordinal()] = 2;
  }
}
