/*
 * A ThreadPoolExecutor fixed at the given thread count, whose threads are daemons named after the
 * pool and numbered from 1.
 */
package com.draratix.android.sdk.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of named daemon threads with an unbounded queue.
 */
public class BaseThreadPoolExecutor extends ThreadPoolExecutor {

    protected BaseThreadPoolExecutor(final String threadName, final int threads) {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // threads and queues tasks rather than rejecting them. threads must be at least 1, or the
        // constructor throws IllegalArgumentException.
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        // The counter belongs to this pool's factory and gives names such as
                        // name-1 and name-2; daemon threads don't keep the VM from exiting.
                        Thread thread = new Thread(runnable, threadName + "-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    public static ExecutorService newFixedThreadPool(String threadName, int threads) {
        return new BaseThreadPoolExecutor(threadName, threads);
    }
}
