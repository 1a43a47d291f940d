// Stand-in for the chained long consumer of LongConsumers.andThen (app.core name): the first, then the second.
package app.core;

import com.smaato.sdk.core.util.LongConsumer;

final class AndThenConsumer implements LongConsumer {
    private final LongConsumer first;
    private final LongConsumer second;

    AndThenConsumer(LongConsumer first, LongConsumer second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(long value) {
        LongConsumers.acceptBoth(first, second, value);
    }
}
