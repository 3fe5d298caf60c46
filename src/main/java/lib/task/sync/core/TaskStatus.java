package lib.task.sync.core;

/**
 * Outcome of a SyncTask: SUCCESS, FAILURE (the worker reported it) or TIMEOUT (no result came).
 */
public enum TaskStatus {
    SUCCESS, FAILURE, TIMEOUT;

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
