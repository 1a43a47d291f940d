/*
 * Extraction task for a zip archive model. computeTotalSize sums per-entry sizes for progress, and
 * extract opens an output stream and a ZipWriter, then walks the central directory headers in
 * order, writing each header and extracting its entry. Entries under __MACOSX are skipped but
 * still advance progress, and the output stream is closed even when extraction throws.
 */
package app.core;

import java.io.IOException;
import java.nio.charset.Charset;

public class ZipExtractTask extends ArchiveExtractTask<ZipExtractTask.Params> {
    private ZipOutput outputStream;
    /**
     * Handed to ZipWriter when the archive is opened.
     */
    private char[] password;

    public static class Params extends ParamsBase {
        private String entryPath;

        public Params(String entryPath, Charset charset) {
            super(charset);
            this.entryPath = entryPath;
        }
    }

    public ZipExtractTask(ArchiveModel archiveModel, char[] password, Options options) {
        super(archiveModel, options);
        this.password = password;
    }

    @Override
    protected long computeTotalSize(Params params) {
        long total = 0;
        for (EntryHeader fileHeader : getArchive().getCentralDirectory().getFileHeaders()) {
            // A data descriptor's size is used only when present and positive; otherwise the
            // header's uncompressed size counts, e.g. a descriptor size of 0 falls back.
            if (fileHeader.getDataDescriptor() == null || fileHeader.getDataDescriptor().getSize() <= 0) {
                total += fileHeader.getUncompressedSize();
            } else {
                total += fileHeader.getDataDescriptor().getSize();
            }
        }
        return total;
    }

    @Override
    protected void extract(Params params, ProgressListener progressListener) throws IOException {
        try (ZipWriter openZipFile = openZipFile(params.charset)) {
            for (EntryHeader fileHeader : getArchive().getCentralDirectory().getFileHeaders()) {
                // A prefix match, so any name starting with __MACOSX is skipped; its uncompressed
                // size still goes to the listener.
                if (fileHeader.getFileName().startsWith("__MACOSX")) {
                    progressListener.advance(fileHeader.getUncompressedSize());
                } else {
                    // outputStream was set by openZipFile in the try header, so it is non-null
                    // here; the header goes out before its entry is extracted.
                    this.outputStream.writeHeader(fileHeader);
                    extractEntry(openZipFile, fileHeader, params.entryPath, null, progressListener);
                    // Cancellation is checked only between entries, after each one is extracted.
                    checkCancelled();
                }
            }
        } finally {
            // The stream opened by openZipFile is closed whether or not extraction succeeded.
            ZipOutput output = this.outputStream;
            // Runs after try-with-resources has closed the ZipWriter; outputStream stays null if
            // ZipStreamFactory.open threw on a first run.
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Returns null for a missing central directory, a missing header list or an empty one.
     */
    private EntryHeader firstEntry(ArchiveModel archiveModel) {
        if (archiveModel.getCentralDirectory() == null || archiveModel.getCentralDirectory().getFileHeaders() == null || archiveModel.getCentralDirectory().getFileHeaders().size() == 0) {
            return null;
        }
        return (EntryHeader) archiveModel.getCentralDirectory().getFileHeaders().get(0);
    }

    private ZipWriter openZipFile(Charset charset) throws IOException {
        // Kept in a field so the loop and the finally block in extract can reach it.
        this.outputStream = ZipStreamFactory.open(getArchive());
        EntryHeader firstEntry = firstEntry(getArchive());
        if (firstEntry != null) {
            this.outputStream.writeHeader(firstEntry);
        }
        // The writer wraps the same stream, adding the password and the charset from the params.
        return new ZipWriter(this.outputStream, this.password, charset);
    }
}
