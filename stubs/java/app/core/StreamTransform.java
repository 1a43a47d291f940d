// Stand-in for a transform of an image's byte stream (app.core name).
package app.core;

import java.io.IOException;
import java.io.InputStream;

public interface StreamTransform {
    InputStream transform(InputStream input) throws IOException;
}
