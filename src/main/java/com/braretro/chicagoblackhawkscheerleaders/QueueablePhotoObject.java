/*
 * A queue item for one gallery view. On the background thread it decodes the photo; on the main
 * thread it writes the title into the view and sets the decoded image. A file in the cache folder
 * wins over the bundled drawable, and with neither, no image is produced and only the title is
 * set. Decoding takes two passes, so a large photo is shrunk by a power of two before the full
 * bitmap is allocated, and a successful load marks the image view with the given tag.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Loads the photo of one gallery item in the background: the cached file when there is one, else
 * the bundled drawable, decoded no larger than the screen needs.
 */
public class QueueablePhotoObject extends AsyncQueueableObject
{
    public static final String LOG_PREFIX = "QueueablePhotoObject";

    private final SlideshowPhoto slideshowPhoto;
    private final View slideshowView;
    private final File rootPhotoFolder;
    /**
     * Set as the image view's tag once a bitmap is shown, so callers can tell a loaded view from
     * one still waiting.
     */
    private final String loadedTag;
    private final int screenWidthPx;
    private final int screenHeightPx;

    public QueueablePhotoObject(SlideshowPhoto slideshowPhoto, View slideshowView, File rootPhotoFolder,
    		String loadedTag, int screenWidthPx, int screenHeightPx)
    {
        this.slideshowPhoto = slideshowPhoto;
        this.slideshowView = slideshowView;
        this.rootPhotoFolder = rootPhotoFolder;
        this.loadedTag = loadedTag;
        this.screenWidthPx = screenWidthPx;
        this.screenHeightPx = screenHeightPx;
    }

    @Override
    public Object performOperation()
    {
        Resources resources = slideshowView.getResources();
        boolean isCached = slideshowPhoto.isCacheExisting(rootPhotoFolder);
        // A plain listed photo has no drawable to fall back on, so without its cached file there
        // is nothing to decode.
        if ( !isCached && !(slideshowPhoto instanceof SlideshowPhotoDrawable) ) {
        	Log.w(LOG_PREFIX, "No file or drawable for " + slideshowPhoto.getLargePhoto());
        	return null;
        }

        // First read only the size, then decode with the largest power of two sample size that
        // still covers the screen.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap is
        // returned.
        options.inJustDecodeBounds = true;
        decode(resources, isCached, options);
        int sampleSize = 1;
        // Both halved sides must still cover the screen. Example: a 1280 by 1920 photo on a 320 by
        // 480 screen halves to 640 by 960, then to 320 by 480, then stops because 160 is below
        // 320, giving a sample size of 4.
        while ( options.outWidth / (sampleSize * 2) >= screenWidthPx
        		&& options.outHeight / (sampleSize * 2) >= screenHeightPx ) {
        	sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // The second pass reuses the same options, now with the sample size set, and yields null
        // when the data cannot be decoded.
        Bitmap bitmap = decode(resources, isCached, options);
        return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
    }

    private Bitmap decode(Resources resources, boolean isCached, BitmapFactory.Options options)
    {
        if ( isCached ) {
        	// This is the same file name that isCacheExisting checked.
        	return BitmapFactory.decodeFile(new File(rootPhotoFolder, slideshowPhoto.getFileName()).getAbsolutePath(), options);
        }
        // Reached only for SlideshowPhotoDrawable, because performOperation has already returned
        // for other photos that have no cached file.
        return BitmapFactory.decodeResource(resources, ((SlideshowPhotoDrawable) slideshowPhoto).getDrawableId(), options);
    }

    @Override
    public void updateViews(Object result)
    {
        TextView titleView = (TextView) slideshowView.findViewById(R.id.slideshow_text);
        // The title is set even when decoding failed, so the item still shows its text.
        titleView.setText(slideshowPhoto.getTitle());
        if ( result == null ) {
        	return;
        }
        ImageView slideshowImageView = (ImageView) slideshowView.findViewById(R.id.slideshow_photo);
        slideshowImageView.setImageDrawable((BitmapDrawable) result);
        slideshowImageView.setTag(loadedTag);
    }
}
