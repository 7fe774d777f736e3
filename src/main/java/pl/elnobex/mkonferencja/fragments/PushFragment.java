/*
 * Shows due notifications from the local database in a list and refreshes them from the network.
 * onCreateView fills the adapter straight from the database, then calls loadPushes, which is also
 * what a swipe-to-refresh triggers. loadPushes turns the spinner on, asks ConferenceDataLoader to
 * fetch notifications, and when that request finishes it waits one second, reads the database
 * again, shows or hides the empty text, swaps the adapter's items and stops the spinner. The
 * adapter, empty view and refresh layout are kept in fields so the delayed callback can update
 * them.
 */
package pl.elnobex.mkonferencja.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.adapter.PushAdapter;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.PushMessage;

public class PushFragment extends Fragment {

    private PushAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;

    public static PushFragment newInstance() {
        return new PushFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_push, container, false);
        ListView pushList = (ListView) rootView.findViewById(R.id.listViewPushes);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_push);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<PushMessage> pushMessages = db.getDueNotifications();
        db.close();

        adapter = new PushAdapter(pushMessages, getActivity());
        pushList.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadPushes();
                    }
                }
        );
        loadPushes();


        return rootView;
    }

    private void loadPushes() {
        // Posting defers turning the spinner on to the view's message queue, so it runs after
        // onCreateView, the first caller, has returned the view.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });


        ConferenceDataLoader dl = new ConferenceDataLoader(getActivity());
        // Volley calls a RequestFinishedListener once the request ends, whether it succeeded or
        // failed, so the list is reread either way.
        dl.fetchNotifications(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                // reload the list after a short delay
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper db = new DatabaseHelper(getActivity());
                        // Any exception from reading the database or updating the views is dropped
                        // here, and the spinner is still stopped below.
                        try {
                            ArrayList<PushMessage> pushMessages = db.getDueNotifications();
                            // The database is closed before the list is used, since the list is
                            // already held in memory.
                            db.close();

                            if (pushMessages.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE hides the empty text but keeps its space in the
                                // layout.
                                emptyView.setVisibility(View.INVISIBLE);
                            }

                            // The adapter's list is replaced directly, and notifyDataSetChanged
                            // makes the ListView draw the new rows.
                            adapter.items = pushMessages;
                            adapter.notifyDataSetChanged();
                        } catch (Exception ignored) {
                        }

                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }


}
