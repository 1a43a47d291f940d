/*
 * Model holding a single mutable integer count, exposed through a getter and a setter.
 */
package app.core;

public class CounterState extends BaseModel{
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTitle(String title) {
    }
}
