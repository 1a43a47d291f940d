// Stand-in for the ad player's display settings (app.core name): how media is scaled, and whether a swipe down
// closes the player.
package app.core;

public class DisplayConfig {
    private final ScaleTypes.ScaleType layoutMode;
    private final boolean swipeDownEnabled;

    public DisplayConfig(ScaleTypes.ScaleType layoutMode, boolean swipeDownEnabled) {
        this.layoutMode = layoutMode;
        this.swipeDownEnabled = swipeDownEnabled;
    }

    public ScaleTypes.ScaleType getLayoutMode() {
        return layoutMode;
    }

    public boolean isSwipeDownEnabled() {
        return swipeDownEnabled;
    }
}
