/*
 * Mutable model holding an index, a timestamp and a length, set and read only through plain
 * accessors that do no range checks.
 */
package app.core;

public class ProgressState extends BaseModel {
    private int index;
    private long timestamp;
    private int length;

    public int getIndex() {
        return this.index;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getLength() {
        return this.length;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
