/*
 * Static helpers over a long iterator: looping over remaining values with a long consumer,
 * adapting a plain Consumer through LongConsumerAdapter when it is not already a LongConsumer, and
 * fetching the next value boxed.
 */
package app.core;

import com.smaato.sdk.core.util.LongConsumer;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.PrimitiveIterator;
import com.smaato.sdk.core.util.fi.Consumer;

public final class PrimitiveIteratorHelper {
    public static void forEachLong(PrimitiveIterator.OfLong ofLong, LongConsumer longConsumer) {
        // A null consumer fails before any element is taken; an empty iterator makes no calls.
        Objects.requireNonNull(longConsumer);
        while (ofLong.hasNext()) {
            longConsumer.accept(ofLong.nextLong());
        }
    }

    public static void forEachRemainingCompat(PrimitiveIterator.OfLong ofLong, Consumer consumer) {
        // A consumer that already implements LongConsumer is passed straight through, avoiding the
        // adapter.
        if (consumer instanceof LongConsumer) {
            ofLong.forEachRemaining((LongConsumer) consumer);
        } else {
            Objects.requireNonNull(consumer);
            java.util.Objects.requireNonNull(consumer);
            ofLong.forEachRemaining(new LongConsumerAdapter(consumer));
        }
    }

    public static void forEachRemainingRaw(PrimitiveIterator.OfLong ofLong, Object obj) {
        // The cast throws ClassCastException when obj is not a LongConsumer.
        ofLong.forEachRemaining((LongConsumer) obj);
    }

    public static Long nextLongBoxed(PrimitiveIterator.OfLong ofLong) {
        return ofLong.nextLong();
    }

    public static Object nextBoxed(PrimitiveIterator.OfLong ofLong) {
        return ofLong.next();
    }
}
