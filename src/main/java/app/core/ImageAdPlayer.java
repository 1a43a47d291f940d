/*
 * Shows an image ad as a timed media item. prepare() starts the image load and registers a global
 * layout listener on the ImageView. Both the load callback and the layout callback lead into
 * applyLayout, which sizes the view only once both have happened. A successful load moves the
 * state from PREPARING to READY; a failed one moves it to ERROR and tells the error listener.
 * start() plays at once if READY, or else sets playWhenReady so that the load callback starts
 * playback; playing posts a completion runnable on the view, which pause and release remove.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * A media player for an image ad: loads the image into an {@link ImageView} and
 * completes after the ad's display time unless the ad is displayed indefinitely.
 */
public final class ImageAdPlayer extends BaseMediaPlayer {

    private final Context context;
    private final DisplayConfig displayConfig;
    private final AdSpec adSpec;
    private final ErrorListener errorListener;
    private final SizeListener sizeListener;
    private ImageView imageView;
    /**
     * Set when start() arrives before READY; the load success callback acts on it and then clears
     * it, and pause also clears it.
     */
    private boolean playWhenReady;
    /**
     * imageLoaded and layoutDone are the two conditions applyLayout waits for, and layoutApplied
     * limits the sizing to a single run.
     */
    private boolean imageLoaded;
    private boolean layoutDone;
    private boolean layoutApplied;
    /**
     * Posted on the image view when playing begins, so completion runs on the view's message queue
     * and can be cancelled with removeCallbacks.
     */
    private final Runnable completeRunnable;

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;


    /**
     * The loader is built on the first call through the Lazy delegate and reused on later calls.
     */
    private final MediaImageLoader getImageLoader() {
        Lazy loaderDelegate = this.imageLoaderDelegate;
        KProperty property = delegatedProperties[0];
        return (MediaImageLoader) loaderDelegate.getValue();
    }

