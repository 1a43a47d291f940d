// Stand-in for the core part of a Kotlin-style comparison facade (app.core name): plain Java comparisons.
package app.core;

import java.util.Comparator;

public final class ComparatorsCore {
    private ComparatorsCore() {
    }

    /** Compares two values, null coming before any other value. */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<?>> int compareValues(T a, T b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    public static <T extends Comparable<? super T>> Comparator<T> naturalOrder() {
        return Comparator.naturalOrder();
    }
}
