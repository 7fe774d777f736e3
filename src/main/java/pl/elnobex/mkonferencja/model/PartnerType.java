/*
 * Public-field record; grid and priority are plain ints that nothing here checks for range.
 */
package pl.elnobex.mkonferencja.model;

/**
 * Type of partner; grid is the number of partners per row.
 */
public class PartnerType {
    public int id;
    public String name;
    public int position;
    public int grid;
    public int priority;
    // Sync status from the server; "d" means deleted.
    public String status;
}
