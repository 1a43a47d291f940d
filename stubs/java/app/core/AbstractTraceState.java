// Stand-in for the base of a trace state (app.core name): a list of entries.
package app.core;

import java.util.List;

public abstract class AbstractTraceState {
    public abstract List<Object> getEntries();
}
