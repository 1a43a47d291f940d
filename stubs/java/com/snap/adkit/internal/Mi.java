// Stand-in for Snap Ad Kit's POST annotation (ad SDK, its obfuscated name kept as the files call it): the path.
package com.snap.adkit.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mi {
    String value();
}
