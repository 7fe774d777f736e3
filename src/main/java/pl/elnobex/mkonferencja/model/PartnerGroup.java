/*
 * The constructor sizes the array once: size 3 gives three null slots, and size 0 gives an empty
 * array for a header.
 */
package pl.elnobex.mkonferencja.model;

/**
 * One row of the partners list: a header (size 0, expanded) or a row of up to size partners.
 */
public class PartnerGroup {
    public String name;
    public int priority;
    public boolean expanded;
    public int size;
    public Partner[] partners;

    public PartnerGroup(int size) {
        this.size = size;
        this.partners = new Partner[size];
    }
}
