/*
 * Lists speakers, ordered by the saved speakersOrder setting and narrowed by a search tag and a
 * category id, and opens a tapped speaker in NewsDetailActivity. onCreateView loads speakers for
 * the current category, then loadSpeakers fetches from the server and rereads with both tag and
 * category after a one-second delay. setFilter and setCategory let the host change the selection
 * and reread the database at once, with no fetch. onHiddenChanged reapplies the filter when the
 * fragment is shown again. filterTag and categoryId are plain fields rather than arguments, so a
 * recreated fragment starts from null and -1.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.NewsDetailActivity;
import pl.elnobex.mkonferencja.adapter.SpeakerAdapter;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Speaker;

public class SpeakersFragment extends Fragment {

    public String filterTag;
    private SpeakerAdapter adapter;
    private TextView emptyView;
    private ListView speakersList;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * -1 is the starting category id, and it is passed to the database queries unchanged.
     */
    private int categoryId = -1;

    public static SpeakersFragment newInstance() {
        return new SpeakersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_speakers, container, false);
        speakersList = (ListView) rootView.findViewById(R.id.listViewSpeakers);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_speakers);

        ConfigManager cm = new ConfigManager(getActivity());
        cm.loadSavedConfig();
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // The first read filters by category only, and filterTag is applied by later reads.
        ArrayList<Speaker> speakers = db.getSpeakersByCategory(cm.speakersOrder, this.categoryId);
        db.close();

        adapter = new SpeakerAdapter(speakers, getActivity());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        speakersList.setAdapter(adapter);
        speakersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {

                // The list has no header, so i indexes the adapter directly.
                Speaker speaker = adapter.getItem(i);
                Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                // The speaker is sent under tag_speaker to the same detail screen that articles
                // use.
                intent.putExtra("tag_speaker", speaker);

                Bitmap cachedBitmap = ImageLoader.getCachedBitmap(speaker.photo);
                if (cachedBitmap != null) {
                    // The height fits the photo to the screen width and keeps its aspect ratio.
                    // Example: width 720 and a 300x400 bitmap give 720 * 400 / 300 = 960.
                    int newHeight = size.x * cachedBitmap.getHeight() / cachedBitmap.getWidth();
                    intent.putExtra("tag_image_height", newHeight);
                }

                // The shared-element transition is used only on API 21 or later with a cached
                // photo; otherwise the slide animations run.
                if (cachedBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View imageView = view.findViewById(R.id.imageViewSpeaker);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView, "news");
                    startActivity(intent, options.toBundle());
                } else {
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_speakers);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadSpeakers();
                    }
                }
        );
        loadSpeakers();


        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setFilter(this.filterTag);
        }
    }

    private void loadSpeakers() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        ConferenceDataLoader dl = new ConferenceDataLoader(getActivity());
        dl.fetchSpeakers(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                // reload the list after a short delay
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        DatabaseHelper db = new DatabaseHelper(getActivity());
                        try {
                            ConfigManager cm = new ConfigManager(getActivity());
                            cm.loadSavedConfig();
                            // This refresh uses the current filterTag and categoryId, unlike the
                            // first read in onCreateView.
                            ArrayList<Speaker> speakers = db.searchSpeakers(cm.speakersOrder, filterTag, categoryId);

                            if (speakers.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }

                            adapter.items = speakers;
                            adapter.notifyDataSetChanged();
                        } catch (Exception ignored) {
                        }
                        // The close sits after the try, so the helper is closed even when the
                        // search throws.
                        db.close();

                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Stores the tag and reloads synchronously from the database, without touching the empty text
     * or the spinner. It uses the adapter, so it can only run after onCreateView has built it.
     */
    public void setFilter(String filterTag) {
        this.filterTag = filterTag;

        ConfigManager cm = new ConfigManager(getActivity());
        cm.loadSavedConfig();

        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<Speaker> speakers = db.searchSpeakers(cm.speakersOrder, filterTag, categoryId);
        db.close();

        adapter.items = speakers;
        adapter.notifyDataSetChanged();
    }

    public void setCategory(int categoryId) {
        // The id is stored before the attachment check, so a later onCreateView or refresh picks
        // it up even when this call returns early.
        this.categoryId = categoryId;

        // Without an activity, ConfigManager and DatabaseHelper have no context to be built from,
        // so the reload is skipped.
        if (getActivity() == null) {
            return;
        }
        this.setFilter(this.filterTag);
    }
}
