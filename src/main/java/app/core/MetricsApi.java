/*
 * Declares a single metrics call that takes a RequestBody and is tagged with the sdk/metrics path.
 */
package app.core;

import com.snap.adkit.internal.C4;
import com.snap.adkit.internal.Em;
import com.snap.adkit.internal.Mi;

import okhttp3.RequestBody;

public interface MetricsApi {
    @Mi("sdk/metrics")
    Em<com.snap.adkit.internal.al<Void>> postMetrics(@C4 RequestBody requestBody);
}
