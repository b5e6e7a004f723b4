/*
 * Hosts the two saved-file tabs, starts the clipboard service once overlays may be drawn, and
 * opens a post whose link arrives as the "url" extra. The pager adapter always hands out the same
 * two fragment instances held in fields, so downloadImage and GetPost can call loadFiles and
 * showPost on them directly. GetPost reads the page's meta tags off the main thread and passes the
 * result to one tab. downloadImage saves a file and then refreshes both tabs, since each tab
 * filters the shared folder by extension. An interstitial ad is kept loaded for showAd.
 */
package com.norrotia.instantdownloader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.norrotia.instantdownloader.R;
import com.norrotia.instantdownloader.fragment.PhotosFragment;
import com.norrotia.instantdownloader.fragment.VideoFragment;
import com.norrotia.instantdownloader.pojo.Photo;
import com.norrotia.instantdownloader.service.ClipboardMonitorService;
import com.norrotia.instantdownloader.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.krishna.fileloader.FileLoader;
import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;

/**
 * The launcher: the Photos and Videos tabs, and the post of the "url" extra that a tap on the
 * service's first overlay passes.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Request code that ties the result of the overlay-permission screen back to onActivityResult.
     */
    private static final int OVERLAY_PERMISSION = 1;
    /**
     * Created once with the activity; the pager returns this same instance for page 0, so calls
     * made through this field reach the fragment on screen.
     */
    private final PhotosFragment photosFragment = new PhotosFragment();
    private final VideoFragment videoFragment = new VideoFragment();
    private ViewPager viewPager;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is photos and any other position is videos; with getCount at 2, only
                // 0 and 1 occur.
                return position == 0 ? photosFragment : videoFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.photos : R.string.videos);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads a fresh ad once one is dismissed, so the next showAd call finds one ready.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // The overlays need the permission to draw over other apps, so its screen comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // On this path the service is started only from onActivityResult.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION);
        } else {
            startClipboardService();
        }

        String url = getIntent().getStringExtra("url");
        // A null extra means a plain launch; otherwise the page is fetched on a background thread
        // and shown when GetPost finishes.
        if (url != null) new GetPost().execute(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the service is started however the user leaves the
        // settings screen.
        if (requestCode == OVERLAY_PERMISSION) startClipboardService();
    }

    private void startClipboardService() {
        // Only this instance's class is used, to address the service intent.
        ClipboardMonitorService clipboardService = new ClipboardMonitorService(this);
        startService(new Intent(this, clipboardService.getClass()));
    }

    public void showAd() {
        // Does nothing while no ad has loaded, so callers need not check first.
        if (mInterstitialAd.isLoaded()) mInterstitialAd.show();
    }

    /**
     * Saves the url's file as the service's downloadImage does, then lists it in its tab.
     */
    public void downloadImage(String url) {
        try {
            // The extension is everything from the last dot of the url's path: "/img.jpg" gives
            // ".jpg". A path with no dot makes substring(-1) throw, and a null path throws too;
            // both cases land in the catch below and show the error toast.
            final String path = Uri.parse(url).getPath();
            final String extension = path.substring(path.lastIndexOf("."));

            FileLoader
                    .with(this)
                    .load(url, false)
                    .fromDirectory("InstantDownloader", 3)
                    .asFile(new FileRequestListener<File>() {
                        @Override
                        public void onLoad(FileLoadRequest request, FileResponse<File> response) {
                            File file = response.getDownloadedFile();
                            // The file is renamed to the current stamp plus that extension, and
                            // the tabs list and sort by that name.
                            file.renameTo(new File(file.getParent(), Utils.getCurrentTimeStamp() + extension));
                            // Both tabs reload, because which one shows the file depends on
                            // whether its name ends in .mp4.
                            photosFragment.loadFiles();
                            videoFragment.loadFiles();
                        }

                        @Override
                        public void onError(FileLoadRequest request, Throwable t) {
                            Toast.makeText(HomeActivity.this, "Error! Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error! Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads a post page as the service's GetImages does: a video post is "<first og:image>////<og:video>",
     * a photo post its first og:image; null for a url that is not valid or a page without them.
     */
    class GetPost extends AsyncTask<String, Void, Photo> {

        @Override
        protected Photo doInBackground(String... urls) {
            // An invalid url, such as the text "no link", yields null without touching the
            // network.
            if (!URLUtil.isValidUrl(urls[0])) return null;
            try {
                String image = null;
                // Meta tags are scanned in page order. The first property containing "image" is
                // kept, and the first containing "video" ends the scan at once, joining the kept
                // image and the video url with "////". For og:image thumb.jpg followed by og:video
                // clip.mp4, the post is "thumb.jpg////clip.mp4" with full urls.
                for (Element element : Jsoup.connect(urls[0]).get().getElementsByTag("meta")) {
                    String data = element.attr("property");
                    if (data.contains("video"))
                        return new Photo("insta", image + "////" + element.attr("content"));
                    if (image == null && data.contains("image"))
                        image = element.attr("content");
                }
                // Without a video tag, the first image url alone is the post; a page with neither
                // tag gives null.
                return image == null ? null : new Photo("insta", image);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed fetch ends like an invalid url: null, so onPostExecute shows nothing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Photo post) {
            if (post == null) return;
            // The "////" joiner marks a video post, which goes to the video tab and switches the
            // pager to it; a photo post leaves the current page as it is.
            if (post.getUri().contains("////")) {
                videoFragment.showPost(post);
                viewPager.setCurrentItem(1);
            } else {
                photosFragment.showPost(post);
            }
        }
    }
}
