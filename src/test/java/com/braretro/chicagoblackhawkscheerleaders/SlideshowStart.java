/*
 * Runs the real slideshow start for three minutes of simulated time against a photo list address
 * that can be set, and prints progress to standard output. The connection is set up before the
 * activity is built, so the first start already sees Wi-Fi. Each one-second step prints any new
 * toast, found by comparing against the count shown so far. Every 15 seconds it prints the gallery
 * size, the selected position and how many on-screen children carry the "Finished" tag.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.net.ConnectivityManager;

import com.braretro.chicagoblackhawkscheerleaders.act.SlideshowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as the host: launches the slideshow as a phone at home on
 * Wi-Fi would, lets it run for three simulated minutes and prints what the screen holds. Not a
 * test; run it with mvn test -Dtest=SlideshowStart [-DphotoListUrl=...].
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowStart
{
    @Test
    public void start() throws Exception
    {
        // The photoListUrl system property, when given, replaces the default address, so another
        // list server can be used without editing.
        Host.setPhotoListUrl(System.getProperty("photoListUrl", "http://localhost:8000/photos.json"));
        Host.connect(ConnectivityManager.TYPE_WIFI, false);

        SlideshowActivity activity = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
        CustomGallery gallery = (CustomGallery) activity.findViewById(R.id.gallery);
        int toastsShown = 0;
        for ( int second = 1; second <= 180; second++ ) {
            Host.runFor(1000);
            // Only the latest toast text is printed, so if several toasts appear within one
            // second, only the last is reported.
            if ( toastsShown < ShadowToast.shownToastCount() ) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println(second + "s toast: " + ShadowToast.getTextOfLatestToast());
            }
            if ( second % 15 == 0 ) {
                int loaded = 0;
                for ( int child = 0; child < gallery.getChildCount(); child++ ) {
                    if ( "Finished".equals(gallery.getChildAt(child).findViewById(R.id.slideshow_photo).getTag()) )
                        loaded++;
                }
                System.out.println(second + "s gallery: " + gallery.getCount() + " photos, showing "
                        + gallery.getSelectedItemPosition() + ", " + loaded + " of the " + gallery.getChildCount()
                        + " on screen loaded");
            }
        }
    }
}
