// Stand-in for the handler of the ad player's navigation gestures (app.core name).
package app.core;

import com.snapchat.kit.sdk.playback.core.ui.a;

public interface NavigationGestureHandler {
    void handleUserNavigationGesture(a gesture);
}
