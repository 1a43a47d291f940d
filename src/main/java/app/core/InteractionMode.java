/*
 * Enumerates three interaction modes: DEFAULT, AUTO and TAP.
 */
package app.core;

public enum InteractionMode {
    DEFAULT,
    AUTO,
    TAP
}
