// Stand-in for the listener of the ad player's pages (app.core name).
package app.core;

public interface PageListener {
    void onPageChanging(AdSpec from, AdSpec to, PageChangeReason reason, NavigationDirection direction,
                        PlaybackState toState, long timeMs);

    void onPageHidden(AdSpec page, PageChangeReason reason, PlaybackState state);

    void onPageVisible(AdSpec page, PageChangeReason reason, PlaybackState state);
}
