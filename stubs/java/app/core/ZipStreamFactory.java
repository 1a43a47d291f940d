// Stand-in for a zip library's stream factory (app.core name): opens an archive for reading.
package app.core;

import java.io.IOException;
import java.util.zip.ZipFile;

public final class ZipStreamFactory {
    private ZipStreamFactory() {
    }

    public static ZipOutput open(ArchiveModel archive) throws IOException {
        return new ZipOutput(new ZipFile(archive.getFile()));
    }
}
