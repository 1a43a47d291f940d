/*
 * Rounds a double to the nearest long using Kotlin's roundToLong.
 */
package app.core;

import kotlin.math.MathKt;

public final class DurationConverter extends DurationConverterBase
{
    public static long toLong(double value)
    {
        return MathKt.roundToLong(value);
    }
}
