// Stand-in for the core part of a Kotlin-style array facade (app.core name): Kotlin's own forms with a mask and a
// marker are synthetic, which Java can't call, so they stand here; they take an index's default where the mask has
// its bit set.
package app.core;

import kotlin.collections.ArraysKt;

public final class ArrayOpsCore {
    private ArrayOpsCore() {
    }

    /** ArraysKt.copyInto with defaults: offset 0 (mask bit 1), start 0 (bit 2), end the input length (bit 4). */
    public static byte[] applyCipherWithMode(byte[] input, byte[] output, int offset, int start, int end, int mask, Object marker) {
        return ArraysKt.copyInto(input, output, (mask & 1) != 0 ? 0 : offset, (mask & 2) != 0 ? 0 : start, (mask & 4) != 0 ? input.length : end);
    }

    /** ArraysKt.fill of array[from, to) with value; from defaults to 0 (mask bit 2), to to the length (bit 4). */
    public static void arrayCopy(int[] array, int value, int from, int to, int mask, Object marker) {
        ArraysKt.fill(array, value, (mask & 2) != 0 ? 0 : from, (mask & 4) != 0 ? array.length : to);
    }

    /** ArraysKt.fill of array[from, to) with value; from defaults to 0 (mask bit 2), to to the length (bit 4). */
    public static void arrayCopyObjects(Object[] array, Object value, int from, int to, int mask, Object marker) {
        ArraysKt.fill(array, value, (mask & 2) != 0 ? 0 : from, (mask & 4) != 0 ? array.length : to);
    }
}
