/*
 * Shows a title and a message in an AlertDialog. Both travel in the arguments bundle, so they
 * survive recreation; the listener lives only in a field. onCreateDialog reads the bundle and
 * wires the OK button.
 */
package pl.elnobex.mkonferencja.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A title, a message and one OK button. The button closes the dialog and then runs the listener,
 * if one was given.
 */
public class MessageDialog extends DialogFragment {
    /**
     * Keys of the arguments bundle, shared by the constructor, which writes them, and
     * onCreateDialog, which reads them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    private ActionListener listener;

    /**
     * Needed by the framework to recreate the dialog; a recreated dialog has no listener.
     */
    public MessageDialog() {
    }

    public MessageDialog(ActionListener listener, String title, String message) {
        this.listener = listener;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, as after the empty constructor, both getString calls return null, so
        // the dialog shows neither a title nor a message.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (listener != null) {
                            listener.onAction();
                        }
                    }
                })
                .create();
    }
}
