/*
 * Static DRM session helpers: a release check that always answers false, and a swap that moves a
 * reference from one session to another.
 */
package app.core;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmSession;

public final class DrmSessions {
    public static boolean isSessionReleased(DrmSession drmSession) {
        return false;
    }

    public static void swapSession(@Nullable DrmSession previousSession, @Nullable DrmSession newSession) {
        // The same object, or null for both, needs no swap, so reference counts stay as they are.
        if (previousSession == newSession) {
            return;
        }
        // Either side may be null: a null new session only releases the old one.
        if (newSession != null) {
            newSession.acquire(null);
        }
        if (previousSession != null) {
            previousSession.release(null);
        }
    }
}
