/*
 * Shows the agenda items of one day. onCreate reads the day and the favourites flag from the
 * arguments. onCreateView builds the adapter and registers for the sync broadcast. Every onResume,
 * and every broadcast, calls reload, which turns the day into a range of seconds and queries
 * DatabaseHelper. AgendaFragment changes favoritesOnly from outside and calls reload. A tapped
 * star comes back through onItemStateChanged, which updates the database and the reminder alarms.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity;
import pl.elnobex.mkonferencja.adapter.AgendaAdapter;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.SelectionListener;
import pl.elnobex.mkonferencja.model.AgendaItem;

/**
 * One day of the agenda, a page of AgendaFragment's ViewPager. Lists the day's items that pass
 * the category filter, or only the favourites when favoritesOnly is set. The star on a row adds or
 * removes a favourite, and a tap on a row opens the item's details.
 */
public class AgendaDayFragment extends Fragment implements SelectionListener {

    /**
     * Sort order passed to DatabaseHelper.getFilteredAgendaItems: by start time (2 would sort by
     * room, 3 by category).
     */
    private static final int ORDER_BY_START = 1;

    /**
     * Set by AgendaFragment on existing pages; reload() applies it.
     */
    public boolean favoritesOnly;

    /**
     * Any moment within the day; reload rounds it down to local midnight.
     */
    private Date day;
    /**
     * Final and shared with the adapter, so reload refills this same list in place and then only
     * notifies.
     */
    private final ArrayList<AgendaItem> items = new ArrayList<>();
    /**
     * Null while the fragment has no view; reload checks it to know when to stop early.
     */
    private AgendaAdapter adapter;
    private TextView emptyView;

    /**
     * The day and the flag are kept in the arguments ("tag_day" as milliseconds, "tag_favorites"),
     * so they survive the page being recreated.
     */
    public static AgendaDayFragment newInstance(Date day, boolean favoritesOnly) {
        AgendaDayFragment fragment = new AgendaDayFragment();
        Bundle args = new Bundle();
        args.putLong("tag_day", day.getTime());
        args.putBoolean("tag_favorites", favoritesOnly);
        fragment.setArguments(args);
        // Also set directly, so the field is right even before onCreate reads the arguments.
        fragment.favoritesOnly = favoritesOnly;
        return fragment;
    }

    public AgendaDayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must exist, so the page has to be created through newInstance;
        // getArguments() is read here without a null check.
        day = new Date(getArguments().getLong("tag_day"));
        favoritesOnly = getArguments().getBoolean("tag_favorites");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agenda_day, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.textViewAgendaDayEmpty);

        adapter = new AgendaAdapter(getActivity(), items);
        // Star taps on the rows come back to this fragment through
        // SelectionListener.onItemStateChanged.
        adapter.setFavouriteListener(this);

        ListView listView = (ListView) rootView.findViewById(R.id.listViewAgendaDay);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position with no agenda item gives null, and such a tap opens nothing.
                AgendaItem item = adapter.getAgendaItem(position);
                if (item == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AgendaDetailActivity.class);
                // The whole item goes into the intent, so AgendaDetailActivity gets a copy rather
                // than an id to look up.
                intent.putExtra("tag_agenda_item", item);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
        });

        // AgendaFragment sends this after a sync with the server.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, new IntentFilter("AgendaFragment_br"));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a favourite changed on the detail screen shows here too.
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so a page that has lost its view no longer
        // reacts to syncs.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        // With the adapter null, later reload calls return early until onCreateView runs again.
        adapter = null;
        emptyView = null;
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    /**
     * Reads the day's items again with the current favoritesOnly flag. Without a view (a page the
     * pager has let go of) nothing is read; the next onResume does it.
     */
    public void reload() {
        // The flag is written back first, even when there is no view, so a page rebuilt from its
        // arguments gets the latest mode.
        if (getArguments() != null) {
            getArguments().putBoolean("tag_favorites", favoritesOnly);
        }
        if (adapter == null || getActivity() == null) {
            return;
        }

        // The day runs from local midnight to the next midnight, in seconds, the same days
        // DatabaseHelper.getAgendaDays groups the items into.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // For example, if local midnight is at 1700000000000 ms, dayStart is 1700000000 and
        // nextDayStart is usually 1700086400; across a daylight-saving change the range is 23 or
        // 25 hours long.
        int dayStart = (int) (calendar.getTimeInMillis() / 1000);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int nextDayStart = (int) (calendar.getTimeInMillis() / 1000);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Cleared before the query, so a day with nothing to show ends with an empty list instead
        // of the old rows.
        items.clear();
        // The count is cheap; the item query also reads every item's speakers, so it runs only
        // when the day has something to show.
        if (db.countAgendaItems(dayStart, nextDayStart, favoritesOnly) > 0) {
            items.addAll(db.getFilteredAgendaItems(dayStart, nextDayStart, favoritesOnly, ORDER_BY_START));
        }
        db.close();

        // The adapter holds this same list, so a notify is enough to show the new rows.
        adapter.notifyDataSetChanged();

        // The empty text follows the current mode, and it is visible only when nothing matched.
        emptyView.setText(favoritesOnly ? R.string.empty_favorites : R.string.empty_agenda);
        emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by AgendaAdapter when a row's star is tapped; id is the agenda item's id. Saves or
     * deletes the favourite, and rebuilds the reminders when they follow the favourites.
     */
    @Override
    public void onItemStateChanged(AgendaItem item, long id, boolean added) {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        // Any exception from the database or from analytics is swallowed, so the helper is still
        // closed and the alarm step below still runs.
        try {
            if (added) {
                db.saveFavorite(id);

                Bundle favoriteBundle = new Bundle();
                // The item's title, not its id, is sent as the analytics item id.
                favoriteBundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.title);
                favoriteBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "FAVORITE");
                FirebaseAnalytics.getInstance(getActivity().getApplicationContext()).logEvent(
                        FirebaseAnalytics.Event.SELECT_CONTENT, favoriteBundle);
            } else {
                db.deleteFavorite(id);
            }
        } catch (Exception ignored) {
        } finally {
            db.close();
        }

        // The reminder mode is read from the preferences file named after the package; when the
        // key is missing, the default "notify_type_none" leaves the alarms alone.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        String notifyType = sharedPref.getString("notify_type", "notify_type_none");
        if (notifyType != null && notifyType.equals("notify_type_fav")) {
            // Runs only in the favourites reminder mode, after the favourite change has been
            // written and the helper closed.
            SettingsFragment.scheduleFavAlarms(getActivity());
        }

        // In the favourites list an item that is no longer a favourite leaves the list.
        if (favoritesOnly && !added) {
            reload();
        }
    }
}
