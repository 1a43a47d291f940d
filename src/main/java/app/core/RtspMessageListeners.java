/*
 * Static handlers that take an RTSP message listener and an exception; both bodies are empty and
 * leave their arguments untouched.
 */
package app.core;

import com.google.android.exoplayer2.source.rtsp.RtspMessageChannel;

import java.util.List;

public final class RtspMessageListeners {
  public static void onRtspError(RtspMessageChannel.MessageListener messageListener, Exception exception) {
  }

  public static void onRtspMessagesError(RtspMessageChannel.MessageListener messageListener, List list,
      Exception exception) {
  }
}
