// Stand-in for the argument checks of a generated config class (app.core name): hands on to Checks.
package app.core;

public final class ArgChecks {
    private ArgChecks() {
    }

    public static <T> T checkNotNull(T value, Object message) {
        return Checks.checkNotNull(value, message);
    }
}
