// Stand-in for a zip library's model of an archive (app.core name): the archive file and its central directory,
// read with java.util.zip.
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveModel {
    private final File file;
    private final CentralDirectory centralDirectory = new CentralDirectory();

    public ArchiveModel(File file) throws IOException {
        this.file = file;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                centralDirectory.fileHeaders.add(new EntryHeader(entry.getName(), entry.getSize()));
            }
        }
    }

    public File getFile() {
        return file;
    }

    public CentralDirectory getCentralDirectory() {
        return centralDirectory;
    }

    public static class CentralDirectory {
        private final List<EntryHeader> fileHeaders = new ArrayList<>();

        public List<EntryHeader> getFileHeaders() {
            return fileHeaders;
        }
    }
}
