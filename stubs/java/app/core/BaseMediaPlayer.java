// Stand-in for the base of the ad's media players (app.core name): keeps the playback state and tells the listener.
package app.core;

import android.view.View;

public abstract class BaseMediaPlayer {
    private final String mediaId;
    private final PlayerListener listener;
    private PlaybackState state = PlaybackState.UNPREPARED;

    public BaseMediaPlayer(String mediaId, PlayerListener listener) {
        this.mediaId = mediaId;
        this.listener = listener;
    }

    public PlaybackState getState() {
        return state;
    }

    protected void setState(PlaybackState state) {
        this.state = state;
        listener.onPlaybackStateChanged(mediaId, state);
    }

    public abstract void loadMedia();

    public abstract View getView();

    public abstract void pause();

    public abstract void prepare();

    public abstract void release();

    public abstract void start();
}
