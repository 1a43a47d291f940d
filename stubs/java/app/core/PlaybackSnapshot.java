// Stand-in for a snapshot of ad playback (app.core name).
package app.core;

public final class PlaybackSnapshot {
    private PlaybackSnapshot() {
    }

    public static PlaybackSnapshot create() {
        return new PlaybackSnapshot();
    }
}
