/*
 * Serializable public-field record, so a partner can go whole into an Intent extra; partnerTypeId
 * holds a PartnerType id, and unset strings stay null.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Partner (sponsor) of the conference, grouped by partnerTypeId.
 */
public class Partner implements Serializable {
    public int id;
    public String name;
    public String description;
    public int partnerTypeId;
    public String photo;
    public int position;
    public String link;
    public String socialFacebook;
    public String socialTwitter;
    public String socialGoogle;
    public String socialEmail;
    public String socialLinkedIn;
    public String socialYouTube;
    public String socialInstagram;
    // Sync status from the server; "d" means deleted.
    public String status;
}
