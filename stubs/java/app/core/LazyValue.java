// Stand-in for Kotlin's lazy value (app.core name): computes its value once, on first use.
package app.core;

public final class LazyValue<T> {
    private NoArgFunction<T> initializer;
    private T value;

    LazyValue(NoArgFunction<T> initializer) {
        this.initializer = initializer;
    }

    public synchronized T getValue() {
        if (initializer != null) {
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }
}
