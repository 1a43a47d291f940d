/*
 * Singleton ExoPlayer extractor factory: the no-argument form returns whatever
 * Mp4Extractor.FACTORY creates, and the URI-and-headers form delegates to
 * ExtractorsFactoryDefaults, passing this factory along.
 */
package app.core;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;

import java.util.Map;

public final class Mp4ExtractorFactory implements ExtractorsFactory
{
    public static final Mp4ExtractorFactory INSTANCE = new Mp4ExtractorFactory();

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private Mp4ExtractorFactory()
    {
    }

    @Override
    public final Extractor[] createExtractors()
    {
        return Mp4Extractor.FACTORY.createExtractors();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorsFactoryDefaults.createExtractors(this, uri, map);
    }
}
