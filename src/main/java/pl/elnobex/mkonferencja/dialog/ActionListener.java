/*
 * Lets a MessageDialog run caller code after its OK button closes it.
 */
package pl.elnobex.mkonferencja.dialog;

/**
 * Called when the user confirms a MessageDialog with its button.
 */
public interface ActionListener {
    void onAction();
}
