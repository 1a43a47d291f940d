// Stand-in for a request queue's response (app.core name): a result or an error.
package app.core;

public class Response<T> {
    public final T result;
    public final Throwable error;

    private Response(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Response<T> success(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> fromError(Throwable error) {
        return new Response<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
