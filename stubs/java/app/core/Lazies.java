// Stand-in for Kotlin's lazy() (app.core name).
package app.core;

public final class Lazies {
    private Lazies() {
    }

    public static <T> LazyValue<T> of(NoArgFunction<T> initializer) {
        return new LazyValue<>(initializer);
    }
}
