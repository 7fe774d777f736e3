/*
 * Shows a non-cancelable alert whose title and message come from the fragment's argument bundle.
 * Its OK button calls an optional ConfirmListener. The texts live in the arguments, so they are
 * restored with the fragment; the listener lives in a plain field, so it is lost.
 */
package pl.elnobex.mmlogin.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A title, a message and an OK button that calls the listener. Not cancelable, so the listener
 * runs whenever the dialog goes away. The listener is not kept when the system re-creates the
 * dialog; the texts are (they are in the arguments).
 */
public class MessageDialogFragment extends DialogFragment {

    private ConfirmListener listener;

    /**
     * The framework uses this form when it restores the fragment; the restored arguments then
     * supply the texts, and the listener stays null.
     */
    public MessageDialogFragment() {
    }

    public MessageDialogFragment(ConfirmListener listener, String title, String message) {
        this.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on every build, so back presses and taps outside never dismiss the dialog and the OK
        // button is the only way out.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null after a restore or when none was given; OK then only closes the
                        // dialog.
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .create();
    }
}
