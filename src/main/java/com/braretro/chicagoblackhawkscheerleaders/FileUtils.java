/*
 * Helpers for copying a stream into a file and for closing streams; both log failures instead of
 * throwing.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    public static final String LOG_PREFIX = "FileUtils";

    /**
     * Writes the stream to fileName under directory and closes the stream. Returns the file, or
     * null when it could not be written; a partly written file is deleted then.
     */
    public static File writeToFile(File directory, String fileName, InputStream inStream)
    {
        File file = new File(directory, fileName);
        OutputStream outStream = null;
        try
        {
            outStream = new FileOutputStream(file);
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, so memory use
            // does not grow with the file size.
            byte[] buffer = new byte[8192];
            int read;
            while ( (read = inStream.read(buffer)) != -1 )
            {
                outStream.write(buffer, 0, read);
            }
            // Closed inside the try, so an error while flushing on close is caught and treated as
            // a failed write.
            outStream.close();
            return file;
        }
        catch (IOException e)
        {
            Log.w(LOG_PREFIX, "Unable to write " + file, e);
            // The output is closed before the partial file is deleted.
            close(outStream);
            file.delete();
            return null;
        }
        finally
        {
            // The input is closed on success and failure alike, so callers must not read from it
            // afterwards.
            close(inStream);
        }
    }

    public static void close(Closeable closeable)
    {
        try
        {
            // A null argument is ignored, which lets the catch block pass an output stream that
            // was never opened.
            if ( closeable != null )
                closeable.close();
        }
        catch (IOException e)
        {
            Log.w(LOG_PREFIX, "Unable to close stream", e);
        }
    }
}
