/*
 * Everything FileDownloader needs per item: the address to request and the saved file's name.
 */
package com.braretro.chicagoblackhawkscheerleaders;

/**
 * Something FileDownloader can fetch: the address it is read from and the name of the file it is
 * saved as under the download folder.
 */
public interface DownloadableObject
{
    public String getLargePhoto();

    public String getFileName();
}
