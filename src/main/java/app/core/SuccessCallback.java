/*
 * Callback with no result, run once the requested operation has succeeded.
 */
package app.core;

public interface SuccessCallback {
    void onSuccess();
}
