/*
 * Shows the agenda day by day and keeps it in step with the server. onCreateView reads the days
 * and builds the pager. Each onResume reads them again and picks the pager or the empty view;
 * outside favourites mode it also starts a sync at most every five minutes. refresh chains the
 * speaker, room and category fetches, and updateAfterSync adds the conference fetch, restores the
 * alarms, broadcasts to the pages and reloads them. dayFragments, filled by the adapter, is how
 * sync and setFavoritesOnly reach pages that already exist.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.model.Agenda;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * Shows the agenda as one ViewPager page per day, each page an AgendaDayFragment, and can switch
 * every page to favorites only.
 */
public class AgendaFragment extends Fragment {

    /**
     * Stores the flag under "tag_favorites" in the arguments bundle, so it survives the fragment
     * being recreated.
     */
    public static AgendaFragment newInstance(boolean favoritesOnly) {
        AgendaFragment fragment = new AgendaFragment();
        Bundle args = new Bundle();
        args.putBoolean("tag_favorites", favoritesOnly);
        fragment.setArguments(args);
        return fragment;
    }

    public AgendaFragment() {
        // Required empty public constructor
    }

    /**
     * Set in onCreateView; refresh, updateAfterSync and setFavoritesOnly use them without null
     * checks, so they need that method to have run.
     */
    private ViewPager viewPager;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private DayPagerAdapter pagerAdapter;

