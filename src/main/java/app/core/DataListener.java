/*
 * Callback that receives either a loaded MediaItem or a MediaError.
 */
package app.core;

public interface DataListener {
    void onData(MediaItem item);

    void onError(MediaError error);
}
