// Stand-in for a zip library's progress monitor (app.core name): keeps the state, work and outcome of one task.
package app.core;

public class ProgressTracker implements ProgressListener {
    public enum Status { READY, BUSY }

    public enum Outcome { SUCCESS, ERROR, CANCELLED }

    public enum TaskType { NONE, EXTRACT_ENTRY }

    private Status status = Status.READY;
    private Outcome outcome;
    private TaskType currentTask = TaskType.NONE;
    private long totalWork;
    private long workCompleted;
    private Exception exception;
    private boolean cancelRequested;

    public void reset() {
        status = Status.READY;
        outcome = null;
        currentTask = TaskType.NONE;
        totalWork = 0;
        workCompleted = 0;
        exception = null;
        cancelRequested = false;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public void setCurrentTask(TaskType currentTask) {
        this.currentTask = currentTask;
    }

    public void setTotalWork(long totalWork) {
        this.totalWork = totalWork;
    }

    @Override
    public void advance(long workDone) {
        workCompleted += workDone;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void markCompleted() {
        outcome = Outcome.SUCCESS;
        currentTask = TaskType.NONE;
        status = Status.READY;
    }

    /** A cancelled task keeps its CANCELLED outcome. */
    public void markFailed(Exception exception) {
        if (outcome != Outcome.CANCELLED) {
            outcome = Outcome.ERROR;
        }
        this.exception = exception;
        currentTask = TaskType.NONE;
        status = Status.READY;
    }
}
