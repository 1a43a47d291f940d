// Stand-in for the adapter of an object consumer to longs (app.core name): each long is boxed and handed on.
package app.core;

import com.smaato.sdk.core.util.LongConsumer;
import com.smaato.sdk.core.util.fi.Consumer;

final class LongConsumerAdapter implements LongConsumer {
    private final Consumer consumer;

    LongConsumerAdapter(Consumer consumer) {
        this.consumer = consumer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void accept(long value) {
        consumer.accept(value);
    }
}
