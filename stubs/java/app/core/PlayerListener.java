// Stand-in for the listener of an ad's media player (app.core name): told of each state change.
package app.core;

public interface PlayerListener {
    void onPlaybackStateChanged(String mediaId, PlaybackState state);
}
