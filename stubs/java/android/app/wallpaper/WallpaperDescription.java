package android.app.wallpaper;

/**
 * Stand-in for the API 36 framework class of this name. Robolectric's WallpaperManager shadow
 * names it, and the SDK 35 android-all jar the tests run on lacks it. Test class path only.
 */
public class WallpaperDescription
{
}
