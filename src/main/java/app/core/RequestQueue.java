/*
 * Tracks active requests and hands them to a RequestDispatcher through pendingQueue, running at
 * most one request per non-empty tag at a time. The first request for a tag goes straight to
 * pendingQueue, and later ones wait in a per-tag PriorityQueue until onRequestFinished moves the
 * next one over. start2 must run before add, because add returns null while the queue is stopped.
 * Listeners hear of each add and finish along with the active count, and stop clears every
 * collection and resets the sequence.
 */
package app.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {
    private final AtomicInteger sequence = new AtomicInteger();
    private final Set<Request<?, ?>> activeRequests = new HashSet<>();
    private final PriorityBlockingQueue<Request<?, ?>> pendingQueue = new PriorityBlockingQueue<>();

    @SuppressWarnings("FieldCanBeLocal")
    private final Map<String, Queue<Request<?, ?>>> keyedQueues = new HashMap<>();
    private final List<RequestListener> listeners = new ArrayList<>();
    private boolean running = false;
    private final ResponseDelivery errorHandler;
    private RequestDispatcher dispatcher;
    private ExecutorService executor;

    public RequestQueue(@NonNull ResponseDelivery errorHandler) {
        this.errorHandler = errorHandler;
    }

    @SuppressWarnings("unchecked")
    private <I, O> Request<I, O> enqueueByKey(Request<I, O> request) {
        if (TextUtils.isEmpty(request.getTag())) pendingQueue.add((Request) request);
        else {
            synchronized (this.keyedQueues) {
                String key = request.getTag();
                if (this.keyedQueues.containsKey(key)) {
                    @SuppressWarnings("unchecked") Queue<Request<I, O>> qq = (Queue) keyedQueues.get(
                        key
                    );
                    // The waiting queue is created lazily, on the second request for a tag.
                    if (qq == null) qq = new PriorityQueue<>();
                    qq.add(request);
                    this.keyedQueues.put(key, (Queue) qq);
                } else {
                    this.keyedQueues.put(key, null);
                    pendingQueue.add((Request) request);
                }
            }
        }
        return request;
    }

    private int nextSequence() {
        return sequence.incrementAndGet();
    }

    /**
     * Adds a request to the queue.
     * @return the request, or null when the queue is not running
     */
    public <I, O> Request<I, O> add(@NonNull Request<I, O> request) {
        if (!running) return null;
        request.setRequestQueue(this);
        // Sequence numbers start at 1 after each stop, since stop resets the counter to 0.
        request.setSequence(nextSequence());
        synchronized (activeRequests) {
            activeRequests.add(request);
        }
        synchronized (listeners) {
            for (RequestListener<I, O> listener : listeners) {
                // The count already includes this request, because it was added to activeRequests
                // just above.
                listener.onAdded(request, getActiveCount());
            }
        }
        return enqueueByKey(request);
    }

    /**
     * Adds a listener that is told when requests are added or finished.
     */
    public <I, O> void addListener(RequestListener<I, O> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Subclasses may override this to supply their own executor; by default it is a cached pool
     * with threads created on demand.
     */
    protected ExecutorService createExecutor() {
        return Executors.newCachedThreadPool();
    }

    /**
     * Called when a request has finished; queues the next request waiting under the same tag.
     */
    <I, O> void onRequestFinished(Request<I, O> request) {
        Request<?, ?> nextInQueue = null;
        synchronized (activeRequests) {
            activeRequests.remove(request);
        }
        synchronized (listeners) {
            for (RequestListener<I, O> listener : listeners) {
                // Here the count no longer includes the finished request.
                listener.onFinished(request, getActiveCount());
            }
        }
        if (TextUtils.isEmpty(request.getTag())) return;
        synchronized (keyedQueues) {
            String key = request.getTag();
            Queue<Request<?, ?>> queue = keyedQueues.get(key);
            // Removing the key lets the next request with this tag bypass the waiting queue.
            if (queue == null || queue.isEmpty()) keyedQueues.remove(key);
            else {
                nextInQueue = queue.poll();
                pendingQueue.add(nextInQueue);
            }
        }
    }

    public List<Request<?, ?>> getAllRequests() {
        return filterRequests(
            new RequestFilter() {
                @Override
                public boolean matches(Request<?, ?> request) {
                    return true;
                }
            }
        );
    }

    public List<Request<?, ?>> filterRequests(RequestFilter requestFilter) {
        // Builds a new list under the lock, so callers get a snapshot of the matches.
        List<Request<?, ?>> result = new LinkedList<>();
        synchronized (activeRequests) {
            for (Request<?, ?> activeRequest : activeRequests) {
                if (requestFilter.matches(activeRequest)) result.add(activeRequest);
            }
            return result;
        }
    }

    public List<Request<?, ?>> getRequestsByTag(final String tag) {
        return filterRequests(
            new RequestFilter() {
                @Override
                public boolean matches(Request<?, ?> request) {
                    return TextUtils.equals(request.getTag(), tag);
                }
            }
        );
    }

    public int getActiveCount() {
        return activeRequests.size();
    }

    /**
     * Stops any previous dispatcher and executor first, so a restart drops all queued and tracked
     * requests. If setup throws, stop runs again and running stays false.
     */
    public synchronized void start2() {
        stop();
        try {
            executor = createExecutor();
            dispatcher = new RequestDispatcher(pendingQueue, executor, errorHandler);
            dispatcher.start();
            running = true;
        } catch (Throwable t) {
            stop();
        }
    }

    public synchronized void stop() {
        // Clearing running first makes add return null while teardown proceeds.
        running = false;
        if (dispatcher != null) dispatcher.quit();
        if (executor != null) executor.shutdownNow();
        synchronized (activeRequests) {
            activeRequests.clear();
            pendingQueue.clear();
            // keyedQueues is locked inside activeRequests here, while enqueueByKey locks
            // keyedQueues alone.
            synchronized (keyedQueues) {
                keyedQueues.clear();
            }
            sequence.set(0);
        }
    }

    public interface RequestFilter {
        boolean matches(Request<?, ?> request);
    }

    public interface RequestListener<I, O> {
        void onAdded(Request<I, O> request, int count);

        void onFinished(Request<I, O> request, int count);
    }
}
