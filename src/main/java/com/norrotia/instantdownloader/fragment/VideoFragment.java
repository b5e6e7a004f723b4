package com.norrotia.instantdownloader.fragment;

import android.support.v7.widget.RecyclerView;

import com.norrotia.instantdownloader.adapter.VideosAdapter;

/**
 * The Videos tab: as the Photos tab, for the saved .mp4 files.
 */
public class VideoFragment extends PhotosFragment {

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Same shared list as the Photos tab, shown through the video adapter.
        return new VideosAdapter(getActivity(), this, photoList);
    }

    @Override
    protected boolean isVideo() {
        return true;
    }

    public void repostVideo(String path) {
        share(path, "video/*", true);
    }
}
