/*
 * Combines two LongConsumers: andThen builds a chained consumer after a null check on the second
 * one. acceptBoth passes one value to the first consumer and then to the second.
 */
package app.core;

import com.smaato.sdk.core.util.LongConsumer;
import com.smaato.sdk.core.util.Objects;

public final class LongConsumers {
    public static LongConsumer andThen(LongConsumer longConsumer, LongConsumer longConsumer2) {
        Objects.requireNonNull(longConsumer2);
        return new AndThenConsumer(longConsumer, longConsumer2);
    }

    public static void acceptBoth(LongConsumer first, LongConsumer second, long value) {
        first.accept(value);
        second.accept(value);
    }

    public static void acceptBothLater(LongConsumer first, LongConsumer second, long value) {
        // Runs at once, exactly like acceptBoth.
        acceptBoth(first, second, value);
    }
}
