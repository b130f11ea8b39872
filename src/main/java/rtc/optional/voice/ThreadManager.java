/*
 * Owns the media threads: a serial work executor, a serial callback executor, a cached pool and a
 * lazily created Handler on the Android main looper. Each serial executor records its thread in a
 * one-element array when its factory creates it. This lets the run methods see that the caller is
 * already on that thread and run the task inline instead of queueing it behind itself. Tasks
 * passed through guard have any throwable logged instead of letting it escape to the executor.
 */
package rtc.optional.voice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The media side's threads: a serial work thread (not the signaling thread of TaskScheduler), a
 * serial callback thread, the UI thread and a pool. A task posted to a serial thread from that same
 * thread runs at once.
 */
public final class ThreadManager {
    /**
     * One-element arrays let the factory lambda record the thread it creates. holder[0] stays null
     * until the executor starts its first task, so calls made before then always queue.
     */
    private static final Thread[] WORK_THREAD = new Thread[1];
    private static final Thread[] CALLBACK_THREAD = new Thread[1];
    private static final ScheduledExecutorService WORK = serial("media-work", WORK_THREAD);
    private static final ScheduledExecutorService CALLBACK = serial("media-callback", CALLBACK_THREAD);
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> daemon(r, "media-async"));
    private static volatile Handler uiHandler;

    private ThreadManager() {}

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static ScheduledExecutorService serial(String name, Thread[] holder) {
        return Executors.newSingleThreadScheduledExecutor(r -> holder[0] = daemon(r, name));
    }

    private static boolean on(Thread[] holder) {
        return Thread.currentThread() == holder[0];
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.error("ThreadManager", "task failed", t);
            }
        };
    }

    public static void runOnWorkThread(Runnable task) {
        // Running inline keeps a task posted from inside a work task from waiting on the queue.
        // Such nested tasks run ahead of tasks that were queued earlier.
        if (on(WORK_THREAD)) {
            task.run();
        } else {
            WORK.execute(guard(task));
        }
    }

    public static Future<?> submitOnWorkThread(Runnable task) {
        // On the work thread the task runs now and a completed future is returned, so waiting on
        // it cannot deadlock. An exception then reaches the caller directly instead of being held
        // in the future.
        if (on(WORK_THREAD)) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        return WORK.submit(task);
    }

    public static void runOnCallbackThread(Runnable task) {
        if (on(CALLBACK_THREAD)) {
            task.run();
        } else {
            CALLBACK.execute(guard(task));
        }
    }

    public static void scheduleOnCallbackThread(Runnable task, long delay, TimeUnit unit) {
        // Delayed tasks always queue, even when called from the callback thread.
        CALLBACK.schedule(guard(task), delay, unit);
    }

    public static void runOnUiThread(Runnable task) {
        // The check uses the main looper rather than a thread holder. Tasks posted to the handler
        // are not wrapped by guard.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            ui().post(task);
        }
    }

    public static void scheduleOnUiThread(Runnable task, long delay, TimeUnit unit) {
        ui().postDelayed(task, unit.toMillis(delay));
    }

    public static void runAsync(Runnable task) {
        ASYNC.execute(guard(task));
    }

    private static Handler ui() {
        // Creation is not locked, so racing threads may each build a Handler. All of them are
        // bound to the main looper, so posts still land on one thread.
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }
}
