/*
 * Drives SlideshowActivity under Robolectric and checks what it does from the outside. Each test
 * calls launch(), which builds a fresh activity through its full start-up and stores the activity
 * and its CustomGallery in fields, so launch() must run before activity, gallery or settings() are
 * used. Timed behaviour is checked by running Host.runFor for a span and then reading the
 * gallery's selected position. setUp sets the photo list address before every test, and the app
 * rater test launches several times while its stored preferences carry over between launches.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.braretro.chicagoblackhawkscheerleaders.act.SlideshowActivity;
import com.braretro.chicagoblackhawkscheerleaders.settings.SlideshowPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The gallery, auto-advance, media keys, the title toggle, settings and the app rater, run
 * through SlideshowActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest
{
    /**
     * Kept so a test can take the same activity through later lifecycle steps such as pause, stop
     * and restart; every launch() replaces it.
     */
    private ActivityController<SlideshowActivity> controller;
    private SlideshowActivity activity;
    private CustomGallery gallery;

    @Before
    public void setUp()
    {
        // Nothing listens there: the photo list is not fetched and only the bundled photos show.
        Host.setPhotoListUrl("http://localhost:1/photos.json");
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so the window features,
     * menu and gallery exist when the test looks them up.
     */
    private void launch()
    {
        controller = Robolectric.buildActivity(SlideshowActivity.class).setup();
        activity = controller.get();
        gallery = (CustomGallery) activity.findViewById(R.id.gallery);
    }

    /**
     * Opens the same private preferences file by name, so edits made here are what the running
     * activity reads; the tests use commit(), which writes before returning, so the next assertion
     * sees the change.
     */
    private SharedPreferences settings()
    {
        return activity.getSharedPreferences("SlideshowPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTheBundledPhotosLoadedInTheBackground() throws Exception
    {
        launch();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY));
        assertTrue(gallery.getKeepScreenOn());
        assertEquals(54, gallery.getCount());
        // An item not yet on screen shows the placeholder until its photo is read.
        ImageView photo = (ImageView) gallery.getAdapter().getView(40, null, gallery).findViewById(R.id.slideshow_photo);
        assertEquals("loading", photo.getTag());
        // The tag changes from "loading" to "Finished" once the read completes; runUntil is
        // bounded at 5000 ms, and the assertion fails if the change has not happened by then.
        assertTrue(Host.runUntil(() -> "Finished".equals(photo.getTag()), 5000));
        // A width of 120 shows the decoded photo is now in place, not the placeholder.
        assertEquals(120, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void autoAdvanceMovesRightWrapsAndStopsOnTouch() throws Exception
    {
        launch();
        // After 14000 ms the selection is one step right of 0, so exactly one advance has happened
        // in that span.
        Host.runFor(14000);
        assertEquals(1, gallery.getSelectedItemPosition());
        // Starting from the last index, 53, the next advance goes to 0 rather than staying at the
        // end.
        gallery.setSelection(53);
        Host.runFor(8000);
        assertEquals(0, gallery.getSelectedItemPosition());

        long now = SystemClock.uptimeMillis();
        // A down followed by a cancel touches the gallery without making a tap or a fling; the
        // selection then stays at 0 through 30000 ms, so touching alone stops auto-advance.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        Host.runFor(30000);
        assertEquals(0, gallery.getSelectedItemPosition());
    }

    @Test
    public void mediaKeysMoveTheGalleryAndStopAutoAdvance() throws Exception
    {
        launch();
        // Each key returns true when handled, and two forward keys with 6000 ms after each leave
        // position 2, so each key moves one step and no automatic step is added. The second event
        // carries key code 0, so only the first argument names the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        Host.runFor(6000);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, 0)));
        Host.runFor(6000);
        assertEquals(2, gallery.getSelectedItemPosition());
        // Rewind moves from 2 back to 1, and 1 still holds after 30000 ms.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
        Host.runFor(30000);
        assertEquals(1, gallery.getSelectedItemPosition());
        // A key the slideshow does not use returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void tapTogglesTheTitleBandAndStopsAutoAdvance() throws Exception
    {
        launch();
        View band = gallery.getSelectedView().findViewById(R.id.slideshow_text_background);
        assertEquals(View.INVISIBLE, band.getVisibility());
        tapGallery();
        assertEquals(View.VISIBLE, band.getVisibility());
        tapGallery();
        assertEquals(View.INVISIBLE, band.getVisibility());
        // After the two taps the selection stays at 0 through 30000 ms, so a tap also stops
        // auto-advance.
        Host.runFor(30000);
        assertEquals(0, gallery.getSelectedItemPosition());
    }

    /**
     * Sends a down and, 50 ms later, an up at the centre of the selected child, so the gallery
     * sees a short tap at one point rather than a drag.
     */
    private void tapGallery()
    {
        View selected = gallery.getSelectedView();
        float x = selected.getLeft() + selected.getWidth() / 2f;
        float y = selected.getTop() + selected.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void settingsApplyWhileRunningAndDeletingTheCacheRestarts() throws Exception
    {
        launch();
        // The Settings menu item must start SlideshowPreferences; that activity is then built from
        // the same intent so its preference screen can be clicked.
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowPreferences.class.getName(), settingsIntent.getComponent().getClassName());
        SlideshowPreferences preferences = Robolectric.buildActivity(SlideshowPreferences.class, settingsIntent).setup().get();

        // The title setting is written while the activity runs, and the adapter picks it up with
        // no relaunch.
        settings().edit().putBoolean("DisplayTitle", true).commit();
        assertTrue(((SlideshowActivity.ImageAdapter) gallery.getAdapter()).shouldDisplayPhotoTitle());

        // The last child sits beside the selected one. Its alpha is read before and after
        // TransitonType is turned off, and a different value shows the setting is read on each
        // call.
        View side = gallery.getChildAt(gallery.getChildCount() - 1);
        Transformation transformation = new Transformation();
        gallery.getChildStaticTransformation(side, transformation);
        float fadedAlpha = transformation.getAlpha();
        settings().edit().putBoolean("TransitonType", false).commit();
        gallery.getChildStaticTransformation(side, transformation);
        assertTrue(fadedAlpha != transformation.getAlpha());

        // An empty file in the photo folder serves as a cached photo. Clicking DoDeleteCache must
        // delete it, show the cached-photos toast and start the home screen.
        File cached = new File(Host.photoFolder(), "cached.jpg");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        Preference deleteCache = preferences.findPreference("DoDeleteCache");
        deleteCache.getOnPreferenceClickListener().onPreferenceClick(deleteCache);
        assertFalse(cached.exists());
        assertEquals(activity.getString(R.string.msg_cachedphotos_slideshow), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // When the activity comes back through restart after the cache was deleted, it starts
        // itself again with FLAG_ACTIVITY_CLEAR_TOP set.
        controller.pause().stop().restart().start().resume();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void appRaterAsksAfterEnoughLaunchesAndDaysAndEachAnswerDoesWhatItSays()
    {
        // Opened from the application context, so the counts written here are what each new launch
        // reads.
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("AppRater", 0);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Six launches and a first launch 4 * 24 * 60 * 60 * 1000 = 345,600,000 ms ago are enough
        // for the next launch to ask.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L;
        rater.edit().putLong("LaunchCount", 6).putLong("FirstLaunch", fourDaysAgo).commit();
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Idling the main looper runs the work the click queued; the neutral answer resets
        // LaunchCount to 0.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rater.getLong("LaunchCount", -1));

        rater.edit().putLong("LaunchCount", 6).commit();
        launch();
        // The positive answer opens the app's store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.braretro.chicagoblackhawkscheerleaders",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // NeverAsk is cleared and the count raised again, so this launch asks once more.
        rater.edit().putBoolean("NeverAsk", false).putLong("LaunchCount", 6).commit();
        launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the dialog record means a null below can only come from this launch. With
        // LaunchCount at 20 and no dialog, the negative answer stops all later asks.
        ShadowAlertDialog.reset();
        rater.edit().putLong("LaunchCount", 20).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
