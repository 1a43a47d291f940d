// Stand-in for the state of an ad's media player (app.core name).
package app.core;

public enum PlaybackState {
    UNPREPARED,
    PREPARING,
    READY,
    PLAYING,
    COMPLETED,
    ERROR
}
