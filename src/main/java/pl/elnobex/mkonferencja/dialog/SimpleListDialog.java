/*
 * Reuses ItemListDialog's dialog and click handling, and swaps the rows for conferences by
 * overriding createAdapter.
 */
package pl.elnobex.mkonferencja.dialog;

import android.widget.ListAdapter;

import java.util.ArrayList;

import pl.elnobex.mkonferencja.adapter.ConferenceAdapter;
import pl.elnobex.mkonferencja.model.ConferenceSummary;

/**
 * A titled list of conferences (name and dates), shown and clicked like ItemListDialog. A tap goes
 * to the item click listener, which decides whether to dismiss the dialog.
 */
public class SimpleListDialog extends ItemListDialog {
    /**
     * Separate from ItemListDialog's participant list, which stays null here; only createAdapter
     * reads this one.
     */
    private ArrayList<ConferenceSummary> items;

    /**
     * Needed by the framework to recreate the dialog; a recreated dialog shows an empty list.
     */
    public SimpleListDialog() {
    }

    public SimpleListDialog(ArrayList<ConferenceSummary> items, String title) {
        this.items = items;
        // title is the parent's protected field, which onCreateDialog puts on the dialog.
        this.title = title;
    }

    @Override
    protected ListAdapter createAdapter() {
        return new ConferenceAdapter(items);
    }
}
