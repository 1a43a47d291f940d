// Stand-in for ExoPlayer's RTSP message channel (the RTSP module is not on Maven Central): the listener type only.
package com.google.android.exoplayer2.source.rtsp;

public final class RtspMessageChannel {
    private RtspMessageChannel() {
    }

    /** Told of the RTSP messages a channel receives. */
    public interface MessageListener {
    }
}
