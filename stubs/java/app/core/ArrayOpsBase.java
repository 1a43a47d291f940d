// Stand-in for the base part of a Kotlin-style array facade (app.core name): plain Java array work.
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ArrayOpsBase {
    public static <T> Iterable<T> asIterable(T[] array) {
        return Arrays.asList(array);
    }

    public static <T> ArraySequence asSequence(T[] array) {
        return new ArraySequence<>(array);
    }

    public static <T> int lengthOf(T[] array) {
        return array.length;
    }

    public static <T> T getAt(T[] array, int i) {
        return array[i];
    }

    public static char firstChar(char[] chars) {
        return chars[0];
    }

    public static <T> T first(T[] array) {
        return array[0];
    }

    /** A read-only copy of the array as a list. */
    public static <T> List<T> toList(T[] array) {
        return Collections.unmodifiableList(toMutableList(array));
    }

    public static <T> List<T> toMutableList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
