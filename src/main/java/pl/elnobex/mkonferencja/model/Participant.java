/*
 * Serializable record that ParticipantsFragment passes whole to ProfileActivity in the "object"
 * extra after a row tap. All fields are public; the strings stay null and the ints stay 0 until
 * set.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Conference participant (attendee). photo is a URL.
 */
public class Participant implements Serializable {
    public int id;
    public String nick;
    public String firstName;
    public String lastName;
    public String title;
    public String bio;
    public String photo;
    public String socialFacebook;
    public String socialGoogle;
    public String socialTwitter;
    public String socialLinkedIn;
    public String socialEmail;
    public String socialYoutube;
    public String socialInstagram;
    // Sync status from the server; "d" means deleted.
    public String status;
    // 0 = not public, the participant is removed locally.
    public int isPublic;
}
