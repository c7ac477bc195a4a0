/*
 * FutureTask that carries a mutable integer priority, so tasks can be ordered against each other,
 * for example in a priority queue of executor work. Both constructors set the priority when the
 * task is created.
 */
package ru.fensazo.android.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ComparableFutureTask<T> extends FutureTask<T> implements Comparable<ComparableFutureTask<T>> {

    public volatile int priority = 0;

    public ComparableFutureTask(Runnable runnable, T result, int priority) {
        super(runnable, result);
        this.priority = priority;
    }

     public ComparableFutureTask(Callable<T> callable, int priority) {
        super(callable);
        this.priority = priority;
    }

    @Override
    public int compareTo(ComparableFutureTask<T> another) {
        // Sorts in ascending order, so priority 1 comes before 5 and a priority queue yields lower
        // values first.
        return Integer.valueOf(this.priority).compareTo(another.priority);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
