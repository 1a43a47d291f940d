// Stand-in for the core part of a Kotlin-style array facade (app.core name): plain Java array work. The forms
// with a mask and a marker take an index's default where the mask has its bit set.
package app.core;

import java.util.Arrays;
import java.util.List;

public final class ArrayOpsCore {
    private ArrayOpsCore() {
    }

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }

    /** Copies input[start, end) into output at offset and returns output. */
    public static byte[] applyCipher(byte[] input, byte[] output, int offset, int start, int end) {
        System.arraycopy(input, start, output, offset, end - start);
        return output;
    }

    /** applyCipher with defaults: offset 0 (mask bit 1), start 0 (bit 2), end the input length (bit 4). */
    public static byte[] applyCipherWithMode(byte[] input, byte[] output, int offset, int start, int end, int mask, Object marker) {
        return applyCipher(input, output, (mask & 1) != 0 ? 0 : offset, (mask & 2) != 0 ? 0 : start, (mask & 4) != 0 ? input.length : end);
    }

    public static byte[] copyBytes(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static <T> T[] copyArray(T[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    public static <T> void fillArray(T[] array, T value, int from, int to) {
        Arrays.fill(array, from, to, value);
    }

    /** Fills array[from, to) with value; from defaults to 0 (mask bit 2), to to the length (bit 4). */
    public static void arrayCopy(int[] array, int value, int from, int to, int mask, Object marker) {
        Arrays.fill(array, (mask & 2) != 0 ? 0 : from, (mask & 4) != 0 ? array.length : to, value);
    }

    /** Fills array[from, to) with value; from defaults to 0 (mask bit 2), to to the length (bit 4). */
    public static void arrayCopyObjects(Object[] array, Object value, int from, int to, int mask, Object marker) {
        Arrays.fill(array, (mask & 2) != 0 ? 0 : from, (mask & 4) != 0 ? array.length : to, value);
    }
}
