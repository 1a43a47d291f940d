/*
 * Runs a unit of work either on the calling thread or on an executor, reporting progress and
 * outcome through a shared ProgressTracker. submit resets the tracker, marks it busy and records
 * the task type; in async mode it also sets total work from computeCost and hands runSafely to the
 * executor, otherwise it calls execute directly. execute wraps the subclass's doWork, marking the
 * tracker completed or failed and rethrowing any failure as a TaskException. Subclasses call
 * checkCancelled from doWork to stop early.
 */
package app.core;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public abstract class BackgroundTask<T>
{
    private boolean async;
    private ExecutorService executor;
    private ProgressTracker tracker;

    public BackgroundTask(BackgroundTask.Options options)
    {
        this.tracker = options.tracker;
        this.async = options.async;
        this.executor = options.executor;
    }

    private void runSafely(Object input)
    {
        try
        {
            // The unchecked cast holds because submit only ever passes its own T input into this
            // lambda.
            this.execute((T)input, this.tracker);
        }
        // the failure has already been reported to the tracker
        catch (TaskException ignored) {}
    }

    private void execute(T input, ProgressTracker progressTracker) throws TaskException
    {
        TaskException error;
        try
        {
            this.doWork(input, progressTracker);
            progressTracker.markCompleted();
        }
        catch (TaskException taskException)
        {
            // A TaskException, including the one thrown by checkCancelled from inside doWork, is
            // reported and rethrown unchanged.
            error = taskException;
            progressTracker.markFailed(taskException);
            throw error;
        }
        catch (Exception exception)
        {
            // Any other exception is reported to the tracker as-is, then wrapped so callers only
            // ever see a TaskException.
            progressTracker.markFailed(exception);
            error = new TaskException(exception);
            throw error;
        }
    }

    protected abstract long computeCost(T input) throws TaskException;

    protected abstract void doWork(T input, ProgressTracker tracker) throws IOException;

    protected void checkCancelled() throws TaskException
    {
        // Outcome and status are set before throwing; when called from doWork, execute then also
        // passes this exception to markFailed.
        if (this.tracker.isCancelRequested())
        {
            this.tracker.setOutcome(ProgressTracker.Outcome.CANCELLED);
            this.tracker.setStatus(ProgressTracker.Status.READY);
            throw new TaskException("Task cancelled", TaskException.Type.TASK_CANCELLED_EXCEPTION);
        }
    }

    protected abstract ProgressTracker.TaskType getTaskType();

    public void submit(T input) throws TaskException
    {
        this.tracker.reset();
        this.tracker.setStatus(ProgressTracker.Status.BUSY);
        this.tracker.setCurrentTask(this.getTaskType());
        if (this.async)
        {
            // Only the async path computes cost and sets total work; the synchronous path never
            // calls computeCost.
            long cost = this.computeCost(input);
            this.tracker.setTotalWork(cost);
            final BackgroundTask<T> task = this;
            Runnable runnable = () -> task.runSafely(input);
            this.executor.execute(runnable);
        }
        else
        {
            // Synchronous failures reach the caller after execute has already reported them to the
            // tracker.
            this.execute(input, this.tracker);
        }

    }

    public static class Options
    {
        private ExecutorService executor;
        private boolean async;
        private ProgressTracker tracker;

        public Options(ExecutorService executorService, boolean async, ProgressTracker tracker)
        {
            this.executor = executorService;
            this.async = async;
            this.tracker = tracker;
        }
    }
}
