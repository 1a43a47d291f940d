package app.core;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ComparisonUtils extends ComparisonBase {
    /**
     * Both helpers forward to ComparisonsKt and add no behaviour of their own.
     */
    public static <T extends Comparable<?>> int compareValues(T comparable, T comparable2) {
        return ComparisonsKt.compareValues(comparable, comparable2);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return ComparisonsKt.naturalOrder();
    }
}
