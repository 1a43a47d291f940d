// Stand-in for the direction of a move between ad pages (app.core name).
package app.core;

public enum NavigationDirection {
    NEXT,
    PREVIOUS
}
