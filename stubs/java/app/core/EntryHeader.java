// Stand-in for a zip library's entry header (app.core name): an entry's name and size.
package app.core;

public class EntryHeader {
    private final String fileName;
    private final long uncompressedSize;

    public EntryHeader(String fileName, long uncompressedSize) {
        this.fileName = fileName;
        this.uncompressedSize = uncompressedSize;
    }

    public String getFileName() {
        return fileName;
    }

    public long getUncompressedSize() {
        return uncompressedSize;
    }

    /** The sizes come from the central directory, so no entry carries a data descriptor here. */
    public DataDescriptor getDataDescriptor() {
        return null;
    }

    public static class DataDescriptor {
        private long size;

        public long getSize() {
            return size;
        }
    }
}
