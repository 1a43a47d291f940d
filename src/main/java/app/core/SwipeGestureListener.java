/*
 * Turns touches on a view into navigation gestures: onTouch passes each MotionEvent to a
 * GestureDetectorCompat, which calls back into this same listener. A downward fling sends
 * SWIPE_DOWN when the config allows swiping. A single tap sends TAP_LEFT or TAP_RIGHT, depending
 * on where it lands across the view's width. Every gesture goes to the NavigationGestureHandler.
 */
package app.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private final DisplayConfig playerConfig;
    private GestureDetectorCompat gestureDetector;
    private final NavigationGestureHandler navigationListener;
    private final Context context;
    private final View view;

    static {
        new Companion(null);
    }

    public SwipeGestureListener(DisplayConfig displayConfig, NavigationGestureHandler navigationListener, Context context, View view) {
        this.playerConfig = displayConfig;
        this.navigationListener = navigationListener;
        this.context = context;
        this.view = view;
        // The detector is bound to this object, so its callbacks are the overrides below.
        this.gestureDetector = new GestureDetectorCompat(context, this);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning true on down lets the detector go on to report flings and taps for the same
        // gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        if (!this.playerConfig.isSwipeDownEnabled()) {
            // With swiping disabled, the fling is reported as unhandled.
            return false;
        }
        // Counts only if the second event is ACTION_UP (1), vertical speed beats horizontal speed,
        // and the finger ends lower than it started. For example, velocities of 200 and 1500 with
        // y going from 100 to 600 qualify.
        if (motionEvent2.getAction() == 1 && Math.abs(f2) > Math.abs(f) && motionEvent.getY() < motionEvent2.getY()) {
            this.navigationListener.handleUserNavigationGesture(com.snapchat.kit.sdk.playback.core.ui.a.SWIPE_DOWN);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        com.snapchat.kit.sdk.playback.core.ui.a gesture;
        // 1 when the tap lands in the left fifth of the view, else 0
        int tapSide = motionEvent.getX() > ((float) this.view.getMeasuredWidth()) * 0.2f ? 0 : 1;
        // Example: on a view 1000 pixels wide, a tap at x=150 is at most 200 and gives TAP_LEFT,
        // while a tap at x=201 gives TAP_RIGHT.
        if (tapSide != 0) {
            boolean isLeft = tapSide == 1;
            if (isLeft) {
                gesture = com.snapchat.kit.sdk.playback.core.ui.a.TAP_LEFT;
            } else if (!isLeft) {
                gesture = com.snapchat.kit.sdk.playback.core.ui.a.TAP_RIGHT;
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } else {
            gesture = com.snapchat.kit.sdk.playback.core.ui.a.TAP_RIGHT;
        }
        this.navigationListener.handleUserNavigationGesture(gesture);
        return true;
    }
}
