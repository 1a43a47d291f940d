// Stand-in for one page of the ad player (app.core name): plays the page's image in its container.
package app.core;

import android.view.ViewGroup;

public final class PageController implements PlayerListener, SizeListener {
    private final ViewGroup container;
    private final AdSpec page;
    private final ImageAdPlayer player;
    private boolean prepared;

    public PageController(DisplayConfig displayConfig, ViewGroup container, AdSpec page, PageResources resources,
                          ErrorListener errorListener) {
        this.container = container;
        this.page = page;
        this.player = new ImageAdPlayer(container.getContext(), displayConfig, page, this, errorListener, this);
    }

    public AdSpec getPage() {
        return page;
    }

    public PlaybackState getPageState() {
        return player.getState();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void prepare() {
        prepared = true;
        container.addView(player.getView());
        player.prepare();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void release() {
        player.release();
        container.removeView(player.getView());
        prepared = false;
    }

    @Override
    public void onPlaybackStateChanged(String mediaId, PlaybackState state) {
    }

    @Override
    public void onLayoutParamsChanged(ViewGroup.LayoutParams layoutParams) {
    }
}
