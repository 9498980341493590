/*
 * Static checks of the device: the platform version, connection type and roaming as reported by
 * the ConnectivityManager, and one TV system feature.
 */
package com.braretro.chicagoblackhawkscheerleaders.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class AndroidUtils
{
    /** Android 3.0 (Honeycomb) and later have the action bar. */
    public static boolean isAndroid30()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isConnectedRoaming(Context context)
    {
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        // Reads only the active network, so being connected while roaming on it gives true; no
        // active network gives false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isRoaming();
    }

    public static boolean isConnectedToWifi(Context context)
    {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedToWired(Context context)
    {
        return isConnected(context, ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isGoogleTV(Context context)
    {
        // True only when the package manager reports this exact system feature string.
        return context.getPackageManager().hasSystemFeature("com.google.android.tv");
    }

    private static boolean isConnected(Context context, int networkType)
    {
        // getNetworkInfo may return null for a type the device lacks, and that counts as not
        // connected.
        NetworkInfo networkInfo = getConnectivityManager(context).getNetworkInfo(networkType);
        return networkInfo != null && networkInfo.isConnected();
    }

    private static ConnectivityManager getConnectivityManager(Context context)
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
