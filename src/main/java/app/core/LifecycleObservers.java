/*
 * Static hooks that pair an observer with a lifecycle under three attach and detach style name
 * pairs; each call leaves both arguments untouched, so the order of calls does not matter.
 */
package app.core;

import com.smaato.sdk.core.lifecycle.Lifecycle;

// Default observer callbacks: all of them do nothing.
public final class LifecycleObservers {
    public static void attachObserver(Lifecycle.Observer observer, Lifecycle lifecycle) {
    }

    public static void detachObserver(Lifecycle.Observer observer, Lifecycle lifecycle) {
    }

    public static void registerObserver(Lifecycle.Observer observer, Lifecycle lifecycle) {
    }

    public static void unregisterObserver(Lifecycle.Observer observer, Lifecycle lifecycle) {
    }

    public static void bindObserver(Lifecycle.Observer observer, Lifecycle lifecycle) {
    }

    public static void unbindObserver(Lifecycle.Observer observer, Lifecycle lifecycle) {
    }
}
