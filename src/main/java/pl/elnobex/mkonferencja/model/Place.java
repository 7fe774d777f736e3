/*
 * Serializable address record that can also format itself as a single line through addressLine.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Address of the venue or a hotel; latitude and longitude are 0 when unknown.
 */
public class Place implements Serializable {
    public int id;
    public String name;
    public String street;
    public String buildingNumber;
    public String localNumber;
    public String postalCode;
    public String city;
    public String country;
    public String email;
    public String phone;
    public String link;
    public double latitude;
    public double longitude;
    // Sync status from the server.
    public String status;

    /**
     * The address as one line: "street building, postalCode city", or with a local number
     * "street building/local, postalCode city".
     */
    public String addressLine() {
        // A null or empty localNumber picks the short form, and any null part prints as "null"
        // through String.format. For example street "Main", building "5", local "2", postal
        // "00-001" and city "X" give "Main 5/2, 00-001 X".
        return localNumber == null || localNumber.isEmpty()
                ? String.format("%s %s, %s %s", street, buildingNumber, postalCode, city)
                : String.format("%s %s/%s, %s %s", street, buildingNumber, localNumber, postalCode, city);
    }
}
