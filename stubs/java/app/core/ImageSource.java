// Stand-in for a source of ad images (app.core name): its own URI scheme, mapped onto an HTTPS address.
package app.core;

import android.net.Uri;

public abstract class ImageSource {
    public abstract String getScheme();

    /** The address of the image: the URI with its scheme replaced by https. */
    public String buildUrl(Uri uri) {
        return uri.buildUpon().scheme("https").build().toString();
    }

    /** No transform: the bytes are the image. */
    public StreamTransform getTransform(Uri uri) {
        return null;
    }
}
