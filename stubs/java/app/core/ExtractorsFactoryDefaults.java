// Stand-in for the static helpers of ExoPlayer's ExtractorsFactory, under a second app.core name: hands on to ExtractorFactories.
package app.core;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.Map;

public final class ExtractorsFactoryDefaults {
    private ExtractorsFactoryDefaults() {
    }

    public static Extractor[] createExtractors(ExtractorsFactory factory, Uri uri, Map map) {
        return ExtractorFactories.create(factory, uri, map);
    }
}
