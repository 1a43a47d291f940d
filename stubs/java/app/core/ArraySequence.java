// Stand-in for a Kotlin-style sequence over an array (app.core name): iterates the array.
package app.core;

import java.util.Arrays;
import java.util.Iterator;

public final class ArraySequence<T> implements Iterable<T> {
    private final T[] array;

    public ArraySequence(T[] array) {
        this.array = array;
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(array).iterator();
    }
}
