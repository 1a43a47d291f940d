// Stand-in for Smaato SDK's lifecycle (ad SDK): the type and its observer type.
package com.smaato.sdk.core.lifecycle;

public interface Lifecycle {
    interface Observer {
    }
}
