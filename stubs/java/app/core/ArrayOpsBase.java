// Stand-in for the base part of a Kotlin-style array facade (app.core name): the class ArrayUtils extends, since
// Kotlin's own part is not public; it keeps only the forms that kotlin-stdlib has under no name of the same meaning.
package app.core;

public class ArrayOpsBase {
    public static <T> int lengthOf(T[] array) {
        return array.length;
    }

    public static <T> T getAt(T[] array, int i) {
        return array[i];
    }
}
