/*
 * Wraps a non-null list of trace-state entries and bases equals, hashCode and toString on that
 * list alone.
 */
package app.core;

import java.util.List;
import java.util.Objects;

final class TraceStateEntries extends AbstractTraceState
{
    private final List<Object> entries;

    TraceStateEntries(List<Object> entries)
    {
        Objects.requireNonNull(entries, "Null entries");
        this.entries = entries;
    }

    @Override
    public List<Object> getEntries()
    {
        return this.entries;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
        {
            return true;
        }
        else if (other instanceof AbstractTraceState)
        {
            AbstractTraceState traceState = (AbstractTraceState) other;
            return this.entries.equals(traceState.getEntries());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Derived only from the list, so objects equal by entries also share a hash code.
        return this.entries.hashCode() ^ 1000003;
    }

    @Override
    public String toString()
    {
        return "Tracestate{entries=" + this.entries + "}";
    }
}
