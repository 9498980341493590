/*
 * Runs each added object's performOperation on one shared background thread, in the order add was
 * called, so reads never overlap. The result goes to updateViews on the main thread through a
 * Handler on the context's main looper. Only after that is the listener told, so it always sees
 * the views already updated.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads queued objects one after another on a single background thread, then applies each
 * result on the main thread and tells the listener. T is what the reads return.
 */
public class AsyncReadQueue<T>
{
    public interface AsyncQueueListener
    {
        public void onAsyncReadComplete(AsyncQueueableObject queueableObject);
    }

    /**
     * A single-thread executor keeps the queue first in, first out, so one slow read delays every
     * later one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler;
    private final AsyncQueueListener listener;

    public AsyncReadQueue(Context context, AsyncQueueListener listener)
    {
        this.mainHandler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    public void add(final AsyncQueueableObject queueableObject)
    {
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                // If this throws, the task ends before posting, so neither updateViews nor the
                // listener runs for that object.
                final Object result = queueableObject.performOperation();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        queueableObject.updateViews(result);
                        listener.onAsyncReadComplete(queueableObject);
                    }
                });
            }
        });
    }
}
