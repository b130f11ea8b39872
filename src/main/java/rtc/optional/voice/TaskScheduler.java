package rtc.optional.voice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The engine's serial "signaling" thread: tasks run one at a time in the order they were queued.
 * runAsync hands work to a pool off that thread.
 */
public final class TaskScheduler {

    private static volatile Thread worker;

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signaling");
        t.setDaemon(true);
        worker = t;
        return t;
    });

    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "signaling-async");
        t.setDaemon(true);
        return t;
    });

    private TaskScheduler() {}

    /** Runs inline when already on the signaling thread, else queues it. */
    public static void execute(Runnable task) {
        if (Thread.currentThread() == worker) {
            task.run();
        } else {
            post(task);
        }
    }

    public static void post(Runnable task) {
        EXECUTOR.execute(guard(task));
    }

    public static ScheduledFuture<?> postDelayed(Runnable task, long delay, TimeUnit unit) {
        return EXECUTOR.schedule(guard(task), delay, unit);
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return postDelayed(task, delay, unit);
    }

    public static void runAsync(Runnable task) {
        ASYNC.execute(guard(task));
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.error("TaskScheduler", "task failed", t);
            }
        };
    }
}
