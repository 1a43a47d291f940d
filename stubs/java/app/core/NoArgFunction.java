// Stand-in for Kotlin's function of no arguments (app.core name).
package app.core;

public interface NoArgFunction<R> {
    R invoke();
}
