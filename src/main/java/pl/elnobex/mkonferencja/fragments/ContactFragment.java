/*
 * Lists contact persons in a RecyclerView, first from the local database and then again after a
 * network fetch. The fetch is triggered on creation and on each pull-to-refresh. loadContacts
 * starts the spinner and asks ConferenceDataLoader to fetch. One second after the request
 * finishes, it rereads the database, swaps the adapter's list and stops the spinner.
 */
package pl.elnobex.mkonferencja.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.adapter.ContactAdapter;
import pl.elnobex.mkonferencja.common.DividerItemDecoration;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Contact;

public class ContactFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private ContactAdapter adapter;
    private TextView emptyView;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_contact, container, false);

        // emptyView
        emptyView = (TextView) layout.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_contact);
        // Starts hidden even if the cached list is empty; only the reload after a fetch can show
        // it.
        emptyView.setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        ArrayList<Contact> persons = helper.getContacts();
        helper.close();
        adapter = new ContactAdapter(persons, getActivity());
        recyclerView.setAdapter(adapter);

        // setup swipe layout
        swipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadContacts();
            }
        });

        loadContacts();

        return layout;
    }

    private void loadContacts() {
        // Posted so the spinner is switched on after onCreateView has returned the layout, rather
        // than during it.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        ConferenceDataLoader loader = new ConferenceDataLoader(getActivity());
        // The response object is not read; the list is always rebuilt from the database one second
        // after the request finishes.
        loader.fetchContactPersons(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                // Reload the list from the database after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper helper = new DatabaseHelper(getActivity());
                        try {
                            ArrayList<Contact> contacts = helper.getContacts();
                            helper.close();
                            if (contacts.size() == 0) emptyView.setVisibility(View.VISIBLE);
                            else emptyView.setVisibility(View.GONE);

                            // The adapter's list field is replaced directly, so
                            // notifyDataSetChanged must follow for the RecyclerView to redraw.
                            adapter.contacts = contacts;
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // ignored
                        }

                        // Placed after the try, so the spinner stops even when the reload throws.
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }

}
