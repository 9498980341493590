/*
 * Builds a photo from a file already on disk. Its file name resolves back to that file's own name,
 * so isCacheExisting holds when given the file's folder.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.content.Context;

import java.io.File;

/**
 * A photo known only as a file of the cache folder, used when the photo list cannot be fetched.
 * It has no title, and its address is the file itself.
 */
public class SlideshowPhotoCached extends SlideshowPhoto
{
    public SlideshowPhotoCached(Context context, File photoFile)
    {
        super("", "file://" + photoFile.getAbsolutePath(), false);
    }
}
