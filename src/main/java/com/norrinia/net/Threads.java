/*
 * Makes named threads, either one unstarted thread or a fixed pool whose workers are numbered in
 * creation order.
 */
package com.norrinia.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Named background threads, so a thread dump tells who is who. */
public final class Threads {
    private Threads() { }

    /** A fixed pool of n daemon threads named name-1 … name-n. */
    public static ExecutorService pool(final String name, int n) {
        // Shared by every worker the pool creates; incrementAndGet gives 1 first, and a replaced
        // worker gets the next number.
        final AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(n, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = create(r, name + "-" + count.incrementAndGet());
                // Daemon workers never keep the process alive.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** A named thread, not yet started. */
    public static Thread create(Runnable r, String name) {
        return new Thread(r, name);
    }
}
