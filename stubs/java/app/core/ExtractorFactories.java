// Stand-in for the static helpers of ExoPlayer's ExtractorsFactory (app.core name): hands on to ExoPlayer.
package app.core;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.Map;

public final class ExtractorFactories {
    private ExtractorFactories() {
    }

    /** The default set of extractors, one for each container format ExoPlayer reads. */
    public static Extractor[] createDefault() {
        return new DefaultExtractorsFactory().createExtractors();
    }

    /** The Uri and response headers choose nothing here: the factory's own set is returned. */
    public static Extractor[] create(ExtractorsFactory factory, Uri uri, Map map) {
        return factory.createExtractors();
    }
}
