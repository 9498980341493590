package com.braretro.chicagoblackhawkscheerleaders;

/**
 * A unit of work for AsyncReadQueue: the slow read runs off the main thread, and what it returns
 * is applied to the views on the main thread.
 */
public abstract class AsyncQueueableObject
{
    /** Runs on the queue's background thread. */
    public abstract Object performOperation();

    /** Runs on the main thread with what performOperation returned. */
    public abstract void updateViews(Object result);
}
