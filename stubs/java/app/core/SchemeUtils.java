// Stand-in for the scheme check of the ad image loader (app.core name): schemes match without regard to case.
package app.core;

public final class SchemeUtils {
    private SchemeUtils() {
    }

    public static boolean matches(String scheme, String expected) {
        return scheme != null && scheme.equalsIgnoreCase(expected);
    }
}
