/*
 * Counts errors passed to handleError and rethrows the error once the count goes past the
 * configured maximum.
 */
package app.core;

public class RetryPolicy implements ErrorHandler {
    private int attempts;
    private final int maxAttempts;

    public RetryPolicy() {
        this(0);
    }

    @Override
    public void handleError(Throwable error) throws Throwable {
        this.attempts++;
        if (!shouldRetry()) {
            throw error;
        }
    }

    public RetryPolicy(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    protected boolean shouldRetry() {
        // With maxAttempts 2 the first two errors are absorbed and the third is rethrown; the
        // default of 0 rethrows the first. The count never resets.
        return this.attempts <= this.maxAttempts;
    }
}
