/*
 * Serializable, so it can travel inside a serialized AgendaItem.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Room of the venue.
 */
public class Room implements Serializable {
    public int id;
    public String name;
    public int position;
    // Sync status from the server; "d" means deleted.
    public String status;
}
