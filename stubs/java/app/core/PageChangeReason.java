// Stand-in for why the ad player changed page (app.core name).
package app.core;

public enum PageChangeReason {
    TAP,
    SWIPE,
    AUTO_ADVANCE
}
