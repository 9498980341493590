/*
 * Runs a full-screen photo slideshow. A gallery starts with 54 bundled photos, advances itself
 * every 8 seconds through a Handler, and grows as more photos become available. At startup
 * PhotoUrlsTask fetches a JSON photo list off the UI thread. Entries already on disk are shuffled
 * and added at once; the rest are shuffled and handed to a FileDownloader when the roaming and
 * connection checks allow it. Download callbacks collect finished photos in queuedSlideshowPhotos
 * and add them to ImageAdapter in batches sized by gallery length and position; if the list fetch
 * fails, files already in the root directory are shown instead. ImageAdapter builds item views,
 * reuses them through weak references keyed by position, and queues image loads on the
 * AsyncReadQueue, while menu items, media keys and preference changes drive wallpaper, sharing,
 * settings, titles and transitions.
 */
package com.braretro.chicagoblackhawkscheerleaders.act;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.braretro.chicagoblackhawkscheerleaders.AsyncQueueableObject;
import com.braretro.chicagoblackhawkscheerleaders.AsyncReadQueue;
import com.braretro.chicagoblackhawkscheerleaders.CustomGallery;
import com.braretro.chicagoblackhawkscheerleaders.DownloadableObject;
import com.braretro.chicagoblackhawkscheerleaders.FileDownloader;
import com.braretro.chicagoblackhawkscheerleaders.FileUtils;
import com.braretro.chicagoblackhawkscheerleaders.QueueablePhotoObject;
import com.braretro.chicagoblackhawkscheerleaders.R;
import com.braretro.chicagoblackhawkscheerleaders.SlideshowPhoto;
import com.braretro.chicagoblackhawkscheerleaders.SlideshowPhotoCached;
import com.braretro.chicagoblackhawkscheerleaders.SlideshowPhotoDrawable;
import com.braretro.chicagoblackhawkscheerleaders.settings.SlideshowPreferences;
import com.braretro.chicagoblackhawkscheerleaders.utils.AndroidUtils;
import com.braretro.chicagoblackhawkscheerleaders.utils.AppRater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for three sources: FileDownloader progress, changes to the
 * "SlideshowPreferences" file, and finished reads from the async queue. Each of these callbacks
 * works on gallery and imageAdapter, which exist only after onCreate has run.
 */
public class SlideshowActivity extends Activity implements FileDownloader.FileDownloaderListener, SharedPreferences.OnSharedPreferenceChangeListener, AsyncReadQueue.AsyncQueueListener
{
    public static final String LOG_PREFIX = "SlideshowActivity";
    
    /**
     * Holds downloaded photos that are not yet in the adapter. It is null between flushes, is
     * created lazily by onDownloadCompleted, and is set back to null after each batch is added.
     */
    protected ArrayList<SlideshowPhoto> queuedSlideshowPhotos;
    /**
     * Read by nextPhotoTask on each tick. Only onDestroy sets it to false, and after that the task
     * stops reposting itself.
     */
    protected boolean isSlideshowRunning = true;
    
    /**
     * Stays null until uncached photos are actually sent for download, which is why onStop and
     * onRestart check it for null before use.
     */
    protected FileDownloader fileDownloader;
    protected AsyncReadQueue<Drawable> asyncReadQueue;

    /**
     * Every disk lookup uses this folder: cache checks, download targets, the temp wallpaper file
     * and the fallback listing when the photo list cannot be fetched.
     */
    protected File rootFileDirectory;
    
    protected ImageAdapter imageAdapter;
    protected CustomGallery gallery;
    protected Menu menu;
    
    /**
     * Read once in onCreate and passed to every QueueablePhotoObject as the target size for
     * loading images.
     */
    int screenWidthPx;
    int screenHeightPx;
    /**
     * Set when the cache-delete preference changes. onResume then relaunches this activity.
     */
    boolean cachedPhotosDeleted = false;
    /**
     * Set by the media keys and by actionToggleTitle. Once it is true, actionNextPhoto stops
     * auto-advancing, and nothing in this class sets it back to false.
     */
    boolean userCreatedTouchEvent = false;
    
