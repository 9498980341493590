/*
 * A settings screen bound to the preferences named PREFS_NAME, with static getters that read the
 * same preferences so other code gets the values without opening the screen. A click on
 * DoDeleteCache empties the photo folder on external storage and then writes the current time
 * under that key. A listener on these preferences therefore sees a change even when the folder was
 * already empty.
 */
package com.braretro.chicagoblackhawkscheerleaders.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.braretro.chicagoblackhawkscheerleaders.R;

import java.io.File;

/**
 * The settings screen, on the "SlideshowPreferences" preferences that SlideshowActivity listens
 * to, and the static reads of those settings.
 */
public class SlideshowPreferences extends PreferenceActivity
{
    public static final String LOG_PREFIX = "SlideshowPreferences";
    public static final String PREFS_NAME = "SlideshowPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource; otherwise the screen's values would be
        // stored in the default preferences instead of the ones the getters read.
        getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
        addPreferencesFromResource(R.xml.preferences);

        // Expects the XML to declare a preference with this key, since findPreference returns null
        // otherwise.
        findPreference("DoDeleteCache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                deleteCachedPhotos();
                return true;
            }
        });
    }

    /**
     * Deletes the files of the slideshow's photo folder, then stores a new value under
     * DoDeleteCache so the slideshow's listener restarts it.
     */
    void deleteCachedPhotos()
    {
        File photoFolder = new File(Environment.getExternalStorageDirectory(),
        		"Android/data/" + getPackageName() + "/files/");
        File[] files = photoFolder.listFiles();
        // listFiles returns null when the folder does not exist or cannot be listed.
        if ( files != null ) {
        	for ( File file : files ) {
        		// Subfolders and their contents are kept; only plain files are removed.
        		if ( !file.isDirectory() && !file.delete() )
        			Log.w(LOG_PREFIX, "Unable to delete " + file);
        	}
        }
        // A fresh timestamp makes each click a new value under the key.
        getPrefs(this).edit().putLong("DoDeleteCache", System.currentTimeMillis()).commit();
    }

    public static boolean doCustomTransition(Context context)
    {
        return getPrefs(context).getBoolean("TransitonType", true);
    }

    public static boolean doDisplayPhotoTitle(Context context)
    {
        return getPrefs(context).getBoolean("DisplayTitle", false);
    }

    public static boolean doDownloadOn3G(Context context)
    {
        return getPrefs(context).getBoolean("Do3G", false);
    }

    /** The address of the photo list; a setting, so a run can point it at another server. */
    public static String getPhotoListUrl(Context context)
    {
        // The default is used until some value is stored under PhotoListUrl.
        return getPrefs(context).getString("PhotoListUrl",
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/photos.json");
    }

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_WORLD_READABLE);
    }
}
