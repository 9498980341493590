/*
 * Counts launches in its own private preferences and shows a three-button rating dialog once both
 * thresholds are met. Rating and declining both stop all future prompts, while the later choice
 * resets the count so the question returns.
 */
package com.braretro.chicagoblackhawkscheerleaders.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.braretro.chicagoblackhawkscheerleaders.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days.
 */
public class AppRater
{
    public static final String PREFS_NAME = "AppRater";
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * 86,400,000 ms in a day. It is kept long so its product with DAYS_UNTIL_PROMPT is computed in
     * long arithmetic.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /** Call on every launch. */
    public static void app_launched(Activity activity)
    {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Once NeverAsk is stored, launches are no longer even counted.
        if ( prefs.getBoolean("NeverAsk", false) )
            return;

        long launchCount = prefs.getLong("LaunchCount", 0) + 1;
        long firstLaunch = prefs.getLong("FirstLaunch", 0);
        // Zero means no first launch has been recorded, so the first call stamps the current time
        // and later calls keep it.
        if ( firstLaunch == 0 )
            firstLaunch = System.currentTimeMillis();
        // Saved on every launch before the check, so the count grows even when no dialog appears.
        prefs.edit().putLong("LaunchCount", launchCount).putLong("FirstLaunch", firstLaunch).commit();

        // Example: on the seventh launch, at least 3 days after the first, the dialog shows. On
        // the seventh launch after only 2 days it does not, and since the count keeps rising, it
        // shows on the first launch after the 3 days have passed.
        if ( launchCount >= LAUNCHES_UNTIL_PROMPT
        		&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * MILLIS_PER_DAY )
        {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs)
    {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Stored before the market page is opened, so the prompt stays off even if
                    // starting that activity fails.
                    prefs.edit().putBoolean("NeverAsk", true).commit();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                }
            })
            .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                // FirstLaunch is kept, so once the days have passed, seven more launches alone
                // bring the prompt back.
                public void onClick(DialogInterface dialog, int which) {
                    // Counting starts again, so the question comes back after more launches.
                    prefs.edit().putLong("LaunchCount", 0).commit();
                }
            })
            .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining sets the same flag as rating, but opens nothing.
                    prefs.edit().putBoolean("NeverAsk", true).commit();
                }
            })
            .show();
    }
}
