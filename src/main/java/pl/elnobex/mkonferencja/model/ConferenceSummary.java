/*
 * Picker entry made only of plain string fields; nothing is parsed or checked here.
 */
package pl.elnobex.mkonferencja.model;

/**
 * One conference of the group, as offered in the conference picker.
 */
public class ConferenceSummary {
    public String slug;
    public String name;
    public String startDate;
    public String endDate;
}
