/*
 * Two static accessors over a wg.b item; both return null, so callers must handle null.
 */
package app.core;

import com.snap.adkit.internal.kc;
import com.snap.adkit.internal.wg;

// Default implementations: nothing is provided.
public final class WgBridge {
    public static byte[] extractBytes(wg.b item) {
        return null;
    }

    public static kc extractResult(wg.b item) {
        return null;
    }
}
