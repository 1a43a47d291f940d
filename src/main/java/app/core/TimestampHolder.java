/*
 * Serializable, mutable millisecond value whose string form is just the number.
 */
package app.core;

import java.io.Serializable;

public final class TimestampHolder implements Serializable {
    public long millis;

    @Override
    public String toString() {
        return String.valueOf(millis);
    }
}
