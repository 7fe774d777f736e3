/*
 * Plain serializable record for one speaker, with public fields only and no logic: identity and
 * sort order, name parts, description, photo, title, social links and the server sync status.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Speaker. name is the full display name; title is the job title; position the sort order.
 */
public class Speaker implements Serializable {
    public int id;
    public int position;
    /**
     * Stored next to firstName and lastName; nothing in this class builds one from the others.
     */
    public String name;
    public String firstName;
    public String lastName;
    public String prefix;
    public String descriptionText;
    public String photo;
    public String title;
    public int inList;
    public String socialFacebook;
    public String socialGoogle;
    public String socialTwitter;
    public String socialLinkedIn;
    public String socialEmail;
    public String socialYouTube;
    public String socialInstagram;
    // Sync status from the server; "d" means deleted.
    public String status;
}
