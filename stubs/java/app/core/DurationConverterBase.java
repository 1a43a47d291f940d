// Stand-in for the base part of a Kotlin-style number facade (app.core name): plain Java conversion.
package app.core;

public class DurationConverterBase {
    /** The value rounded to the nearest long. */
    public static long toLong(double value) {
        return Math.round(value);
    }
}
