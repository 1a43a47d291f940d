/*
 * Adds callbacks for progress text, a failure message and a source name.
 */
package app.core;

public interface LoadCallback extends LifecycleCallbacks {
    void onProgress(String progress);

    void onFailure(String errorMessage);

    void onSuccess(String sourceName);
}
