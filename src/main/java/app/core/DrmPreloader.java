package app.core;

import com.google.android.exoplayer2.drm.DrmSessionManager;

public final class DrmPreloader {
  public static void preload() {
    initDrmStatics();
  }

  // Touches DrmSessionReference so its class is initialized together with this one.
  static {
    DrmSessionManager.DrmSessionReference reference = DrmSessionManager.DrmSessionReference.EMPTY;
  }

  public static void initDrmStatics() {
  }
}
