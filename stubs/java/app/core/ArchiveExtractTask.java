// Stand-in for a zip library's base of extract tasks (app.core name): runs an extraction as a BackgroundTask and
// writes one archive entry to a folder.
package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ArchiveExtractTask<T> extends BackgroundTask<T> {
    private final ArchiveModel archive;

    public ArchiveExtractTask(ArchiveModel archive, Options options) {
        super(options);
        this.archive = archive;
    }

    protected ArchiveModel getArchive() {
        return archive;
    }

    protected abstract long computeTotalSize(T params) throws TaskException;

    protected abstract void extract(T params, ProgressListener progressListener) throws IOException;

    @Override
    protected long computeCost(T input) throws TaskException {
        return computeTotalSize(input);
    }

    @Override
    protected void doWork(T input, ProgressTracker tracker) throws IOException {
        extract(input, tracker);
    }

    @Override
    protected ProgressTracker.TaskType getTaskType() {
        return ProgressTracker.TaskType.EXTRACT_ENTRY;
    }

    /** Writes the entry that reader stands at to outputPath, under newName when one is given. */
    protected void extractEntry(ZipWriter reader, EntryHeader header, String outputPath, String newName,
                                ProgressListener progressListener) throws IOException {
        File target = new File(outputPath, newName != null ? newName : header.getFileName());
        if (header.getFileName().endsWith("/")) {
            target.mkdirs();
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        byte[] buffer = new byte[8192];
        try (OutputStream out = new FileOutputStream(target)) {
            int count;
            while ((count = reader.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progressListener.advance(count);
            }
        }
    }
}
