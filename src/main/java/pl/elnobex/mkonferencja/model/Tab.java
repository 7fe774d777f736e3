/*
 * Drawer entry that pairs an icon resource with a label; every new tab starts enabled.
 */
package pl.elnobex.mkonferencja.model;

/**
 * Entry of the navigation drawer; label is also its key.
 */
public class Tab {
    public int iconRes;
    public String label;
    public boolean enabled = true;

    public Tab(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }
}
