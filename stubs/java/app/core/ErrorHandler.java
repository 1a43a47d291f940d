// Stand-in for a request queue's error handler (app.core name): rethrows an error it does not absorb.
package app.core;

public interface ErrorHandler {
    void handleError(Throwable error) throws Throwable;
}
