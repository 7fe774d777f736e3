/*
 * Backs a list view with reusable checkbox rows. The click handler is attached only when a row is
 * inflated, so it finds its category through the position string stored on the checkbox tag at
 * each bind. This keeps the handler correct after the row is rebound to another position. A toggle
 * updates the in-memory category's filter flag and, through a database helper opened and closed
 * per click, the stored flag, before the listener is told.
 */
package pl.elnobex.mkonferencja.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.dialog.ChoiceListener;
import pl.elnobex.mkonferencja.model.AgendaCategory;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * Binds agenda filter entries (agenda categories) to checkbox rows. Toggling a row saves the
 * choice and notifies the listener.
 */
public class FilterAdapter
        extends BaseAdapter {

    private ArrayList<AgendaCategory> items;
    private ChoiceListener listener;

    static class FilterViewHolder {
        public CheckBox checkBox;
        public FrameLayout indicator;
    }

    public FilterAdapter(ArrayList<AgendaCategory> items, ChoiceListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public AgendaCategory getFilterItem(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getFilterItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        FilterViewHolder viewHolder;
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);

            viewHolder = new FilterViewHolder();
            viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBoxName);
            // The checkbox ignores touches and focus so the whole row takes the click and the
            // toggle is done in code.
            viewHolder.checkBox.setClickable(false);
            viewHolder.checkBox.setFocusable(false);
            viewHolder.indicator = (FrameLayout) v.findViewById(R.id.frameIndicator);

            v.setTag(viewHolder);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view is the row itself, whose tag holds its holder.
                    FilterViewHolder vHolder = (FilterViewHolder) v.getTag();
                    boolean isChecked = false;

                    if (!vHolder.checkBox.isChecked()) {
                        isChecked = true;
                    }

                    vHolder.checkBox.setChecked(isChecked);

                    // The tag is refreshed on every bind, for example "4" after the row is reused
                    // for position 4, so the toggle changes the category currently shown.
                    AgendaCategory filter = getFilterItem(Integer.parseInt((String) vHolder.checkBox.getTag()));
                    filter.filter = isChecked;

                    DatabaseHelper dbHelper = new DatabaseHelper(parent.getContext());
                    dbHelper.setAgendaCategoryFilter(filter.id, isChecked);
                    dbHelper.close();

                    listener.onChoiceChanged();
                }
            });
        } else {
            viewHolder = (FilterViewHolder) v.getTag();
        }

        AgendaCategory item = getFilterItem(position);
        viewHolder.checkBox.setText(item.name);
        viewHolder.checkBox.setTag("" + position);

        // The colour is parsed from text such as "#FF0000". An empty colour or a bare "#" gives
        // the layout's divider colour.
        if (!AppUtils.isNullOrEmpty(item.color.replace("#", ""))) {
            viewHolder.indicator.setBackgroundColor(Color.parseColor(item.color));
        } else {
            viewHolder.indicator.setBackgroundResource(R.color.divider);
        }

        // The checked state comes from the model each time, so a recycled row never keeps another
        // category's tick.
        viewHolder.checkBox.setChecked(item.filter);

        return v;
    }
}
