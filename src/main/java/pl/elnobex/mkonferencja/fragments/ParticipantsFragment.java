/*
 * Shows participants from the local database at once, then refreshes them from the server. A
 * config download runs first, then the participants download. Its completion listener reads the
 * database again with the current search text and swaps the adapter's list. setFilter narrows the
 * list from the database with no network call. Both paths replace adapter.items and notify the
 * adapter, so the adapter and the empty view must already exist; onCreateView creates them and
 * starts the first refresh.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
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

import com.android.volley.VolleyError;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.ProfileActivity;
import pl.elnobex.mkonferencja.adapter.ParticipantAdapter;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Participant;

/**
 * Lists participants. The list can be narrowed by search text through setFilter.
 */
public class ParticipantsFragment extends Fragment
{
    private ListView listView;
    private TextView emptyView;
    /**
     * Created in onCreateView. setFilter and the download listener replace its items field
     * directly and then notify it.
     */
    private ParticipantAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The search text, reapplied on every reload after a download.
     */
    public String filter = "";

    /**
     * The framework needs an empty public constructor to re-create the fragment.
     */
    public ParticipantsFragment() {
    }

    /**
     * Takes no arguments and sets no Bundle.
     */
    public static ParticipantsFragment newInstance() {
        return new ParticipantsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the speakers layout and its view ids.
        View rootView = inflater.inflate(R.layout.fragment_speakers, container, false);

        listView = (ListView) rootView.findViewById(R.id.listViewSpeakers);
        emptyView = (TextView)rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_participant);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Read on the main thread before any download, so cached participants appear at once.
        ArrayList<Participant> participants = db.getParticipants();
        db.close();

        // The empty view is only shown here and never hidden; a finished download hides it again.
        if(participants.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        adapter = new ParticipantAdapter(participants, getActivity());
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // This list has no header, so position maps directly to the adapter item.
                Participant participant = adapter.getItem(position);

                Intent intent=new Intent(getActivity(), ProfileActivity.class);
                // The whole Participant goes in the "object" extra. Because it is Serializable,
                // ProfileActivity receives a copy, not this instance.
                intent.putExtra("object",participant);

                // The shared-element transition needs API 21 or later. Older versions get the
                // slide animation.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity(), v.findViewById(R.id.imageViewSpeaker), "news");
                    startActivity(intent, options.toBundle());
                }else{
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_speakers);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshParticipants();
            }
        });
        // Every creation of the view starts a download, so coming back to this screen also
        // refreshes it.
        refreshParticipants();

        return rootView;
    }

    private void refreshParticipants()
    {
        // The spinner is posted so it also shows when this runs before the view is attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // One loader is created up front and shared by both outcomes of the config fetch.
        final ConferenceDataLoader dataLoader = new ConferenceDataLoader(getActivity());
        // Config is downloaded first. Participants are fetched on both success and error, so a
        // failed config download still refreshes the participants.
        new ConfigManager(getActivity()).fetchConfig(false, new ConfigCallback() {
            @Override
            public void onSuccess() {
                fetchParticipants(dataLoader);
            }

            @Override
            public void onError(VolleyError error) {
                fetchParticipants(dataLoader);
            }
        });
    }

    private void fetchParticipants(ConferenceDataLoader dataLoader)
    {
        dataLoader.fetchParticipants(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                // The listener opens its own DatabaseHelper, because the one used in onCreateView
                // is already closed.
                DatabaseHelper db = new DatabaseHelper(getActivity());

                try {
                    // Reloading applies the current filter, so a swipe keeps the search in place.
                    // The first load in onCreateView shows all participants.
                    ArrayList<Participant> loadedParticipants = db.searchParticipants(filter);
                    if (loadedParticipants.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // The list object is replaced rather than appended to, so the new search
                    // result fully replaces the old one.
                    adapter.items = loadedParticipants;
                    adapter.notifyDataSetChanged();
                } catch (Exception e) { }
                // Closed outside the try, so a failing search still releases the helper.
                db.close();

                // This is outside the try, so the spinner stops even if the search throws.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Must be called only after onCreateView, because the adapter is created there. It searches
     * synchronously and leaves the empty text unchanged.
     */
    public void setFilter(String filter)
    {
        // Stored first, so a download that finishes later reloads with the same text.
        this.filter = filter;
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // This is the same query the download listener runs, so both paths show the same rows for
        // the same text.
        ArrayList<Participant> newlist = db.searchParticipants(this.filter);
        db.close();

        adapter.items = newlist;
        adapter.notifyDataSetChanged();
    }
}
