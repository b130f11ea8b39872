/*
 * Lazily created singleton that sends every execute call through one static SerialExecutor. That
 * executor hands tasks one at a time to a shared ThreadPoolExecutor, so tasks run in submission
 * order, each after the previous one finishes. The pool is built in the private constructor and
 * stored in the static executor field, so getInstance must have run before SerialExecutor
 * schedules anything.
 */
package rtc.optional.voice;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskProcessor {
    private static final String TAG = "Processor";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 processors the core size is 6 and the max is 9; with 2, core is max(1, 0) = 1 and the
     * max is 3.
     */
    private static final int CORE_POOL_SIZE = Math.max(1, CPU_COUNT - 2);
    private static final int MAX_POOL_SIZE = CPU_COUNT + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;
    /**
     * Bounded at 128 waiting tasks; core threads also time out after 30 idle seconds because of
     * allowCoreThreadTimeOut.
     */
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<>(128);
    public static Executor executor;
    public static Executor serialExecutor = new SerialExecutor();

    private static volatile TaskProcessor instance = null;

    public static TaskProcessor getInstance() {
        if (instance == null) {
            synchronized (TaskProcessor.class) {
                if (instance == null) {
                    instance = new TaskProcessor();
                }
            }
        }
        return instance;
    }

    private TaskProcessor() {
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, WORK_QUEUE);
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;
    }

    public synchronized void execute(final Runnable runnable) {
        serialExecutor.execute(runnable);
    }

    // Runs queued tasks one after another on the shared thread pool.
    static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        Runnable active;

        private SerialExecutor() {
        }

        @Override
        public synchronized void execute(final Runnable r) {
            // scheduleNext sits in finally, so a task that throws still lets the next one start.
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A new chain starts only when idle; otherwise the running task picks up the next one
            // when it finishes.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // active becomes null when the queue empties, which the next execute checks to restart
            // the chain.
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }
    }
}
