/*
 * Starts HomeActivity over files written straight into its download folder and checks the two
 * tabs, each saved item's menu, the ad rule and video playback. The static helpers here are shared
 * with ClipboardMonitorServiceTest: start builds and shows the activity, fragment, tab and items
 * reach a tab's fragment, RecyclerView and live item list, and windows lists the views the window
 * manager holds. resetHost must run before an activity starts. item scrolls and idles before
 * reading a row, since rows exist only once they have been laid out.
 */
package com.norrotia.instantdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.norrotia.instantdownloader.activity.HomeActivity;
import com.norrotia.instantdownloader.fragment.PhotosFragment;
import com.norrotia.instantdownloader.fragment.VideoFragment;
import com.norrotia.instantdownloader.pojo.Photo;
import com.norrotia.instantdownloader.service.ClipboardMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The launcher and its saved-file screens: jobs 1, 6 and 7.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Content uri prefix the tests expect FileProvider to give for files in the download folder;
     * the file name follows it.
     */
    static final String SAVED = "content://com.norrotia.instantdownloader.fileprovider/saved/";
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = new File(app.getExternalFilesDir(null), "InstantDownloader");
        // Created ahead of time so that files saved before start have a folder to go into.
        folder.mkdirs();
        resetHost();
    }

    /**
     * Grants the overlay permission. Each test has its own files dir, which a device never
     * changes, so FileProvider's remembered one is dropped.
     */
    static void resetHost() throws Exception {
        // FileProvider keeps a static map of path strategies; clearing it through reflection makes
        // it read the new test's files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // With drawing over other apps allowed, onCreate starts the service directly instead of
        // opening the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    static File save(File folder, String name, byte[] bytes) throws Exception {
        return Files.write(new File(folder, name).toPath(), bytes).toFile();
    }

    static HomeActivity start(Intent intent) {
        // setup runs the activity through create, start and resume; the idle after it runs the
        // work those steps posted.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Fragment fragment(HomeActivity activity, Class<? extends Fragment> kind) {
        // Matches the exact class. VideoFragment extends PhotosFragment, so an instanceof test
        // would return the photos tab for either kind. Throws when no fragment matches.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.getClass() == kind) return fragment;
        throw new AssertionError(kind);
    }

    static RecyclerView tab(HomeActivity activity, Class<? extends Fragment> kind) {
        // The fragment's view is the RecyclerView it builds in onCreateView.
        return (RecyclerView) fragment(activity, kind).getView();
    }

    @SuppressWarnings("unchecked")
    static List<Photo> items(HomeActivity activity, Class<? extends Fragment> kind) throws Exception {
        // photoList is declared in PhotosFragment, so the same Field reads it from either tab. The
        // live list is returned, so adding to it changes what the adapter shows.
        Field list = PhotosFragment.class.getDeclaredField("photoList");
        list.setAccessible(true);
        return (List<Photo>) list.get(fragment(activity, kind));
    }

    static View item(RecyclerView list, int position, int id) {
        // Scrolling and idling lay the row out; findViewHolderForAdapterPosition returns only rows
        // that exist.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Picks an item of the popup menu that the options button opened. */
    private void choose(int itemId) {
        // The popup is the window added last, and its ListView sits somewhere inside that window's
        // view tree.
        List<View> views = windows();
        ListView menu = findList(views.get(views.size() - 1));
        // Each menu entry whose id matches is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startListsSavedFilesInTheirTabsAndStartsTheService() throws Exception {
        // The two files are split by extension: the jpg goes to Photos and the mp4 to Videos, one
        // each.
        save(folder, "20260101_101010.jpg", new byte[]{1});
        save(folder, "20260101_101011.mp4", new byte[]{2});
        HomeActivity activity = start(new Intent(app, HomeActivity.class));

        RecyclerView photos = tab(activity, PhotosFragment.class);
        RecyclerView videos = tab(activity, VideoFragment.class);
        assertEquals(1, photos.getAdapter().getItemCount());
        assertEquals(1, videos.getAdapter().getItemCount());
        // A saved photo row shows fabDone, and a saved video row shows imgPlay.
        assertEquals(View.VISIBLE, item(photos, 0, R.id.fabDone).getVisibility());
        assertEquals(View.VISIBLE, item(videos, 0, R.id.imgPlay).getVisibility());
        // setUp granted the overlay permission, so the first started service is the clipboard
        // service.
        assertEquals(ClipboardMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedItemMenuDeletesRepostsAndShares() throws Exception {
        File photo = save(folder, "20260101_101010.jpg", new byte[]{1});
        File video = save(folder, "20260101_101011.mp4", new byte[]{2});
        // Names sort newest first, so Photos holds the jpg at 0 and the png at 1, while the mp4 is
        // alone in Videos.
        File gone = save(folder, "20260101_101009.png", new byte[]{3});
        HomeActivity activity = start(new Intent(app, HomeActivity.class));
        RecyclerView photos = tab(activity, PhotosFragment.class);
        RecyclerView videos = tab(activity, VideoFragment.class);

        // Deleting position 1 removes the png from disk, and the reload leaves one photo.
        item(photos, 1, R.id.fabDone).performClick();
        choose(R.id.action_del);
        assertFalse(gone.exists());
        assertEquals(1, photos.getAdapter().getItemCount());

        item(photos, 0, R.id.fabDone).performClick();
        choose(R.id.action_repost);
        Intent repost = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        assertEquals(Uri.parse(SAVED + photo.getName()), repost.getParcelableExtra(Intent.EXTRA_STREAM));
        // With no activity of com.instagram.android installed, the repost is started as it is,
        // with no package and no chooser.
        assertNull(repost.getPackage());

        item(photos, 0, R.id.fabDone).performClick();
        choose(R.id.action_share);
        // Share wraps the send intent in a chooser, and the inner intent carries the same content
        // uri.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(SAVED + photo.getName()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addDataType("video/*");
        // Registering an activity of com.instagram.android that accepts SEND for images and videos
        // makes the repost target that package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagram, filter);
        item(videos, 0, R.id.fabDone).performClick();
        choose(R.id.action_repost);
        repost = shadowOf(app).getNextStartedActivity();
        assertEquals("video/*", repost.getType());
        assertEquals(Uri.parse(SAVED + video.getName()), repost.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.instagram.android", repost.getPackage());
    }

    @Test
    public void adShowsBeforeTheMenuAtPositionThreeOnly() throws Exception {
        // Four photos with distinct names fill positions 0 to 3.
        for (int i = 0; i < 4; i++) save(folder, "2026010" + i + "_101010.jpg", new byte[]{1});
        HomeActivity activity = start(new Intent(app, HomeActivity.class));
        Field field = HomeActivity.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        final List<String> shown = new ArrayList<>();
        ((InterstitialAd) field.get(activity)).setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                shown.add("ad");
            }
        });
        RecyclerView photos = tab(activity, PhotosFragment.class);

        // A tap at position 1 shows no ad; only the tap at position 3 adds one.
        item(photos, 1, R.id.fabDone).performClick();
        assertTrue(shown.isEmpty());
        item(photos, 3, R.id.fabDone).performClick();
        assertEquals(1, shown.size());
    }

    @Test
    public void tapOnSavedVideoPlaysIt() throws Exception {
        File video = save(folder, "20260101_101011.mp4", new byte[]{2});
        HomeActivity activity = start(new Intent(app, HomeActivity.class));

        // Tapping a saved video's image starts a VIEW intent with type video/mp4 and the file's
        // absolute path as its data.
        item(tab(activity, VideoFragment.class), 0, R.id.img).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(video.getAbsolutePath(), play.getData().toString());
    }

    @Test
    public void invalidUrlShowsTheSavedFilesAlone() throws Exception {
        save(folder, "20260101_101010.jpg", new byte[]{1});
        // "no link" fails URLUtil.isValidUrl, so GetPost returns null and neither tab gets a post.
        HomeActivity activity = start(new Intent(app, HomeActivity.class).putExtra("url", "no link"));
        // The pause gives the background task time to finish, and the idle then delivers its
        // result.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        List<Photo> photos = items(activity, PhotosFragment.class);
        assertEquals(1, photos.size());
        assertEquals("local", photos.get(0).getType());
        assertTrue(items(activity, VideoFragment.class).isEmpty());
    }
}
