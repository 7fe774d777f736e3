/*
 * Wraps a participant list in a titled AlertDialog. onCreateDialog builds a ListView whose rows
 * come from createAdapter, which SimpleListDialog overrides for other row types. Its click
 * listener is the one given earlier through setItemClickListener. The dialog has no buttons, so
 * closing it on a tap is up to that listener.
 */
package pl.elnobex.mkonferencja.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import pl.elnobex.mkonferencja.adapter.ParticipantAdapter;
import pl.elnobex.mkonferencja.model.Participant;

/**
 * A titled list of participants (avatar, name and title rows). A tap goes to the item click
 * listener, which decides whether to dismiss the dialog.
 */
public class ItemListDialog extends DialogFragment {
    private ArrayList<Participant> items;
    /**
     * Protected so that SimpleListDialog's constructor can set it; onCreateDialog reads it for
     * both classes.
     */
    protected String title;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Needed by the framework to recreate the dialog; a recreated dialog shows an empty list.
     */
    public ItemListDialog() {
    }

    public ItemListDialog(ArrayList<Participant> items, String title) {
        this.items = items;
        this.title = title;
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog copies the field to the
     * ListView once and a later call never reaches it.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * The rows of the list; ParticipantAdapter needs a list, so a recreated dialog gets an empty one.
     */
    protected ListAdapter createAdapter() {
        // A recreated dialog has null items, so an empty list is passed in their place.
        return new ParticipantAdapter(items != null ? items : new ArrayList<Participant>(), getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(itemClickListener);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(listView)
                .create();
    }
}
