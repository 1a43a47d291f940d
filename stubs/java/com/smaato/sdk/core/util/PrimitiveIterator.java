// Stand-in for Smaato SDK's primitive iterators (ad SDK): iterators of longs and ints that hand each value to a
// consumer.
package com.smaato.sdk.core.util;

import java.util.Iterator;

public interface PrimitiveIterator<T> extends Iterator<T> {
    interface OfLong extends PrimitiveIterator<Long> {
        long nextLong();

        default void forEachRemaining(LongConsumer action) {
            while (hasNext()) {
                action.accept(nextLong());
            }
        }

        @Override
        default Long next() {
            return nextLong();
        }
    }

    interface OfInt extends PrimitiveIterator<Integer> {
        int nextInt();

        default void forEachRemaining(IntConsumer action) {
            while (hasNext()) {
                action.accept(nextInt());
            }
        }

        @Override
        default Integer next() {
            return nextInt();
        }
    }
}
