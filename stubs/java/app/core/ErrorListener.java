// Stand-in for the error listener of the ad player (app.core name).
package app.core;

public interface ErrorListener {
    void onMediaError(String mediaId, Throwable error);
}
