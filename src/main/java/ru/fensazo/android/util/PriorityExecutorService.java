/*
 * Runs tasks on a thread pool whose queue can be a PriorityBlockingQueue, which hands out queued
 * work in the natural order of its elements instead of arrival order. A prioritised callable is
 * wrapped twice. The FutureTask goes back to the caller, and the ComparableFutureTask around it
 * carries the priority and is what the pool runs. The static taskByFuture map links the two so
 * reducePriority can reach the queued wrapper, and afterExecute drops the link once the task has
 * run.
 */
package ru.fensazo.android.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutorService extends ThreadPoolExecutor {

    public PriorityExecutorService(int corePoolSize,
                                   int maximumPoolSize,
                                   long keepAliveTime,
                                   TimeUnit unit,
                                   BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public static PriorityExecutorService newFixedThreadPool(int threadsNumber) {
        return new PriorityExecutorService(threadsNumber, threadsNumber,
                0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /**
     * Static and shared by every instance. Synchronized, since pool threads remove the entries
     * of the tasks they have run.
     */
    public static Map taskByFuture = Collections.synchronizedMap(new HashMap());

    @Override
    public <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new FutureTask<T>(callable);
    }

    public <T> Future<T> submit(Callable<T> task, int priority) {
        if (task == null) {
            throw new NullPointerException();
        }
        RunnableFuture<T> ftask = newTaskFor(task);
        ComparableFutureTask<T> tmp = new ComparableFutureTask<T>(ftask, null, priority);
        taskByFuture.put(ftask, tmp);
        execute(tmp);

        return ftask;
    }

    /**
     * Adds 2 to the stored priority number and reports whether it did. Without tryHarder, any
     * registered task changes. With it, priority 1 is left alone and only values below 20 change,
     * so 19 becomes 21 but 20 returns false. Futures that were never registered, or whose tasks
     * have run, give false.
     */
    public static boolean reducePriority(Future<?> future, boolean tryHarder) {

        try {
            ComparableFutureTask<?> tmp = (ComparableFutureTask<?>) taskByFuture.get(future);
            if (tmp == null) {
                return false;
            }

            if (!tryHarder) {
                tmp.setPriority(tmp.getPriority() + 2);
                return true;
            } else {
                if (tmp.getPriority() == 1) {
                    return false;
                }

                if (tmp.getPriority() < 20) {
                    tmp.setPriority(tmp.getPriority() + 2);
                    return true;
                }
            }
        } catch (ClassCastException castException) {
            // ignore
        }

        return false;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Removed by value, since the map key is the inner FutureTask while r is the wrapper that
        // ran.
        taskByFuture.values().remove(r);
    }

    @Override
    public <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // Returns the submitted Runnable itself as the task, with no further wrapper.
        return (RunnableFuture<T>) runnable;
    }

    public Future<?> submit(Runnable task, int priority) {
        return super.submit(new ComparableFutureTask<Void>(task, null, priority));
    }
}
