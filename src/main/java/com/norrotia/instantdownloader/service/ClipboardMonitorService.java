/*
 * Watches the clipboard while the service runs and, when copied text contains "instagram", shows
 * two draggable floating views over other apps. A tap on the first opens HomeActivity with the
 * text as its "url" extra. A tap on the second runs GetImages, which reads the page's meta tags
 * off the main thread and, for an image, passes the image URL to downloadImage. A finished
 * download is renamed, then showAd either shows a loaded interstitial or goes straight to
 * repostPhoto, which shares the file through a FileProvider URI. onStartCommand must run before
 * any clip is seen, since it registers the listener; onDestroy undoes the listener, the
 * notification and the views. The isPhotoDown flag is written on GetImages' background thread and
 * read on the main thread.
 */
package com.norrotia.instantdownloader.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import com.norrotia.instantdownloader.R;
import com.norrotia.instantdownloader.activity.HomeActivity;
import com.norrotia.instantdownloader.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.krishna.fileloader.FileLoader;
import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClipboardMonitorService extends Service {

    private static final String TAG = "ClipboardManager";
    /**
     * Written by GetImages' meta scan: true once a property mentioning "image" is read, false when
     * one mentioning "video" is reached. It is never reset between runs, and the repost callback
     * downloads only while it is true.
     */
    private boolean isPhotoDown = false;
    /**
     * Rebuilt on each showView and shared by both floating views' touch listeners, so a tap on
     * either view is judged by the same detector.
     */
    private GestureDetector gestureDetector;
    private ClipboardManager mClipboardManager;
    /**
     * Runs on every primary clip change and reads only the first item's text. A missing clip, item
     * or text makes this line throw; the catch absorbs that, so the listener stays registered. The
     * "instagram" match is case-sensitive.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            try {
                Log.d(TAG, "onPrimaryClipChanged");
                String text = mClipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                if (text.contains("instagram")) {
                    showView(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The view that opens HomeActivity. It is null before the first qualifying clip and after its
     * close button, and replaced on each showView.
     */
    private View mFloatingView;
    /**
     * The view that starts the download-and-share path, with the same lifetime rules as
     * mFloatingView.
     */
    private View mFloatingRepostView;
    private WindowManager mWindowManager;
    private InterstitialAd mInterstitialAd;

    /**
     * The context argument is ignored; the system creates the service through the no-argument
     * constructor.
     */
    public ClipboardMonitorService(Context applicationContext) {
        super();
    }

    public ClipboardMonitorService() {
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The first interstitial starts loading here, so it may be ready when the first download
        // finishes; showAd reloads it after each use.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // notifManager is assigned only in onStartCommand, so it is still null if the service is
        // destroyed before a start request arrived.
        if (notifManager != null) {
            notifManager.cancelAll();
        }
        if (mClipboardManager != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }

        // removeView throws for a view that is no longer attached; the catch keeps that from
        // skipping the restart broadcast below.
        try {
            if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
            if (mFloatingRepostView != null) mWindowManager.removeView(mFloatingRepostView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("EXIT", "ondestroy!");
        Intent broadcastIntent = new Intent("start.service");
        // Sends a broadcast with action "start.service" whenever the service is destroyed, so a
        // receiver listening for it can start the service again. The package makes it explicit,
        // which a receiver declared in the manifest needs from Android O on.
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }

    /**
     * Fetched on the first onStartCommand and kept for later start requests.
     */
    private NotificationManager notifManager;


    /**
     * Created once per service instance, and only on O and later, so the channel setup below runs
     * a single time.
     */
    private NotificationChannel mChannel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        if (mClipboardManager != null) {
            mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        } else {
            Toast.makeText(this, "Error while starting Insta Service!", Toast.LENGTH_SHORT).show();
            return START_STICKY;
        }

        if (notifManager == null) {
            notifManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // On O and later the notification goes to a channel named after the app string, with high
        // importance but no sound, vibration or badge, and startForeground ties the service's life
        // to it. Below O the notification is only posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mChannel == null) {
                mChannel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(getString(R.string.app_name));
                mChannel.enableVibration(false);
                mChannel.setShowBadge(false);
                mChannel.setSound(null, null);
                notifManager.createNotificationChannel(mChannel);
            }
            // The channel id passed here is overridden by setChannelId below, so the notification
            // lands in mChannel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "0");
            builder.setContentTitle("Instant Downloader is active!")
                    .setTicker("Instant Downloader is active!")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId(getString(R.string.app_name)).build();

            Notification notification = builder.build();
            // notify and startForeground use the same id, so they refer to one notification, which
            // onDestroy's cancelAll removes.
            notifManager.notify(1251, notification);
            startForeground(1251, notification);

        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setTicker("Instant Downloader is active!")
                    .setContentTitle("Instant Downloader is active!")
                    .setSmallIcon(R.mipmap.ic_launcher);

            Notification notification = builder.build();
            notifManager.notify(1251, notification);

        }

        return START_STICKY;
    }

    /**
     * Each qualifying clip replaces any earlier pair with two fresh views, so at most one pair is
     * on screen. url is captured by both touch listeners and read only when a view is tapped.
     */
    private void showView(final String url) {

        try {
            // A view closed by its button is null and skipped. A removal that throws is only
            // logged, so the new views are still shown.
            if (mFloatingView != null && mWindowManager != null)
                mWindowManager.removeView(mFloatingView);
            if (mFloatingRepostView != null && mWindowManager != null)
                mWindowManager.removeView(mFloatingRepostView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
        mFloatingRepostView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget_repost, null);

        final WindowManager.LayoutParams params;
        final WindowManager.LayoutParams repostParams;
        int LAYOUT_FLAG;
        // The window type depends on the API level: TYPE_APPLICATION_OVERLAY from O on, TYPE_PHONE
        // before. Without the draw-over-other-apps permission, addView throws and the clip
        // listener's catch absorbs it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, while the view still
        // receives touches.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        repostParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Both views anchor top-left, with x starting at the full screen width so they sit toward
        // the right edge. They are stacked at 300 and 500 pixels from the top.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = getScreenWidth();
        params.y = 300;

        repostParams.gravity = Gravity.TOP | Gravity.LEFT;
        repostParams.x = getScreenWidth();
        repostParams.y = 500;

        // The window manager is fetched only here and then reused by the close buttons and drag
        // handlers. If it is null, neither view is added.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (mWindowManager != null)
            mWindowManager.addView(mFloatingView, params);
        else {
            Toast.makeText(this, "Error while starting Insta Service!", Toast.LENGTH_SHORT).show();
            return;
        }

        mWindowManager.addView(mFloatingRepostView, repostParams);

        ImageView closeBtn = mFloatingView.findViewById(R.id.close_btn);
        // Removes only this view and nulls its field, so later removals in showView and onDestroy
        // skip it.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mFloatingView != null) {
                    mWindowManager.removeView(mFloatingView);
                    mFloatingView = null;
                }
            }
        });

        closeBtn = mFloatingRepostView.findViewById(R.id.close_btn1);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFloatingRepostView != null) {
                    mWindowManager.removeView(mFloatingRepostView);
                    mFloatingRepostView = null;
                }
            }
        });

        // With SingleTapConfirm, onTouchEvent returns true only for the up event of a tap. Downs
        // and drags fall through to the switch below.
        gestureDetector = new GestureDetector(ClipboardMonitorService.this, new SingleTapConfirm());
        final View rootContainer = mFloatingView.findViewById(R.id.root_container);
        // Drags the view and, on a tap, opens HomeActivity. ACTION_DOWN records the window and raw
        // finger positions, and ACTION_MOVE sets the window to its start plus the finger's offset.
        // Example: window at 700,300 and finger down at 750,320; when the finger moves to 650,400
        // the window goes to 600,380.
        rootContainer.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                if (gestureDetector.onTouchEvent(event)) {

                    Intent intent = new Intent(ClipboardMonitorService.this, HomeActivity.class);
                    // An activity started from a service context needs NEW_TASK, since the service
                    // has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", url);
                    startActivity(intent);

                    if (mFloatingView != null)
                        mWindowManager.removeView(mFloatingView);
                    if (mFloatingRepostView != null)
                        mWindowManager.removeView(mFloatingRepostView);
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        initialX = params.x;
                        initialY = params.y;

                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Consuming ACTION_DOWN keeps the following move events coming to this
                        // listener.
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        params.x = initialX + ((int) (event.getRawX() - initialTouchX));
                        params.y = initialY + ((int) (event.getRawY() - initialTouchY));

                        mWindowManager.updateViewLayout(mFloatingView, params);

                        return true;
                    }
                }
                // ACTION_UP after a drag and all other actions are not consumed.
                return false;
            }
        });

        View repostRootContainer = mFloatingRepostView.findViewById(R.id.root_container1);
        // Drags with repostParams the same way the first view does. A tap starts GetImages for the
        // captured url and removes both views at once, before the page has been fetched.
        repostRootContainer.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                if (gestureDetector.onTouchEvent(event)) {
                    // Called from onPostExecute on the main thread only with a non-null result
                    // while isPhotoDown is true. It downloads only a non-empty URL.
                    GetImages getImages = new GetImages(url, new OnGetUrl() {
                        @Override
                        public void getUrl(String photoUrl) {
                            if (!TextUtils.isEmpty(photoUrl)) {
                                Log.e("img", photoUrl);
                                if (isPhotoDown)
                                    downloadImage(photoUrl);
                            }
                        }
                    });
                    getImages.execute();

                    if (mFloatingView != null)
                        mWindowManager.removeView(mFloatingView);
                    if (mFloatingRepostView != null)
                        mWindowManager.removeView(mFloatingRepostView);
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        initialX = repostParams.x;
                        initialY = repostParams.y;

                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        repostParams.x = initialX + ((int) (event.getRawX() - initialTouchX));
                        repostParams.y = initialY + ((int) (event.getRawY() - initialTouchY));

                        mWindowManager.updateViewLayout(mFloatingRepostView, repostParams);

                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Uses the system Resources, so the values are the display's full pixel size and do not depend
     * on this service's own configuration.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * FileLoader fetches the URL into its InstantDownloader directory and reports back through the
     * listener. A successful load renames the file to a timestamp plus the extension, then passes
     * a name from a fresh getCurrentTimeStamp call to showAd.
     */
    public void downloadImage(String url) {

        try {
            // The extension is everything from the last dot in the URL's path, so a query string is
            // left out. A path with no dot makes substring(-1) throw, which the catch below turns
            // into the error toast.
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

                            if (file != null) {
                                Log.e("path", file.getParent());
                                final File outputFile = new File(file.getParent(), Utils.getCurrentTimeStamp() + extension);
                                file.renameTo(outputFile);
                            }

                            // Reached even when no file came back, so the ad and share step still
                            // run.
                            showAd(Utils.getCurrentTimeStamp() + extension);
                        }

                        @Override
                        public void onError(FileLoadRequest request, Throwable t) {
                            // A failed load only shows a toast; nothing is retried and no ad or
                            // share follows.
                            Toast.makeText(getApplicationContext(), "Error! Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(getApplicationContext(), "Error! Please try again.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the share from a file named photoPath under this app's external files directory, in
     * an InstantDownloader folder. getUriForFile throws IllegalArgumentException for a file
     * outside the paths configured for that provider authority.
     */
    public void repostPhoto(String photoPath) {

        final File photoFile = new File(getExternalFilesDir(null) + "/InstantDownloader/" + photoPath);


        Uri uri = FileProvider.getUriForFile(this, "com.norrotia.instantdownloader.fileprovider", photoFile);

        Log.e("path", String.valueOf(uri));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // A service has no task of its own to start the share in.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Instant Downloader https://play.google.com/store/apps/details?id=com.norrotia.instantdownloader");


        // The intent is pinned to the com.instagram.android package only when
        // Utils.isIntentAvailable returns true. Otherwise any app that takes image sends may
        // handle it.
        if (Utils.isIntentAvailable(this, shareIntent))
            shareIntent.setPackage("com.instagram.android");


        startActivity(shareIntent);
    }

    /**
     * Sets a new listener on each call, so only the latest photoPath is shared when the ad closes.
     * A loaded ad delays the share until it is dismissed, and the reload in onAdClosed prepares
     * the next ad.
     */
    public void showAd(final String photoPath) {

        if (mInterstitialAd != null) {

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {

                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    repostPhoto(photoPath);

                }
            });

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
                // The ad loads for a later call; this share goes out at once without it.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                repostPhoto(photoPath);

            }
        } else {
            repostPhoto(photoPath);
        }


    }

    /**
     * Only onSingleTapUp returns true. A press that moves beyond the touch slop does not call it,
     * so drags are never read as taps.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Runs as an AsyncTask: onPreExecute shows a toast on the main thread, doInBackground fetches
     * and scans the page, and onPostExecute picks among the error toast, the callback and the
     * video toast.
     */
    class GetImages extends AsyncTask<Void, String, String> {

        OnGetUrl onGetUrl;
        String postUrl;

        public GetImages(String postUrl, OnGetUrl onGetUrl) {
            this.postUrl = postUrl;
            this.onGetUrl = onGetUrl;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(), "Please wait... Downloading and Reposting this Photo.", Toast.LENGTH_LONG).show();
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... params) {

            try {

                // Clipboard text that is not a valid URL ends here with null, as does a page that
                // cannot be read, and onPostExecute shows the error toast for both.
                if (URLUtil.isValidUrl(postUrl)) {

                    // This blocking fetch is why the work runs in doInBackground. An IOException
                    // from it ends in the null return below.
                    Document document = Jsoup.connect(postUrl).get();

                    Log.e("url", postUrl);

                    Elements metaTags = document.getElementsByTag("meta");

                    String content = null;
                    String photoUrl = null;

                    // Reads every meta tag in order. content always holds the last tag read, and
                    // an image property records its content as photoUrl. Example: "og:image" then
                    // "og:video" leaves photoUrl as the image content, sets isPhotoDown to false
                    // and stops at the video tag. A tag without a property gives "", which matches
                    // neither.
                    for (Element element : metaTags) {

                        String data = element.attr("property");
                        content = element.attr("content");

                        Log.e("data", data + " : " + content);

                        if (data.contains("image")) {
                            isPhotoDown = true;
                            photoUrl = content;
                        }

                        if (data.contains("video")) {
                            isPhotoDown = false;
                            break;
                        }


                    }

                    // This non-null result makes onPostExecute show the video toast. With neither
                    // tag kind present, isPhotoDown keeps its value from the previous run and
                    // decides this branch.
                    if (!isPhotoDown)
                        return photoUrl + "////" + content;

                    // First image meta tag, or the last content when there is none
                    for (Element element : metaTags) {

                        String data = element.attr("property");
                        content = element.attr("content");

                        Log.e("data", data + " : " + content);

                        if (data.contains("image")) {
                            isPhotoDown = true;
                            return content;
                        }
                    }

                    return content;

                } else {
                    return null;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String photoUrl) {
            super.onPostExecute(photoUrl);

            try {

                if (photoUrl == null) {
                    Toast.makeText(ClipboardMonitorService.this, "Error! Please try again.", Toast.LENGTH_SHORT).show();
                } else if (isPhotoDown) {
                    onGetUrl.getUrl(photoUrl);
                } else {
                    Toast.makeText(ClipboardMonitorService.this, "Video repost not supported!", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A one-method callback that GetImages uses to hand its image URL back to the repost touch
     * listener.
     */
    interface OnGetUrl {
        void getUrl(String photoUrl);
    }

}
