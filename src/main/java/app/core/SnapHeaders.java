/*
 * Returns an immutable empty header map for any source given.
 */
package app.core;

import com.snap.adkit.internal.O8;

import java.util.Collections;
import java.util.Map;

public final class SnapHeaders {
  public static Map getHeaders(O8 source) {
    return Collections.emptyMap();
  }
}