    // Auto-advance: actionNextPhoto runs every 8 seconds, longer than the 5.5 second transition.
    private final Handler nextPhotoHandler = new Handler();
    /**
     * Each run advances one photo and then schedules itself again, so the single post in onCreate
     * keeps the cycle going. When isSlideshowRunning is false the run returns without reposting,
     * and the chain ends.
     */
    private final Runnable nextPhotoTask = new Runnable() {
        public void run() {
            if ( isSlideshowRunning ) {
                actionNextPhoto();
                nextPhotoHandler.postDelayed(this, 8000);
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        // Window features have to be requested before setContentView adds content, so this branch
        // runs first in onCreate.
        if ( AndroidUtils.isAndroid30() )
        {
        	//On android 3.0 and later let the action bar overlay the photograph
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        else
        {
        	//If prior to android 3.0 set the no title flag and set this to be a full screen
        	//(hide the indicators at the top of the window)
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


    	
        // The app-specific path is appended to the external storage root. The directory is not
        // created here; code that needs it calls mkdirs itself or handles a null listing.
        String externalStorageDirectory =
        	Environment.getExternalStorageDirectory() + "/Android/data/com.braretro.chicagoblackhawkscheerleaders/files/";
        rootFileDirectory = new File(externalStorageDirectory);
        
        // Created before the adapter, because getView queues every image load on this queue.
        asyncReadQueue = new AsyncReadQueue<Drawable>( getApplicationContext(), this );
        
        // The listener is registered on this named preferences file, and onDestroy unregisters it
        // from the same name. Both calls must name the same file.
        SharedPreferences settings = getSharedPreferences("SlideshowPreferences", Context.MODE_WORLD_READABLE);
        settings.registerOnSharedPreferenceChangeListener( this );
        super.onCreate(savedInstanceState);
		
		// The screen size is taken once, at creation time, from the default display.
		Display display = getWindowManager().getDefaultDisplay();
		screenWidthPx = display.getWidth();
		screenHeightPx = display.getHeight();
		
        setContentView( R.layout.gallery_1 );
        // The cast requires the layout's gallery view to be a CustomGallery, which supplies the
        // custom transition and the user-touch flag.
        gallery = (CustomGallery) findViewById(R.id.gallery);
        
        // Called before any other gallery setup, so an override can configure the gallery before
        // the settings below are applied.
        onCreateReflectionCalls(gallery, this);
        // A 5.5 second scroll inside the 8 second timer leaves about 2.5 seconds of still display
        // per photo.
        gallery.setAnimationDuration(5500);

        gallery.setSoundEffectsEnabled( false );
        gallery.setKeepScreenOn( true );

        // Read now and read again in onSharedPreferenceChanged when the "TransitonType" key
        // changes.
        boolean doCustomTransition = SlideshowPreferences.doCustomTransition( getApplicationContext() );
        gallery.setDoCustomTransition(doCustomTransition);
        
    	// Each bundled entry pairs a drawable resource with a remote URL whose file name carries
    	// the same number. Entries are numbered 1 to 54, matching the list capacity.
    	ArrayList<SlideshowPhoto> cachedDrawables = new ArrayList<SlideshowPhoto>(54);
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_1,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_1.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_2,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_2.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_3,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_3.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_4,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_4.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_5,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_5.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_6,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_6.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_7,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_7.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_8,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_8.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_9,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_9.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_10,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_10.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_11,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_11.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_12,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_12.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_13,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_13.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_14,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_14.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_15,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_15.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_16,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_16.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_17,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_17.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_18,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_18.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_19,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_19.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_20,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_20.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_21,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_21.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_22,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_22.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_23,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_23.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_24,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_24.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_25,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_25.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_26,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_26.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_27,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_27.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_28,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_28.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_29,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_29.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_30,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_30.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_31,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_31.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_32,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_32.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_33,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_33.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_34,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_34.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_35,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_35.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_36,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_36.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_37,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_37.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_38,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_38.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_39,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_39.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_40,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_40.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_41,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_41.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_42,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_42.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_43,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_43.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_44,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_44.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_45,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_45.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_46,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_46.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_47,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_47.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_48,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_48.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_49,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_49.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_50,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_50.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_51,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_51.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_52,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_52.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_53,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_53.jpg") );
    	cachedDrawables.add( new SlideshowPhotoDrawable( this,"","",R.drawable.chicago_black_hawks_cheerleaders_54,
        		"http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/" + "chicago_black_hawks_cheerleaders_54.jpg") );
        
        // Called on every onCreate, so it runs again each time the activity is created anew.
        AppRater.app_launched(this);
        
        boolean doDisplayPhotoTitle = SlideshowPreferences.doDisplayPhotoTitle( getApplicationContext() );
        // The adapter starts with the bundled list only. Later photos are appended through
        // addSlideshowPhoto, and getView is overridden, so the resource id 0 is never used for
        // layout.
        imageAdapter = new ImageAdapter(this,0,cachedDrawables, rootFileDirectory,doDisplayPhotoTitle);

        gallery.setAdapter(imageAdapter);

        registerForContextMenu(gallery);
        // The first auto-advance comes 8 seconds after creation.
        nextPhotoHandler.postDelayed(nextPhotoTask, 8000);
        // Fetching the list is the last step, so photos it yields are appended behind the 54
        // bundled ones. The list URL comes from the preferences.
        new PhotoUrlsTask().execute( SlideshowPreferences.getPhotoListUrl( getApplicationContext() ) );
    }

    /**
     * Hook for version specific gallery setup; does nothing here.
     */
	public void onCreateReflectionCalls(Gallery gallery, Activity activity)
    {
    }
    
    // Creates the menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	// The menu resource differs when AndroidUtils.isGoogleTV reports true; both resources must
    	// define the ids handled in onMenuItemSelected.
    	if ( AndroidUtils.isGoogleTV( getApplicationContext() ) )
    	{
    		inflater.inflate(R.menu.menu_googletv, menu);
    	}
    	else
    	{
    		inflater.inflate(R.menu.menu, menu);
    	}
    	this.menu = menu;
    	return true;
    }
 
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId())
        {
        case R.id.menuSetAs:
        	// Both Set as and Share act on the photo currently selected in the gallery, looked up
        	// in the adapter by position.
        	SlideshowPhoto currentPhoto = this.imageAdapter.getItem(this.gallery.getSelectedItemPosition());
        	this.actionSetAsWallpaper(currentPhoto);
        	break;
        case R.id.menuShare:
        	currentPhoto = this.imageAdapter.getItem(this.gallery.getSelectedItemPosition());
        	this.actionSharePhoto(currentPhoto);
        	break;
        case R.id.menuSettings:
        	startActivity(new Intent(this, SlideshowPreferences.class));
        	break;
        default:
            // Any other item id is passed to the Activity default, whose return value is then
            // reported.
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onPause() {
    	Log.d(LOG_PREFIX, "onPause called");
    	super.onPause();
    }
    

    @Override
    protected void onStop() {
    	Log.d(LOG_PREFIX, "onStop called");
    	// Downloads are paused when the activity is no longer visible, and onRestart resumes them
    	// with execute. The two methods rely on the same hasRemainingDownloads check.
    	if ( fileDownloader != null && fileDownloader.hasRemainingDownloads() ) {
    		Log.d(LOG_PREFIX, "Stopping downloading of photos");
    		fileDownloader.stop();
    	}
   		
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// The auto-advance timer ends with the slideshow.
    	isSlideshowRunning = false;
    	// Unregisters from the same file name used in onCreate, so no preference callback reaches
    	// this instance after it is destroyed.
    	getSharedPreferences("SlideshowPreferences", Context.MODE_WORLD_READABLE).unregisterOnSharedPreferenceChangeListener( this );
    	super.onDestroy();
    }
    
    @Override
    protected void onRestart() {
    	Log.d(LOG_PREFIX, "onRestart called");
    	if ( fileDownloader != null && fileDownloader.hasRemainingDownloads() ) {
    		Log.d(LOG_PREFIX, "Continuing downloading of photos");
    		fileDownloader.execute();
    	}
    	super.onRestart();
    }
    
    @Override
    protected void onResume() {
    	Log.d(LOG_PREFIX, "onResume called");
    	
    	// CLEAR_TOP targets this activity in its task instead of stacking a new copy above it.
    	// Both branches call super.onResume, which Activity requires.
    	if ( cachedPhotosDeleted ) {
    		//Restart this class as the cached photos have been deleted
            Intent homeIntent = new Intent(this, SlideshowActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        	
            startActivity(homeIntent);

            super.onResume();
    	} else {
            super.onResume();
    	}
    }

    /**
     * Bundled photos have no file of their own, so they are first copied to temp/<resource
     * id>.jpg. Downloaded photos are read from rootFileDirectory by file name. The bitmap is then
     * decoded, scaled to the screen and passed to WallpaperManager. Each failing step shows
     * msg_wallpaper_failed_drawable and returns.
     */
    public void actionSetAsWallpaper(SlideshowPhoto slideshowPhoto)
    {
    	File cachedPhoto;
    	Uri fileUri;
    	if ( slideshowPhoto instanceof SlideshowPhotoDrawable ) {
    		Log.i(LOG_PREFIX, "Set as... for one of the first three photos");
    		SlideshowPhotoDrawable slideshowPhotoDrawable = (SlideshowPhotoDrawable) slideshowPhoto;
    		//Write the drawable to a temp file so it can be read like a downloaded photo
    		File cacheDir = new File(rootFileDirectory, "temp");
    		// The result of mkdirs is ignored, since it is false when the folder already exists. A
    		// real write failure surfaces as the null check below.
    		cacheDir.mkdirs();
    		
    		int drawableId = slideshowPhotoDrawable.getDrawableId(); 
            InputStream raw = getResources().openRawResource(drawableId);

            // The file is named after the decimal resource id, so setting the same bundled photo
            // twice overwrites one file instead of adding another.
            cachedPhoto = FileUtils.writeToFile(cacheDir,drawableId + ".jpg",raw);
    		if ( cachedPhoto == null ) {
    			//Erm, an error with resources
    			notifyUser( this.getString(R.string.msg_wallpaper_failed_drawable) );
    			return;
    		}
    		fileUri = Uri.fromFile(cachedPhoto);
    	} else {
    		cachedPhoto = new File(rootFileDirectory, slideshowPhoto.getFileName());
    		fileUri = Uri.fromFile(cachedPhoto);
    	}
    	
    	InputStream inStream = null;
    	try
    	{
    		// A missing file leaves inStream null, and the check below turns that into a user
    		// message.
    		inStream = new FileInputStream(cachedPhoto);
    	}
    	catch (FileNotFoundException e)
    	{
    		e.printStackTrace();
    	}

    	if ( inStream == null )
    	{
    		notifyUser( this.getString(R.string.msg_wallpaper_failed_drawable) );
    		return;
    	}

    	BufferedInputStream bis = new BufferedInputStream(inStream);

    	// Decodes the whole file at full resolution before scaling.
    	Bitmap bitmap = BitmapFactory.decodeStream(bis);
    	// The stream is closed right after decoding, because nothing reads from it afterwards.
    	FileUtils.close(bis);

    	// A corrupt or partly written file decodes to null
    	if ( bitmap == null )
    	{
    		notifyUser( this.getString(R.string.msg_wallpaper_failed_drawable) );
    		return;
    	}
    	
    	//Scale the photo to the size of the screen
    	Display display = getWindowManager().getDefaultDisplay();
    	int width = display.getWidth();
    	int height = display.getHeight();
    	
    	// Scales to the exact screen width and height, so a photo with a different aspect ratio is
    	// stretched. For example, an 800x600 photo on a 480x800 screen becomes 480x800.
    	Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
    	
    	bitmap.recycle();
    	
    	if ( inStream != null )
    	{
    		System.out.println("Hi I am try to open Bit map");
    		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
    		Drawable currentWallpaper = wallpaperManager.getDrawable();
    		try
    		{
                // setBitmap throws IOException when the wallpaper cannot be written; that case
                // falls to the message in the catch block.
                wallpaperManager.setBitmap(scaledBitmap);
                
                Toast.makeText(this, "Wallpaper set!", Toast.LENGTH_LONG).show();

            }
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			notifyUser( this.getString(R.string.msg_wallpaper_failed_drawable) );
    		}
    	}
    }
    
    /**
     * Builds an ACTION_SEND intent for the photo. The image file is attached when it is on disk;
     * otherwise the remote URL goes in the text. Either way the share footer and the photo title
     * as subject are added. A null photo, or no activity able to take the intent, ends in a toast.
     */
    public void actionSharePhoto(SlideshowPhoto slideshowPhoto)
    {
        Log.i(LOG_PREFIX, "Attempting to share photo " + slideshowPhoto);
    	if ( slideshowPhoto != null )
    	{
    		//Let's see if there is cached file, as that would allow the app to upload the image
    		Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
        	shareIntent.setType("image/jpg");
            
        	
        	String sharedText = getResources().getString(R.string.share_footer);
    		if ( slideshowPhoto.isCacheExisting(rootFileDirectory) )
    		{
    			String path = "file://" + rootFileDirectory.getAbsolutePath() + "/" + slideshowPhoto.getFileName();
    	        Log.i(LOG_PREFIX, "Attempting to pass stream url " + path );
    			
    	        //As an intent can accept an extras bundle with mulitple extras, we might as well put the text in the bundle as well
            	shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            	shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
    		}
    		else
    		{
    			//If no file exists, then we will just have to do without
            	shareIntent.putExtra(Intent.EXTRA_TEXT, slideshowPhoto.getLargePhoto()+ "\n\n" + sharedText);
    		}
        	
    		//Use the photo title as the subject
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, slideshowPhoto.getTitle());
        	
        	try
        	{
        		//Fall back to a simple text share when no activity can take the photo
        		PackageManager packageManager = this.getPackageManager();
        		// Asks the package manager which activities would accept the image intent, so a
        		// plain-text intent can be used when none would.
        		List<ResolveInfo> relevantActivities = packageManager.queryIntentActivities(shareIntent, 0 );
        		
            	// The text-only intent is used when AndroidUtils.isGoogleTV reports true or no
            	// activity resolves the image intent. It carries the remote URL and the footer,
            	// not the file.
            	if ( AndroidUtils.isGoogleTV( getApplicationContext() )  || ( relevantActivities == null || relevantActivities.size() == 0 ))
            	{
            		Log.i(LOG_PREFIX, "No activity found that can handle image/jpg. Performing simple text share");
                		Intent backupShareIntent = new Intent();
                    backupShareIntent.setAction(Intent.ACTION_SEND);
                	backupShareIntent.setType("text/plain");
                	String backupSharedText = slideshowPhoto.getLargePhoto() + "\n\n" + sharedText;
                	backupShareIntent.putExtra(Intent.EXTRA_TEXT, backupSharedText);
                	startActivity( backupShareIntent );
            	}
            	else
            	{
                	startActivity( shareIntent );
            	}


        	}
        	catch (ActivityNotFoundException anfe)
        	{
            	//No appropriate activity was found to be able to handle sharing photos or any photos
                	notifyUser( "Unable to share current photo" );
        	}
    		
        	
    	}
    	else
    	{
            	// Reached when no photo was given, for example when the adapter had no item at the
            	// selected position.
            	notifyUser( "Unable to share current photo" );
    	}
    }
    
    /**
     * Media next and fast-forward become a D-pad right press on the gallery; previous and rewind
     * become D-pad left. Each of them also sets userCreatedTouchEvent, which stops auto-advance
     * from then on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        Log.d(LOG_PREFIX, "Keyevent in activity" + keyCode);
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        	userCreatedTouchEvent = true;
            // Gallery.onKeyDown acts on the keyCode argument, so the keycode inside the synthetic
            // ACTION_DOWN event does not decide the direction.
            gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
        	break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
            userCreatedTouchEvent = true;
            gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
        	break;
        default:
            Log.d(LOG_PREFIX, "Unhandled keyevent " + keyCode);
        	// Unhandled keys, such as back, fall to the Activity default, whose result is
        	// returned.
        	handled = super.onKeyDown(keyCode, event);
        	break;
        }
        
        return handled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    	// These key strings must match the keys written by SlideshowPreferences exactly, including
    	// "TransitonType" as spelled. A change to any other key is ignored.
    	if ( "DoDeleteCache".equals( key ) )
    	{
    		//Go to the home screen; the slideshow restarts when resumed
    		notifyUser( getString( R.string.msg_cachedphotos_slideshow ) );

    		// Sends the user to the home screen. The flag set below then makes onResume relaunch
    		// the activity the next time it comes back.
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(intent);     
            cachedPhotosDeleted = true;
    	}
    	else if ( "TransitonType".equals( key ) )
    	{
            // The new transition mode takes effect on the next gallery scroll.
            boolean doCustomTransition = SlideshowPreferences.doCustomTransition( getApplicationContext() );
            gallery.setDoCustomTransition(doCustomTransition);
    	}
    	else if ( "DisplayTitle".equals( key ) )
    	{
            boolean doDisplayPhotoTitle = SlideshowPreferences.doDisplayPhotoTitle( getApplicationContext() );
            // Only views built after this call pick up the new setting. Views already on screen
            // keep their current title visibility.
            imageAdapter.setDoDisplayPhotoTitle(doDisplayPhotoTitle);
    	}
    	else if ( "Do3G".equals( key ) )
    	{
    	}
    }
    
    /**
     * Re-finds the gallery and advances only when neither this activity nor the gallery has
     * recorded a user action. At the last item it wraps around. For example, with 60 items and
     * item 59 selected, 59 + 1 == 60, so selection jumps to 0; with item 10 selected, a D-pad
     * right press moves to 11.
     */
    public void actionNextPhoto()
    {
    	CustomGallery gallery = (CustomGallery) this.findViewById(R.id.gallery);
    	if ( gallery == null )
    	{
    		Log.w(LOG_PREFIX, "Gallery view is not found in actionNextPhoto! Let's make sure this doesn't crash the app");
    	}
    	else if ( userCreatedTouchEvent == false && gallery.hasUserCreatedTouchEvent() == false )
    	{
            Log.i(LOG_PREFIX, "Selected position is " + gallery.getSelectedItemPosition()
            		+ " out of " + gallery.getCount() );
    		if ( (gallery.getSelectedItemPosition() + 1) == gallery.getCount() )
    		{
                Log.i(LOG_PREFIX, "At the end of the slideshow. Starting on the first photo again" );
                // Wraparound uses setSelection, not the key press that animates the other
                // advances.
                gallery.setSelection(0);
    		}
    		else
    			gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, 0));
    	}
    	else
    	{
            Log.i(LOG_PREFIX, "User created a touch even since time task started. Will not " +
            		"skip to next photo yet" );
    	}

    }

