/*
 * Static metadata entry hooks: applying an entry leaves the builder unchanged, and both lookups
 * give null.
 */
package app.core;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.metadata.Metadata;

// Default implementations for metadata entries: nothing is provided or applied.
public final class MetadataEntries {
    public static void applyToMetadata(Metadata.Entry entry, MediaMetadata.Builder builder) {
    }

    @Nullable
    public static byte[] getEntryData(Metadata.Entry entry) {
        // Callers must be ready for null; no entry yields raw bytes or a Format here.
        return null;
    }

    @Nullable
    public static Format toFormat(Metadata.Entry entry) {
        return null;
    }
}
