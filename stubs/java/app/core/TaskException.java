// Stand-in for a zip library's exception (app.core name): an IOException with a type.
package app.core;

import java.io.IOException;

public class TaskException extends IOException {
    public enum Type { UNKNOWN, TASK_CANCELLED_EXCEPTION }

    private final Type type;

    public TaskException(Exception cause) {
        super(cause);
        this.type = Type.UNKNOWN;
    }

    public TaskException(String message, Type type) {
        super(message);
        this.type = type;
    }
}
