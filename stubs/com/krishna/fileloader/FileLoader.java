/*
 * Replacement for the FileLoader library, which no registry serves here: only the calls the app
 * makes. It downloads the url over HTTP on a background thread into
 * getExternalFilesDir(null)/<directory>/ and reports on the main thread.
 */
package com.krishna.fileloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileLoader {

    private final Context context;
    private String url;
    private boolean forceLoad;
    private String directory;

    private FileLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FileLoader with(Context context) {
        return new FileLoader(context);
    }

    public FileLoader load(String url, boolean forceLoad) {
        this.url = url;
        this.forceLoad = forceLoad;
        return this;
    }

    /**
     * The type names where the directory lies; the app calls only 3, the external files dir.
     */
    public FileLoader fromDirectory(String directory, int type) {
        this.directory = directory;
        return this;
    }

    /**
     * Saves the file under the url's last path segment; without forceLoad an existing one is kept.
     */
    public void asFile(final FileRequestListener<File> listener) {
        final FileLoadRequest request = new FileLoadRequest(url);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(context.getExternalFilesDir(null), directory);
                final File file = new File(dir, Uri.parse(url).getLastPathSegment());
                try {
                    if (forceLoad || !file.exists()) {
                        dir.mkdirs();
                        try (InputStream in = new URL(url).openStream();
                             OutputStream out = new FileOutputStream(file)) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoad(request, new FileResponse<>(file));
                        }
                    });
                } catch (final Exception e) {
                    file.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(request, e);
                        }
                    });
                }
            }
        }).start();
    }
}
