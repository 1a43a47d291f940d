// Stand-in for a zip task's progress callback (app.core name): told of the bytes done.
package app.core;

public interface ProgressListener {
    void advance(long workDone);
}
