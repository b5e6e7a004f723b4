/*
 * Feeds a RecyclerView with photo rows, each built from a Photo whose type string picks one of two
 * looks. Remote "insta" items load an image with a progress bar and a shaking download button,
 * while "local" items show a saved file with a done button that opens an action menu. Each bind
 * cancels the holder's earlier Glide load, draws the row, then sets click listeners that call into
 * the hosting HomeActivity (download, ad) or into PhotosFragment (delete, repost, share). The
 * context must be a HomeActivity for the button actions to run; otherwise the cast throws and the
 * caught exception is only printed.
 */
package com.norrotia.instantdownloader.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.norrotia.instantdownloader.fragment.PhotosFragment;
import com.norrotia.instantdownloader.pojo.Photo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.MyViewHolder> {

    /**
     * Serves both as the Glide context and as the HomeActivity the click handlers cast to.
     */
    private Context context;
    /**
     * Stored by reference as passed in, so the item count and positions follow whatever the owner
     * does to this list.
     */
    private ArrayList<Photo> photoList;
    /**
     * Receives the delete, repost and share actions picked in the local-file popup.
     */
    private PhotosFragment photosFragment;

    public PhotosAdapter(Context context, PhotosFragment fragment, ArrayList<Photo> photoList) {
        this.context = context;
        this.photoList = photoList;
        photosFragment = fragment;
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
        // A load still running for the item this holder showed before is cancelled, so its late
        // bitmap cannot land in this row.
        if (holder.target != null) Glide.clear(holder.target);
        // Type matching ignores case, so "INSTA" takes this branch too; a type matching neither
        // branch leaves the views as the recycled holder last had them.
        if (photo.getType().equalsIgnoreCase("insta")) {
            // DiskCacheStrategy.ALL keeps both the downloaded source and the resized bitmap on
            // disk, so scrolling back to a row avoids a new network fetch.
            holder.target = Glide.with(context)
                    .load(photo.getUri())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            // The progress bar is hidden only when the bitmap arrives, so a load
                            // that fails leaves it spinning.
                            holder.progressbar.setVisibility(View.GONE);
                            holder.img.setImageBitmap(bitmap);
                        }
                    });

            holder.fabDown.setVisibility(View.VISIBLE);
            holder.fabDone.setVisibility(View.GONE);
            // The vibrate animation restarts on every bind of a remote row, drawing attention to
            // the download button.
            Animation anim = AnimationUtils.loadAnimation(context.getApplicationContext(),
                    R.anim.vibrate_anim);
            holder.fabDown.startAnimation(anim);
        } else if (photo.getType().equalsIgnoreCase("local")) {
            holder.target = Glide.with(context)
                    .load(photo.getUri())
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            holder.img.setImageBitmap(bitmap);
                        }
                    });
            // A local file needs no waiting indicator, so the progress bar is hidden at once
            // rather than in the load callback.
            holder.progressbar.setVisibility(View.GONE);
            holder.fabDown.setVisibility(View.GONE);
            holder.fabDone.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind so a recycled holder never acts on the photo
        // captured for its previous item.
        holder.fabDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The type is checked again because this listener is attached to every row,
                    // even where the button is hidden.
                    if (photo.getType().equalsIgnoreCase("insta")
                            && !TextUtils.isEmpty(photo.getUri()))
                        ((HomeActivity) context).downloadImage(photo.getUri());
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
                        // The position is read at click time, so it reflects moves since binding.
                        // Positions 3, 6, 9 show an ad before the menu; 0, 1, 2, 4 do not;
                        // NO_POSITION (-1) gives -1 % 3 == -1, so no ad.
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

    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view, String uri) {
        // Gravity.RIGHT aligns the popup with the right edge of the done button.
        PopupMenu popup = new PopupMenu(context, view, Gravity.RIGHT);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_local, popup.getMenu());
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(uri));
        setForceShowIcon(popup);
        popup.show();

    }

    /**
     * Finds the support PopupMenu's declared field named "mPopup" by reflection, opens access to
     * it, and calls setForceShowIcon(true) on the helper stored there so menu items draw their
     * icons. The loop stops at the first match. If the field is absent or the method lookup fails,
     * the Throwable is printed and the menu still shows, only without forced icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    // getMethod finds only public methods, including inherited ones, on the
                    // helper's runtime class.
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
     * Looks up the row's views once per inflated layout and keeps the pending Glide target so the
     * next bind can clear it.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressbar;
        private ImageView img;
        private FloatingActionButton fabDown, fabDone;
        /**
         * Null until this holder's first bind of a remote or local item.
         */
        private SimpleTarget<Bitmap> target;

        public MyViewHolder(View view) {
            super(view);
            progressbar = view.findViewById(R.id.progressbar);
            img = view.findViewById(R.id.img);
            fabDown = view.findViewById(R.id.fabDown);
            fabDone = view.findViewById(R.id.fabDone);
        }
    }

    /**
     * Keeps the uri of the row whose button opened the menu and sends each chosen action to the
     * fragment with it.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        String uri;

        public MyMenuItemClickListener(String uri) {
            this.uri = uri;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returning true marks the click as handled; any id not listed falls through to false.
            switch (menuItem.getItemId()) {
                case R.id.action_del:
                    photosFragment.deleteFile(uri);
                    return true;
                case R.id.action_repost:
                    photosFragment.repostPhoto(uri);
                    return true;
                case R.id.action_share:
                    photosFragment.shareFile(uri);
                    return true;
                default:
            }
            return false;
        }
    }

}
