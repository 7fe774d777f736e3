/*
 * Public-field record with fields set directly; video stays null when the entry has no video.
 */
package pl.elnobex.mkonferencja.model;

/**
 * Gallery entry: a photo URL and an optional video URL.
 */
public class Photo {
    public int id;
    public String title;
    public String photo;
    public String video;
    // Sync status from the server; "d" means deleted.
    public String status;
}
