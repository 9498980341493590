/*
 * One slideshow entry: an unchanging title, address and promotion flag, plus the cache file name
 * derived from the address.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import java.io.File;

/**
 * One photo of the slideshow, as listed by the photo list: its title, the address of its large
 * version and whether it is a promotion (promotions never show a title).
 */
public class SlideshowPhoto implements DownloadableObject
{
    private final String title;
    private final String largePhoto;
    private final boolean promotion;

    public SlideshowPhoto(String title, String largePhoto, boolean promotion)
    {
        this.title = title;
        this.largePhoto = largePhoto;
        this.promotion = promotion;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isPromotion()
    {
        return promotion;
    }

    @Override
    public String getLargePhoto()
    {
        return largePhoto;
    }

    /**
     * The cached copy is named after the last part of the large photo's address.
     */
    @Override
    public String getFileName()
    {
        // Example: an address ending in /photos/a.jpg gives a.jpg. An address with no slash gives
        // the whole string, since lastIndexOf returns -1.
        return largePhoto.substring(largePhoto.lastIndexOf('/') + 1);
    }

    public boolean isCacheExisting(File rootFolder)
    {
        // isFile is false both for a missing path and for a folder of that name.
        return new File(rootFolder, getFileName()).isFile();
    }
}
