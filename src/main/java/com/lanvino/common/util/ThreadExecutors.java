package com.lanvino.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where the app runs its work: the main thread, a single thread for light work, a pool for other
 * background work, and one background thread that has a Looper.
 */
public final class ThreadExecutors {

    private static final String TAG = "ThreadExecutors";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sLightWork = Executors.newSingleThreadExecutor(named("LightWork"));
    private static final ScheduledExecutorService sWork = Executors.newScheduledThreadPool(2, named("Work"));
    private static Handler sLooperHandler;

    private ThreadExecutors() {
    }

    private static ThreadFactory named(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Posts the runnable to the main thread; false when it could not be queued.
     */
    public static boolean scheduleForegroundWork(Runnable runnable) {
        return sMainHandler.post(runnable);
    }

    public static boolean scheduleForegroundWork(Runnable runnable, int delayMs) {
        return sMainHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Runs short background work, one job after another; false when it could not be queued.
     */
    public static boolean scheduleLightWork(Runnable runnable) {
        try {
            sLightWork.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Light work rejected", e);
            return false;
        }
    }

    public static void scheduleWork(Runnable runnable) {
        sWork.execute(runnable);
    }

    public static void scheduleWorkWithDelay(int delayMs, Runnable runnable) {
        sWork.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the runnable on a background thread that has a Looper, for APIs that need one.
     */
    public static void scheduleOnThreadWithLooper(Runnable runnable) {
        synchronized (ThreadExecutors.class) {
            if (sLooperHandler == null) {
                HandlerThread thread = new HandlerThread("LooperWork");
                thread.start();
                sLooperHandler = new Handler(thread.getLooper());
            }
        }
        sLooperHandler.post(runnable);
    }
}
