package com.dorbevia.omnomofficial;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ThreadUtils {
    public static ScheduledExecutorService generateScheduledExecutorService(final int threadCount) {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(threadCount);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    // Work already scheduled still runs after shutdown; the threads end once it has run or its future is cancelled
    public static void addSafeShutdownHandling(final ScheduledExecutorService executor, final ScheduledFuture<?> future) {
        executor.shutdown();
    }
}
