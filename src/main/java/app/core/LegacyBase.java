/*
 * Deprecated abstract base class that only classes in the same package can subclass directly.
 */
package app.core;

@Deprecated
public abstract class LegacyBase {
  /* package */ LegacyBase() {}
}
