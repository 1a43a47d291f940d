// Stand-in for a zip library's archive stream (app.core name): stands at the entry of the last header given.
package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class ZipOutput implements Closeable {
    private final ZipFile zipFile;
    private InputStream entryStream;

    public ZipOutput(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    /** Moves to the entry the header names. */
    public void writeHeader(EntryHeader header) throws IOException {
        if (entryStream != null) {
            entryStream.close();
        }
        entryStream = zipFile.getInputStream(zipFile.getEntry(header.getFileName()));
    }

    int read(byte[] buffer) throws IOException {
        return entryStream.read(buffer);
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
