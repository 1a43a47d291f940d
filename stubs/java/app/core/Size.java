// Stand-in for a width and height in pixels (app.core name).
package app.core;

public final class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public float aspectRatio() {
        return (float) width / height;
    }

    public boolean hasGreaterAspectRatio(Size other) {
        return aspectRatio() > other.aspectRatio();
    }
}
