/*
 * Replaces DividerItemDecoration's default divider with a 2-pixel gradient that fades from
 * translucent black at the top to transparent, so each divider looks like a soft shadow.
 */
package com.normerio;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.recyclerview.widget.DividerItemDecoration;

/** Draws a thin shadow between rows; orientation as in DividerItemDecoration. */
public class ShadowVerticalSpaceItemDecorator extends DividerItemDecoration {
    public ShadowVerticalSpaceItemDecorator(Context context, int orientation) {
        super(context, orientation);
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x33000000, 0x00000000});
        shadow.setSize(2, 2);
        setDrawable(shadow);
    }
}
