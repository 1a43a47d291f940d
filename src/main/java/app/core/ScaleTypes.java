/*
 * Computes the size a bitmap gets inside a view for four scale types. resolve picks a strategy,
 * and each strategy fixes one view dimension and derives the other from bitmapSize.aspectRatio(),
 * truncating to int. Center-crop and fit-inside choose between the two fixed-dimension helpers in
 * opposite ways for the same hasGreaterAspectRatio answer.
 */
package app.core;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ScaleTypes {
    public static final Companion Companion = new Companion(null);

    public enum ScaleType {
        CENTER_CROP,
        FIT_CENTER,
        FILL_WIDTH,
        FILL_HEIGHT
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Size centerCrop(Size bitmapSize, Size viewSize) {
            // When hasGreaterAspectRatio is true the view's height is kept; fitInside below keeps
            // the width in that same case.
            return bitmapSize.hasGreaterAspectRatio(viewSize) ? sizeByHeight(bitmapSize, viewSize) : sizeByWidth(bitmapSize, viewSize);
        }

        private Size sizeByHeight(Size bitmapSize, Size viewSize) {
            int h = viewSize.height();
            // Width is height times the ratio, truncated: view height 300 with ratio 1.5 gives
            // 450x300, and 300 * 1.333 gives 399, not 400.
            return new Size((int) (h * bitmapSize.aspectRatio()), h);
        }

        private Size sizeByWidth(Size bitmapSize, Size viewSize) {
            int w = viewSize.width();
            // Height is width divided by the ratio, truncated: view width 400 with ratio 1.5 gives
            // 400x266.
            return new Size(w, (int) (w / bitmapSize.aspectRatio()));
        }

        private Size fitInside(Size bitmapSize, Size viewSize) {
            return bitmapSize.hasGreaterAspectRatio(viewSize) ? sizeByWidth(bitmapSize, viewSize) : sizeByHeight(bitmapSize, viewSize);
        }

        public final Size resolve(Size bitmapSize, Size viewSize, ScaleType scaleType) {
            switch (scaleType) {
                case CENTER_CROP:
                    return centerCrop(bitmapSize, viewSize);
                case FIT_CENTER:
                    return fitInside(bitmapSize, viewSize);
                case FILL_WIDTH:
                    return sizeByWidth(bitmapSize, viewSize);
                case FILL_HEIGHT:
                    return sizeByHeight(bitmapSize, viewSize);
                default:
                    // Unreachable for the four constants; a null scaleType throws
                    // NullPointerException at the switch itself.
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
}
