// Stand-in for a request queue's request (app.core name): turns its input into an output on the queue's executor
// and is told of the result; requests run in the order they were added.
package app.core;

public abstract class Request<I, O> implements Comparable<Request<?, ?>> {
    private final String tag;
    private final I input;
    private RequestQueue requestQueue;
    private int sequence;
    private boolean canceled;
    private boolean delivered;

    public Request(String tag, I input) {
        this.tag = tag;
        this.input = input;
    }

    /** Does the work of the request; runs on the queue's executor. */
    protected abstract O perform(I input) throws Throwable;

    protected abstract void deliverResponse(O response);

    protected abstract void deliverError(Throwable error);

    O perform() throws Throwable {
        return perform(input);
    }

    public String getTag() {
        return tag;
    }

    void setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    void markDelivered() {
        delivered = true;
    }

    /** Tells the queue that this request is done, so the next one under its tag can run. */
    void finish() {
        if (requestQueue != null) {
            requestQueue.onRequestFinished(this);
        }
    }

    @Override
    public int compareTo(Request<?, ?> other) {
        return Integer.compare(sequence, other.sequence);
    }
}
