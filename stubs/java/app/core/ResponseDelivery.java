// Stand-in for a request queue's delivery interface (app.core name): hands results and errors to requests.
package app.core;

public interface ResponseDelivery {
    void postResponse(Request<?, ?> request, Response<?> response);

    void postError(Request<?, ?> request, Throwable error);
}
