// Stand-in for Snap Kit playback's page layout: three page frames (previous, current, next); only the current one
// shows. a() moves to the next page, b() to the previous one.
package com.snapchat.kit.sdk.playback.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class DirectionalLayout extends FrameLayout {
    private final FrameLayout[] frames = new FrameLayout[3];
    private int current = 1;

    /** The mask and marker stand for the arguments left at their defaults. */
    public DirectionalLayout(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        super(context, attrs, defStyleAttr);
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new FrameLayout(context);
            addView(frames[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        showCurrent();
    }

    public FrameLayout getPreviousView() {
        return frames[(current + 2) % 3];
    }

    public FrameLayout getCurrentView() {
        return frames[current];
    }

    public FrameLayout getNextView() {
        return frames[(current + 1) % 3];
    }

    public void a() {
        current = (current + 1) % 3;
        showCurrent();
    }

    public void b() {
        current = (current + 2) % 3;
        showCurrent();
    }

    private void showCurrent() {
        for (int i = 0; i < frames.length; i++) {
            frames[i].setVisibility(i == current ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
