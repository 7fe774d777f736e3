/*
 * Callback with no arguments, run by the dialog's OK button.
 */
package pl.elnobex.mmlogin.dialog;

/**
 * Called when the user confirms a MessageDialogFragment.
 */
public interface ConfirmListener {

    void onConfirm();

}
