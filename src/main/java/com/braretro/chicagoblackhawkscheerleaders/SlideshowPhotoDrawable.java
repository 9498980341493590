/*
 * A photo backed by a bundled drawable resource id; QueueablePhotoObject decodes that resource
 * only when no cached file of its large photo exists.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.content.Context;

/**
 * A photo bundled with the app as a drawable. Its large version can still be downloaded, and the
 * cached copy is then preferred.
 */
public class SlideshowPhotoDrawable extends SlideshowPhoto
{
    private final int drawableId;

    public SlideshowPhotoDrawable(Context context, String title, String description, int drawableId, String largePhoto)
    {
        super(title, largePhoto, false);
        this.drawableId = drawableId;
    }

    public int getDrawableId()
    {
        return drawableId;
    }
}
