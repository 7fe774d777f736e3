/*
 * Public-field record. It is Serializable, so a whole article can go into an Intent extra, as
 * ParticipantsFragment does with a participant.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * News article. publishedAt is in epoch seconds; photo and video are URLs.
 */
public class Article implements Serializable {
    public int id;
    public String title;
    public String shortDescription;
    public String description;
    public int categoryId;
    public String photo;
    public String video;
    public int publishedAt;
    // Sync status from the server; "d" means deleted.
    public String status;
}
