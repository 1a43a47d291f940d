/*
 * Reads bytes into a buffer slice; failures surface as ReadException.
 */
package app.core;

public interface ByteReader {
    int read(byte[] buffer, int offset, int length) throws ReadException;
}
