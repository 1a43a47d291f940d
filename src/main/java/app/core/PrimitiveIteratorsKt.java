/*
 * Static helpers that drive a PrimitiveIterator.OfInt: they drain it into an IntConsumer, adapt a
 * generic Consumer, and return the next value boxed or as an Object.
 */
package app.core;

import com.smaato.sdk.core.util.IntConsumer;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.core.util.PrimitiveIterator;
import com.smaato.sdk.core.util.fi.Consumer;

public final class PrimitiveIteratorsKt {
    public static void forEachInt(PrimitiveIterator.OfInt ofInt, IntConsumer intConsumer) {
        Objects.requireNonNull(intConsumer);
        // Loops until hasNext is false, so an empty iterator calls the consumer zero times.
        while (ofInt.hasNext()) {
            intConsumer.accept(ofInt.nextInt());
        }
    }

    public static void forEachRemaining(PrimitiveIterator.OfInt ofInt, Consumer consumer) {
        // An IntConsumer is passed straight through; any other Consumer is wrapped in a method
        // reference, which boxes each int before accept.
        if (consumer instanceof IntConsumer) {
            ofInt.forEachRemaining((IntConsumer) consumer);
        } else {
            Objects.requireNonNull(consumer);
            ofInt.forEachRemaining((IntConsumer) consumer::accept);
        }
    }

    public static void forEachRemainingObject(PrimitiveIterator.OfInt ofInt, Object action) {
        // The action must be an IntConsumer, or the cast throws ClassCastException.
        ofInt.forEachRemaining((IntConsumer) action);
    }

    public static Integer nextBoxed(PrimitiveIterator.OfInt ofInt) {
        // The primitive from nextInt is autoboxed to Integer.
        return ofInt.nextInt();
    }

    public static Object nextObject(PrimitiveIterator.OfInt ofInt) {
        return ofInt.next();
    }
}
