/*
 * Picasso request handler for URIs whose scheme belongs to one of two image sources. The chosen
 * source turns the URI into an HTTP URL, the request goes through the injected Downloader
 * accepting cached copies up to one day old, and a successful body comes back as an Okio source,
 * run first through the source's stream transform when it has one. Failed responses close their
 * body and become an IOException.
 */
package app.core;

import android.net.Uri;

import com.safedk.android.internal.partials.PicassoNetworkBridge;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;

import okhttp3.CacheControl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Source;

public final class SnapImageRequestHandler extends RequestHandler {
    static {
        new Companion(null);
    }

    private final Downloader downloader;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public SnapImageRequestHandler(Downloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public boolean canHandleRequest(Request request) {
        String requestScheme = request.uri.getScheme();
        // Either source's scheme qualifies, so load below must resolve which one applies.
        return SchemeUtils.matches(requestScheme, CdnImageSource.INSTANCE.getScheme()) || SchemeUtils.matches(requestScheme, SnapImageSource.INSTANCE.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Uri uri = request.uri;
        String scheme = uri.getScheme();
        // SnapImageSource is tried first, so a scheme matching both sources resolves to it.
        ImageSource imageSource = SnapImageSource.INSTANCE;
        if (!SchemeUtils.matches(scheme, imageSource.getScheme())) {
            imageSource = CdnImageSource.INSTANCE;
            if (!SchemeUtils.matches(scheme, imageSource.getScheme())) {
                // Reached only when load is called for a URI that canHandleRequest would refuse.
                throw new IllegalArgumentException("SnapImageRequestHandler does not support " + scheme);
            }
        }
        String imageUrl = imageSource.buildUrl(uri);
        // A request max-age of one day lets OkHttp answer from its cache when the stored copy is
        // at most a day old.
        CacheControl cacheControl = new CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build();
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(imageUrl).cacheControl(cacheControl).build();
        Response response = this.downloader.load(httpRequest);
        ResponseBody body = PicassoNetworkBridge.okhttp3Response_body(response);
        if (response.isSuccessful() && body != null) {
            Picasso.LoadedFrom loadedFrom;
            // A response with any cache involvement counts as DISK, otherwise NETWORK.
            if (response.cacheResponse() == null) {
                loadedFrom = Picasso.LoadedFrom.NETWORK;
            } else {
                loadedFrom = Picasso.LoadedFrom.DISK;
            }
            // Only an exact 0 length from a cached response is rejected; -1, meaning unknown
            // length, passes. The body is closed before throwing.
            if (loadedFrom == Picasso.LoadedFrom.DISK && body.contentLength() == 0L) {
                body.close();
                throw new IOException("Received response with 0 content-length header.");
            }
            Source source = PicassoNetworkBridge.retrofitExceptionCatchingRequestBody_source(body);
            // When the source has a transform, the body is read as an InputStream, transformed and
            // wrapped back into an Okio Source.
            StreamTransform transform = imageSource.getTransform(uri);
            Source resultSource = transform != null
                    ? Okio.source(transform.transform(PicassoNetworkBridge.retrofitExceptionCatchingRequestBody_source(body)
                    .inputStream())) : source;
            return new Result(resultSource, loadedFrom);
        }
        // Non-success codes close the body before throwing, e.g. a 404 gives the message "HTTP
        // with response 404".
        if (body != null) {
            body.close();
        }
        throw new IOException("HTTP with response " + response.code());
    }
}
