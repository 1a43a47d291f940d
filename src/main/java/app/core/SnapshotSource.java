/*
 * Abstract source of a playback snapshot and a status. create() returns a private implementation
 * that builds one PlaybackSnapshot when it is created and returns that same instance on every
 * call; the status comes from PlaybackStatus.getInstance().
 */
package app.core;

public abstract class SnapshotSource {

  static SnapshotSource create() {
    return new SnapshotSourceImpl();
  }

  public abstract PlaybackSnapshot getSnapshot();

  public abstract PlaybackStatus getStatus();

  private static final class SnapshotSourceImpl extends SnapshotSource {

    private final PlaybackSnapshot snapshot = PlaybackSnapshot.create();

    @Override
    public PlaybackSnapshot getSnapshot() {
      return snapshot;
    }

    @Override
    public PlaybackStatus getStatus() {
      return PlaybackStatus.getInstance();
    }
  }
}
