// Stand-in for a request queue's dispatcher thread (app.core name): takes requests in order, runs each on the
// executor and posts its result or error to the delivery.
package app.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

public class RequestDispatcher extends Thread {
    private final BlockingQueue<Request<?, ?>> queue;
    private final ExecutorService executor;
    private final ResponseDelivery delivery;
    private volatile boolean quit;

    public RequestDispatcher(BlockingQueue<Request<?, ?>> queue, ExecutorService executor, ResponseDelivery delivery) {
        this.queue = queue;
        this.executor = executor;
        this.delivery = delivery;
    }

    public void quit() {
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!quit) {
            Request<?, ?> request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                continue;
            }
            executor.execute(() -> {
                try {
                    delivery.postResponse(request, Response.success(request.perform()));
                } catch (Throwable error) {
                    delivery.postError(request, error);
                }
            });
        }
    }
}