    /**
     * Flips the adapter's title flag and applies it at once to the selected view; other views pick
     * it up when getView next builds them. It also counts as a user action, so auto-advance stops.
     */
    public void actionToggleTitle()
    {
    	Log.d(LOG_PREFIX, "action Toggle Title");
    	
    	CustomGallery gallery = (CustomGallery) findViewById(R.id.gallery);
    	View selectedView = gallery.getSelectedView();
    	if ( gallery == null || selectedView == null || ( (gallery.getAdapter() instanceof ImageAdapter) == false ) )
    	{
    		Log.w(LOG_PREFIX, "Gallery view is not found in actionNextPhoto or adapter is of wrong instance! Let's make sure this doesn't crash the app");
    	}
    	else
    	{
    		ImageAdapter adapter = (ImageAdapter) gallery.getAdapter();
    		adapter.setDoDisplayPhotoTitle( !adapter.shouldDisplayPhotoTitle() );
    		setVisibilityOfSlideshowText(selectedView, adapter.shouldDisplayPhotoTitle() ? View.VISIBLE : View.INVISIBLE);
    		userCreatedTouchEvent = true;
    	}
    }

    /**
     * The view passed in must contain slideshow_text_background, as views inflated from
     * slideshow_item do.
     */
    public static void setVisibilityOfSlideshowText(View slideshowView,
    		int viewVisibility )
    {
    	slideshowView.findViewById(R.id.slideshow_text_background).setVisibility(viewVisibility);
    }

