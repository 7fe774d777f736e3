/*
 * Callback for an agenda item being added or removed at a given time.
 */
package pl.elnobex.mkonferencja.config;

import pl.elnobex.mkonferencja.model.AgendaItem;

public interface SelectionListener {
    void onItemStateChanged(AgendaItem item, long timeMillis, boolean added);
}
