// Stand-in for what a gesture in the ad player asks for (app.core name).
package app.core;

public enum NavigationAction {
    NAVIGATE_TO_NEXT,
    NAVIGATE_TO_PREVIOUS,
    CLOSE_PLAYER
}
