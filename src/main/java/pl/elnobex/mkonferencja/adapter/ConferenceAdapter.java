/*
 * Binds ConferenceSummary entries to rows and reuses each row's text views through a holder kept
 * in the view's tag.
 */
package pl.elnobex.mkonferencja.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.model.ConferenceSummary;

/**
 * List adapter showing each conference's name with its dates.
 */
public class ConferenceAdapter extends BaseAdapter {
    private ArrayList<ConferenceSummary> conferences;

    public ConferenceAdapter(ArrayList<ConferenceSummary> conferences)
    {
        this.conferences = conferences;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list shows nothing instead of failing.
        return conferences != null ? conferences.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getConference(i);
    }

    public ConferenceSummary getConference(int i)
    {
        // Does no range check; an invalid index throws from ArrayList.get.
        return conferences.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ConferenceViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_conference, viewGroup, false);

            holder = new ConferenceViewHolder();
            holder.titleText = (TextView) view.findViewById(R.id.textViewConferenceTitle);
            holder.dateText = (TextView) view.findViewById(R.id.textViewConferenceDate);

            view.setTag(holder);
        } else {
            // Both text fields are rewritten on every bind, so a reused row needs no reset.
            holder = (ConferenceViewHolder) view.getTag();
        }

        ConferenceSummary conference = getConference(i);

        holder.titleText.setText(conference.name);
        // Shown as "start date - end date".
        holder.dateText.setText(conference.startDate + " - " + conference.endDate);

        return view;
    }

    static class ConferenceViewHolder {
        public TextView titleText;
        public TextView dateText;
    }
}
