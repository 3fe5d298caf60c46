package lib.task.sync.core;

/**
 * A named piece of work whose result arrives from another thread through
 * TaskDispatcher.setResult(name, result); TaskDispatcher.execute waits for it.
 */
public abstract class SyncTask<R extends TaskResult> {
    private final TaskDispatcher dispatcher;
    private final String name;
    private R result;

    public SyncTask(TaskDispatcher dispatcher, String name) {
        this.dispatcher = dispatcher;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public TaskDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs on the calling thread right before execute starts waiting.
     */
    public void onStart() {
    }

    /**
     * Builds the result for a status the task did not get from its worker (a timeout).
     */
    public abstract R createResult(TaskStatus status);

    public R getResult() {
        return result;
    }

    void setResult(R result) {
        this.result = result;
    }
}
