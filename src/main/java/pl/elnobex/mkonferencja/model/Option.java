/*
 * Built once with both values; the fields stay public and can be changed afterwards.
 */
package pl.elnobex.mkonferencja.model;

/**
 * Switch of one module: whether it is on, and its slot in the drawer.
 */
public class Option {
    public boolean enabled;
    public int position;

    public Option(boolean enabled, int position) {
        this.enabled = enabled;
        this.position = position;
    }
}
