package app.core;

import android.os.Handler;

import java.util.concurrent.Executor;

public class CallbackDispatcher implements ResponseDelivery {
    /** Used for posting responses, typically to the main thread. */
    private final Executor mainExecutor;

    /**
     * Creates a new response delivery interface.
     * @param handler {@link Handler} to post responses on
     */
    public CallbackDispatcher(final Handler handler) {
        // Make an Executor that just wraps the handler.
        mainExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    @Override
    public void postError(final Request<?, ?> request, Throwable error) {
        Response response = Response.fromError(error);
        mainExecutor.execute(new DeliveryTask(request, response, null));
    }

    @Override
    public void postResponse(Request<?, ?> request, Response<?> response) {
        deliverResponse(request, response, null);
    }

    @SuppressWarnings("rawtypes")
    public void deliverResponse(Request<?, ?> request, Response<?> response, Runnable runnable) {
        mainExecutor.execute(new DeliveryTask(request, response, runnable));
    }

    /**
     * A Runnable used for delivering a response or an error to its request.
     */
    @SuppressWarnings("rawtypes")
    private class DeliveryTask implements Runnable {
        private final Request request;
        private final Response response;
        private final Runnable callback;

        public DeliveryTask(Request request, Response response, Runnable callback) {
            this.request = request;
            this.response = response;
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // If this request has been canceled, don't deliver.
            if (request.isCanceled()) {
                request.finish();
                return;
            }

            // Deliver a normal response or error, depending.
            if (response.isSuccess()) {
                request.markDelivered();
                request.deliverResponse(response.result);
            } else {
                request.deliverError(response.error);
            }

            request.finish();

            // If we have been provided a post-delivery runnable, run it.
            if (callback != null) {
                callback.run();
            }
        }
    }
}
