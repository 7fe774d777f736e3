/*
 * Shows the gallery photos in a ListView, first from the local database and then again after a
 * network fetch run on creation and on each pull-to-refresh. Tapping a row opens its video link
 * when it has one; otherwise it opens GalleryDetailActivity at that position with a shared-element
 * transition. A local broadcast named "change_page" scrolls the list to the index it carries. The
 * receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity;
import pl.elnobex.mkonferencja.adapter.GalleryAdapter;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Photo;
import pl.elnobex.mkonferencja.util.AppUtils;

public class GalleryFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private GalleryAdapter adapter;
    private TextView emptyView;

    /**
     * This is the same list object the adapter holds. Both are replaced together after each
     * refresh, so a click position indexes the rows actually shown.
     */
    private ArrayList<Photo> photos;
    private ActivityOptionsCompat transitionOptions;

    private BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "page" extra scrolls to the first row, index 0.
            int page = intent.getIntExtra("page", 0);

            listView.setSelection(page);
        }
    };

    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_gallery, container, false);

        listView = (ListView) layout.findViewById(R.id.listViewGallery);

        // emptyView
        emptyView = (TextView) layout.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_gallery);

        DatabaseHelper helper = new DatabaseHelper(getActivity());
        photos = helper.getPhotos();
        helper.close();

        adapter = new GalleryAdapter((AppCompatActivity) getActivity(), photos);
        listView.setAdapter(adapter);

        // setup list item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Checks the position against the current list, since a refresh may have replaced
                // it.
                if (photos.size() > position) {
                    Photo photo = photos.get(position);

                    // open online photo link in browser
                    if (!TextUtils.isEmpty(photo.video)) {
                        // A non-empty video link is opened as a URL instead of the detail screen.
                        AppUtils.openUrl(photo.video, getContext());
                        return;
                    }

                    Intent intent = new Intent(getActivity(), GalleryDetailActivity.class);
                    // Only the row index is passed to the detail screen, not the photo itself.
                    intent.putExtra("position", position);
                    // The tapped row's gallery image becomes the shared element, under the
                    // transition name "gallery".
                    transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            getActivity(), view.findViewById(R.id.imageViewGallery), "gallery");
                    startActivity(intent, transitionOptions.toBundle());
                }
            }
        });

        // setup swipe layout
        swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout_gallery);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPhotos();
            }
        });

        loadPhotos();

        // Registered each time the view is created; onDestroyView unregisters it, which keeps
        // registrations balanced when the view is recreated.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pageReceiver, new IntentFilter("change_page"));

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pageReceiver);
    }

    private void loadPhotos() {
        // Posted so the spinner starts after onCreateView has returned the layout.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        ConferenceDataLoader loader = new ConferenceDataLoader(getActivity());
        // The response is not read. One second after the request finishes, the photos are reread
        // from the database.
        loader.fetchPhotos(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {

                // Reload the list from the database after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper helper = new DatabaseHelper(getActivity());
                        try {
                            photos = helper.getPhotos();
                            helper.close();

                            // INVISIBLE rather than GONE keeps the empty view's space in the
                            // layout when photos exist.
                            if (photos.size() == 0)
                                emptyView.setVisibility(View.VISIBLE);
                            else
                                emptyView.setVisibility(View.INVISIBLE);

                            // The field and the adapter get the same new list, and then the
                            // ListView is told to redraw.
                            adapter.photos = photos;
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // ignored
                        }

                        // Placed outside the try, so the spinner stops even if the reload throws.
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }
}
