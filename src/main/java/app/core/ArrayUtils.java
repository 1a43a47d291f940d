/*
 * Gives Java code static access to Kotlin array helpers over generic, byte, char and int arrays:
 * read-only views, fresh copies, in-place fills, element lookups and list conversions.
 */
package app.core;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.sequences.Sequence;

/**
 * Static facade: every method forwards its arguments to ArraysKt, ArrayOpsCore or ArrayOpsBase and returns
 * that result, so bounds checks, null handling and copying all come from those classes.
 */
public final class ArrayUtils extends ArrayOpsBase {
    /**
     * Kotlin's asList returns a list backed by the array itself, so later writes to the array show
     * through it; toList and toMutableList below copy instead.
     */
    public static <T> List<T> asList(T[] array) {
        return ArraysKt.asList(array);
    }

    /**
     * Calls copyInto, whose arguments are destination offset, start and end in that order, and
     * returns output; with i=2, i2=0, i3=3, input[0..2] lands in output[2..4].
     */
    public static byte[] applyCipher(byte[] input, byte[] output, int i, int i2, int i3) {
        return ArraysKt.copyInto(input, output, i, i2, i3);
    }

    public static byte[] applyCipherWithMode(byte[] input, byte[] output, int i, int i2, int i3, int i4, Object marker) {
        return ArrayOpsCore.applyCipherWithMode(input, output, i, i2, i3, i4, marker);
    }

    public static byte[] copyBytes(byte[] bytes, int i, int i2) {
        // Returns a new array holding indices i up to but not including i2; Kotlin throws
        // IndexOutOfBoundsException when the range leaves the array and IllegalArgumentException
        // when i > i2.
        return ArraysKt.copyOfRange(bytes, i, i2);
    }

    public static <T> T[] copyArray(T[] array, int i, int i2) {
        return ArraysKt.copyOfRange(array, i, i2);
    }

    /**
     * Overwrites indices i up to i2 exclusive in place; with i equal to i2 nothing changes.
     */
    public static <T> void fillArray(T[] array, T value, int i, int i2) {
        ArraysKt.fill(array, value, i, i2);
    }

    public static void arrayCopy(int[] array, int i, int i2, int i3, int i4, Object marker) {
        ArrayOpsCore.arrayCopy(array, i, i2, i3, i4, marker);
    }

    public static void arrayCopyObjects(Object[] array, Object value, int i, int i2, int i3, Object marker) {
        ArrayOpsCore.arrayCopyObjects(array, value, i, i2, i3, marker);
    }

    public static <T> Iterable<T> asIterable(T[] array) {
        return ArraysKt.asIterable(array);
    }

    public static <T> Sequence asSequence(T[] array) {
        return ArraysKt.asSequence(array);
    }

    public static <T> int lengthOf(T[] array) {
        return ArrayOpsBase.lengthOf(array);
    }

    public static <T> T getAt(T[] array, int i) {
        return ArrayOpsBase.getAt(array, i);
    }

    public static char firstChar(char[] chars) {
        // Kotlin's first throws NoSuchElementException on an empty array, here and in first below.
        return ArraysKt.first(chars);
    }

    public static <T> T first(T[] array) {
        return ArraysKt.first(array);
    }

    public static <T> List<T> toList(T[] array) {
        return ArraysKt.toList(array);
    }

    /**
     * Unlike toList, the result is always a new list that may be resized without touching the
     * array.
     */
    public static <T> List<T> toMutableList(T[] array) {
        return ArraysKt.toMutableList(array);
    }
}
