/*
 * Callback after a row toggle in ChoiceDialog, for refreshing whatever the filter affects.
 */
package pl.elnobex.mkonferencja.dialog;

/**
 * Called after each toggle of an entry in a ChoiceDialog; the new state is already saved.
 */
public interface ChoiceListener {
    void onChoiceChanged();
}
