/*
 * Names four single edges plus the vertical and horizontal axes.
 */
package app.core;

public enum EdgeDirection {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    VERTICAL,
    HORIZONTAL
}
