/*
 * Runs room-statistics tasks one at a time on a single daemon thread named "room-stats", in
 * submission order and, for delayed tasks, in due order.
 */
package rtc.optional.voice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The serial thread the room statistics are kept on.
 */
public final class ThreadUtil {
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "room-stats");
        t.setDaemon(true);
        return t;
    });

    private ThreadUtil() {}

    public static void execute(Runnable task) {
        // Tasks are not wrapped in a logging guard. The scheduled executor keeps a task's
        // exception inside its internal future, so a failure goes unreported and the thread
        // carries on.
        EXECUTOR.execute(task);
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return EXECUTOR.schedule(task, delay, unit);
    }
}
