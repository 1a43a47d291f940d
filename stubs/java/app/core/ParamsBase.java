// Stand-in for a zip library's task parameters (app.core name): the charset of entry names.
package app.core;

import java.nio.charset.Charset;

public class ParamsBase {
    protected final Charset charset;

    public ParamsBase(Charset charset) {
        this.charset = charset;
    }
}
