// Stand-in for a zip library's entry reader (app.core name): reads the current entry of a ZipOutput. Encrypted
// entries are not read (java.util.zip has no decryption); the charset of names is the archive's UTF-8.
package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

public class ZipWriter implements Closeable {
    private final ZipOutput source;

    public ZipWriter(ZipOutput source, char[] password, Charset charset) {
        this.source = source;
    }

    public int read(byte[] buffer) throws IOException {
        return source.read(buffer);
    }

    @Override
    public void close() {
    }
}