    /**
     * One entry per agenda day. The adapter's count, items and titles read this list, so it is
     * replaced before each notifyDataSetChanged.
     */
    private List<Agenda> days = new ArrayList<>();
    /**
     * Read from the arguments in onCreateView and changed by setFavoritesOnly; getItem hands it to
     * each new page.
     */
    private boolean favoritesOnly;
    /**
     * Static, so it is shared by all instances and the throttle holds across recreation. It starts
     * at 0, so the first resume in a process always syncs.
     */
    private static long lastRefreshTime;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agenda, container, false);

        // The arguments must exist, so the fragment has to be created through newInstance.
        favoritesOnly = getArguments().getBoolean("tag_favorites");

        emptyView = (TextView) rootView.findViewById(R.id.empty);
        if (favoritesOnly) {
            emptyView.setText(R.string.empty_favorites);
        } else {
            emptyView.setText(R.string.empty_agenda);
        }

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // Read here as well as in onResume, so the adapter already has its count when it is
        // attached below.
        days = dbHelper.getAgendaDays();
        dbHelper.close();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_agenda);
        refreshLayout.setColorSchemeColors(ConfigManager.colorAccent);
        // Pull-to-refresh stays disabled. The layout is enabled only while refresh() runs, to show
        // the spinner.
        refreshLayout.setEnabled(false);

        View pagerTabStrip = rootView.findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setBackgroundColor(ConfigManager.colorPrimary);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(days.size() == 0 ? 3 : 0);

        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Hidden until onResume has read the days and chosen between the pager and the empty view.
        viewPager.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Collects each page fragment the adapter creates or finds restored, so sync and filter
     * changes can reload pages that already exist.
     */
    ArrayList<AgendaDayFragment> dayFragments = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        days = dbHelper.getAgendaDays();
        dbHelper.close();

        // Days are re-read on every resume, so the adapter must be told its count may have
        // changed.
        pagerAdapter.notifyDataSetChanged();

        if (days.size() == 0) {
            viewPager.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // sync with the server at most every five minutes
        if (!favoritesOnly && (System.currentTimeMillis() - lastRefreshTime) >= 5 * 60 * 1000) {
            refresh();
        }
    }

    private void refresh() {
        // Stamped when the sync starts rather than when it ends, so resuming again while it is
        // running does not start a second one.
        lastRefreshTime = System.currentTimeMillis();
        refreshLayout.setEnabled(true);

        // Posted to the view's queue, so the spinner is turned on after onResume returns and not
        // in the middle of it.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        // The loader keeps the context taken now, and updateAfterSync uses that context even if
        // the fragment is detached later.
        final ConferenceDataLoader dataLoader = new ConferenceDataLoader(getContext());

        // Alarms stay cancelled until updateAfterSync reschedules them from the freshly loaded
        // data.
        SettingsFragment.cancelAlarms(getContext());

        // Fetches run in sequence: speakers, then rooms, then categories. Each step starts only
        // from the previous callback. Categories continue to updateAfterSync on success and on
        // error alike.
        dataLoader.fetchSpeakers(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                dataLoader.fetchRooms(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
                    @Override
                    public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                        dataLoader.fetchAgendaCategories(new ConfigCallback() {
                            @Override
                            public void onSuccess() {
                                // Materials are fetched without a callback, and the next step does
                                // not wait for them.
                                dataLoader.fetchMaterials(null);
                                updateAfterSync(dataLoader);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                AppUtils.logException(error);
                                updateAfterSync(dataLoader);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches the conference, then sets the alarms again and refreshes the UI if the fragment still
     * has a context. The alarms and the spinner are handled even when it has none.
     */
    private void updateAfterSync(ConferenceDataLoader dataLoader) {
        // The conference is fetched last, and everything below runs from its finished listener
        // whatever the outcome of the request.
        dataLoader.fetchConference(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                // The alarms cancelled when the sync started are set again with the context the
                // sync started with, as the fragment may have been detached since.
                SettingsFragment.rescheduleAlarms(dataLoader.context);
                // getContext() is null once the fragment has been detached during the sync.
                // Everything else that needs a context or the views is skipped then.
                if (getContext() != null) {
                    Intent i = new Intent("AgendaFragment_br");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);


                    DatabaseHelper dbHelper = new DatabaseHelper(getContext());
                    days = dbHelper.getAgendaDays();
                    dbHelper.close();

                    if (days.size() == 0) {
                        viewPager.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        viewPager.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // FragmentPagerAdapter keeps fragments it has already created and does not
                    // call getItem for them again, so existing pages must reload themselves.
                    for (AgendaDayFragment fragment : dayFragments) {
                        fragment.reload();
                    }
                    // Told after days has been replaced above, so the page count and titles match
                    // the new list.
                    pagerAdapter.notifyDataSetChanged();
                }

                // Runs with or without a context, so the spinner always stops and the layout is
                // disabled again, as it is outside a sync.
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
            }
        });
    }

    /**
     * Re-applies the current filter, which reloads every existing page.
     */
    public void reloadPages() {
        // Like setFavoritesOnly, this needs onCreateView to have run.
        setFavoritesOnly(favoritesOnly);
    }

    /**
     * Needs onCreateView to have run, since emptyView is used. Existing pages get the flag here;
     * pages created later get it through getItem.
     */
    public void setFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;

        if (this.favoritesOnly) {
            emptyView.setText(R.string.empty_favorites);
        } else {
            emptyView.setText(R.string.empty_agenda);
        }
        for (AgendaDayFragment fragment : dayFragments) {
            fragment.favoritesOnly = favoritesOnly;
            fragment.reload();
        }

        // The reloads above refresh the page content; the notify covers the page count and titles.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Reads days and favoritesOnly from the outer fragment each time it is called, so both must be
     * current before any notify.
     */
    class DayPagerAdapter extends FragmentPagerAdapter {
        DayPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for positions that have no fragment yet. The day's date and the flag are
            // fixed at creation.
            AgendaDayFragment f = AgendaDayFragment.newInstance(days.get(position).date, favoritesOnly);
            // Recorded so that later syncs and filter changes reach this page as well.
            dayFragments.add(f);
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored with the fragment's saved state comes back without getItem.
            AgendaDayFragment f = (AgendaDayFragment) super.instantiateItem(container, position);
            // The contains check avoids a second entry when getItem has already added this
            // fragment.
            if (!dayFragments.contains(f)) dayFragments.add(f);
            return f;
        }

        @Override
        public int getCount() {
            // An empty day list gives zero pages; onResume then shows the empty view in place of
            // the pager.
            return days.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // formatTimestamp takes whole seconds. For example, 1700000000000 ms becomes
            // 1700000000 s.
            int timestamp = (int) (days.get(position).date.getTime() / 1000);
            return DateFormats.formatTimestamp(timestamp, DateFormats.dateOnly);
        }
    }
}
