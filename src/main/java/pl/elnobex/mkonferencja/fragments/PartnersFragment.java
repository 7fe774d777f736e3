/*
 * Shows partners grouped by partner group and opens PartnerDetailsActivity for a tapped partner.
 * onCreateView fills the adapter from the local database and hands it a click listener.
 * loadPartners then fetches partner types and partners in sequence, and rereads the groups once
 * both fetches have reported back. The adapter, empty text and refresh layout are fields so that
 * this callback can reach them after onCreateView returns.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.PartnerDetailsActivity;
import pl.elnobex.mkonferencja.adapter.PartnerAdapter;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Partner;
import pl.elnobex.mkonferencja.model.PartnerGroup;

public class PartnersFragment extends Fragment
{
    private PartnerAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;

    public PartnersFragment(){ }

    public static PartnersFragment newInstance() { return new PartnersFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_partners, container, false);
        ListView lvGroups = (ListView) rootView.findViewById(R.id.lvPartners);
        emptyView = (TextView)rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_partners);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<PartnerGroup> groups = db.getPartnerGroups();
        db.close();

        // itemClickListener is set by a field initializer, which runs at construction, so it is
        // already set here even though it is declared further down.
        adapter = new PartnerAdapter(groups, getContext(), itemClickListener);
        // No OnItemClickListener is set on the list; taps reach itemClickListener only through the
        // adapter.
        lvGroups.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPartners();
            }
        });

        loadPartners();

        return rootView;
    }

    private void loadPartners()
    {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        final ConferenceDataLoader dataLoader = new ConferenceDataLoader(getActivity());
        // Partners are fetched only after the partner types report back, and the database is
        // reread only after both fetches.
        dataLoader.fetchPartnerTypes(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                dataLoader.fetchPartners(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
                    @Override
                    public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                        // There is no delay here: the groups are reread as soon as the second
                        // fetch reports back.
                        DatabaseHelper db = new DatabaseHelper(getActivity());
                        try {
                            ArrayList<PartnerGroup> groups = db.getPartnerGroups();
                            db.close();

                            if (groups.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.INVISIBLE);
                            }
                            // The group list is swapped as a whole. If the reread throws, the old
                            // groups stay on screen.
                            adapter.items = groups;
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }

                        // This call sits outside the try, so the spinner stops even when the
                        // reread fails.
                        refreshLayout.setRefreshing(false);
                    }
                });

            }
        });
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View item)
        {
            Intent intent = new Intent(getActivity(), PartnerDetailsActivity.class);
            // The clicked view's tag must hold a Partner, and any other tag makes this cast throw.
            intent.putExtra("partner", (Partner) item.getTag());
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
        }
    };
}
