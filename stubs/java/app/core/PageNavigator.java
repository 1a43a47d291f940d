// Stand-in for what can move between ad pages (app.core name).
package app.core;

public interface PageNavigator {
    boolean canNavigate(NavigationDirection direction);
}
