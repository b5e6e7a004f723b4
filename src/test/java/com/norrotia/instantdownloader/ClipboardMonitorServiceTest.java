/*
 * Drives the clipboard service against a local HTTP server that serves a photo page, a video page
 * and their files, and checks the overlays, downloads, shares and restart. setUp starts
 * HomeActivity with the overlay permission granted, which starts the service, and then builds that
 * service from the started intent so it listens to the clipboard. Tests copy a link, find the
 * overlay views among the windows the window manager holds, and tap or drag them. Work that ends
 * off the main thread is waited for with await, which keeps idling the main looper so posted
 * callbacks run.
 */
package com.norrotia.instantdownloader;

import static com.norrotia.instantdownloader.HomeActivityTest.item;
import static com.norrotia.instantdownloader.HomeActivityTest.items;
import static com.norrotia.instantdownloader.HomeActivityTest.start;
import static com.norrotia.instantdownloader.HomeActivityTest.tab;
import static com.norrotia.instantdownloader.HomeActivityTest.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norrotia.instantdownloader.activity.HomeActivity;
import com.norrotia.instantdownloader.fragment.PhotosFragment;
import com.norrotia.instantdownloader.fragment.VideoFragment;
import com.norrotia.instantdownloader.pojo.Photo;
import com.norrotia.instantdownloader.service.ClipboardMonitorService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The clipboard service as HomeActivity starts it: jobs 2, 5 and 8.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorServiceTest {

    /**
     * Body of /img.jpg; tests compare saved bytes against it to show that the file came from the
     * server.
     */
    static final byte[] IMAGE = "served image".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<ClipboardMonitorService> service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base so pages can link
        // to files on the same server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/instagram/photo", "<meta property=\"og:image\" content=\"" + base + "/img.jpg\">");
        // The video page lists its image before its video, so the parsed post becomes the thumb
        // url, "////", then the clip url.
        serve("/instagram/video", "<meta property=\"og:image\" content=\"" + base + "/thumb.jpg\">"
                + "<meta property=\"og:video\" content=\"" + base + "/clip.mp4\">");
        serve("/img.jpg", new String(IMAGE, StandardCharsets.UTF_8));
        serve("/clip.mp4", "served video");
        // A thread pool lets a slow handler, as in the rebound-row test, keep running while other
        // requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // Must run before the activity starts: with the overlay permission granted, HomeActivity
        // starts the service directly rather than opening the settings screen.
        HomeActivityTest.resetHost();
        start(new Intent(app, HomeActivity.class));
        // The intent HomeActivity started is consumed here to build and start the service, so
        // later getNextStartedService calls see only new starts.
        service = Robolectric.buildService(ClipboardMonitorService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, exchange -> send(exchange, body.getBytes(StandardCharsets.UTF_8)));
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Polls up to 200 times, 25 ms apart, about five seconds in all, idling the main looper
     * between checks so results posted from background threads are delivered; the final assert
     * fails the test if the condition never held.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", text));
        // Idling lets the clipboard change listener run before the caller looks for overlays.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View overlay(int id) {
        // Searches every window added through the window manager, so the overlays are found
        // without a handle on the service.
        for (View view : windows())
            if (view.findViewById(id) != null) return view.findViewById(id);
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The current uptime serves as both the down time and the event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(View view) {
        // Down then up at the same point, then an idle so the work the click handler posted runs.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void instagramTextShowsOverlaysThatCloseAndMove() {
        copy("hello world");
        // Text that is not a link adds no overlay.
        assertNull(overlay(R.id.root_container));

        copy(base + "/instagram/photo");
        View download = overlay(R.id.root_container);
        View repost = overlay(R.id.root_container1);
        assertTrue(download != null && repost != null);

        // The drag moves by (-200, +40). x is checked against its value before the drag, while the
        // y check of 540 holds only when the overlay starts at y 500.
        int x = ((WindowManager.LayoutParams) repost.getLayoutParams()).x;
        touch(repost, MotionEvent.ACTION_DOWN, 300, 300);
        touch(repost, MotionEvent.ACTION_MOVE, 100, 340);
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) repost.getLayoutParams();
        assertEquals(x - 200, moved.x);
        assertEquals(540, moved.y);

        // Each close button removes its own overlay window.
        download.findViewById(R.id.close_btn).performClick();
        assertNull(overlay(R.id.root_container));
        repost.findViewById(R.id.close_btn1).performClick();
        assertNull(overlay(R.id.root_container1));
    }

    @Test
    public void repostOverlayDownloadsAPhotoAndSharesIt() throws Exception {
        copy(base + "/instagram/photo");
        tap(overlay(R.id.root_container1));
        // The share starts only after the photo has been fetched and saved, so the test waits for
        // it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File[] saved = new File(app.getExternalFilesDir(null), "InstantDownloader").listFiles();
        assertEquals(1, saved.length);
        // The saved name is the yyyyMMdd_HHmmss stamp plus the extension taken from the image url.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
        // The shared stream is the FileProvider content uri of the saved file, not its path.
        assertEquals(Uri.parse(HomeActivityTest.SAVED + saved[0].getName()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // An interstitial that never loads, as with a placeholder ad unit, holds back no share.
        Field ad = ClipboardMonitorService.class.getDeclaredField("mInterstitialAd");
        ad.setAccessible(true);
        // Swapped in through reflection: an ad whose loadAd does nothing, so it never reports
        // being loaded.
        ad.set(service.get(), new InterstitialAd(app) {
            @Override
            public void loadAd(AdRequest request) {
            }
        });
        // Copying the link again brings up fresh overlays for the second repost.
        copy(base + "/instagram/photo");
        tap(overlay(R.id.root_container1));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void repostOverlayRefusesAVideo() throws Exception {
        copy(base + "/instagram/video");
        tap(overlay(R.id.root_container1));
        await(() -> "Video repost not supported!".equals(ShadowToast.getTextOfLatestToast()));
        // The video is refused before any download, so the folder is never created.
        assertFalse(new File(app.getExternalFilesDir(null), "InstantDownloader").exists());
    }

    private static File savedFile(String extension) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "InstantDownloader");
        // Waits until the folder holds exactly one file named as a stamp plus the extension; the
        // added backslash escapes the extension's dot in the pattern.
        await(() -> folder.list() != null && folder.list().length == 1
                && folder.list()[0].matches("\\d{8}_\\d{6}\\" + extension));
        return folder.listFiles()[0];
    }

    @Test
    public void downloadOverlayOpensThePhotoPostForDownload() throws Exception {
        copy(base + "/instagram/photo");
        tap(overlay(R.id.root_container));
        // The download overlay fetches nothing itself; it starts HomeActivity, which is checked
        // here and then launched by hand.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        HomeActivity activity = start(open);
        // GetPost puts the post at position 0 of the Photos tab once the page has been read.
        await(() -> !items(activity, PhotosFragment.class).isEmpty());
        Photo post = items(activity, PhotosFragment.class).get(0);
        assertEquals("insta", post.getType());
        assertEquals(base + "/img.jpg", post.getUri());

        item(tab(activity, PhotosFragment.class), 0, R.id.fabDown).performClick();
        File saved = savedFile(".jpg");
        assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
        // After the save the tab reloads: the post stays first and the new local file follows it.
        await(() -> items(activity, PhotosFragment.class).size() == 2);
        assertEquals(saved.getAbsolutePath(), items(activity, PhotosFragment.class).get(1).getUri());
    }

    @Test
    public void videoPostOpensInTheVideosTabForDownload() throws Exception {
        HomeActivity activity = start(new Intent(app, HomeActivity.class).putExtra("url", base + "/instagram/video"));
        await(() -> !items(activity, VideoFragment.class).isEmpty());
        // The Videos tab holds the joined image-and-video url, and the pager has moved to page 1.
        assertEquals(base + "/thumb.jpg////" + base + "/clip.mp4", items(activity, VideoFragment.class).get(0).getUri());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        item(tab(activity, VideoFragment.class), 0, R.id.fabDown).performClick();
        File saved = savedFile(".mp4");
        assertEquals("served video", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        await(() -> items(activity, VideoFragment.class).size() == 2);
        assertEquals("local", items(activity, VideoFragment.class).get(1).getType());
    }

    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black PNG whose width equals size; the test tells the two served images apart by
        // width alone.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A row bound again before its first image arrives shows only its new item's image. */
    @Test
    public void reboundRowShowsTheImageOfItsNewItemOnly() throws Exception {
        final byte[][] images = {png(2), png(3)};
        // /slow answers after 500 ms. HttpServer matches contexts by path prefix, so this handler
        // also serves the /slow urls with the tab name appended below.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            send(exchange, images[0]);
        });
        server.createContext("/fast", exchange -> send(exchange, images[1]));
        HomeActivity activity = start(new Intent(app, HomeActivity.class));
        for (Class<? extends Fragment> kind : Arrays.asList(PhotosFragment.class, VideoFragment.class)) {
            // Video rows carry the "////" joiner as real video posts do, with the image url first.
            String video = kind == VideoFragment.class ? "////" + base + "/clip.mp4" : "";
            // Items go straight into the live list reached through reflection; the tab's simple
            // name in each url keeps the two tabs' requests distinct.
            items(activity, kind).add(new Photo("insta", base + "/slow" + kind.getSimpleName() + ".png" + video));
            items(activity, kind).add(new Photo("insta", base + "/fast" + kind.getSimpleName() + ".png" + video));
            RecyclerView list = tab(activity, kind);
            // One holder bound to position 0 and then to position 1 stands for a row reused while
            // its first image is still loading.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, 0);
            list.getAdapter().bindViewHolder(holder, 1);
            ImageView row = holder.itemView.findViewById(R.id.img);
            await(() -> row.getDrawable() instanceof BitmapDrawable);
            // One second outlasts the slow reply, so a late write of the 2-pixel image would
            // already have landed when the width is checked.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void destroyedServiceIsStartedAgain() {
        // setUp already consumed the first start, so the service started next can only come from a
        // restart after this destroy.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
