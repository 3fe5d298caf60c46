/*
 * Checks that TaskDispatcher.execute blocks until a result carrying the task's name is set, and
 * that it returns a result set before execution began. When no result arrives, it returns a
 * TIMEOUT result after at least 4.9 s. Results are matched to tasks by name through the shared
 * singleton, so each test uses its own name.
 */
package lib.task.sync.core;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class TaskDispatcherTest {

    private static class Result implements TaskResult {
        final TaskStatus status;

        Result(TaskStatus status) {
            this.status = status;
        }

        @Override
        public TaskStatus getResult() {
            return status;
        }
    }

    /**
     * Runs start from onStart and builds a Result for any status the dispatcher asks for, such as
     * the timeout one.
     */
    private static class Task extends SyncTask<Result> {
        final Runnable start;

        Task(String name, Runnable start) {
            super(TaskDispatcher.getInstance(), name);
            this.start = start;
        }

        @Override
        public void onStart() {
            start.run();
        }

        @Override
        public Result createResult(TaskStatus status) {
            return new Result(status);
        }
    }

    @Test
    public void executeWaitsForResultFromAnotherThread() {
        final Result sent = new Result(TaskStatus.SUCCESS);
        // The result is set 300 ms later from another thread, so execute can only return it by
        // waiting.
        Task task = new Task("later", () -> new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            TaskDispatcher.getInstance().setResult("later", sent);
        }).start());

        assertSame(sent, TaskDispatcher.getInstance().execute(task));
        assertSame(sent, task.getResult());
    }

    @Test
    public void resultArrivingBeforeExecuteIsKept() {
        Result sent = new Result(TaskStatus.FAILURE);
        TaskDispatcher.getInstance().setResult("first", sent);

        assertSame(sent, TaskDispatcher.getInstance().execute(new Task("first", () -> { })));
    }

    @Test
    public void noResultEndsInTimeout() {
        long start = System.currentTimeMillis();
        Result result = TaskDispatcher.getInstance().execute(new Task("never", () -> { }));

        assertEquals(TaskStatus.TIMEOUT, result.getResult());
        assertEquals(false, result.getResult().isSuccess());
        // The elapsed time shows execute waited for its timeout instead of returning at once.
        assertEquals(true, System.currentTimeMillis() - start >= 4900);
    }
}
