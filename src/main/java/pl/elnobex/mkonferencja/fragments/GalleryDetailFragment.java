/*
 * Displays one gallery photo, taken from the URL in the "photo" argument, in a zoomable
 * TouchImageView loaded through ImageLoader.
 */
package pl.elnobex.mkonferencja.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.view.TouchImageView;

public class GalleryDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_gallery_detail, container, false);

        // The fragment must be created with an arguments bundle holding a "photo" string;
        // getString is called on the bundle without a null check.
        Bundle arguments = getArguments();
        String photoUrl = arguments.getString("photo");

        TouchImageView imageView = (TouchImageView) layout.findViewById(R.id.imgPhoto);

        // The ready callback is empty, so ImageLoader alone places the bitmap into the view.
        ImageLoader.displayWithListener(imageView, photoUrl, new ImageLoader.ImageCallback() {

            @Override
            public void onBitmapReady(ImageView view, Bitmap image, boolean temporaryImageShown) {
            }
        });

        return layout;
    }

}
