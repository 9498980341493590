/*
 * Robolectric tests that run the slideshow activity against a local HTTP server serving the stub
 * photo list and photos. They assert on the gallery's item count, the photo folder, the requests
 * made, toasts and started intents. The server records each photo request, can hold requests on a
 * latch, and can answer 404 for one named photo or for all of them. The gallery starts with 54
 * items, as the batching test shows, so 58 means all four listed downloads arrived.
 */
package com.braretro.chicagoblackhawkscheerleaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;

import com.braretro.chicagoblackhawkscheerleaders.act.SlideshowActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** The photo list, downloads, the cache folder, wallpaper and share. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDownloadTest
{
    private HttpServer server;
    /**
     * Written from the server's threads and read by the test thread, hence a list that is safe
     * across threads.
     */
    private final List<String> photoRequests = new CopyOnWriteArrayList<String>();
    private String photoList;
    /**
     * Set to a photo's name to make the server answer 404 for it, or to * for every photo.
     */
    private volatile String missingPhoto = "";
    /**
     * A latch of zero lets requests through at once; a test swaps in a latch of one to hold every
     * photo request until it counts down.
     */
    private volatile CountDownLatch photoGate = new CountDownLatch(0);
    private ActivityController<SlideshowActivity> controller;
    private SlideshowActivity activity;

    /** Serves stubs/photos on a free local port, with the list's addresses pointing at it. */
    @Before
    public void startServer() throws Exception
    {
        // Port 0 picks a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        // Rewrites the list's fixed local addresses to this server's actual port.
        photoList = new String(Files.readAllBytes(new File("stubs/photos/photos.json").toPath()), "UTF-8")
                .replace("http://localhost:8000", base);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // Only photos.json is served from memory; any other path is a photo request, counted
            // before it waits on the gate.
            byte[] body = name.equals("photos.json") ? photoList.getBytes("UTF-8") : null;
            if ( body == null ) {
                photoRequests.add(name);
                // Blocks this server thread, not the test thread, which keeps driving the looper
                // meanwhile.
                try { photoGate.await(); } catch (InterruptedException e) { }
                File file = new File("stubs/photos", name);
                if ( file.isFile() && !missingPhoto.equals(name) && !missingPhoto.equals("*") )
                    body = Files.readAllBytes(file.toPath());
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if ( body != null )
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the app's preferences at this server before any activity starts.
        Host.setPhotoListUrl(base + "/photos.json");
    }

    @After
    public void stopServer()
    {
        // Stops with no delay, so the next test starts a fresh server.
        server.stop(0);
    }

    private CustomGallery launch()
    {
        // setup runs the activity through create, start and resume, so downloads may begin before
        // control returns here.
        controller = Robolectric.buildActivity(SlideshowActivity.class).setup();
        activity = controller.get();
        return (CustomGallery) activity.findViewById(R.id.gallery);
    }

    private boolean toastShown(int message) throws InterruptedException
    {
        // Waits up to 10 s of simulated time for the latest toast to carry the given message.
        return Host.runUntil(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void listedPhotosDownloadIntoTheCacheAndShowFromItOnTheNextLaunch() throws Exception
    {
        // A non-roaming Wi-Fi connection allows downloads without Do3G.
        Host.connect(ConnectivityManager.TYPE_WIFI, false);
        CustomGallery gallery = launch();
        // 58 items means the 4 listed downloads were added to the 54 shown at start.
        assertTrue(Host.runUntil(() -> gallery.getCount() == 58, 20000));
        assertEquals(4, Host.photoFolder().list().length);
        assertEquals(4, photoRequests.size());

        // A second launch finds the 4 files cached. It reaches 58 again, and extra running adds no
        // request.
        CustomGallery secondGallery = launch();
        assertTrue(Host.runUntil(() -> secondGallery.getCount() == 58, 10000));
        Host.runFor(2000);
        assertEquals(4, photoRequests.size());
    }

    @Test
    public void roamingAndMobileDataWithoutDo3GDownloadNothing() throws Exception
    {
        // On mobile data while roaming, the test expects only the roaming message.
        Host.connect(ConnectivityManager.TYPE_MOBILE, true);
        launch();
        assertTrue(toastShown(R.string.msg_connected_roaming));

        Host.connect(ConnectivityManager.TYPE_MOBILE, false);
        launch();
        assertTrue(toastShown(R.string.msg_connected_mobile));
        // Gives any download time to start, proving none does without Do3G.
        Host.runFor(3000);
        assertTrue(photoRequests.isEmpty());

        // With Do3G set, the same mobile connection downloads everything.
        activity.getSharedPreferences("SlideshowPreferences", 0).edit().putBoolean("Do3G", true).commit();
        CustomGallery gallery = launch();
        assertTrue(Host.runUntil(() -> gallery.getCount() == 58, 20000));
    }

    @Test
    public void googleTvDownloadsWithoutWifiAndSharesPlainText() throws Exception
    {
        // The TV feature alone, with no network set, is enough for the downloads to run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.tv", true);
        CustomGallery gallery = launch();
        assertTrue(Host.runUntil(() -> gallery.getCount() == 58, 20000));

        // Registers a handler for image sharing; even so, this case expects a plain-text share.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpg"), new ResolveInfo());
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void failedDownloadsAreLeftOutAndAllFailedIsReported() throws Exception
    {
        Host.connect(ConnectivityManager.TYPE_WIFI, false);
        // A 404 for one photo leaves it out: 57 items, and no file for it in the folder.
        missingPhoto = "stand_in_photo_2.jpg";
        CustomGallery gallery = launch();
        assertTrue(Host.runUntil(() -> gallery.getCount() == 57, 20000));
        assertFalse(new File(Host.photoFolder(), missingPhoto).exists());

        // Every photo now answers 404 and the cache is emptied, so no download can succeed and the
        // all-failed message must appear.
        missingPhoto = "*";
        for ( File file : Host.photoFolder().listFiles() )
            file.delete();
        launch();
        assertTrue(toastShown(R.string.msg_downloads_failed));
    }

    @Test
    public void downloadsPauseInOnStopAndResumeInOnRestart() throws Exception
    {
        Host.connect(ConnectivityManager.TYPE_WIFI, false);
        // Holds the first photo request open, so the stop arrives in the middle of a download.
        photoGate = new CountDownLatch(1);
        CustomGallery gallery = launch();
        assertTrue(Host.runUntil(() -> photoRequests.size() == 1, 10000));
        // Stops while the first download is held. Releasing it lets that file finish, but no
        // second request may follow.
        controller.pause().stop();
        photoGate.countDown();
        Host.runFor(3000);
        assertEquals(1, photoRequests.size());

        // Restarting continues with the remaining photos until all 58 items show.
        controller.restart().start().resume();
        assertTrue(Host.runUntil(() -> gallery.getCount() == 58, 20000));
    }

    @Test
    public void completedDownloadsAreAddedInBatches()
    {
        // Calls onDownloadCompleted directly, on the test's thread, to drive the batching rule
        // with exact counts.
        CustomGallery gallery = launch();
        for ( int download = 1; download <= 10; download++ )
            activity.onDownloadCompleted(new SlideshowPhoto("", "http://localhost/" + download + ".jpg", false));
        // Ten completions with the selection at the start add nothing yet, so the count stays at
        // 54.
        assertEquals(54, gallery.getCount());

        // Near the end of the gallery a batch of 10 is enough.
        gallery.setSelection(51);
        // The eleventh completion, with the selection near the end, adds all 11 waiting photos: 54
        // + 11 = 65.
        activity.onDownloadCompleted(new SlideshowPhoto("", "http://localhost/11.jpg", false));
        assertEquals(65, gallery.getCount());

        gallery.setSelection(0);
        // Back at the start, 50 more completions leave a count of 115, which is 65 plus 50.
        for ( int download = 1; download <= 50; download++ )
            activity.onDownloadCompleted(new SlideshowPhoto("", "http://localhost/" + download + ".jpg", false));
        assertEquals(115, gallery.getCount());
    }

    @Test
    public void unreadablePhotoListShowsTheMessageAndAddsTheCachedFiles() throws Exception
    {
        // A list that cannot be parsed makes the app fall back to the files already in the folder.
        photoList = "not a photo list";
        Host.photoFolder().mkdirs();
        new File(Host.photoFolder(), "a.jpg").createNewFile();
        new File(Host.photoFolder(), "b.jpg").createNewFile();
        CustomGallery gallery = launch();
        assertTrue(toastShown(R.string.msg_unableto_connect));
        // 54 items plus the two cached files; their empty contents do not matter for the count.
        assertEquals(56, gallery.getCount());
    }

    @Test
    public void largeCachedPhotoIsDecodedToTheScreenSize() throws Exception
    {
        Host.photoFolder().mkdirs();
        // A 1280 by 1920 file is put in the cache. The listed address ends in large.jpg, so the
        // photo maps to this file with no download needed.
        ImageIO.write(new BufferedImage(1280, 1920, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Host.photoFolder(), "large.jpg"));
        photoList = "[{\"title\": \"Large\", \"largePhoto\": \"http://localhost/large.jpg\"}]";
        CustomGallery gallery = launch();
        assertTrue(Host.runUntil(() -> gallery.getCount() == 55, 10000));
        ImageView photo = (ImageView) gallery.getAdapter().getView(54, null, gallery).findViewById(R.id.slideshow_photo);
        // Waits for the tag that the image view only gets once a bitmap has been set.
        assertTrue(Host.runUntil(() -> "Finished".equals(photo.getTag()), 10000));
        // An intrinsic width of 320 from a 1280-wide file means the photo was decoded at a quarter
        // of its width.
        assertEquals(320, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void setAsWallpaperUsesTheBundledOrCachedPhotoAndReportsAMissingOrCorruptFile() throws Exception
    {
        Host.connect(ConnectivityManager.TYPE_WIFI, false);
        CustomGallery gallery = launch();
        assertTrue(Host.runUntil(() -> gallery.getCount() == 58, 20000));
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);

        // With the first, bundled item selected, setting the wallpaper writes a temporary JPEG
        // named after the drawable id under temp, and sets a bitmap as wide as the gallery.
        shadowOf(activity).clickMenuItem(R.id.menuSetAs);
        assertTrue(new File(Host.photoFolder(), "temp/" + R.drawable.chicago_black_hawks_cheerleaders_1 + ".jpg").isFile());
        Bitmap bundled = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(gallery.getWidth(), bundled.getWidth());

        // Item 57 is a downloaded photo, so its cached file yields a different bitmap.
        gallery.setSelection(57);
        shadowOf(activity).clickMenuItem(R.id.menuSetAs);
        assertTrue(bundled != shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));

        File cached = new File(Host.photoFolder(), ((SlideshowPhoto) gallery.getSelectedItem()).getFileName());
        // Three bytes are no image. With invalid data not allowed, decoding returns null, and the
        // failure message is expected.
        Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a corrupt file decodes to null, as on a phone
        shadowOf(activity).clickMenuItem(R.id.menuSetAs);
        assertEquals(activity.getString(R.string.msg_wallpaper_failed_drawable), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // With the file gone, the same failure message is expected.
        cached.delete();
        shadowOf(activity).clickMenuItem(R.id.menuSetAs);
        assertEquals(activity.getString(R.string.msg_wallpaper_failed_drawable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheCachedFileOrTheAddressWithTheFooter() throws Exception
    {
        Host.connect(ConnectivityManager.TYPE_WIFI, false);
        CustomGallery gallery = launch();
        assertTrue(Host.runUntil(() -> gallery.getCount() == 58, 20000));
        String footer = activity.getString(R.string.share_footer);

        // With nothing registered for image sharing, share sends plain text that ends with a blank
        // line and the footer.
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", plain.getType());
        assertTrue(plain.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + footer));

        // Once an image handler exists, the bundled first photo is shared by its address, followed
        // by a blank line and the footer.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpg"), new ResolveInfo());
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        Intent address = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://dl.dropbox.com/u/00000000/chicagoblackhawkscheerleaders/chicago_black_hawks_cheerleaders_1.jpg\n\n" + footer,
                address.getStringExtra(Intent.EXTRA_TEXT));

        // A downloaded photo is shared as its cached file's URI, with only the footer as text.
        gallery.setSelection(57);
        shadowOf(activity).clickMenuItem(R.id.menuShare);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/jpg", photo.getType());
        SlideshowPhoto selected = (SlideshowPhoto) gallery.getSelectedItem();
        assertEquals(Uri.fromFile(new File(Host.photoFolder(), selected.getFileName())),
                photo.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(footer, photo.getStringExtra(Intent.EXTRA_TEXT));
    }
}
