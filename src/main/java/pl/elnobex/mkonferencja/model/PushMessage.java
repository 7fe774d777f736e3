/*
 * Public-field record; publishAt is an int count of seconds, so building a Date needs a
 * multiplication by 1000 as a long.
 */
package pl.elnobex.mkonferencja.model;

/**
 * A stored push message; publishAt is in epoch seconds.
 */
public class PushMessage {
    public int id;
    public String title;
    public String message;
    public int publishAt;
    // Sync status from the server; "d" means deleted.
    public String status;
}
