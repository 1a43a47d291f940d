package app.core;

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

        public Companion(ConstructorMarker marker) {
            this();
        }

        /**
         * When hasGreaterAspectRatio holds, the height is matched and the width overflows the
         * view; otherwise the width is matched.
         */
        private Size centerCrop(Size $this$centerCrop, Size viewSize) {
            return $this$centerCrop.hasGreaterAspectRatio(viewSize) ? sizeByHeight($this$centerCrop, viewSize) : sizeByWidth($this$centerCrop, viewSize);
        }

        private Size sizeByHeight(Size $this$sizeByHeight, Size viewSize) {
            int h = viewSize.height();
            // Example: a 200x100 bitmap (ratio 2) in a view of height 100 gives 200x100.
            return new Size((int) (((float) h) * $this$sizeByHeight.aspectRatio()), h);
        }

        private Size sizeByWidth(Size $this$sizeByWidth, Size viewSize) {
            int w = viewSize.width();
            // Example: a 200x100 bitmap in a view of width 100 gives 100x50; fractions are
            // truncated.
            return new Size(w, (int) (((float) w) / $this$sizeByWidth.aspectRatio()));
        }

        private Size fitInside(Size $this$fitInside, Size viewSize) {
            // The reverse of centerCrop: the longer side is matched, so the result fits inside the
            // view.
            return $this$fitInside.hasGreaterAspectRatio(viewSize) ? sizeByWidth($this$fitInside, viewSize) : sizeByHeight($this$fitInside, viewSize);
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
                    // Reached only by a ScaleType constant this switch does not list.
                    throw new UnhandledTapException();
            }
        }
    }
}
