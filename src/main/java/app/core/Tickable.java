/*
 * Anything that does one step of work each time tick() is called.
 */
package app.core;

public interface Tickable {
    void tick();
}
