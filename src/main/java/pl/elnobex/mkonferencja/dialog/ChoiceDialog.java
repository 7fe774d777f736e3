/*
 * Shows agenda categories as a checkbox list inside an AlertDialog. The caller's list and
 * ChoiceListener go straight to FilterAdapter, which does all the toggling and saving. The dialog
 * only supplies the ListView, an optional title and an OK button.
 */
package pl.elnobex.mkonferencja.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import pl.elnobex.mkonferencja.adapter.FilterAdapter;
import pl.elnobex.mkonferencja.model.AgendaCategory;

/**
 * A checkbox list of agenda categories. FilterAdapter handles the rows: a tap toggles the
 * category, saves its filter flag and tells the listener, so the dialog itself only closes.
 */
public class ChoiceDialog extends DialogFragment {
    /**
     * Held only in fields and not in the arguments, so after the framework recreates the dialog
     * these are null.
     */
    private ChoiceListener listener;
    private ArrayList<AgendaCategory> items;
    private String title;

    /**
     * Needed by the framework to recreate the dialog; a recreated dialog shows an empty list.
     */
    public ChoiceDialog() {
    }

    public ChoiceDialog(ChoiceListener listener, ArrayList<AgendaCategory> items, String title) {
        this.listener = listener;
        this.items = items;
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // The caller's list object is handed to the adapter as it is, so toggles change the same
        // AgendaCategory objects the caller holds.
        listView.setAdapter(new FilterAdapter(items, listener));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(listView)
                .setPositiveButton(android.R.string.ok, null);
        // A null title leaves the dialog without a title bar.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
