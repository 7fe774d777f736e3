/*
 * Serializable together with its Place, so a hotel and its address can go whole into an Intent
 * extra.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Hotel with its address.
 */
public class Hotel implements Serializable {
    public int id;
    public String name;
    public String description;
    public int position;
    public Place address;
    // Sync status from the server; "d" means deleted.
    public String status;
}
