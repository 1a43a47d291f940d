// Stand-in for the checks of a generated value class (app.core name): a null argument fails with the message.
package app.core;

public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }
}
