package lib.task.sync.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs SyncTasks by name: execute blocks until setResult(name, result) arrives from another thread.
 * A result set before execute waits is kept and taken at once. Without a result within the
 * timeout the task ends with createResult(TIMEOUT), so a worker that needs the waiting thread
 * (a listener posted to its Looper) cannot block it for good.
 */
public class TaskDispatcher {
    private static final TaskDispatcher instance = new TaskDispatcher();
    private static final long TIMEOUT_MILLIS = 5000;

    private final Map<String, TaskResult> results = new HashMap<>();

    public static TaskDispatcher getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <R extends TaskResult> R execute(SyncTask<R> task) {
        task.onStart();
        R result;
        synchronized (results) {
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            long left;
            while (!results.containsKey(task.getName()) && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    results.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            result = (R) results.remove(task.getName());
        }
        if (result == null) {
            result = task.createResult(TaskStatus.TIMEOUT);
        }
        task.setResult(result);
        return result;
    }

    public void setResult(String name, TaskResult result) {
        synchronized (results) {
            results.put(name, result);
            results.notifyAll();
        }
    }
}
