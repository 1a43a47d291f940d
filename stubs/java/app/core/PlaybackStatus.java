// Stand-in for the shared status of ad playback (app.core name): one instance.
package app.core;

public final class PlaybackStatus {
    private static final PlaybackStatus INSTANCE = new PlaybackStatus();

    private PlaybackStatus() {
    }

    public static PlaybackStatus getInstance() {
        return INSTANCE;
    }
}
