/*
 * Shows the hotel list in a swipe-to-refresh list. onCreateView first fills the adapter straight
 * from the local database so rows appear at once, then calls loadHotels. loadHotels asks
 * ConferenceDataLoader to fetch hotels and, once that call reports back, rereads the database and
 * swaps the adapter's list. A swipe gesture runs the same loadHotels path. The adapter, empty-text
 * view and refresh layout are fields because the delayed callback reaches them after onCreateView
 * has returned.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.HotelDetailsActivity;
import pl.elnobex.mkonferencja.adapter.HotelAdapter;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Hotel;

public class HotelsFragment extends Fragment
{
    private HotelAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;

    public HotelsFragment()
    {
    }

    public static HotelsFragment newInstance() { return new HotelsFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_hotels, container, false);

        ListView lvHotels = (ListView) rootView.findViewById(R.id.lvHotels);

        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_hotels);

        // The helper is closed right after the read, and each later read opens its own helper.
        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<Hotel> hotels = db.getHotels();
        db.close();

        //empty footer and header with divider
        View divider = inflater.inflate(R.layout.divider, null, false);
        // One divider view is the footer and another the header, neither selectable. The header
        // takes list position 0, so every hotel row sits one position later than its adapter index.
        lvHotels.addFooterView(divider, null, false);
        lvHotels.addHeaderView(inflater.inflate(R.layout.divider, null, false), null, false);

        adapter = new HotelAdapter(hotels);
        lvHotels.setAdapter(adapter);
        lvHotels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), HotelDetailsActivity.class);
                // Example: tapping the first hotel gives position 1, which maps to adapter index
                // 0. The header and footer are not selectable, so position never points at them
                // here.
                intent.putExtra("tag_hotel", adapter.getHotel(position - 1));//header adjustment
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHotels();
            }
        });
        // The refresh starts on every view creation, so the database-backed list is shown first
        // and then replaced when the fetch reports back.
        loadHotels();

        return rootView;
    }

    /**
     * Shows the spinner, starts the fetch and leaves the rest to the callback. The response object
     * is never read, and the list is rebuilt from the database instead.
     */
    private void loadHotels()
    {
        // setRefreshing(true) is posted to the layout's message queue rather than called directly,
        // so it runs after the current view setup has finished.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        ConferenceDataLoader configLoader = new ConferenceDataLoader(getActivity());
        configLoader.fetchHotels( new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                // After fetchHotels reports back, the database is read 1000 ms later on the
                // looper of the thread that created this Handler. The spinner stays on during that
                // time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper db = new DatabaseHelper(getActivity());
                        // Any exception in the read or the adapter update is dropped, but the
                        // spinner is still turned off below because that call sits outside the
                        // try.
                        try {
                            ArrayList<Hotel> loadedHotels = db.getHotels();
                            db.close();

                            if (loadedHotels.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE hides the empty text but keeps its space in the
                                // layout.
                                emptyView.setVisibility(View.INVISIBLE);
                            }
                            // The adapter's list is replaced as a whole, and notifyDataSetChanged
                            // redraws the rows from the new list.
                            adapter.hotels = loadedHotels;
                            adapter.notifyDataSetChanged();
                        }catch(Exception e){}

                        refreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });
    }
}
