package com.intel.console.server.infrastructure;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of the console's background jobs.
 */
public class ConsoleThreadPoolExecutor extends ThreadPoolExecutor {

    private ConsoleThreadPoolExecutor(int poolSize, long keepAliveMillis) {
        super(poolSize, poolSize, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * A pool of at most poolSize threads whose idle threads end after keepAliveMillis ms, so an
     * unused pool holds no threads; extra tasks wait in an unbounded queue.
     */
    public static ConsoleThreadPoolExecutor newFixedShrinkableThreadPool(int poolSize, int keepAliveMillis) {
        ConsoleThreadPoolExecutor executor = new ConsoleThreadPoolExecutor(poolSize, keepAliveMillis);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
