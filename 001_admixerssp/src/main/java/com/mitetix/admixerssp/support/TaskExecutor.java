/*
 * Holds process-wide thread pools, each created on first request with double-checked locking. That
 * locking relies on the volatile fields so that other threads see a fully built pool. The fixed
 * pool has four threads. The network pool has twelve threads that end after 60 idle seconds and
 * queues extra tasks without limit. shutdownAll drops every pending handler callback and message,
 * interrupts pool threads through shutdownNow and clears the fields, so the next getter call
 * builds a fresh pool.
 */
package com.mitetix.admixerssp.support;

import android.os.Handler;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared background thread pools.
 */
public abstract class TaskExecutor {
    
    public static volatile ExecutorService poolFixed;
    public static volatile ThreadPoolExecutor poolNetwork;
    public static volatile ThreadPoolExecutor poolSchedule;
    public static volatile Handler handler;

    public static ExecutorService getFixedPool() {
        ExecutorService pool = poolFixed;
        if (pool == null) {
            synchronized (TaskExecutor.class) {
                pool = poolFixed;
                if (pool == null) {
                    poolFixed = pool = Executors.newFixedThreadPool(4);
                }
            }
        }
        return pool;
    }

    public static ExecutorService getNetworkPool() {
        ThreadPoolExecutor pool = poolNetwork;
        if (pool == null) {
            synchronized (TaskExecutor.class) {
                pool = poolNetwork;
                if (pool == null) {
                    // Core and maximum sizes are both 12, so with an unbounded queue the pool
                    // never grows past 12 threads. allowCoreThreadTimeOut lets even these core
                    // threads end when idle.
                    pool = new ThreadPoolExecutor(12, 12, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
                    pool.allowCoreThreadTimeOut(true);
                    poolNetwork = pool;
                }
            }
        }
        return pool;
    }

    /**
     * Shuts down all background executors and clears pending handler callbacks.
     */
    public static void shutdownAll() {
        AdMixerLog.d("TaskExecutor", "[LIFECYCLE] Shutting down background executors.");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        synchronized (TaskExecutor.class) {
            if (poolFixed != null) poolFixed.shutdownNow();
            poolFixed = null;
            
            if (poolNetwork != null) poolNetwork.shutdownNow();
            poolNetwork = null;
            
            if (poolSchedule != null) poolSchedule.shutdownNow();
            poolSchedule = null;
        }
    }

}
