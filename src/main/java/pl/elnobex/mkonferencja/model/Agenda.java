/*
 * Holds one day's agenda items; the list starts empty, so items can be added at once.
 */
package pl.elnobex.mkonferencja.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One day of the agenda: the date of its first item and the items of that day.
 */
public class Agenda {
    public Date date;
    public ArrayList<AgendaItem> items = new ArrayList<AgendaItem>();
}
