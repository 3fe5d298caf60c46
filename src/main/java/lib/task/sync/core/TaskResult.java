package lib.task.sync.core;

/**
 * What a SyncTask ends with; the worker hands it to TaskDispatcher.setResult.
 */
public interface TaskResult {
    TaskStatus getResult();
}
