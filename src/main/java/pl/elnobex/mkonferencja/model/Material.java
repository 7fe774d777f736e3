/*
 * Public-field record of a file. size is kept as a string, and the 0/1 flags are ints, so callers
 * compare them with 1 or 0.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Downloadable file. showInGeneral and onlyLogged are 0/1 flags; agendaItemId links it to a
 * session.
 */
public class Material implements Serializable {
    public int id;
    public String name;
    public String url;
    public String size;
    public int showInGeneral;
    public int onlyLogged;
    public int agendaItemId;
    // Sync status from the server; "d" means deleted.
    public String status;
}
