package pl.elnobex.mkonferencja.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pl.elnobex.mkonferencja.adapter.ConferenceAdapter;
import pl.elnobex.mkonferencja.model.ConferenceSummary;

/**
 * A titled list of conferences (name and dates). A tap goes to the item click listener, which
 * decides whether to dismiss the dialog.
 */
public class SimpleListDialog extends DialogFragment {
    private ArrayList<ConferenceSummary> items;
    private String title;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Needed by the framework to recreate the dialog; a recreated dialog shows an empty list.
     */
    public SimpleListDialog() {
    }

    public SimpleListDialog(ArrayList<ConferenceSummary> items, String title) {
        this.items = items;
        this.title = title;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ConferenceAdapter(items));
        listView.setOnItemClickListener(itemClickListener);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(listView)
                .create();
    }
}