    /**
     * Kotlin property metadata for the lazily delegated imageLoader property.
     */
    public static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageAdPlayer.class), "imageLoader", "getImageLoader()Lcom/snapchat/kit/sdk/playback/api/models/ImageLoader;"))};
    private final Lazy imageLoaderDelegate;

    static {
        new Companion(null);
    }


    public ImageAdPlayer(Context context, DisplayConfig displayConfig, AdSpec adSpec, PlayerListener playerListener, ErrorListener errorListener, SizeListener sizeListener) {
        super(adSpec.getMediaId(), playerListener);
        this.context = context;
        this.displayConfig = displayConfig;
        this.adSpec = adSpec;
        this.errorListener = errorListener;
        this.sizeListener = sizeListener;

        this.completeRunnable = new PlaybackCompleteRunnable();
        this.imageView = new ImageView(context);

        // Creates the image loader lazily on first use.
        final class ImageLoaderInitializer extends Lambda<DefaultImageLoader> implements Function0<DefaultImageLoader> {
            public ImageLoaderInitializer() {
                super(0);
            }

            @Override
            public final DefaultImageLoader invoke() {
                return DefaultImageLoader.Companion.create(getContext(ImageAdPlayer.this));
            }
        }
        this.imageLoaderDelegate = LazyKt.lazy(new ImageLoaderInitializer());

        // Each layout pass marks layoutDone and retries sizing; applyLayout unregisters this
        // listener once sizing succeeds.
        this.globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setLayoutDone(ImageAdPlayer.this, true);
                tryLayout(ImageAdPlayer.this);
            }
        };
    }

    /**
     * These static accessors let the anonymous callbacks and the listener reach private state
     * through ImageAdPlayer.this.
     */
    public static final Context getContext(ImageAdPlayer imageAdPlayer) {
        return imageAdPlayer.context;
    }

    public static final ErrorListener getErrorListener(ImageAdPlayer imageAdPlayer) {
        return imageAdPlayer.errorListener;
    }

    public static final AdSpec getAdSpec(ImageAdPlayer imageAdPlayer) {
        return imageAdPlayer.adSpec;
    }

    public static final boolean isPlayWhenReady(ImageAdPlayer imageAdPlayer) {
        return imageAdPlayer.playWhenReady;
    }

    public static final void handleShowPlaying(ImageAdPlayer imageAdPlayer) {
        imageAdPlayer.showPlaying();
    }

    public static final void tryLayout(ImageAdPlayer imageAdPlayer) {
        imageAdPlayer.applyLayout();
    }

    public static final void setImageLoaded(ImageAdPlayer imageAdPlayer, boolean loaded) {
        imageAdPlayer.imageLoaded = loaded;
    }

    public static final void setPlayWhenReady(ImageAdPlayer imageAdPlayer, boolean playWhenReady) {
        imageAdPlayer.playWhenReady = playWhenReady;
    }

    public static final void setLayoutDone(ImageAdPlayer imageAdPlayer, boolean layoutDone) {
        imageAdPlayer.layoutDone = layoutDone;
    }

    private final void removeCallbacks() {
        this.imageView.removeCallbacks(this.completeRunnable);
    }

    private final void showPlaying() {
        setState(PlaybackState.PLAYING);
        // Example: with a display time of 5000 ms the runnable sets COMPLETED about 5 seconds
        // later; an ad displayed indefinitely stays PLAYING until it is paused or released.
        if (!adSpec.isDisplayedIndefinitely()) {
            imageView.postDelayed(this.completeRunnable, adSpec.getDisplayTimeMs());
        }
    }

    // Sizes the image view once both the image and the first layout pass are available.
    private final void applyLayout() {
        // Example: if the image loads before the first layout pass, layoutDone is still false, so
        // nothing happens until onGlobalLayout sets it and calls back here.
        if (!layoutApplied && layoutDone && imageLoaded) {
            layoutApplied = true;
            // The drawable's intrinsic size and the view's current size go to the calculator
            // together with the configured layout mode.
            imageView.setLayoutParams(new ImageLayoutCalculator(this.displayConfig.getLayoutMode()).computeLayoutParams(imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight(), imageView.getWidth(), imageView.getHeight()));
            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            sizeListener.onLayoutParamsChanged(imageView.getLayoutParams());
        }
    }

    @Override
    public void loadMedia() {
        setState(PlaybackState.PREPARING);
        // On success it marks the image loaded, retries sizing and becomes READY; if start() came
        // earlier, it begins playing and clears the pending flag.
        getImageLoader().load(adSpec, imageView, new ImageLoadCallback() {
            @Override
            public void onSuccess() {
                setImageLoaded(ImageAdPlayer.this, true);
                tryLayout(ImageAdPlayer.this);
                setState(PlaybackState.READY);
                if (isPlayWhenReady(ImageAdPlayer.this)) {
                    handleShowPlaying(ImageAdPlayer.this);
                    setPlayWhenReady(ImageAdPlayer.this, false);
                }
            }

            @Override
            public void onError(Exception exc) {
                setState(PlaybackState.ERROR);
                // A null exception is replaced with a new Throwable, so the listener always gets a
                // non-null cause.
                getErrorListener(ImageAdPlayer.this).onMediaError(getAdSpec(ImageAdPlayer.this).getMediaId(), exc == null ? new Throwable("onImageLoadError null Exception.") : exc);
            }
        });
    }

    @Override
    public View getView() {
        return this.imageView;
    }

    @Override
    public void pause() {
        // Cancelling the pending completion first keeps a paused ad from turning COMPLETED.
        // PLAYING and COMPLETED fall back to READY, and other states stay as they are.
        removeCallbacks();
        if (getState() == PlaybackState.PLAYING || getState() == PlaybackState.COMPLETED) {
            setState(PlaybackState.READY);
        }
        playWhenReady = false;
    }

    @Override
    public void prepare() {
        // The load starts before the layout listener is added, and either may finish first, since
        // applyLayout checks both flags.
        loadMedia();
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void release() {
        // Stops the timer, detaches the layout listener, resets the state to UNPREPARED and lets
        // the loader clear the view.
        removeCallbacks();
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        setState(PlaybackState.UNPREPARED);
        getImageLoader().clear(imageView);
    }

    @Override
    public void start() {
        // In any other state, such as PREPARING, only the flag is set, and the load success
        // callback starts playing later.
        if (getState() == PlaybackState.READY) {
            showPlaying();
        } else {
            playWhenReady = true;
        }
    }

    private final class PlaybackCompleteRunnable implements Runnable {
        @Override
        public void run() {
            setState(PlaybackState.COMPLETED);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
