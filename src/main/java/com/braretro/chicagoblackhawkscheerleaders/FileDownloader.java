/*
 * Downloads the large photos of a list of objects one at a time on a single background thread,
 * saving each under the root folder through FileUtils and posting a success or error callback per
 * object to the main thread. The list is copied and consumed from the front, so each object is
 * tried at most once across all runs. stop() sets a volatile flag that the loop checks between
 * files, and execute() clears it and queues a run that continues with what is left. Only the run
 * that empties the list reports the overall outcome: all failed when no download has ever
 * succeeded, else all completed.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each object's large photo into the root folder, one after another off the main
 * thread. stop() ends a run after the file in progress; a later execute() goes on with the
 * objects that remain. The listener is called on the main thread.
 */
public class FileDownloader
{
    public static final String LOG_PREFIX = "FileDownloader";

    public interface FileDownloaderListener
    {
        public void onDownloadCompleted(DownloadableObject downloadableObject);

        public void onDownloadError(DownloadableObject downloadableObject);

        public void onAllDownloadsFailed(String message);

        public void onAllDownloadsCompleted();
    }

    private final Context context;
    private final FileDownloaderListener listener;
    private final File rootDirectory;
    private final ArrayList<DownloadableObject> remainingObjects;
    private final Handler mainHandler;
    // One thread, so a run started in onRestart waits for the file a stopped run is finishing.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because stop() and execute() write it on the caller's thread while the loop reads
     * it on the worker thread.
     */
    private volatile boolean stopped = false;
    // Counted over all runs, so a resumed run that only fails does not hide earlier downloads.
    private int completedCount = 0;

    public FileDownloader(Context context, FileDownloaderListener listener, File rootDirectory,
    		ArrayList<DownloadableObject> downloadableObjects)
    {
        this.context = context;
        this.listener = listener;
        this.rootDirectory = rootDirectory;
        // Copied, so later changes to the caller's list do not change which downloads remain.
        this.remainingObjects = new ArrayList<DownloadableObject>(downloadableObjects);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Synchronized with nextObject because the main thread may ask while the worker is removing an
     * item.
     */
    public synchronized boolean hasRemainingDownloads()
    {
        return !remainingObjects.isEmpty();
    }

    private synchronized DownloadableObject nextObject()
    {
        // Taking from the front keeps the caller's order; null tells the loop the list is empty.
        return remainingObjects.isEmpty() ? null : remainingObjects.remove(0);
    }

    public void stop()
    {
        stopped = true;
    }

    public void execute()
    {
        // Cleared on the calling thread before the run is queued, so the new run does not see an
        // earlier stop().
        stopped = false;
        executor.execute(new Runnable() {
            @Override
            public void run()
            {
                downloadRemaining();
            }
        });
    }

    private void downloadRemaining()
    {
        // Read once up front, so both failure paths post the same text.
        final String failedMessage = context.getString(R.string.msg_downloads_failed);
        // The result of mkdirs is ignored because it is also false when the folder already exists;
        // the checks below decide instead.
        rootDirectory.mkdirs();
        if ( !rootDirectory.isDirectory() || !rootDirectory.canWrite() ) {
        	Log.w(LOG_PREFIX, "Unable to write to " + rootDirectory);
        	// Nothing has been taken from the list on this path, so a later execute() tries every
        	// object again.
        	mainHandler.post(new Runnable() { public void run() { listener.onAllDownloadsFailed(failedMessage); } });
        	return;
        }

        boolean processedAny = false;
        DownloadableObject downloadableObject;
        // The flag is checked before taking the next object, so stop() lets the current download
        // finish and leaves the rest on the list.
        while ( !stopped && (downloadableObject = nextObject()) != null ) {
        	// Records that this run took at least one object; a run that took none reports nothing
        	// at all.
        	processedAny = true;
        	final DownloadableObject object = downloadableObject;
        	if ( download(object) ) {
        		// Only the single worker thread touches completedCount, so it needs no lock.
        		completedCount++;
        		mainHandler.post(new Runnable() { public void run() { listener.onDownloadCompleted(object); } });
        	} else {
        		mainHandler.post(new Runnable() { public void run() { listener.onDownloadError(object); } });
        	}
        }
        // A stopped run with objects left says nothing; the run that empties the list ends it.
        if ( !processedAny || hasRemainingDownloads() ) {
        	return;
        }
        // Example: three objects over two runs, with one saved in the first run and two failing in
        // the second, still end with all completed, because the count spans runs.
        if ( completedCount == 0 ) {
        	mainHandler.post(new Runnable() { public void run() { listener.onAllDownloadsFailed(failedMessage); } });
        } else {
        	mainHandler.post(new Runnable() { public void run() { listener.onAllDownloadsCompleted(); } });
        }
    }

    /**
     * Returns true only for an HTTP 200 whose body was fully written. Any other status, an
     * IOException or a failed write gives false.
     */
    private boolean download(DownloadableObject downloadableObject)
    {
        HttpURLConnection connection = null;
        try {
        	connection = (HttpURLConnection) new URL(downloadableObject.getLargePhoto()).openConnection();
        	// Any status other than 200 counts as a failure, and nothing is written for it.
        	if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
        		Log.w(LOG_PREFIX, "HTTP " + connection.getResponseCode() + " for " + downloadableObject.getLargePhoto());
        		return false;
        	}
        	// writeToFile closes the input stream itself and deletes a partial file, so nothing is
        	// left to clean up here on a failed write.
        	return FileUtils.writeToFile(rootDirectory, downloadableObject.getFileName(), connection.getInputStream()) != null;
        } catch (IOException e) {
        	Log.w(LOG_PREFIX, "Unable to download " + downloadableObject.getLargePhoto(), e);
        	return false;
        } finally {
        	// Runs on every path, including the early return for a bad status.
        	if ( connection != null )
        		connection.disconnect();
        }
    }

}
