/*
 * Feeds a RecyclerView with video rows, using the same item layout and Photo model as the photo
 * list and the same two looks chosen by the type string. A remote "insta" item packs two addresses
 * into one uri split on "////": the first is loaded as a thumbnail, and the second is what the
 * download button passes to HomeActivity. Local items show a play overlay, open in an external
 * player when the image is tapped, and offer delete, repost and share through a popup routed to
 * VideoFragment. The context must be a HomeActivity for the download and ad calls to run.
 */
package com.norrotia.instantdownloader.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norrotia.instantdownloader.R;
import com.norrotia.instantdownloader.activity.HomeActivity;
import com.norrotia.instantdownloader.fragment.VideoFragment;
import com.norrotia.instantdownloader.pojo.Photo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.MyViewHolder> {

    /**
     * Also used to start the external video viewer.
     */
    private Context context;
    private ArrayList<Photo> photoList;
    private boolean isAdShown = false;
    private VideoFragment videoFragment;

    /**
     * Overwritten with the video address on each remote bind, so it holds the last bound row's
     * value rather than any particular row's.
     */
    private String url = null;

    public VideosAdapter(Context context, VideoFragment fragment, ArrayList<Photo> photoList) {
        this.context = context;
        this.photoList = photoList;
        videoFragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.photo_list_item, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        Photo photo = photoList.get(position);
        // As in PhotosAdapter, the holder's earlier load is cancelled first.
        if (holder.target != null) Glide.clear(holder.target);
        if (photo.getType().equalsIgnoreCase("insta")) {
            // the uri holds "<thumbnail>////<video url>"
            String strs[] = photo.getUri().split("////");
            // "a////b////c" gives three parts and is skipped; "a.jpg////" gives one part because
            // split drops trailing empty strings. A skipped item keeps the button visibility the
            // recycled holder had.
            if (strs.length == 2 && !TextUtils.isEmpty(strs[0]) && !TextUtils.isEmpty(strs[1])) {
                url = strs[1];
                holder.target = Glide.with(context)
                        .load(strs[0])
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                holder.progressbar.setVisibility(View.GONE);
                                holder.img.setImageBitmap(bitmap);
                            }
                        });

                holder.fabDown.setVisibility(View.VISIBLE);
                holder.fabDone.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(context.getApplicationContext(),
                        R.anim.vibrate_anim);
                holder.fabDown.startAnimation(anim);
            }
            // The play overlay is hidden for every remote row, even one whose uri failed the
            // split.
            holder.imgPlay.setVisibility(View.GONE);

        } else if (photo.getType().equalsIgnoreCase("local")) {
            // No disk cache strategy is set here, so Glide's default applies to the local file's
            // frame.
            holder.target = Glide.with(context)
                    .load(photo.getUri())
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            holder.img.setImageBitmap(bitmap);
                        }
                    });
            holder.progressbar.setVisibility(View.GONE);
            holder.fabDown.setVisibility(View.GONE);
            holder.fabDone.setVisibility(View.VISIBLE);
            // Only local rows show the play overlay, which matches the tap-to-play listener below
            // that acts only on local files.
            holder.imgPlay.setVisibility(View.VISIBLE);
        }

        holder.fabDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (photo.getType().equalsIgnoreCase("insta")
                            && !TextUtils.isEmpty(photo.getUri())) {
                        // The uri is split again at click time instead of reading the url field,
                        // so each button downloads its own row's video.
                        String[] parts = photo.getUri().split("////");
                        if (parts.length == 2 && !TextUtils.isEmpty(parts[1]))
                            ((HomeActivity) context).downloadImage(parts[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        holder.fabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (photo.getType().equalsIgnoreCase("local")
                            && !TextUtils.isEmpty(photo.getUri())) {
                        // Same ad rule as the photo list: positions 3, 6, 9 show an ad before the
                        // menu, and position 0 never does.
                        if (holder.getAdapterPosition() != 0 && holder.getAdapterPosition() % 3 == 0) {
                            ((HomeActivity) context).showAd();
                        }
                        showPopupMenu(holder.fabDone, photo.getUri());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Tapping a local row's image asks the system for any activity that can show the parsed
        // uri as "video/mp4". If none exists, startActivity throws ActivityNotFoundException,
        // which the catch only prints.
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (photo.getType().equalsIgnoreCase("local")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // setDataAndType sets both fields in one call, because setData and setType
                        // each clear the other.
                        intent.setDataAndType(Uri.parse(photo.getUri()), "video/mp4");
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view, String uri) {
        PopupMenu popup = new PopupMenu(context, view, Gravity.RIGHT);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_local, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(uri));
        setForceShowIcon(popup);
        popup.show();
    }

    /**
     * Works the same way as PhotosAdapter.setForceShowIcon, but is private to this adapter.
     */
    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
                    //noinspection JavaReflectionMemberAccess
                    Method setForceIcons = cls.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the play overlay view to the photo holder's fields; target still tracks the pending
     * Glide load for clearing on rebind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressbar;
        private ImageView img, imgPlay;
        private FloatingActionButton fabDown, fabDone;
        private SimpleTarget<Bitmap> target;

        public MyViewHolder(View view) {
            super(view);
            progressbar = view.findViewById(R.id.progressbar);
            img = view.findViewById(R.id.img);
            fabDown = view.findViewById(R.id.fabDown);
            fabDone = view.findViewById(R.id.fabDone);
            imgPlay = view.findViewById(R.id.imgPlay);
        }
    }

    /**
     * Routes the chosen menu action for one local video; repost goes to repostVideo rather than
     * the photo variant.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        String uri;

        public MyMenuItemClickListener(String uri) {
            this.uri = uri;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // A handled id returns true, and anything unlisted reaches the final false.
            switch (menuItem.getItemId()) {
                case R.id.action_del:
                    videoFragment.deleteFile(uri);
                    return true;
                case R.id.action_repost:
                    videoFragment.repostVideo(uri);
                    return true;
                case R.id.action_share:
                    videoFragment.shareFile(uri);
                    return true;
                default:
            }
            return false;
        }
    }
}
