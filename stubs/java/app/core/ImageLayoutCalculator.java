// Stand-in for the layout of an ad image in its view (app.core name): sizes the image by the scale type, centred.
package app.core;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ImageLayoutCalculator {
    private final ScaleTypes.ScaleType scaleType;

    public ImageLayoutCalculator(ScaleTypes.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ViewGroup.LayoutParams computeLayoutParams(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        Size size = ScaleTypes.Companion.resolve(new Size(imageWidth, imageHeight), new Size(viewWidth, viewHeight), scaleType);
        return new FrameLayout.LayoutParams(size.width(), size.height(), Gravity.CENTER);
    }
}
