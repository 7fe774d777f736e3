/*
 * Plain data holder for one account's profile fields. It has no logic, so every field is read and
 * written directly; id stays 0 and the strings and flag stay null or false until code fills them.
 */
package pl.elnobex.mmlogin.credentials;

/**
 * The logged-in user as saved after login. isPublic is the conference-wide public (registered)
 * flag; currentPassword and newPassword are only filled for a profile update.
 */
public class User {
    public int id;
    public String nick;
    public String email;
    public String contactEmail;
    public String firstName;
    public String lastName;
    public String title;
    public String bio;
    public String photo;
    public String socialFacebook;
    public String socialGoogle;
    public String socialLinkedin;
    public String socialTwitter;
    public String socialYouTube;
    public String socialInstagram;
    public boolean isPublic;
    public String currentPassword;
    public String newPassword;
}
