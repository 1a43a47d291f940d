// Stand-in for the source of ad images under the "snap" scheme (app.core name).
package app.core;

public final class SnapImageSource extends ImageSource {
    public static final SnapImageSource INSTANCE = new SnapImageSource();

    private SnapImageSource() {
    }

    @Override
    public String getScheme() {
        return "snap";
    }
}
