// Stand-in for the source of ad images under the "cdn" scheme (app.core name).
package app.core;

public final class CdnImageSource extends ImageSource {
    public static final CdnImageSource INSTANCE = new CdnImageSource();

    private CdnImageSource() {
    }

    @Override
    public String getScheme() {
        return "cdn";
    }
}
