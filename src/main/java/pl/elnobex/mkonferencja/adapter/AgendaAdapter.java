/*
 * Binds agenda items to list rows and reuses each row's views through a holder stored in the
 * view's tag. A new row inflates the layout and looks its views up once. A reused row first has
 * its leftover text, visibility and colour reset. Each bind shows the title rendered from HTML,
 * the start time, a duration bar coloured by the item's colour, the speakers, the room and a
 * favourite checkbox. Toggling the checkbox writes the new state into the item and reports it to
 * the listener given through setFavouriteListener, but only when one was set before the row was
 * bound.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.config.SelectionListener;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.util.AppUtils;

public class AgendaAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public and held by reference, so callers may change it in place and then call
     * notifyDataSetChanged; getCount and getView always read the current contents.
     */
    public ArrayList<AgendaItem> items;

    /**
     * Stays null until setFavouriteListener is called; while null, getView attaches no click
     * handler to the checkbox.
     */
    private SelectionListener favouriteListener;

    public AgendaAdapter(Context context, ArrayList<AgendaItem> items)
    {
        this.context = context;
        this.items = items;
    }

    public void setFavouriteListener(SelectionListener selectionListener)
    {
        favouriteListener = selectionListener;
    }

    /**
     * Adds the checked state before the empty state set because a StateListDrawable uses the first
     * entry that matches, and an empty set matches every state, so the filled icon would otherwise
     * never show. Both icons are wrapped so that the accent tint also applies on older platforms.
     */
    public static StateListDrawable createFavouriteDrawable(Context context)
    {
        StateListDrawable result = new StateListDrawable();

        Drawable favouriteImage = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_favourited2));
        DrawableCompat.setTint(favouriteImage, ConfigManager.colorAccent);

        result.addState(new int[]{android.R.attr.state_checked}, favouriteImage);

        favouriteImage = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_favourite2));
        DrawableCompat.setTint(favouriteImage, ConfigManager.colorAccent);

        result.addState(new int[]{}, favouriteImage);

        return result;
    }

    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getAgendaItem(i);
    }

    /**
     * Returns null rather than throwing for an index out of range; for the first row getView asks
     * for index -1 and gets null.
     */
    public AgendaItem getAgendaItem(int i)
    {
        if (i < items.size() && i >= 0)
            return items.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        return getAgendaItem(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AgendaViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_agenda_child, viewGroup, false);

            holder = new AgendaViewHolder();
            holder.rootView = view;
            holder.roomNameFrame = (FrameLayout) view.findViewById(R.id.frameRoomName);
            holder.roomNameFrame.setBackgroundColor(ConfigManager.colorPrimary);
            holder.roomNameText = (TextView) view.findViewById(R.id.textViewRoomNameMain);
            holder.hourText = (TextView) view.findViewById(R.id.textViewAgendaHour);
            holder.dateText = (TextView) view.findViewById(R.id.textViewAgendaDate);
            holder.dateText.setBackgroundColor(ConfigManager.colorAccent);
            holder.agendaText = (TextView) view.findViewById(R.id.textViewAgendaText);
            holder.speakersText = (TextView) view.findViewById(R.id.txtAgendaSpeakers);
            holder.roomText = (TextView) view.findViewById(R.id.txtAgendaRoom);
            holder.favouriteCheckBox = (AppCompatCheckBox) view.findViewById(R.id.chbFavorite);

            // Each row gets its own drawable because a Drawable follows the state of one view at a
            // time.
            holder.favouriteCheckBox.setButtonDrawable(createFavouriteDrawable(context));

            view.setTag(holder);
        } else {
            holder = (AgendaViewHolder) view.getTag();
            // Cleared because the speaker names are added with append, so a reused row would
            // otherwise keep the previous item's names.
            holder.speakersText.setText("");
            holder.roomText.setText("");
            // A previous item without an end date or colour may have left this bar INVISIBLE,
            // and a coloured one its colour.
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setBackgroundColor(ConfigManager.colorAccent);
        }

        // The room-name frame is hidden for every row, whether new or reused.
        holder.roomNameFrame.setVisibility(View.GONE);
        holder.roomNameFrame.setBackgroundColor(ConfigManager.colorPrimary);

        final AgendaItem item = getAgendaItem(i);
        AgendaItem previousItem = getAgendaItem(i - 1);
        // Copied into a final variable so the click listener below can read it.
        final int position = i;

        holder.agendaText.setText(AppUtils.htmlToSpannable(item.title));
        // startDate is in milliseconds and is turned into whole seconds for formatTimestamp.
        holder.hourText.setText(DateFormats.formatTimestamp((int) (item.startDate.getTime() / 1000), DateFormats.timeOnly));
        holder.dateText.setText("");
        if (item.endDate != null) {
            // Minutes between start and end, for example a 10:00 start and a 10:45 end give
            // 2,700,000 ms, which is 2,700 s and then 45, shown as "45min.".
            int duration = (int) ((item.endDate.getTime() - item.startDate.getTime()) / 1000 / 60);
            holder.dateText.setText(duration + "min.");
            // The '#' is stripped before the empty check, so a colour of just "#" counts as no
            // colour and the accent colour set earlier stays.
            if (!AppUtils.isNullOrEmpty(item.color.replace("#", "")))
                holder.dateText.setBackgroundColor(Color.parseColor(item.color));
            // A zero or negative duration blanks the text but leaves the bar and its colour
            // showing.
            if (duration == 0 || duration < 0)
                holder.dateText.setText("");
        } else { // Without an end date the bar is shown only when the item has a colour
            if (!AppUtils.isNullOrEmpty(item.color.replace("#", "")))
                holder.dateText.setBackgroundColor(Color.parseColor(item.color));
            else
                holder.dateText.setVisibility(View.INVISIBLE);
        }
        // Names are joined with ", ", so speakers A and B give "A, B"; a null list leaves the text
        // empty.
        if (item.speakers != null) {
            for (int a = 0; a < item.speakers.size(); a++) {
                if (a != 0) holder.speakersText.append(", ");
                holder.speakersText.append(item.speakers.get(a).name);
            }
        }

        if (item.room != null && !AppUtils.isNullOrEmpty(item.room.name)) {
            holder.roomText.setText(item.room.name);
        }

        holder.favouriteCheckBox.setVisibility(View.VISIBLE);

        // setChecked runs before a click listener is attached, and an OnClickListener ignores
        // programmatic changes anyway, so binding never reports a change.
        holder.favouriteCheckBox.setChecked(item.favorite);

        if (favouriteListener != null)
            holder.favouriteCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time onClick runs the checkbox has already toggled, so isChecked is
                    // the new state; storing it in the item keeps the row correct when it is bound
                    // again.
                    item.favorite = ((CheckBox)view).isChecked();
                    favouriteListener.onItemStateChanged(item, getAgendaItem(position).id, item.favorite);
                }
            });

        return view;
    }

    static class AgendaViewHolder {
        public View rootView;
        public FrameLayout roomNameFrame;
        public TextView roomNameText;
        public TextView hourText;
        public TextView dateText;
        public TextView agendaText;
        public TextView speakersText;
        public TextView roomText;
        public AppCompatCheckBox favouriteCheckBox;
    }
}