    /**
     * Fetches the photo list, a JSON array of objects with title, largePhoto and an optional
     * promotion flag, and hands it to actionOnPhotoUrlsDownloaded. Any failure to fetch or read
     * it ends in actionOnPhotoUrlsFailed.
     */
    private class PhotoUrlsTask extends AsyncTask<String, Void, List<SlideshowPhoto>>
    {
        /**
         * The "\A" delimiter matches only the start of input, so next() returns the whole response
         * as one token. For example, [{"title":"A","largePhoto":"u"}] yields one photo titled "A"
         * with promotion false. A missing largePhoto makes getString throw, and that discards the
         * whole list. An empty body makes next() throw. Both cases return null.
         */
        @Override
        protected List<SlideshowPhoto> doInBackground(String... photoListUrl)
        {
            try {
                Scanner scanner = new Scanner(new URL(photoListUrl[0]).openStream(), "UTF-8");
                JSONArray jsonPhotos;
                try {
                    jsonPhotos = new JSONArray(scanner.useDelimiter("\\A").next());
                } finally {
                    // Closing the Scanner also closes the URL stream it wraps.
                    scanner.close();
                }
                List<SlideshowPhoto> slideshowPhotos = new ArrayList<SlideshowPhoto>(jsonPhotos.length());
                for ( int index = 0; index < jsonPhotos.length(); index++ ) {
                    JSONObject jsonPhoto = jsonPhotos.getJSONObject(index);
                    slideshowPhotos.add( new SlideshowPhoto( jsonPhoto.optString("title"),
                    		jsonPhoto.getString("largePhoto"), jsonPhoto.optBoolean("promotion") ) );
                }
                return slideshowPhotos;
            } catch (Exception e) {
                Log.w(LOG_PREFIX, "Unable to fetch the photo list from " + photoListUrl[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<SlideshowPhoto> slideshowPhotos)
        {
            // onPostExecute runs on the UI thread, so both follow-up methods may touch the gallery
            // and adapter directly.
            if ( slideshowPhotos == null )
                actionOnPhotoUrlsFailed();
            else
                actionOnPhotoUrlsDownloaded(slideshowPhotos);
        }
    }

    /**
     * Splits the fetched photos by whether a cached file already exists. Cached ones are shuffled
     * and shown at once. Uncached ones are downloaded only when the device is not roaming and
     * wifi, a wired connection or the 3G preference allows it.
     */
    private void actionOnPhotoUrlsDownloaded(List<SlideshowPhoto> slideShowPhotos)
    {
    	Log.i(LOG_PREFIX, "Photo gallery definition downloaded, now looking through the results");
        ArrayList<DownloadableObject> notCachedPhotos = new ArrayList<DownloadableObject>(100);
        ArrayList<SlideshowPhoto> cachedPhotos = new ArrayList<SlideshowPhoto>(200);
    	for ( SlideshowPhoto slideshowPhoto : slideShowPhotos ) {
    		if ( slideshowPhoto.isCacheExisting( rootFileDirectory ) ) {
    			cachedPhotos.add( slideshowPhoto );
    		} else {
    			notCachedPhotos.add( slideshowPhoto );
    		}
    	}
    	
    	
    	if ( cachedPhotos.size() > 0 )
    	{
    		//Time to shuffle the cached server results
            long seed = System.nanoTime();
            // Seeding with nanoTime gives a different order on each launch.
            Collections.shuffle(cachedPhotos, new Random(seed));
    		this.addSlideshowPhoto(cachedPhotos);
    	}
    	

    	if ( notCachedPhotos.size() > 0 )
    	{
    		//Do not allow the download of uncached photos on roaming data.
        	if ( AndroidUtils.isConnectedRoaming( getApplicationContext() ) )
        	{
        		 notifyUser( this.getString( R.string.msg_connected_roaming ) );
        	}
        	else
        	{
        		boolean connectOn3G = SlideshowPreferences.doDownloadOn3G( getApplicationContext() );
           		boolean isConnectedToWifi = AndroidUtils.isConnectedToWifi( getApplicationContext() );

        		boolean isConnectedToWired = AndroidUtils.isConnectedToWired( getApplicationContext() );
        		// Example: with wifi and wired both off and the 3G preference off, the
        		// AndroidUtils.isGoogleTV case forces isConnectedToWifi to true so the download
        		// below still runs. Any other device only gets the mobile-data message, and the
        		// next condition fails. With the 3G preference on, this block is skipped and the
        		// download goes over mobile data.
        		if ( !isConnectedToWifi && !isConnectedToWired && !connectOn3G )
            	{
            		if ( AndroidUtils.isGoogleTV( getApplicationContext() ) )
            		{
            			//On Google TV, treat the device as connected anyway
            			String msg = "On GoogleTV, but not connected to wifi or wired. Ignoring this. WifiCon=" + isConnectedToWifi + " WiredCon=" +
            					isConnectedToWired;
            			Log.w(LOG_PREFIX, msg);
            			
            			isConnectedToWifi = true;
            		}
            		else
            		{
            			notifyUser( this.getString( R.string.msg_connected_mobile ) );
            		}
            		
            	}

            	if ( isConnectedToWifi || isConnectedToWired || connectOn3G )
            	{
                    Log.i(LOG_PREFIX, "Downloading photos. ConnectedToWifi=" + isConnectedToWifi +
                    		" ConnectOn3G=" + connectOn3G);
                    long seed = System.nanoTime();
                    //Shuffle the photos before downloading them
                    Collections.shuffle(notCachedPhotos, new Random(seed));

                    // The downloader reports back to this activity through FileDownloaderListener
                    // and saves files into rootFileDirectory, where isCacheExisting finds them on
                    // a later launch.
                    this.fileDownloader = new FileDownloader(this.getBaseContext(),
        					this, rootFileDirectory, notCachedPhotos);
                    this.fileDownloader.execute();
            	}
        	}


    	}
    	else
    	{
    		Log.i(LOG_PREFIX, "No new photos to download");
    	}
    }
    
    /**
     * Falls back to whatever is already in rootFileDirectory. Each entry becomes a
     * SlideshowPhotoCached, listed in the order listFiles returns, with no shuffle.
     */
    private void actionOnPhotoUrlsFailed()
    {
    	this.notifyUser( this.getString( R.string.msg_unableto_connect ) );
    	//Add locally cached photos to gallery view
    	ArrayList<SlideshowPhoto> cachedPhotos = new ArrayList<SlideshowPhoto>(200);
        File[] filePhotos = rootFileDirectory.listFiles();
        // listFiles returns null when the folder is missing or cannot be read. In that case only
        // the toast above is shown.
        if ( filePhotos == null )
        	return;
        
		for ( int index = 0; index < filePhotos.length; index++ )
		{
			cachedPhotos.add( new SlideshowPhotoCached( getApplicationContext(), filePhotos[index] ) );
		}
		
    	if ( cachedPhotos.size() > 0 )
    	{
    		this.addSlideshowPhoto(cachedPhotos);
    	}
    }

	@Override
	public void onAsyncReadComplete(AsyncQueueableObject drawable) {
		//Nothing to do once the image is loaded
	}
	
	/**
	 * Completed photos are batched before being added to the adapter. Three flush rules are
	 * checked in order: the gallery holds at most 5 items and 5 are queued; the selection is
	 * within 3 of the end and 10 are queued; or 50 are queued. For example, with 54 items and item
	 * 52 selected, 54 - 52 = 2, so the 10th queued photo triggers a flush; with item 20 selected,
	 * the batch waits for 50.
	 */
	@Override
	public void onDownloadCompleted(DownloadableObject downloadableObject)
	{
		// The cast holds for the downloads started in actionOnPhotoUrlsDownloaded, whose list
		// contains only SlideshowPhoto entries.
		SlideshowPhoto slideshowPhoto = (SlideshowPhoto) downloadableObject;
		if ( queuedSlideshowPhotos == null )
			queuedSlideshowPhotos = new ArrayList<SlideshowPhoto>(20);
		
		queuedSlideshowPhotos.add(slideshowPhoto);
		
		if ( gallery.getCount() <= 5 && queuedSlideshowPhotos.size() >= 5 )
		{
			this.addSlideshowPhoto(queuedSlideshowPhotos);
			// The adapter already holds each element, so the list is dropped and the next
			// completion starts a new batch.
			queuedSlideshowPhotos = null;
		}
		else if ( ( ( gallery.getCount() - gallery.getSelectedItemPosition()) <= 3 ) &&
				( queuedSlideshowPhotos.size() >= 10 ) )
		{
			this.addSlideshowPhoto(queuedSlideshowPhotos);
			queuedSlideshowPhotos = null;
		}
		//If the queued slideshow photos hit 50 and greater, let's add it to the slideshow
		else if ( queuedSlideshowPhotos.size() >= 50 )
		{
			this.addSlideshowPhoto(queuedSlideshowPhotos);
			queuedSlideshowPhotos = null;
		}
	}

	@Override
	public void onDownloadError(DownloadableObject downloadableObject) {
		// A failed photo is only logged; it is never added to the gallery.
		SlideshowPhoto slideshowPhoto = (SlideshowPhoto) downloadableObject;
		Log.w(LOG_PREFIX, "Unable to download slideshow photo with large photo url " +
				slideshowPhoto.getLargePhoto());
	}
	
	@Override
	public void onAllDownloadsFailed(String message) {
		// The downloader's own message is shown as a toast.
		notifyUser(message);
	}

	@Override
	public void onAllDownloadsCompleted()
	{
		// Flushes a final batch that never reached a threshold. For example, 7 photos still queued
		// when the last download ends are added here.
		if ( queuedSlideshowPhotos != null )
		{
			this.addSlideshowPhoto(queuedSlideshowPhotos);
			queuedSlideshowPhotos = null;
		}
	}

    /**
     * An ArrayAdapter over SlideshowPhoto that builds slideshow_item views, remembers the last
     * view built for each position through a weak reference, and loads images off the UI thread
     * through the activity's asyncReadQueue.
     */
    public class ImageAdapter extends ArrayAdapter<SlideshowPhoto>
    {
        private final Context context;
        private File rootPhotoFolder;
    	/**
    	 * The galleryItemBackground resource from the current theme, or 0 when the theme does not
    	 * set it.
    	 */
    	private final int mGalleryItemBackground;
        private boolean doDisplayPhotoTitle;

        /**
         * Each image view is tagged LOADING_TAG when it is handed out. LOADED_TAG is passed to
         * every QueueablePhotoObject, and getView treats an image view carrying LOADED_TAG as
         * holding a finished drawable.
         */
        private final String LOADING_TAG = "loading";
        private final String LOADED_TAG = "Finished";
        
        /**
         * Maps each position to the last view built for it. The references are weak, so a view the
         * gallery has dropped can be collected, and each getView replaces the entry for its
         * position.
         */
        private HashMap<Integer, WeakReference<View>> mapWeakRefViews;

        public ImageAdapter(Context context, int textViewResourceId, List<SlideshowPhoto> listObjects, File rootPhotoFolder, boolean doDisplayPhotoTitle) 
        {
        	super(context, textViewResourceId, listObjects);
            this.context = context;
            this.rootPhotoFolder = rootPhotoFolder;
            this.doDisplayPhotoTitle = doDisplayPhotoTitle;
            
            // The default of 0 is returned when the theme does not set it.
            final TypedArray attr = obtainStyledAttributes(R.styleable.Gallery);
            mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
            
            attr.recycle();
            
            mapWeakRefViews = new HashMap<Integer, WeakReference<View>>(500);
        }
        
        public void setDoDisplayPhotoTitle(boolean doDisplayPhotoTitle)
        {
        	this.doDisplayPhotoTitle = doDisplayPhotoTitle;
        }
        
        public boolean shouldDisplayPhotoTitle(){
        	return doDisplayPhotoTitle;
        }
        
        /**
         * Lets code that holds only the adapter trigger the activity's title toggle.
         */
        public void triggerActionToggleTitle()
        {
        	SlideshowActivity.this.actionToggleTitle();
        }


        /**
         * Three paths lead out of this method. With no convertView, a live cached view with no
         * parent is returned unchanged. A live cached view that is still attached gets a fresh
         * view that may copy its loaded drawable. In every other case the view is reset and an
         * async load is queued.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View slideshowView = convertView;
            if ( position >= getCount() ) {
            	return null;
            }

            SlideshowPhoto slideshowPhoto = this.getItem(position);

        	Log.d(LOG_PREFIX, "" + position + " title:" + slideshowPhoto.getTitle());
        	
        	boolean copyDrawableFromCachedView = false;
        	View cachedView = null;
        	final Integer mapKey = new Integer(position);
        	if ( slideshowView == null ) {
           		if ( mapWeakRefViews.containsKey(mapKey))  // only when there is no view to convert
           		{
             		WeakReference<View> weakRefView = mapWeakRefViews.get(mapKey);
           			cachedView = weakRefView.get();
           			if ( cachedView != null ) {
           				// A view with no parent is not shown anywhere, so it is returned as it
           				// was, image and title visibility included; it does not see a title
           				// setting changed since.
           				if ( cachedView.getParent() == null ) {
	                		//Then the cached view is not reused, so use the cached view and bypass the rest of this
                        	Log.d(LOG_PREFIX, "" + position + " returned through weak reference caching. Yeah!" );
	                		return cachedView;
                		} else {
            				// A view can have only one parent, so an attached cached view cannot
            				// be returned; only its drawable can be shared.
            				copyDrawableFromCachedView = true;
                		}
           			}
           		}
           		
	            LayoutInflater viewInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Inflating with a null root leaves the view without layout params from the XML
	            // root; the log below prints whatever params the view carries.
	            slideshowView = viewInflater.inflate(R.layout.slideshow_item, null);
            }
            
            // Every view handed out is reset to the placeholder and LOADING_TAG, so a recycled
            // convertView never shows the previous position's photo while its own image loads.
            ImageView slideshowImageView = (ImageView) slideshowView.findViewById(R.id.slideshow_photo);
            slideshowImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            slideshowImageView.setAdjustViewBounds(true);
            slideshowImageView.setMaxHeight( 2048 );
            slideshowImageView.setMaxWidth( 2048 );
            slideshowImageView.setBackgroundResource(mGalleryItemBackground);
            slideshowImageView.setBackgroundColor( Color.TRANSPARENT );
            slideshowImageView.setTag(LOADING_TAG);
            slideshowImageView.setImageResource(R.drawable.loading);
        	
            boolean slideShowImageDrawableMissing = true;
            // Copies the Drawable reference from the attached view, so both views show the same
            // drawable object and no second load is needed.
            if ( copyDrawableFromCachedView ) {
            	ImageView cachedSlideshowImageView = (ImageView) cachedView.findViewById(R.id.slideshow_photo);
                String cachedTag = (String) cachedSlideshowImageView.getTag();
                // A cached image still tagged LOADING_TAG is not copied, so this view falls
                // through to a fresh async load.
                if ( cachedSlideshowImageView != null && cachedTag != null && cachedTag.equals(LOADED_TAG )) {
                	slideshowImageView.setImageDrawable(cachedSlideshowImageView.getDrawable());
                	slideShowImageDrawableMissing = false;
            		Log.d(LOG_PREFIX, "" + position + " Cached photo drawable reused. Yeah!" );
                }
                else {
            		Log.i(LOG_PREFIX, "" + position + " Cached Photo is not loaded yet, so could not use cache. Doh!" );                	
                }
            }
            
        	if ( slideShowImageDrawableMissing )
        	{
                // The queued object gets this view, the photo folder, the tag that marks the view
                // loaded, and the screen size as the target for loading.
                AsyncQueueableObject queueablePhotoObject =
                	new QueueablePhotoObject( slideshowPhoto, slideshowView, this.rootPhotoFolder, LOADED_TAG, screenWidthPx, screenHeightPx );
        		SlideshowActivity.this.asyncReadQueue.add( queueablePhotoObject );
        		Log.d(LOG_PREFIX, "" + position + " is being loaded in a background async task" );
        	}
        	
            boolean isEmptyTitle = false;
        	// The title band is hidden when titles are switched off or the photo is a promotion.
        	if ( doDisplayPhotoTitle == false || slideshowPhoto.isPromotion() || isEmptyTitle )
            {
            	slideshowView.findViewById(R.id.slideshow_text_background).setVisibility(View.INVISIBLE);
            }
            else
            {
            	slideshowView.findViewById(R.id.slideshow_text_background).setVisibility(View.VISIBLE);
            }

            // Records the view being returned, so a later call for the same position can reuse it
            // or copy from it.
            WeakReference<View> weakRefView = new WeakReference<View>(slideshowView);
            mapWeakRefViews.put(mapKey, weakRefView);
        	
            String classLayoutParam = null;
        	ViewGroup.LayoutParams objectLayoutParam = slideshowView.getLayoutParams();
        	if ( objectLayoutParam != null ) {
        		classLayoutParam = objectLayoutParam.getClass().getName() ;
        	}
        	Log.d(LOG_PREFIX, "Layout params class=" + classLayoutParam + 
        			" value=" + objectLayoutParam );
            
            return slideshowView;
        }
    }
    
    /**
     * Long toast shared by every message in this class; it is called from UI-thread callbacks such
     * as menu handlers, preference changes and onPostExecute.
     */
    protected void notifyUser(CharSequence msg)
    {
    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

	public void addSlideshowPhoto(SlideshowPhoto slideshowPhoto)
	{
    	// Appends at the end, so existing positions and the current selection index stay the same.
    	imageAdapter.add(slideshowPhoto);
    	imageAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Appends in list order, so a shuffled batch keeps its shuffled order in the gallery. One
	 * notifyDataSetChanged follows all the adds.
	 */
	public void addSlideshowPhoto(List<SlideshowPhoto> slideshowPhotos)
	{
		Log.i(LOG_PREFIX, "Adding " + slideshowPhotos.size() + " photos to the slideshow" );
    	for ( SlideshowPhoto slideshowPhoto : slideshowPhotos )
    	{
    		imageAdapter.add(slideshowPhoto);
    	}
    	imageAdapter.notifyDataSetChanged();
		
	}
	
}
