/*
 * Full-screen photo browser. It loads every photo from the local database, pages through them with
 * one GalleryDetailFragment per photo, and opens at the position passed in the intent. On Lollipop
 * and later, a placeholder ImageView shows the selected photo during the shared-element
 * transition, and the pager appears only when the transition ends; on older versions the pager is
 * shown at once. onBackPressed clears transitionEnabled, so after Back a finished transition no
 * longer brings the pager back.
 */
package pl.elnobex.mkonferencja.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.HackyViewPager;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.fragments.GalleryDetailFragment;
import pl.elnobex.mkonferencja.model.Photo;

public class GalleryDetailActivity extends BaseActivity {
    private List<Photo> photos;
    private HackyViewPager photoPager;
    private int position;
    private ImageView placeholderView;
    private Transition.TransitionListener transitionListener;
    /**
     * True until Back is pressed; onTransitionEnd reveals the pager only while it is true.
     */
    private boolean transitionEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);

        photoPager = (HackyViewPager) findViewById(R.id.vpPhotos);

        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        photos = db.getPhotos();
        db.close();

        PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager(), photos);
        photoPager.setAdapter(adapter);

        // Defaults to 0, and it must index into photos, because photos.get(position) is called
        // with it below.
        position = getIntent().getIntExtra("position", 0);
        photoPager.setCurrentItem(position);
        // The pager stays hidden until the enter transition ends, so the transition animates the
        // placeholder image instead.
        photoPager.setVisibility(View.GONE);
        placeholderView = (ImageView) findViewById(R.id.imageViewGalleryPlaceholder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageLoader.display(placeholderView, photos.get(position).photo);
            transitionListener =  new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                    photoPager.setVisibility(View.GONE);
                    // Uses the position from the intent, not the page the user swiped to, so the
                    // placeholder always shows the photo the screen was opened with.
                    ImageLoader.display(placeholderView, photos.get(position).photo);
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (transitionEnabled) {
                        photoPager.setVisibility(View.VISIBLE);
                        // Clearing the placeholder once the pager is visible leaves only the
                        // pager's image on screen.
                        placeholderView.setImageDrawable(null);
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            };
            getWindow().getSharedElementEnterTransition().addListener(transitionListener);
        }
        else {
            placeholderView.setVisibility(View.GONE);
            photoPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Keep the pager hidden from now on; outside portrait finish directly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            transitionEnabled = false;
            // Outside portrait the screen finishes directly instead of running the default back
            // handling.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Builds one fragment per page that carries only the photo's string under the "photo"
     * argument; FragmentStatePagerAdapter calls getItem again whenever it needs to recreate a page
     * it has destroyed.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Same list the activity loaded; getCount and getItem both read from it, so it must not
         * change while the pager is shown.
         */
        private List<Photo> photos;

        public PhotoPagerAdapter(FragmentManager fm, List<Photo> photos) {
            super(fm);
            this.photos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            GalleryDetailFragment fragment = new GalleryDetailFragment();
            Bundle args = new Bundle();
            args.putString("photo", photos.get(position).photo);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return photos.size();
        }
    }
}
