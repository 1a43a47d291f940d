/*
 * Reports no response headers: the data source is not read, and an immutable empty map is
 * returned.
 */
package app.core;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.Map;

public final class DataSourceHeaders {
  public static Map getResponseHeaders(DataSource dataSource) {
    return Collections.emptyMap();
  }
}
