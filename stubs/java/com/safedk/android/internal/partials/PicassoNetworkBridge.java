// Stand-in for SafeDK's bridge around Picasso's network calls (a build-time instrumentation tool): hands on to
// OkHttp.
package com.safedk.android.internal.partials;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class PicassoNetworkBridge {
    private PicassoNetworkBridge() {
    }

    public static ResponseBody okhttp3Response_body(Response response) {
        return response.body();
    }

    public static BufferedSource retrofitExceptionCatchingRequestBody_source(ResponseBody body) {
        return body.source();
    }
}
