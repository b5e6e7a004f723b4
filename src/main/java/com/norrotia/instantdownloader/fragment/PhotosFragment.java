package com.norrotia.instantdownloader.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrotia.instantdownloader.adapter.PhotosAdapter;
import com.norrotia.instantdownloader.pojo.Photo;
import com.norrotia.instantdownloader.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The Photos tab: the post opened from a link, if any, above the saved photos, newest first.
 */
public class PhotosFragment extends Fragment {

    /**
     * The adapter holds this same list. loadFiles changes it in place instead of replacing it, so
     * the adapter sees every change.
     */
    protected final ArrayList<Photo> photoList = new ArrayList<>();
    private Photo post;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(createAdapter());
        loadFiles();
        return recyclerView;
    }

    protected RecyclerView.Adapter createAdapter() {
        return new PhotosAdapter(getActivity(), this, photoList);
    }

    protected boolean isVideo() {
        return false;
    }

    public void showPost(Photo photo) {
        post = photo;
        loadFiles();
    }

    /**
     * Lists the saved files of this tab's kind; does nothing before the view exists, which lists
     * them when it is created.
     */
    public void loadFiles() {
        // Before onCreateView there is no view. onCreateView calls loadFiles itself once the view
        // exists.
        if (recyclerView == null) return;
        photoList.clear();
        // An opened post always comes first, at position 0, above the saved files.
        if (post != null) photoList.add(post);
        // listFiles returns null when the folder does not exist yet. The check below treats that
        // as an empty folder.
        File[] files = new File(getContext().getExternalFilesDir(null), "InstantDownloader").listFiles();
        if (files != null) {
            // Names are "yyyyMMdd_HHmmss" stamps, so reverse name order puts the newest file
            // first.
            Arrays.sort(files, Collections.reverseOrder());
            for (File file : files) {
                // The test is case-insensitive: ".MP4" counts as video. Every non-.mp4 file, a
                // .png for example, goes to the Photos tab.
                if (file.getName().toLowerCase().endsWith(".mp4") == isVideo())
                    photoList.add(new Photo("local", file.getAbsolutePath()));
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void deleteFile(String path) {
        // The list reloads whether or not the delete succeeded.
        new File(path).delete();
        loadFiles();
    }

    public void repostPhoto(String path) {
        share(path, "image/*", true);
    }

    public void shareFile(String path) {
        share(path, isVideo() ? "video/*" : "image/*", false);
    }

    /**
     * Sends the file through the FileProvider, as the service's repostPhoto does: a repost goes to
     * Instagram when an activity of it handles the intent, a share to the chooser.
     */
    protected void share(String path, String type, boolean repost) {
        // This authority must match the provider's authority in the manifest, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(getContext(), "com.norrotia.instantdownloader.fileprovider", new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without an Instagram activity for the intent, a repost is sent with no package and no
        // chooser.
        if (repost && Utils.isIntentAvailable(getContext(), shareIntent))
            shareIntent.setPackage("com.instagram.android");
        // A repost is started directly. A share is wrapped in a chooser with no title.
        startActivity(repost ? shareIntent : Intent.createChooser(shareIntent, null));
    }
}
