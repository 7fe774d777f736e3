/*
 * Lists gallery photos, and each row loads its picture through ImageLoader. A gradient and a share
 * button appear only once the callback reports success. The loaded bitmap is kept on the share
 * button's tag, and sharing saves it into the device's media store and opens a chooser with the
 * resulting content URI. Sharing needs write access to external storage; without it the tap only
 * requests the permission, so the user must tap again after granting it. Rows are recycled, so
 * each bind hides the gradient, share button and divider, then decides their state and the play
 * button's from the current photo.
 */
package pl.elnobex.mkonferencja.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.model.Photo;
import pl.elnobex.mkonferencja.util.AppUtils;

public class GalleryAdapter
        extends BaseAdapter {

    public ArrayList<Photo> photos;
    private AppCompatActivity activity;

    public GalleryAdapter(AppCompatActivity activity, ArrayList<Photo> photos) {
        this.activity = activity;
        this.photos = photos;
    }

    static class GalleryViewHolder {
        public ImageView imageView;
        public ImageView gradientView;
        public FrameLayout bottomDivider;
        public TextView titleView;
        public ImageButton shareButton;
        public ImageButton playButton;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    public Photo getGalleryPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getGalleryPhoto(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other adapters, the item id is the photo's own id.
        return getGalleryPhoto(position).id;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        final GalleryViewHolder viewHolder;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
            viewHolder = new GalleryViewHolder();

            viewHolder.imageView = (ImageView) v.findViewById(R.id.imageViewGallery);
            viewHolder.gradientView = (ImageView) v.findViewById(R.id.imageViewGradient);
            viewHolder.titleView = (TextView) v.findViewById(R.id.txtPhotoTitle);
            viewHolder.bottomDivider = (FrameLayout) v.findViewById(R.id.bottomDivider);

            viewHolder.shareButton = (ImageButton) v.findViewById(R.id.imageButtonGalleryShare);
            // The handler is set once per inflated row; it shares whatever bitmap the latest
            // successful load left on the button's tag.
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharePhoto(parent.getContext(), (Bitmap) v.getTag());
                }
            });

            viewHolder.playButton = (ImageButton) v.findViewById(R.id.imageButtonPlay);
            // The play button only marks photos that have a video; it is disabled and takes no
            // taps.
            viewHolder.playButton.setEnabled(false);
            viewHolder.playButton.getBackground().setColorFilter(ConfigManager.colorPrimary, PorterDuff.Mode.SRC_ATOP);

            // From Lollipop on, the background is tinted with a colour filter; older versions tint
            // through DrawableCompat. Alpha 127 of 255 makes the primary colour about half
            // transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.shareButton.getBackground().setColorFilter(ColorUtils.setAlphaComponent(ConfigManager.colorPrimary, 127), PorterDuff.Mode.SRC_IN);
            } else {
                Drawable wrapD = DrawableCompat.wrap(viewHolder.shareButton.getBackground());
                DrawableCompat.setTint(wrapD, ColorUtils.setAlphaComponent(ConfigManager.colorPrimary, 127));
                viewHolder.shareButton.setBackgroundDrawable(DrawableCompat.unwrap(wrapD));
            }

            v.setTag(viewHolder);
        } else {
            viewHolder = (GalleryViewHolder) v.getTag();
        }

        Photo photo = getGalleryPhoto(position);
        viewHolder.titleView.setText(photo.title);

        // Clearing the image keeps a recycled row from showing the previous photo while the new
        // one is requested.
        viewHolder.imageView.setImageDrawable(null);
        viewHolder.imageView.setTag(photo.photo);
        // The gradient view is stored under a keyed tag so the callback, which receives only the
        // image view, can reach it.
        viewHolder.imageView.setTag(R.integer.tag_gradient, viewHolder.gradientView);
        viewHolder.gradientView.removeCallbacks(null);
        viewHolder.gradientView.setVisibility(View.GONE);
        viewHolder.shareButton.setVisibility(View.GONE);

        ImageLoader.displayWithListener(viewHolder.imageView, photo.photo, new ImageLoader.ImageCallback() {
            @Override
            public void onBitmapReady(ImageView imgView, Bitmap img, boolean success) {
                // Nothing becomes visible when loading fails, so a row without a loaded picture
                // offers no share button.
                if (success && imgView != null) {
                    ((View) imgView.getTag(R.integer.tag_gradient)).setVisibility(View.VISIBLE);
                    viewHolder.shareButton.setVisibility(View.VISIBLE);
                    viewHolder.shareButton.setTag(img);
                }
            }
        });

        viewHolder.bottomDivider.setVisibility(View.GONE);
        // Only the last row shows the divider; it is hidden first because rows are reused.
        if (position == getCount() - 1) {
            viewHolder.bottomDivider.setVisibility(View.VISIBLE);
        }

        // An empty or null video field hides the play marker.
        if (TextUtils.isEmpty(photo.video)) {
            viewHolder.playButton.setVisibility(View.GONE);
        } else {
            viewHolder.playButton.setVisibility(View.VISIBLE);
        }

        return v;
    }

    private void sharePhoto(Context context, Bitmap img) {
        if (!AppUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The request uses code 1, and the photo is not shared on this tap.
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // insertImage adds the bitmap to the shared image store under the title "photo" and
            // returns its content URI as a string, which the share intent carries as its stream.
            String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), img, "photo", null);
            Uri photoPath = Uri.parse(uri);
            share.putExtra(Intent.EXTRA_STREAM, photoPath);
            context.startActivity(Intent.createChooser(share, context.getString(R.string.share)));
        }
    }
}
