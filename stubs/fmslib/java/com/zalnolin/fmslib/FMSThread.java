/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): a
 * worker thread that can be cancelled.
 */
package com.zalnolin.fmslib;

/**
 * A thread whose cancellation is cooperative: {@link #cancel()} only marks it, and the running
 * body asks {@link #isCurrentThreadCancelled()} to stop early.
 */
public class FMSThread extends Thread {

    private volatile boolean cancelled;

    public FMSThread(Runnable runnable) {
        super(runnable);
    }

    /**
     * Marks this thread as cancelled.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * True when the calling thread is an FMSThread that was cancelled.
     */
    public static boolean isCurrentThreadCancelled() {
        Thread current = Thread.currentThread();
        return current instanceof FMSThread && ((FMSThread) current).cancelled;
    }
}
