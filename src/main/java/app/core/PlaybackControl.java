/*
 * Lifecycle contract for playable content with prepare, pause and release, all on the main thread.
 */
package app.core;

import androidx.annotation.MainThread;

@MainThread
public interface PlaybackControl
{
    public void prepare();
    public void pause();
    public void release();
}
