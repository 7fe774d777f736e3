/*
 * Public-field record of one conference. The dates stay as strings and are not parsed here. Each
 * social field is a separate string that stays null until set.
 */
package pl.elnobex.mkonferencja.model;

/**
 * Details of the current conference. Dates are "yyyy-MM-dd" strings.
 */
public class Conference {
    public int id;
    public String name;
    public String description;
    public String link;
    public String startDate;
    public String endDate;
    public String socialFacebook;
    public String socialGoogle;
    public String socialTwitter;
    public String socialLinkedIn;
    public String socialEmail;
    public String socialYouTube;
    public String socialInstagram;
    // Sync status from the server.
    public String status;
}
