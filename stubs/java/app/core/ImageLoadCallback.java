// Stand-in for the callback of an ad image load (app.core name).
package app.core;

public interface ImageLoadCallback {
    void onSuccess();

    void onError(Exception exception);
}
