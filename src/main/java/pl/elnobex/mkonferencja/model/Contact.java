/*
 * Public-field record of a contact; type and position are plain int codes that nothing here
 * checks, and the strings stay null until set.
 */
package pl.elnobex.mkonferencja.model;

/**
 * Contact person. Type 1 shows the full card (name, phone, email).
 */
public class Contact {
    public int id;
    public int position;
    public String name;
    public String descriptionText;
    public String additionalDescription;
    public String email;
    public String phone;
    public String photo;
    public int type;
    // Sync status from the server; "d" means deleted.
    public String status;
}
