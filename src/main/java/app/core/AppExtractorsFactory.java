/*
 * Supplies ExoPlayer with extractor arrays through one shared instance; the private constructor
 * means every caller uses INSTANCE.
 */
package app.core;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.Map;

public final class AppExtractorsFactory implements ExtractorsFactory {
    public static final AppExtractorsFactory INSTANCE = new AppExtractorsFactory();

    private AppExtractorsFactory() {
    }

    @Override
    public final Extractor[] createExtractors() {
        return ExtractorFactories.createDefault();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        // Passes this factory along with the URI and its map, so ExtractorFactories can pick
        // extractors from them.
        return ExtractorFactories.create(this, uri, map);
    }
}
