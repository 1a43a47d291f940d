/*
 * Callback pair signalled when an operation starts and when it finishes.
 */
package app.core;

public interface LifecycleCallbacks {
    void onStart();

    void onFinish();
}
