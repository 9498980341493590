/*
 * Test helpers that set up the simulated device around the app: the photo folder the app uses, the
 * photo list address in its preferences, the active network, and a loop that drives the main
 * looper and the clock until a condition holds. The tests wait only through runUntil, so every
 * asynchronous step of the app advances inside it.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the device around the app does, for the start and the tests. */
final class Host
{
    static final File photoFolder()
    {
        // Must match the folder the app downloads into and deletes from: external storage, then
        // Android/data, the package name and files.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.braretro.chicagoblackhawkscheerleaders/files");
    }

    static void setPhotoListUrl(String photoListUrl)
    {
        // Uses the same preferences name and key as SlideshowPreferences, with mode 0 meaning
        // private, so the app reads this address instead of its default.
        RuntimeEnvironment.getApplication().getSharedPreferences("SlideshowPreferences", 0).edit()
                .putString("PhotoListUrl", photoListUrl).commit();
    }

    /** Makes the given network type the connected, active one. */
    static void connect(int networkType, boolean roaming)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Available, connected and of the given type. Making it the active network as well is what
        // the roaming check reads.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED);
        networkInfo.setRoaming(roaming);
        shadowOf(cm).setNetworkInfo(networkType, networkInfo);
        shadowOf(cm).setActiveNetworkInfo(networkInfo);
    }

    static void runFor(long millis) throws InterruptedException
    {
        // A condition that is never true makes runUntil use the whole span and return false, and
        // that result is ignored here.
        runUntil(() -> false, millis);
    }

    /**
     * Runs the main looper over simulated time one message at a time, moving the clock on after
     * each, since Gallery's fling reposts itself with post() and never ends on a clock that stands
     * still. Background threads get a real millisecond for every 10 simulated ones.
     */
    static boolean runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The limit is in simulated time, which moves 2 ms per task run and 10 ms per idle pass.
        long end = SystemClock.uptimeMillis() + maxMillis;
        while ( !done.getAsBoolean() ) {
            if ( SystemClock.uptimeMillis() >= end )
                return false;
            // When the looper is idle, a real millisecond of sleep lets executor threads post
            // their results, and moving the clock releases delayed messages.
            if ( looper.isIdle() ) {
                Thread.sleep(1);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                // Runs one task at a time, so the condition is checked between every pair of
                // messages.
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(2));
            }
        }
        return true;
    }
}
