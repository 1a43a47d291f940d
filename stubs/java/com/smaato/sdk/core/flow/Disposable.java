// Stand-in for Smaato SDK's disposable (ad SDK): the type only.
package com.smaato.sdk.core.flow;

public interface Disposable {
}
