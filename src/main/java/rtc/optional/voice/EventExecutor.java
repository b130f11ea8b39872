/*
 * Runs tasks one at a time on a single background worker, or inline when the caller already is
 * that worker. post lazily builds a pool with at most one thread, and its idle worker ends after
 * ten seconds. The thread factory stores each new worker in instance, which isEventThread compares
 * against. shutdownExecutor stops the pool and clears it, so the next post builds a new one.
 */
package rtc.optional.voice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventExecutor extends Thread {

    private static final Logger LOGGER = Logger.getLogger(EventExecutor.class.getName());

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            // A replacement worker, created after an idle timeout or a failed task, overwrites
            // instance, so only the newest thread counts as the event thread.
            instance = new EventExecutor(r);
            instance.setName("EventThread");
            // The daemon flag is copied from whichever thread caused this worker to be created.
            instance.setDaemon(Thread.currentThread().isDaemon());
            return instance;
        }
    };

    private EventExecutor(Runnable runnable) {

        super(runnable);
    }


    private static EventExecutor instance;

    private static ThreadPoolExecutor executor;

    public static boolean isEventThread() {
        return Thread.currentThread() == instance;
    }

    public static void execute(Runnable runnable) {

        if (isEventThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static synchronized void post(Runnable runnable) {

        if (executor == null) {
            // With zero core threads the pool still starts one worker when a task is queued and
            // none is running. The unbounded queue keeps it at one thread, so tasks run in the
            // order they were posted.
            executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            executor.setThreadFactory(THREAD_FACTORY);
            executor.allowCoreThreadTimeOut(true);
        }
        ThreadPoolExecutor executor = EventExecutor.executor;
        if (executor != null) {

            boolean toRun = !executor.isShutdown() || !executor.isTerminated() || executor.isTerminating();
            if (toRun) {
                executor.execute(() -> {

                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Task threw exception", e);
                        // Rethrowing after logging ends this worker; the pool starts a fresh
                        // thread for later tasks.
                        throw e;
                    }
                });
            }
        }
    }

    public static synchronized void shutdownExecutor() {

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }


}
