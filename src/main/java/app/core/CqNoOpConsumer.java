/*
 * Accepts one value and does nothing with it.
 */
package app.core;

public final class CqNoOpConsumer {
  public static void consume(com.snap.adkit.internal.cq value) {
  }
}
